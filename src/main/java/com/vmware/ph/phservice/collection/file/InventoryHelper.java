package com.vmware.ph.phservice.collection.file;

import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lists hosts without futures; callers always get an array, never null.
 */
public class InventoryHelper {
   protected static final Logger log = LoggerFactory.getLogger(InventoryHelper.class);
   
   /**
    * Helper method that retrieves all hosts managed by a vc server
    * 
    * @param vcService Connection to the vsphere server 
    * @return list of hosts
    */
   public ManagedObjectReference[] retrieveAllHosts(VcService vcService) {
      log.debug("started: retrieving host list");

      // the container view is restricted to HostSystem objects
      TypeName hostSystemTypeName = new TypeNameImpl(new VmodlTypeImpl(HostSystem.class,
            VmodlContext.getContext()));

      ServiceInstanceContent serviceInstanceContent = vcService
            .getServiceInstanceContent();

      // Get the view manager MOREF from the service instance
      ManagedObjectReference viewManagerMoRef = serviceInstanceContent
            .getViewManager();

      // Get the view manager MO through the VcService
      ViewManager viewManager = (ViewManager) vcService
            .getManagedObject(viewManagerMoRef);

      // Create the container view

      ManagedObjectReference containerViewMor = viewManager
            .createContainerView(serviceInstanceContent.getRootFolder(),
                  new TypeName[] { hostSystemTypeName }, true);
      ContainerView containerView = (ContainerView) vcService
            .getManagedObject(containerViewMor);

      ManagedObjectReference[] hostMoRefs = containerView.getView();

      log.debug("completed: retrieving host list");

      // A null view becomes an empty array, so callers can loop without a null check.
      return hostMoRefs == null ? new ManagedObjectReference[0] : hostMoRefs;
   }

}
