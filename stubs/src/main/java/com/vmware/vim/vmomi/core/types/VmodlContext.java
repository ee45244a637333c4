/*
 * Stand-in for the management server API binding (VMODL type system), written for this
 * project: no registry serves the real library. Members are the ones this project calls.
 */
package com.vmware.vim.vmomi.core.types;

import java.util.Arrays;
import java.util.List;

/** The global type context; it exists once initContext has run. */
public final class VmodlContext {
   static volatile VmodlContext current;

   private final List<String> packages;
   private final VmodlTypeMap typeMap = new VmodlTypeMap(this);

   private VmodlContext(String[] packages) {
      this.packages = Arrays.asList(packages);
   }

   public static VmodlContext getContext() {
      VmodlContext context = current;
      if (context == null) {
         throw new IllegalStateException("The VMODL context is not initialized.");
      }
      return context;
   }

   public static synchronized VmodlContext initContext(String[] packages) {
      if (current == null) {
         current = new VmodlContext(packages);
      }
      return current;
   }

   public VmodlTypeMap getVmodlTypeMap() {
      return typeMap;
   }

   @Override
   public String toString() {
      return "VmodlContext" + packages;
   }
}
