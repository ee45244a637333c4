/*
 * Supplies the PhClientBuilder environment that DefaultPlatformClientFactory passes in when
 * creating each client.
 */
package com.vmware.ph.phservice;

import com.vmware.ph.client.api.impl.PhClientBuilder;

public interface PhEnvironmentProvider {
   PhClientBuilder.Environment getEnvironment();
}
