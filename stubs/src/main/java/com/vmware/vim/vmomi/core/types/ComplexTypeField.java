/*
 * Stand-in for the management server API binding (VMODL type system), written for this
 * project: no registry serves the real library. Members are the ones this project calls.
 */
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.Field;

/** One property of a data object type, read by reflection from the object's field. */
public final class ComplexTypeField {
   private final Field field;
   private final VmodlContext context;

   public ComplexTypeField(Field field, VmodlContext context) {
      this.field = field;
      this.context = context;
      field.setAccessible(true);
   }

   public String getName() {
      return field.getName();
   }

   public VmodlType getType() {
      return context.getVmodlTypeMap().getVmodlType(field.getType());
   }

   public Object get(Object dataObject) {
      try {
         return field.get(dataObject);
      } catch (IllegalAccessException e) {
         throw new IllegalStateException(e);
      }
   }
}
