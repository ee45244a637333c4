/*
 * Stand-in for the management server API binding (VMODL type system), written for this
 * project: no registry serves the real library. Members are the ones this project calls.
 */
package com.vmware.vim.vmomi.core.types;

public final class VmodlVersion {
   private final String versionId;

   VmodlVersion(String versionId) {
      this.versionId = versionId;
   }

   public String getVersionId() {
      return versionId;
   }
}
