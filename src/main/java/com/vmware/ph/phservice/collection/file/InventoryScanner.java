package com.vmware.ph.phservice.collection.file;

import com.vmware.ph.ProductVersion;
import com.vmware.vim.binding.impl.vmodl.TypeNameImpl;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.NetCapabilities;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.concurrent.ExecutionException;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static vSphere lookups; the remote calls block until their futures complete.
 */
public class InventoryScanner {
   /**
    * Also the threshold of the esxcfg check in EsxCollector.
    */
   public static final ProductVersion MIN_HOST_SUPPORTED_VERSION = new ProductVersion("5.0.0");
   final static Logger log = LoggerFactory.getLogger(InventoryScanner.class);

   public static String extractHostSslThumbprint(HostSystem host)
         throws InterruptedException, ExecutionException {
      // get the thumbprint
      Future<Summary> fSummary = new BlockingFuture<Summary>();
      host.getSummary(fSummary);
      // Blocks until the host answers; a remote failure comes out as ExecutionException.
      Summary hostSummary = fSummary.get();
      String hostThumbprint = hostSummary.getConfig().getSslThumbprint();
      return hostThumbprint;
   }

   /**
    * Helper for getting the management network interfaces of a host
    * 
    */

   private static class HostNetworkHelper {
      /**
       * All three are fetched in the constructor, so building the helper makes several remote
       * calls.
       */
      private final VirtualNicManager vNicManager;
      private final NetCapabilities netCapabilities;
      private final NetworkInfo networkInfo;

      public HostNetworkHelper(HostSystem host, VcService vcService) {
         // for network interface config
         ConfigManager configManager = host.getConfigManager();
         ManagedObjectReference virtualNicMoRef = configManager.getVirtualNicManager();
         vNicManager = (VirtualNicManager) vcService.getManagedObject(virtualNicMoRef);

         // for Service Console NICs
         ManagedObjectReference netSystemMoRef = configManager.getNetworkSystem();
         NetworkSystem netSystem = (NetworkSystem) vcService.getManagedObject(netSystemMoRef);
         netCapabilities = netSystem.getCapabilities();

         // for NetworkInfo
         ConfigInfo info = host.getConfig();
         networkInfo = info.getNetwork();
      }

      /**
       * Null when there is no net config, either array is null, or a HostConfigFault is logged.
       */
      @Nullable
      public VirtualNic[] getManagmentNetworkNics() {
         VirtualNic[] result = null;

         try {
            // Get the network config of the connected to vc host
            VirtualNicManager.NetConfig netConfig =
                  vNicManager.queryNetConfig(VirtualNicManager.NicType.management.toString());

            // get the nics
            VirtualNic[] candidateNics = null;
            String[] selectedNics = null;

            // check in case hostNetConfig is null
            if ((null != netConfig)) {
               candidateNics = netConfig.getCandidateVnic();
               selectedNics = netConfig.getSelectedVnic();
            }

            if ((candidateNics != null) && (selectedNics != null)) {
               // sync selected & active nics
               result = new VirtualNic[selectedNics.length];
               for (int i = 0; i < selectedNics.length; i++) {
                  for (VirtualNic nic : candidateNics) {
                     // Matched by key; result order follows the selected list, not the candidate
                     // list.
                     if (selectedNics[i].equals(nic.getKey())) {
                        result[i] = nic;
                        break;
                     }
                  }

                  // Checked only with assertions on; otherwise an unmatched key leaves a null
                  // entry.
                  assert result[i] != null;
               }
            } else {
               // if there are no candidate and selected nics use
               // null as result
               result = null;
            }

         } catch (HostConfigFault e) {
            String msg =
                  "Failed querying network configuration of the host.";
            log.error(msg, e);
         }

         return result;
      }

      public boolean usesServiceConsole() {
         // if it supports Service Console usesServiceConsoleNic flag is set to true
         return netCapabilities.isUsesServiceConsoleNic();
      }

      public VirtualNic[] getServiceConsoleNics() {
         // Can be null when the host reports no console NICs.
         return networkInfo.getConsoleVnic();
      }
   }

   /**
    * @param vcService
    * @return all hosts managed by a vCenter
    * @throws InterruptedException
    * @throws ExecutionException
    */
   public static ManagedObjectReference[] retrieveAllHosts(VcService vcService)
         throws InterruptedException, ExecutionException {
      // Helper to get at ServiceInstanceContent in the ServiceInstance
      ServiceInstanceContent sic = vcService.getServiceInstanceContent();

      // Get the View Manager Moref from the service instance
      ManagedObjectReference vm = sic.getViewManager();

      // Get the View Manager Mo from the MOREF
      ViewManager viewManager = (ViewManager) vcService.getManagedObject(vm);

      // Create a Future to serve as a callback for the createContainerView method
      Future<ManagedObjectReference> callback =
            new BlockingFuture<ManagedObjectReference>();

      // Invoke the create Container View method, restricted to HostSystem objects
      VmodlType hostSystemType =
            new VmodlTypeImpl(HostSystem.class, VmodlContext.getContext());
      TypeName hostSystemTypeName = new TypeNameImpl(hostSystemType);
      // Recursive, so hosts in nested folders are included.
      viewManager.createContainerView(sic.getRootFolder(), new TypeName[] { hostSystemTypeName },
            true,
            callback);

      // Get the callback result when the future is done
      ManagedObjectReference containerViewMO = callback.get();

      // Get the Container View MO from the result
      ContainerView containerView =
            (ContainerView) vcService.getManagedObject(containerViewMO);

      // Create a Future callback for the ContainerView getView() method
      Future<ManagedObjectReference[]> fhostSystems =
            new BlockingFuture<ManagedObjectReference[]>();

      // Invoke the getView method on the ContainerView MO.
      containerView.getView(fhostSystems);

      // Get a list of all the hosts in the container
      ManagedObjectReference[] hostSystems = fhostSystems.get();
      // Unlike InventoryHelper.retrieveAllHosts, a null view is returned as null.
      return hostSystems;
   }

   /**
    * Service console hosts use the console NICs, others the selected management NICs; either path
    * may return null.
    */
   public static VirtualNic[] getHostManagementInterfaces(HostSystem host, VcService localVcServerView) {
      VirtualNic[] result;

      HostNetworkHelper hostHelper = new HostNetworkHelper(host, localVcServerView);

      if (hostHelper.usesServiceConsole()) {
         result = hostHelper.getServiceConsoleNics();
      } else {
         result = hostHelper.getManagmentNetworkNics();
      }

      return result;
   }

   public static ProductVersion getHostVersion(HostSystem host) {
      // No null checks: a host without config or product info throws NullPointerException.
      ConfigInfo config = host.getConfig();
      AboutInfo about = config.getProduct();
      ProductVersion version = new ProductVersion(about.getVersion());

      return version;
   }

   public static boolean isHostSupported(HostSystem host) {
      ProductVersion version = getHostVersion(host);

      // True when the host is at least 5.0.0, e.g. 5.0.0 passes and 4.1.0 fails.
      boolean result = MIN_HOST_SUPPORTED_VERSION.compareTo(version) <= 0;

      return result;
   }
}
