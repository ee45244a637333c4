/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

public class VirtualNic extends DataObject {
   private final String key;
   private final String device;

   public VirtualNic(String key, String device) {
      this.key = key;
      this.device = device;
   }

   public String getKey() {
      return key;
   }
}
