/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vmodl;

/** A server-side object, reached through its reference. */
public interface ManagedObject {
   ManagedObjectReference _getRef();
}
