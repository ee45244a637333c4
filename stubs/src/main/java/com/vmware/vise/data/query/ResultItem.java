/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.core.model.IdentifiableGenerationNumber;

/** One object of a result: its reference and the requested property values. */
public class ResultItem {
   public Object resourceObject;
   public PropertyValue[] properties;
   public IdentifiableGenerationNumber[] currentGenerations;

   public Object getResourceObject() {
      return resourceObject;
   }

   public PropertyValue[] getProperties() {
      return properties;
   }
}
