/*
 * Stand-in for the telemetry backend client, written for this project: its server cannot be
 * reached from here. It keeps what it is given and sends nothing.
 */
package com.vmware.ph.client.api;

import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.config.ceip.CeipConfigProvider;

/** A client of the backend, made from what was set on its builder. */
public class PhClient {
   private final PhClientBuilder.Environment environment;
   private final Collector collector;
   private final ProxySettingsProvider proxySettingsProvider;
   private final PayloadAuditPersister payloadAuditPersister;
   private final CeipConfigProvider ceipConfigProvider;

   public PhClient(PhClientBuilder.Environment environment, Collector collector,
         ProxySettingsProvider proxySettingsProvider, PayloadAuditPersister payloadAuditPersister,
         CeipConfigProvider ceipConfigProvider) {
      this.environment = environment;
      this.collector = collector;
      this.proxySettingsProvider = proxySettingsProvider;
      this.payloadAuditPersister = payloadAuditPersister;
      this.ceipConfigProvider = ceipConfigProvider;
   }

   public PhClientBuilder.Environment getEnvironment() {
      return environment;
   }
}
