/*
 * Checks that the client built by DefaultPlatformClientFactory takes its environment from the
 * target-environment property: staging selects STAGING, while an unknown name or a blank value
 * falls back to PRODUCTION.
 */
package com.vmware.ph.phservice.impl;

import static org.junit.Assert.assertEquals;

import com.vmware.ph.client.api.impl.PhClientBuilder.Environment;
import com.vmware.ph.phservice.DefaultPlatformClientFactory;

import org.junit.Test;

public class EnvironmentTest {

   private Environment clientEnvironment(String property) {
      WebClientPropertiesEnvironmentProvider provider = new WebClientPropertiesEnvironmentProvider(
            name -> WebClientPropertiesEnvironmentProvider.PROP_CMC_TARGET_ENVIRONMENT.equals(name) ? property : null);
      return new DefaultPlatformClientFactory(provider, null, null).createPhClient(null).getEnvironment();
   }

   @Test
   public void clientUsesConfiguredEnvironmentOrFallsBackToProduction() {
      assertEquals(Environment.STAGING, clientEnvironment("staging"));
      assertEquals(Environment.PRODUCTION, clientEnvironment("nowhere"));
      assertEquals(Environment.PRODUCTION, clientEnvironment(" "));
   }
}
