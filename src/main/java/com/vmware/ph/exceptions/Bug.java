/*
 * An unchecked exception marking an internal failure, carrying a message and optionally its cause.
 */
package com.vmware.ph.exceptions;

/**
 * An internal error: a state the code assumed could not happen.
 */
public class Bug extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public Bug(String message) {
      super(message);
   }

   public Bug(String message, Throwable cause) {
      super(message, cause);
   }
}
