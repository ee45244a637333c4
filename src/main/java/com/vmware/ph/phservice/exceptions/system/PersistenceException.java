package com.vmware.ph.phservice.exceptions.system;

/**
 * Exception abstracting out common interface for persistence Exceptions
 */
public abstract class PersistenceException extends SystemException {
   private static final long serialVersionUID = 1050603079238221869L;

   /**
    * Mandatory constructor for PersistenceException
    * @param message
    * @param cause
    */
   public PersistenceException(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * Returns null as it is not supported for PersistanceExceptions
    */
   @Override
   public String getDebugMessage(){
      // No persistence exception reports a debug message, so callers of getDebugMessage must
      // expect null.
      return null;
   }
}
