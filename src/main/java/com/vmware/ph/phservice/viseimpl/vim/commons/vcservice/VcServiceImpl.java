/*
 * Adapts a VcClientProvider to the VcService interface. Every call asks the provider for a
 * VcClient afresh and reads from it, so no client is cached here. The service instance is fetched
 * as a managed object through the same path as any other reference.
 */
package com.vmware.ph.phservice.viseimpl.vim.commons.vcservice;

import com.vmware.ph.phservice.provider.vimcommon.VimContext;
import com.vmware.ph.phservice.provider.vimcommon.VimContextVcClientProviderImpl;
import com.vmware.ph.phservice.provider.vimcommon.vc.VcClient;
import com.vmware.ph.phservice.provider.vimcommon.vc.VcClientProvider;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;

public class VcServiceImpl implements VcService {
   private final VcClientProvider _vcClientProvider;

   public VcServiceImpl(VcClientProvider vcClientProvider) {
      _vcClientProvider = vcClientProvider;
   }

   public VimContext getVimContext() {
      VimContext vimContext = null;

      // Only a VimContextVcClientProviderImpl provider carries a VimContext; any other provider
      // yields null.
      if (_vcClientProvider instanceof VimContextVcClientProviderImpl) {
         vimContext = ((VimContextVcClientProviderImpl) _vcClientProvider).getVimContext();
      }

      return vimContext;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      // The service instance is addressed by a reference whose type and value are both
      // "ServiceInstance", then built by getManagedObject.
      ManagedObjectReference serviceInstanceMoRef = new ManagedObjectReference("ServiceInstance",
            "ServiceInstance");

      return getManagedObject(serviceInstanceMoRef);
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      VcClient vcClient = _vcClientProvider.getVcClient();
      return vcClient.getServiceInstanceContent();
   }

   @Override
   public String getServiceUrl() {
      VcClient vcClient = _vcClientProvider.getVcClient();
      return vcClient.getServiceUri().toString();
   }

   @Override
   public String getServiceGuid() {
      VcClient vcClient = _vcClientProvider.getVcClient();
      // The GUID is the instance UUID from the about info in the service instance content.
      return vcClient.getServiceInstanceContent().getAbout().getInstanceUuid();
   }

   @Override
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef) {
      VcClient vcClient = _vcClientProvider.getVcClient();
      // The cast is unchecked, so a mismatched T fails only where the caller uses the result as T.
      return (T) vcClient.createMo(moRef);
   }
}
