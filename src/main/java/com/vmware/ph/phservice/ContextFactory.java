/*
 * Builds the Context for one collection run. It holds the upper-cased GUID of the VC service under
 * "global-vcId" and a SystemLoadMonitor under "global-systemLoadMonitor". The monitor is built
 * from the VimContext unless configuration supplies fixed CPU or memory usage values, in which
 * case those values are used instead.
 */
package com.vmware.ph.phservice;

import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitor;
import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitorFactory;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;
import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.VcServiceImpl;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.apache.commons.lang.StringUtils;

public class ContextFactory {
   private static final String COLLECTION_SYSTEM_LOAD_MONITOR =
         "global-systemLoadMonitor";
   private static final String INVALID_PROPERTY_VALUE_MESSAGE_TEMPLATE =
         "The value of \"%s\" provided for property \"%s\" is not a valid " +
               "floating point number.";

   private final ConfigurationService _configurationService;
   private final SystemLoadMonitorFactory _systemLoadMonitorFactory;
   /**
    * Package-visible so code in the same package can refer to the override property names.
    */
   static final String CPU_USED_PROPERTY =
         "dev.systemLoadMonitor.usedCpu";
   static final String MEMORY_USED_PROPERTY =
         "dev.systemLoadMonitor.usedMem";

   public ContextFactory(ConfigurationService configurationService) {
      _configurationService = configurationService;
      _systemLoadMonitorFactory = new SystemLoadMonitorFactory();
   }

   public Context createVcAwareContext(Collector collector,
                                       String collectionId,
                                       VcService vcService) {
      // Both properties are read first, so a non-numeric value fails with a RuntimeException
      // before any context is built.
      Double usedCpuValue = acquirePropertyValue(CPU_USED_PROPERTY);
      Double usedMemValue = acquirePropertyValue(MEMORY_USED_PROPERTY);

      SystemLoadMonitor systemLoadMonitor = null;
      // Only when both overrides are unset is the monitor built from the VimContext. If just one
      // is set, the fixed-value monitor receives null for the other; for example, usedCpu "0.5"
      // with usedMem unset gives (0.5, null).
      if ((usedCpuValue == null) && (usedMemValue == null)) {
         VimContext vimContext = null;
         // Any VcService that is not a VcServiceImpl passes a null VimContext on to the factory.
         if (vcService instanceof VcServiceImpl) {
            vimContext = ((VcServiceImpl) vcService).getVimContext();
         }

         systemLoadMonitor = _systemLoadMonitorFactory.createSystemLoadMonitor(
               vimContext);
      } else {
         systemLoadMonitor = _systemLoadMonitorFactory.createSystemLoadMonitor(
               usedCpuValue, usedMemValue);
      }

      Context context = new Context(collector, collectionId);
      // vcService and its GUID are used without a null check.
      context.put("global-vcId", vcService.getServiceGuid().toUpperCase());
      context.put(COLLECTION_SYSTEM_LOAD_MONITOR, systemLoadMonitor);
      return context;
   }

   /**
    * Returns null for a missing or blank property and the parsed number otherwise, so "0.75" gives
    * 0.75. A value such as "abc" throws a RuntimeException whose message names both the value and
    * the property.
    */
   private Double acquirePropertyValue(String devPropertyName) {
      String propertyValueAsString =
            _configurationService.getProperty(devPropertyName);
      Double propertyValue = null;
      if (StringUtils.isNotBlank(propertyValueAsString)) {
         try {
            propertyValue = Double.valueOf(propertyValueAsString);
         } catch (NumberFormatException e) {
            throw new RuntimeException(String.format(
                  INVALID_PROPERTY_VALUE_MESSAGE_TEMPLATE,
                  propertyValueAsString,
                  devPropertyName),
                  e);
         }
      }
      return propertyValue;
   }
}
