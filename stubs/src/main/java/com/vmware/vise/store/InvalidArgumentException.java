/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.store;

public class InvalidArgumentException extends Exception {
   public InvalidArgumentException(String message) {
      super(message);
   }
}
