package com.vmware.ph.phservice.exceptions.system;

/**
 * This exception indicates that the writing of data failed.
 */
public class WriteFailed extends PersistenceException {

   private static final long serialVersionUID = -6807233212598989078L;

   /**
    * Mandtory parameterized constructor with {@code message} and {@code cause}
    *
    * @param message
    *           informative message that explains how the exception occurred
    * @param cause
    *           The underlying cause of the exception
    */
   public WriteFailed(String message, Throwable cause) {
      // Message and cause go up unchanged; getDebugMessage still returns null through
      // PersistenceException.
      super(message, cause);
   }

}
