/*
 * Decides which phone-home client environment to target by reading the cmc.target_environment
 * property from the supplied configuration service. The value is upper-cased and matched to an
 * Environment constant by name. A missing, blank or unmatched value yields PRODUCTION.
 */
package com.vmware.ph.phservice.impl;

import com.vmware.ph.client.api.impl.PhClientBuilder;
import com.vmware.ph.phservice.PhEnvironmentProvider;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebClientPropertiesEnvironmentProvider implements PhEnvironmentProvider {

   private static final Logger logger = LoggerFactory.getLogger(WebClientPropertiesEnvironmentProvider.class);

   static final String PROP_CMC_TARGET_ENVIRONMENT = "cmc.target_environment";

   private final ConfigurationService _configurationService;

   public WebClientPropertiesEnvironmentProvider(ConfigurationService configurationService) {
      _configurationService = configurationService;
   }

   @Override
   public PhClientBuilder.Environment getEnvironment() {
      String targetEnvironment = _configurationService.getProperty(PROP_CMC_TARGET_ENVIRONMENT);
      logger.debug("targetEnvironment read from configurationService is: {}", targetEnvironment);

      // PRODUCTION is the fallback when the property is absent, blank or fails to convert.
      PhClientBuilder.Environment result = PhClientBuilder.Environment.PRODUCTION;
      if (StringUtils.isNotBlank(targetEnvironment)) {
         // Enum valueOf is case-sensitive, so for example "production" becomes "PRODUCTION" before
         // the lookup.
         targetEnvironment = targetEnvironment.toUpperCase();
         try {
            result = PhClientBuilder.Environment.valueOf(targetEnvironment);
         } catch (IllegalArgumentException e) {
            // The upper-cased value is logged, and result keeps its PRODUCTION default.
            logger.warn("Cannot convert string value '{}' to Environment enum, will default to {}.",
               targetEnvironment, result);
         }
      }

      logger.debug("environment to be used: {}", result);
      return result;
   }
}
