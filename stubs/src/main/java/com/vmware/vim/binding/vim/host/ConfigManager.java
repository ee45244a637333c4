/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** References to a host's configuration managers. */
public class ConfigManager extends DataObject {
   private final ManagedObjectReference virtualNicManager;
   private final ManagedObjectReference networkSystem;

   public ConfigManager(ManagedObjectReference virtualNicManager, ManagedObjectReference networkSystem) {
      this.virtualNicManager = virtualNicManager;
      this.networkSystem = networkSystem;
   }

   public ManagedObjectReference getVirtualNicManager() {
      return virtualNicManager;
   }

   public ManagedObjectReference getNetworkSystem() {
      return networkSystem;
   }
}
