/*
 * VcService that answers only with the GUID given at construction. Every other method returns
 * null, so callers get no service instance, content, URL or managed object from it.
 */
package com.vmware.ph.phservice.viseimpl.vim.commons.vcservice;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * This class is partially implemented.
 */
public class DummyVcServiceimpl implements VcService {
   private final String _dummyServiceGuid;

   /**
    * The GUID is stored as given, null included, and returned unchanged by getServiceGuid.
    */
   public DummyVcServiceimpl(String dummyServiceGuid) {
      _dummyServiceGuid = dummyServiceGuid;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      return null;
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      return null;
   }

   @Override
   public String getServiceUrl() {
      return null;
   }

   @Override
   public String getServiceGuid() {
      return _dummyServiceGuid; // Implementation part.
   }

   @Override
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef) {
      return null;
   }
}
