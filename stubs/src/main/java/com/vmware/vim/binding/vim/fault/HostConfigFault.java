/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim.fault;

public class HostConfigFault extends RuntimeException {
   public HostConfigFault(String message) {
      super(message);
   }
}
