/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.vmomi.core.Future;

public interface HostSystem extends ManagedEntity {
   Summary getSummary();

   void getSummary(Future<Summary> result);

   ConfigInfo getConfig();

   ConfigManager getConfigManager();
}
