/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.data.query;

public class PropertyValue {
   public String propertyName;
   public Object value;

   public String getPropertyName() {
      return propertyName;
   }

   public Object getValue() {
      return value;
   }

   @Override
   public String toString() {
      return propertyName + "=" + value;
   }
}
