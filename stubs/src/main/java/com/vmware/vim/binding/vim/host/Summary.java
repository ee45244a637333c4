/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vmodl.DataObject;

/** A host's summary: its hardware and its name and SSL thumbprint. */
public class Summary extends DataObject {
   public HardwareSummary hardware;
   private final ConfigSummary config;

   public Summary(HardwareSummary hardware, ConfigSummary config) {
      this.hardware = hardware;
      this.config = config;
   }

   public ConfigSummary getConfig() {
      return config;
   }

   public static class HardwareSummary extends DataObject {
      public String uuid;

      public HardwareSummary(String uuid) {
         this.uuid = uuid;
      }
   }

   public static class ConfigSummary extends DataObject {
      private final String name;
      private final String sslThumbprint;

      public ConfigSummary(String name, String sslThumbprint) {
         this.name = name;
         this.sslThumbprint = sslThumbprint;
      }

      public String getName() {
         return name;
      }

      public String getSslThumbprint() {
         return sslThumbprint;
      }
   }
}
