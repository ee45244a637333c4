/*
 * Single-method lookup from a Java class to its VMODL type; it declares nothing for classes
 * without a type.
 */
package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.vim.vmomi.core.types.VmodlType;

/**
 * Looks up the VMODL type that corresponds to a Java class.
 */
public interface VmodlTypeFinder {
   VmodlType getVmodlType(Class<?> clazz);
}
