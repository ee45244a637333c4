/*
 * Stand-in for the telemetry backend client, written for this project: its server cannot be
 * reached from here. It keeps what it is given and sends nothing.
 */
package com.vmware.ph.client.api.impl;

import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.common.audit.PayloadAuditPersister;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.config.ceip.CeipConfigProvider;

public class PhClientBuilder {

   /** The backend a client talks to. */
   public enum Environment { PRODUCTION, STAGING, TEST }

   private final Environment environment;
   private final Collector collector;
   private ProxySettingsProvider proxySettingsProvider;
   private PayloadAuditPersister payloadAuditPersister;
   private CeipConfigProvider ceipConfigProvider;

   private PhClientBuilder(Environment environment, Collector collector) {
      this.environment = environment;
      this.collector = collector;
   }

   public static PhClientBuilder create(Environment environment, Collector collector) {
      return new PhClientBuilder(environment, collector);
   }

   public PhClientBuilder setProxyProvider(ProxySettingsProvider proxySettingsProvider) {
      this.proxySettingsProvider = proxySettingsProvider;
      return this;
   }

   public PhClientBuilder setPayloadAuditPersister(PayloadAuditPersister payloadAuditPersister) {
      this.payloadAuditPersister = payloadAuditPersister;
      return this;
   }

   public PhClientBuilder setCeipConfigProvider(CeipConfigProvider ceipConfigProvider) {
      this.ceipConfigProvider = ceipConfigProvider;
      return this;
   }

   public PhClient build() {
      return new PhClient(environment, collector, proxySettingsProvider, payloadAuditPersister,
            ceipConfigProvider);
   }
}
