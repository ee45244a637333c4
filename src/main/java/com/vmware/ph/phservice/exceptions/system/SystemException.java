/*
 * Unchecked base exception that also has the PhoneHomeError type; its only constructor takes a
 * message and a cause.
 */
package com.vmware.ph.phservice.exceptions.system;

/**
 * Base of the service's own unchecked errors.
 */
public abstract class SystemException extends RuntimeException implements PhoneHomeError {
   private static final long serialVersionUID = 1L;

   public SystemException(String message, Throwable cause) {
      super(message, cause);
   }
}
