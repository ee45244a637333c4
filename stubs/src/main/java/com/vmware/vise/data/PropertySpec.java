/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.data;

/** Names the properties a query returns for the objects of a type. */
public class PropertySpec {
   public String type;
   public String[] propertyNames;
}
