/*
 * Stand-in for the management server API binding (VMODL type system), written for this
 * project: no registry serves the real library. Members are the ones this project calls.
 */
package com.vmware.vim.vmomi.core.types;

/** A data object type: its properties, the fields of its class and of its superclasses. */
public interface DataObjectType extends VmodlType {
   ComplexTypeField[] getProperties();
}
