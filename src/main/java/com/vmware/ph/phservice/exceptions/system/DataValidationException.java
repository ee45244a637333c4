package com.vmware.ph.phservice.exceptions.system;

/**
 * Validation of the data from the repository failed with this Exception
 */
public class DataValidationException extends PersistenceException {
   private static final long serialVersionUID = -863431068414222757L;

   /**
    * Create DataValidationException With {@code message} and {@code cause}
    *
    * @param message
    *           Message explaining the problem
    * @param cause
    *           The underlying cause of the exception
    */
   public DataValidationException(String message, Throwable cause) {
      // Only message and cause are kept; getDebugMessage returns null through
      // PersistenceException.
      super(message, cause);
   }

}
