/*
 * Runs VsphereFileCollector with the example manifest against a local HTTPS server that serves
 * host configuration. It then unpacks the tar the collector returns and checks the entries. The
 * helper sets PS_BASEDIR for the run and clears it in finally, and it lets the caller choose which
 * keystore the server presents. With the host's own certificate, the bundle holds vc.zip, the
 * stats text and host-1's config. With another certificate, the config download is left out but
 * the bundle is still produced.
 */
package com.vmware.ph.phservice.collection.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.ph.example.HostConfigHttpsServer;
import com.vmware.ph.phservice.CollectedFile;
import com.vmware.ph.phservice.ExampleFixture;
import com.vmware.ph.phservice.compress.UnTar;
import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.VcServiceImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VsphereFileCollectorTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private File collectWithHostsServedBy(File keyStore) throws Exception {
      // The collector writes under PS_BASEDIR. The finally block clears it, so a failure here
      // cannot leak into other tests.
      System.setProperty("PS_BASEDIR", tmp.newFolder("base").getPath());
      VcServiceImpl vcService = ExampleFixture.vcService();
      try (HostConfigHttpsServer hosts = new HostConfigHttpsServer(0, keyStore, "changeit".toCharArray(), ExampleFixture.INVENTORY)) {
         String url = "https://localhost:" + hosts.getPort() + "/host-1";
         // The property lookup answers only the download URL key and gives null for every other
         // name.
         CollectedFile result = new VsphereFileCollector(name -> "dev.esxcfg_info.download_url".equals(name) ? url : null)
               .collect(ExampleFixture.exampleManifest(), null, vcService, ExampleFixture.context(vcService))
               .iterator().next();
         // The result must carry no error, even when a host download fails, so the bundle is still
         // checked.
         assertNull(result.getError());
         File out = tmp.newFolder("out");
         new UnTar(result.getFile()).extractToFolder(out);
         return out;
      } finally {
         System.clearProperty("PS_BASEDIR");
      }
   }

   @Test
   public void bundleHoldsVcInfoStatsAndCleanedConfigOfNewerHost() throws Exception {
      File out = collectWithHostsServedBy(new File("stubs/example/host-1.p12"));

      try (ZipFile vcZip = new ZipFile(new File(out, "vc.zip"))) {
         String about = IOUtils.toString(vcZip.getInputStream(vcZip.getEntry("AboutInfo.json")), StandardCharsets.UTF_8);
         assertTrue(about.contains(ExampleFixture.VC_GUID));
      }
      try (ZipFile esxcfg = new ZipFile(new File(out, "host-1-esxcfg.zip"))) {
         String xml = IOUtils.toString(esxcfg.getInputStream(esxcfg.getEntry("esxcfg-info.xml")), StandardCharsets.UTF_8);
         assertTrue(xml.contains("<cpu-packages>2</cpu-packages>"));
         // The collected config must not contain password text.
         assertFalse(xml.contains("password"));
      }
      // host-2 is the older, unsupported host, so no config is fetched for it.
      assertFalse(new File(out, "host-2-esxcfg.zip").exists());
      String stats = FileUtils.readFileToString(new File(out, "performance-stats.txt"), StandardCharsets.UTF_8);
      // The stats file is made of tab-separated name and value lines, including the collection id
      // and each host's version and uuid.
      assertTrue(stats.contains("collectionId\tc1"));
      assertTrue(stats.contains("version-of-host-1\t6.7.0") && stats.contains("version-of-host-2\t4.1.0"));
      assertTrue(stats.contains("uuid-of-host-2\t4c4c4544-0032-3510-8052-b2c04f4e4d32"));
   }

   @Test
   public void serverWithAnotherCertificateGivesNoConfigButTheBundle() throws Exception {
      // The server presents a certificate that is not host-1's, so the trust check rejects it and
      // host-1's config is not fetched.
      File out = collectWithHostsServedBy(new File("src/test/resources/other-host.p12"));

      assertFalse(new File(out, "host-1-esxcfg.zip").exists());
      assertTrue(new File(out, "vc.zip").exists());
      // Only two entries remain, vc.zip among them.
      assertEquals(2, out.list().length);
   }
}
