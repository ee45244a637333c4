/*
 * Stand-in for the web client's configuration service, written for this project: the web client
 * can't be had here. It reads a .properties file.
 */
package com.vmware.ph.example;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class PropertiesConfigurationService implements ConfigurationService {
   private final Properties properties = new Properties();

   public PropertiesConfigurationService(File propertiesFile) throws IOException {
      try (Reader reader = new FileReader(propertiesFile)) {
         properties.load(reader);
      }
   }

   @Override
   public String getProperty(String name) {
      return properties.getProperty(name);
   }
}
