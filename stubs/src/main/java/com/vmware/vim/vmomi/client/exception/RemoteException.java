/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.vmomi.client.exception;

/** A failure of a remote call. */
public class RemoteException extends RuntimeException {
   public RemoteException(String message) {
      super(message);
   }
}
