/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vmodl;

/** The name of an API type, as views take it. */
public interface TypeName {
   String getName();
}
