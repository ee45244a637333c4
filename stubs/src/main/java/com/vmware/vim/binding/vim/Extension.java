/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

/** An extension registered with the management server. */
public class Extension extends DataObject {
   private final String key;
   private final String version;
   private final String company;

   public Extension(String key, String version, String company) {
      this.key = key;
      this.version = version;
      this.company = company;
   }

   public String getKey() {
      return key;
   }
}
