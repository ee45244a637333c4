/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** The web client's connection to one management server. */
public interface VcService {
   ServiceInstance getServiceInstance();

   ServiceInstanceContent getServiceInstanceContent();

   String getServiceUrl();

   String getServiceGuid();

   <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef);
}
