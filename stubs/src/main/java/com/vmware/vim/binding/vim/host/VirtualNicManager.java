/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;

public interface VirtualNicManager extends ManagedObject {
   NetConfig queryNetConfig(String nicType) throws HostConfigFault;

   enum NicType { management }

   /** The NICs that may carry a kind of traffic, and the keys of those that do. */
   class NetConfig extends DataObject {
      private final VirtualNic[] candidateVnic;
      private final String[] selectedVnic;

      public NetConfig(VirtualNic[] candidateVnic, String[] selectedVnic) {
         this.candidateVnic = candidateVnic;
         this.selectedVnic = selectedVnic;
      }

      public VirtualNic[] getCandidateVnic() {
         return candidateVnic;
      }

      public String[] getSelectedVnic() {
         return selectedVnic;
      }
   }
}
