/*
 * Gives the single VMODL version, version10, that the collector code records with its field lists,
 * looking it up through the VmodlVersionMap factory on every call.
 */
package com.vmware.ph.phservice.collection.file;

import com.vmware.vim.binding.vim.version.version10;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

public class VcServerView {
   
   /**
    * Retrieves the Vim API version used for Vmodl serialization, which is
    * <b><code>version10</code></b>.
    * @return the Vmodl version.
    */
   public static VmodlVersion getTheVimVmodlVersionWeUse() {
      final VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      // Looked up by the version10 binding class rather than by a string id, so using another
      // version means changing this class reference.
      final VmodlVersion vimClientVersion = versionMap.getVersion(version10.class); 
      return vimClientVersion;
   }

}
