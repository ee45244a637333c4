/*
 * Stand-in for the management server API binding (VMODL type system), written for this
 * project: no registry serves the real library. Members are the ones this project calls.
 */
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.ComplexTypeField;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.VmodlArrayType;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** The type of a Java class, worked out by reflection; its kind tells which view applies. */
public class VmodlTypeImpl implements DataObjectType, VmodlArrayType {
   private final Class<?> typeClass;
   private final VmodlContext context;

   public VmodlTypeImpl(Class<?> typeClass, VmodlContext context) {
      this.typeClass = typeClass;
      this.context = context;
   }

   @Override
   public String getWsdlName() {
      return typeClass.isArray() ? "ArrayOf" + getComponentType().getWsdlName()
            : typeClass.getName().substring(typeClass.getName().lastIndexOf('.') + 1).replace("$", "");
   }

   @Override
   public Class<?> getTypeClass() {
      return typeClass;
   }

   @Override
   public Kind getKind() {
      Class<?> c = typeClass;
      if (c.isArray()) return Kind.ARRAY;
      if (c == byte.class || c == Byte.class) return Kind.BYTE;
      if (c == short.class || c == Short.class) return Kind.SHORT;
      if (c == int.class || c == Integer.class) return Kind.INT;
      if (c == long.class || c == Long.class) return Kind.LONG;
      if (c == boolean.class || c == Boolean.class) return Kind.BOOL;
      if (c == double.class || c == Double.class) return Kind.DOUBLE;
      if (c == String.class) return Kind.STRING;
      if (Calendar.class.isAssignableFrom(c)) return Kind.DATETIME;
      if (c.isEnum()) return Kind.ENUM;
      if (c == ManagedObjectReference.class) return Kind.MOREF;
      if (DataObject.class.isAssignableFrom(c)) return Kind.DATA_OBJECT;
      return Kind.ANY;
   }

   @Override
   public ComplexTypeField[] getProperties() {
      List<Class<?>> hierarchy = new ArrayList<>();
      for (Class<?> c = typeClass; c != null && c != Object.class; c = c.getSuperclass()) {
         hierarchy.add(0, c);
      }
      List<ComplexTypeField> result = new ArrayList<>();
      for (Class<?> c : hierarchy) {
         for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
               result.add(new ComplexTypeField(f, context));
            }
         }
      }
      return result.toArray(new ComplexTypeField[0]);
   }

   @Override
   public VmodlType getComponentType() {
      return new VmodlTypeImpl(typeClass.getComponentType(), context);
   }

   @Override
   public String toString() {
      return getWsdlName();
   }
}
