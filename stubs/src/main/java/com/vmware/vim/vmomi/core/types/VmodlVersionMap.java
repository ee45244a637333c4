/*
 * Stand-in for the management server API binding (VMODL type system), written for this
 * project: no registry serves the real library. Members are the ones this project calls.
 */
package com.vmware.vim.vmomi.core.types;

/** Versions of the API, named by the version marker classes of the binding. */
public final class VmodlVersionMap {
   private static final String BINDING_PACKAGE = "com.vmware.vim.binding.";

   /** The id is the marker class name below the binding package, e.g. "vim.version.version10". */
   public VmodlVersion getVersion(Class<?> versionClass) {
      String name = versionClass.getName();
      return new VmodlVersion(name.startsWith(BINDING_PACKAGE) ? name.substring(BINDING_PACKAGE.length()) : name);
   }

   public static final class Factory {
      public static VmodlVersionMap getVmodlVersionMap() {
         return new VmodlVersionMap();
      }
   }
}
