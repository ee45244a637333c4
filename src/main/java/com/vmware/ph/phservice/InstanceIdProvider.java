package com.vmware.ph.phservice;

/**
 * Responsible for providing a PhService instance ID.
 */
public interface InstanceIdProvider {

   /**
    * Reads the PhService instance ID from a pre-configured source.
    * @return The instance ID.
    */
   public String readInstanceId();

}
