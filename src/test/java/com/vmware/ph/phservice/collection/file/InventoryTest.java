/*
 * Covers the file-collection helpers. JacksonSerializer stores an object as a JSON file under a
 * key, and writing null deletes that file. InventoryScanner lists hosts, reads their version and
 * thumbprint, decides whether they are supported and finds their management NICs. Both use the
 * example vCenter fixture, where host-1 is the newer host and host-2 the older one.
 */
package com.vmware.ph.phservice.collection.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.ph.phservice.ExampleFixture;
import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.VcServiceImpl;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.io.File;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InventoryTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void jacksonSerializerWritesReadsAndDeletesOnNull() throws Exception {
      JacksonSerializer serializer = new JacksonSerializer();
      // The store folder does not exist yet, and writeObject must still succeed.
      File folder = new File(tmp.getRoot(), "store");
      // The key k becomes the file k.json inside the folder.
      serializer.writeObject("k", folder, Map.of("a", 1));

      assertEquals(Map.of("a", 1), serializer.readObject("k", folder, Map.class));
      // Writing null removes the file, and a later read of a missing key gives null.
      serializer.writeObject("k", folder, null);
      assertFalse(new File(folder, "k.json").exists());
      assertNull(serializer.readObject("k", folder, Map.class));
   }

   @Test
   public void scannerAndHelperSeeEveryHostWithItsVersionThumbprintAndNics() throws Exception {
      VcServiceImpl vcService = ExampleFixture.vcService();
      ManagedObjectReference[] hosts = InventoryScanner.retrieveAllHosts(vcService);
      // Both helpers must return the same hosts in the same order. The order matters here because
      // hosts[0] is taken as the newer host.
      assertArrayEquals(hosts, new InventoryHelper().retrieveAllHosts(vcService));
      assertEquals(2, hosts.length);
      HostSystem newer = vcService.getManagedObject(hosts[0]);
      HostSystem older = vcService.getManagedObject(hosts[1]);

      assertEquals("4.1.0", InventoryScanner.getHostVersion(older).toString());
      assertTrue(InventoryScanner.isHostSupported(newer));
      // The older host, version 4.1.0, is reported as unsupported.
      assertFalse(InventoryScanner.isHostSupported(older));
      // The thumbprint comes out as colon-separated pairs of upper-case hex.
      assertEquals("CD:A9:A4:12:C8:B1:EB:0D:31:D7:68:AA:0E:64:D5:83:35:54:05:4F",
            InventoryScanner.extractHostSslThumbprint(newer));
      // The newer host has exactly one management NIC, vmk0, while the older host's first one is
      // vswif0.
      VirtualNic[] management = InventoryScanner.getHostManagementInterfaces(newer, vcService);
      assertEquals(1, management.length);
      assertEquals("key-vim.host.VirtualNic-vmk0", management[0].getKey());
      assertEquals("key-vim.host.VirtualNic-vswif0",
            InventoryScanner.getHostManagementInterfaces(older, vcService)[0].getKey());
   }
}
