package com.vmware.ph.phservice.exceptions.system;

/**
 * This exception indicates that the reading of data failed.
 */
public class ReadFailed extends PersistenceException {

   /**
    * Parameterized constructor with mandatory {@code message} and {@code cause}
    *
    * @param message
    *           Informative message explaining how the exception occurred.
    * @param cause
    *           Underlying cause of the exception
    */
   public ReadFailed(String message, Throwable cause) {
      super(message, cause);
   }

   /**
    * A fixed serial id keeps serialized ReadFailed instances readable after compatible class
    * changes.
    */
   private static final long serialVersionUID = 2056768573051282144L;
}
