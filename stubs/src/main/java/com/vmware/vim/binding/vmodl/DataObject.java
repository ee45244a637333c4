/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vmodl;

/** Base of the API's data objects. */
public abstract class DataObject {
   private String dynamicType;
   private Object[] dynamicProperty;

   public void setDynamicType(String dynamicType) {
      this.dynamicType = dynamicType;
   }

   public void setDynamicProperty(Object[] dynamicProperty) {
      this.dynamicProperty = dynamicProperty;
   }
}
