/*
 * Runs a full PhService collection against the example inventory, the fake vCenter and a local
 * HTTPS host-config server. The result is checked as files in the target folder. Configuration
 * reaches the service through a mutable property map, which the tests fill before calling collect.
 * The first test checks the .cdf types, the JSON objects, the cmc zip and the ready-to-upload tar
 * bundle. The second shows that collect returns false when no target location is configured.
 * PS_BASEDIR is a system property set by one test, so it is cleared after each test to keep the
 * others clean.
 */
package com.vmware.ph.phservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.ph.client.api.commondataformat.serialization.rdf.RdfCdfSequenceSerializer;
import com.vmware.ph.example.HostConfigHttpsServer;
import com.vmware.ph.example.InventoryDataService;
import com.vmware.ph.phservice.compress.UnTar;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhServiceTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   private final ExecutorService executor = Executors.newSingleThreadExecutor();
   /**
    * properties::get serves as the service's configuration lookup. Any key the test does not put
    * here reads as null.
    */
   private final Map<String, String> properties = new HashMap<>();

   @After
   public void stop() {
      executor.shutdown();
      // System properties are global to the JVM. Without this line, a later test would see the
      // base directory of an earlier one.
      System.clearProperty("PS_BASEDIR");
   }

   /**
    * Builds a new PhService for each call from the current properties, the example inventory data
    * service, the fixture vCenter service, the shared executor and a manifest read from the
    * example folder. It returns the service's collect result.
    */
   private boolean collect() throws Exception {
      ManifestContentProvider manifest = new ManifestContentProvider() {
         public boolean isEnabled() {
            return true;
         }

         public String getManifestContent() throws java.io.IOException {
            return FileUtils.readFileToString(new File(ExampleFixture.DIR, "manifest.xml"), StandardCharsets.UTF_8);
         }
      };
      // The last argument always supplies the same instance id.
      return new PhService(properties::get, new InventoryDataService(ExampleFixture.INVENTORY),
            ExampleFixture.vcService(), executor, manifest, () -> "instance-1").collect();
   }

   @Test
   public void startCollectsEveryJobIntoTheTargetLocation() throws Exception {
      File target = tmp.newFolder("out");
      // Collection writes files under PS_BASEDIR. Pointing it at a temporary folder keeps each run
      // separate.
      System.setProperty("PS_BASEDIR", tmp.newFolder("base").getPath());
      properties.put("cmc.target_payload_location", target.getPath());
      // Port 0 lets the server take a free port. getPort gives the real one, which then goes into
      // the download URL.
      try (HostConfigHttpsServer hosts = new HostConfigHttpsServer(0, new File(ExampleFixture.DIR, "host-1.p12"),
            "changeit".toCharArray(), ExampleFixture.INVENTORY)) {
         properties.put("dev.esxcfg_info.download_url", "https://localhost:" + hosts.getPort() + "/host-1");
         // collect has to finish while the server is still open, because host configuration is
         // downloaded during collection.
         assertTrue(collect());
      }

      Model model = ExampleFixture.readCdf(target.listFiles((dir, name) -> name.endsWith(".cdf")));
      Set<String> types = new TreeSet<>();
      for (RDFNode type : model.listObjectsOfProperty(RdfCdfSequenceSerializer.TYPE).toList()) {
         types.add(type.asLiteral().getString());
      }
      // The full set of CDF types seen across every .cdf file. A job that produced nothing would
      // show up here as a missing type.
      assertEquals(Set.of("ErrorEvent", "Extension", "HostConfig", "HostQuery", "HostSystem", "PowerOnEvent",
            "VirtualMachine", "pa__perf_data"), types);
      assertTrue(model.contains(null, RdfCdfSequenceSerializer.CATEGORY, "HostPerf"));
      File[] jsons = target.listFiles((dir, name) -> name.endsWith(".json"));
      // The fixture yields exactly two JSON objects.
      assertEquals(2, jsons.length);
      assertEquals("VirtualMachine", new JSONObject(FileUtils.readFileToString(jsons[0], StandardCharsets.UTF_8)).get("@type"));

      // The file whose name starts with cmc is a zip that must hold both the Java system
      // properties and vpxd.cfg.
      File misc = target.listFiles((dir, name) -> name.startsWith("cmc"))[0];
      try (ZipFile zip = new ZipFile(misc)) {
         assertTrue(zip.getEntry("javaSystemProperties.txt") != null && zip.getEntry("vpxd.cfg") != null);
      }
      File bundle = tmp.newFolder("bundle");
      new UnTar(new File(target, "ready-to-upload.tar")).extractToFolder(bundle);
      // The tar bundle holds the esxcfg zip for host-1 only, plus the stats text and vc.zip.
      assertEquals(Set.of("host-1-esxcfg.zip", "performance-stats.txt", "vc.zip"), Set.of(bundle.list()));
   }

   @Test
   public void withoutTargetLocationNothingIsCollected() throws Exception {
      // No target location property is set, so collect reports false.
      assertFalse(collect());
   }
}
