/*
 * Connection interface to a management server: the content of its service instance, its service
 * URI, and managed objects for references.
 */
package com.vmware.ph.phservice.provider.vimcommon.vc;

import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.net.URI;

/**
 * A connection to a management server.
 */
public interface VcClient {
   /**
    * The root content of the server's service instance.
    */
   ServiceInstanceContent getServiceInstanceContent();

   URI getServiceUri();

   /**
    * The managed object for the reference, or null when the server has none.
    */
   ManagedObject createMo(ManagedObjectReference moRef);
}
