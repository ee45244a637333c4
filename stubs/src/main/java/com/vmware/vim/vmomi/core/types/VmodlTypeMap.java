/*
 * Stand-in for the management server API binding (VMODL type system), written for this
 * project: no registry serves the real library. Members are the ones this project calls.
 */
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.types.impl.VmodlTypeImpl;

/** Gives the API type of a Java class of the binding. */
public final class VmodlTypeMap {
   private final VmodlContext context;

   VmodlTypeMap(VmodlContext context) {
      this.context = context;
   }

   public VmodlType getVmodlType(Class<?> clazz) {
      return new VmodlTypeImpl(clazz, context);
   }

   public static final class Factory {
      /** The type map of the global context, or null while no context was initialized. */
      public static VmodlTypeMap getTypeMap() {
         VmodlContext context = VmodlContext.current;
         return context == null ? null : context.getVmodlTypeMap();
      }
   }
}
