/*
 * Tests the compress package round trip: Zip packs a folder, Tar bundles files into a tar, and
 * UnTar unpacks it. Two refusals are also checked: overwriting an existing tar and extracting an
 * entry outside the target folder. All files live in a JUnit TemporaryFolder, which is removed
 * after each test.
 */
package com.vmware.ph.phservice.compress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArchiveTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void zipOfFolderKeepsRelativePathsAndTarRoundTrips() throws Exception {
      File folder = tmp.newFolder("data");
      FileUtils.write(new File(folder, "a.txt"), "alpha", "UTF-8");
      FileUtils.write(new File(folder, "sub/b.txt"), "beta", "UTF-8");
      File zip = new File(tmp.getRoot(), "data.zip");
      Zip.zip(folder, zip, true);
      try (ZipFile zipFile = new ZipFile(zip)) {
         // Two entries for two files, so the zip holds no separate directory entries, and names
         // are relative to the zipped folder: sub/b.txt rather than data/sub/b.txt.
         assertEquals(2, zipFile.size());
         assertTrue(zipFile.getEntry("sub/b.txt") != null);
      }

      File tar = new File(tmp.getRoot(), "bundle.tar");
      new Tar(zip, new File(folder, "a.txt")).createBundle(tar);
      File out = tmp.newFolder("out");
      new UnTar(tar).extractToFolder(out);

      // Only the base names come back, so each file is stored flat without its source folder, and
      // extraction adds nothing else.
      assertEquals(Arrays.asList("a.txt", "data.zip"), Arrays.asList(out.list()).stream().sorted().toList());
      assertTrue(FileUtils.contentEquals(zip, new File(out, "data.zip")));
   }

   @Test(expected = IllegalArgumentException.class)
   public void tarRefusesToOverwrite() throws Exception {
      // newFile creates the file, so the target already exists when createBundle runs.
      new Tar(tmp.newFile("x")).createBundle(tmp.newFile("existing.tar"));
   }

   @Test(expected = IOException.class)
   public void unTarRejectsEntriesOutsideTheTarget() throws Exception {
      File tar = new File(tmp.getRoot(), "evil.tar");
      try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(tar))) {
         TarArchiveEntry entry = new TarArchiveEntry("../escaped.txt");
         // The size must match the bytes written, because TarArchiveOutputStream rejects an entry
         // closed with fewer or more bytes than its header states.
         entry.setSize(1);
         out.putArchiveEntry(entry);
         out.write('x');
         out.closeArchiveEntry();
      }
      // ../escaped.txt resolves to the parent of target, so extraction must fail with an
      // IOException rather than write there.
      new UnTar(tar).extractToFolder(tmp.newFolder("target"));
   }
}
