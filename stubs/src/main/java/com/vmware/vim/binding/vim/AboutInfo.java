/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

/** What a server or host says about its product. */
public class AboutInfo extends DataObject {
   private final String version;
   private final String instanceUuid;

   public AboutInfo(String version, String instanceUuid) {
      this.version = version;
      this.instanceUuid = instanceUuid;
   }

   public String getVersion() {
      return version;
   }

   public String getInstanceUuid() {
      return instanceUuid;
   }
}
