/*
 * Stand-in for the management server API binding (VMODL type system), written for this
 * project: no registry serves the real library. Members are the ones this project calls.
 */
package com.vmware.vim.vmomi.core.types;

public interface VmodlArrayType extends VmodlType {
   VmodlType getComponentType();
}
