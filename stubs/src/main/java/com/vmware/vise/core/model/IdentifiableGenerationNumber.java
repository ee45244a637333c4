/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.core.model;

/** The generation number of an object, keyed by the object's id. */
public class IdentifiableGenerationNumber {
   public Object key;
   public long value;
}
