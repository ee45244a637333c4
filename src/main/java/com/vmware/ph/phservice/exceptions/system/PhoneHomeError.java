/*
 * Contract for errors that can supply an extra debug message string.
 */
package com.vmware.ph.phservice.exceptions.system;

public interface PhoneHomeError {

   String getDebugMessage();

}
