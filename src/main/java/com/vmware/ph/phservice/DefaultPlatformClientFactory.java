/*
 * Creates PhClient instances for a collector through PhClientBuilder. It uses the environment from
 * PhEnvironmentProvider, an optional proxy provider, an optional audit persister and a CEIP
 * provider that always reports CEIP as enabled. Schedule and collection configuration are not
 * supplied and come back as null.
 */
package com.vmware.ph.phservice;

import com.vmware.ph.CollectionConfiguration;
import com.vmware.ph.ScheduleConfiguration;
import com.vmware.ph.client.api.PhClient;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.common.net.ProxySettingsProvider;
import com.vmware.ph.config.ceip.CeipConfigProvider;

public final class DefaultPlatformClientFactory
      implements PlatformClientFactory {

   private final PhEnvironmentProvider _environmentProvider;
   private final PayloadAuditPersisterProvider _payloadAuditPersisterProvider;
   private final ProxySettingsProvider _proxySettingsProvider;

   /**
    * The environment provider is dereferenced without a check, so it must be non-null; the other
    * two providers may be null.
    */
   public DefaultPlatformClientFactory(PhEnvironmentProvider environmentProvider,
         PayloadAuditPersisterProvider payloadAuditPersisterProvider,
         ProxySettingsProvider proxySettingsProvider) {
      _environmentProvider = environmentProvider;
      _payloadAuditPersisterProvider = payloadAuditPersisterProvider;
      _proxySettingsProvider = proxySettingsProvider;
   }

   @Override
   public PhClient createPhClient(Collector collector) {
      PhClientBuilder builder = PhClientBuilder.create(
            _environmentProvider.getEnvironment(),
            collector);

      // A null provider leaves the builder's own proxy default in place.
      if (_proxySettingsProvider != null) {
         builder.setProxyProvider(_proxySettingsProvider);
      }

      if (_payloadAuditPersisterProvider != null) {
         // The persister is fetched anew on every createPhClient call.
         builder.setPayloadAuditPersister(
               _payloadAuditPersisterProvider.getPayloadAuditPersister());
      }
      // Set on every client, so each client sees CEIP as enabled regardless of other
      // configuration.
      builder.setCeipConfigProvider(alwaysTrueCeipConfigProvider);

      PhClient client = builder.build();

      return client;
   }

   @Override
   public ScheduleConfiguration createScheduleConfiguration() {
      // Callers receive null and must handle it themselves.
      return null;
   }

   @Override
   public CollectionConfiguration createCollectionConfiguration() {
      return null;
   }

   /**
    * A single stateless instance shared by every client this factory builds.
    */
   final static CeipConfigProvider alwaysTrueCeipConfigProvider =
      new CeipConfigProvider() {
         public boolean isCeipEnabled() { return true; }
      };
}
