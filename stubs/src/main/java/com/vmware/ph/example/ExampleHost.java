/*
 * The example host, written for this project: it does the host's part and no more. It builds the
 * stand-in configuration, data service and management server from the example inputs beside it,
 * starts the hosts' HTTPS endpoint, and calls the project's start.
 */
package com.vmware.ph.example;

import com.vmware.ph.phservice.InvalidManifestException;
import com.vmware.ph.phservice.ManifestContentProvider;
import com.vmware.ph.phservice.PhService;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;
import com.vmware.ph.phservice.provider.vimcommon.VimContextVcClientProviderImpl;
import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.VcServiceImpl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

/**
 * Arguments: [properties file] [manifest file]; by default phservice.properties and manifest.xml
 * of stubs/example, where inventory.json and the hosts' key store host-1.p12 are read from too.
 */
public class ExampleHost {
   static final File EXAMPLE_DIR = new File("stubs/example");
   static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();

   public static void main(String[] args) throws Exception {
      File properties = new File(args.length > 0 ? args[0] : EXAMPLE_DIR + "/phservice.properties");
      File manifest = new File(args.length > 1 ? args[1] : EXAMPLE_DIR + "/manifest.xml");
      File inventory = new File(EXAMPLE_DIR, "inventory.json");

      PropertiesConfigurationService configuration = new PropertiesConfigurationService(properties);
      VcServiceImpl vcService = new VcServiceImpl(new VimContextVcClientProviderImpl(
            new VimContext(new InventoryVcServer(inventory))));
      ManifestContentProvider manifestProvider = new ManifestContentProvider() {
         @Override
         public boolean isEnabled() {
            return manifest.isFile();
         }

         @Override
         public String getManifestContent() throws IOException {
            return FileUtils.readFileToString(manifest, StandardCharsets.UTF_8);
         }
      };
      String hostsUrl = configuration.getProperty("dev.esxcfg_info.download_url");
      ExecutorService executor = Executors.newSingleThreadExecutor();
      int status = 1;
      try (HostConfigHttpsServer hosts = new HostConfigHttpsServer(new URL(hostsUrl).getPort(),
            new File(EXAMPLE_DIR, "host-1.p12"), KEY_STORE_PASSWORD, inventory)) {
         boolean collected = new PhService(configuration, new InventoryDataService(inventory), vcService,
               executor, manifestProvider, () -> "example-instance").collect();
         System.out.println(collected ? "Collected into " + configuration.getProperty("cmc.target_payload_location")
               : "Nothing collected: see the log above.");
         status = collected ? 0 : 1;
      } catch (InvalidManifestException e) {
         System.out.println("Invalid manifest: " + e.getMessage());
      } finally {
         executor.shutdown();
      }
      if (status != 0) {
         System.exit(status);
      }
   }
}
