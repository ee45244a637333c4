/*
 * Writes a file or a folder tree into a zip archive and can read the archive back to check it. zip
 * collects the files, names each entry by its path relative to the base folder with forward
 * slashes, and copies each file in. verify then reopens the archive, reads every entry to the end
 * and compares the number of entries with the number of files written.
 */
package com.vmware.ph.phservice.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Zips a file, or the files of a folder with their paths relative to it.
 */
public final class Zip {

   /**
    * @param verify when true, the archive is read back and every entry checked against its CRC.
    */
   public static void zip(File fileOrFolder, File zip, boolean verify) throws IOException {
      // listFiles recurses and returns only files, so empty folders get no entry.
      Collection<File> files = fileOrFolder.isDirectory()
            ? FileUtils.listFiles(fileOrFolder, null, true)
            : Collections.singleton(fileOrFolder);
      // For a single file the base is its folder, so the entry is just the file name, e.g.
      // /tmp/a.log becomes a.log; for a folder /tmp/d, the file /tmp/d/x/b.txt becomes x/b.txt.
      File base = fileOrFolder.isDirectory() ? fileOrFolder : fileOrFolder.getParentFile();

      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
         for (File file : files) {
            // Zip entry names use '/', so platform separators are replaced.
            out.putNextEntry(new ZipEntry(base.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
            try (InputStream in = new FileInputStream(file)) {
               IOUtils.copy(in, out);
            }
            out.closeEntry();
         }
      }

      if (verify) {
         verify(zip, files.size());
      }
   }

   private static void verify(File zip, int expectedEntries) throws IOException {
      int entries = 0;
      try (ZipFile zipFile = new ZipFile(zip)) {
         // entries is incremented after each entry is read, so it equals the number of entries
         // once the loop ends.
         for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); entries++) {
            try (InputStream in = zipFile.getInputStream(e.nextElement())) {
               // reading to the end checks the CRC
               IOUtils.toByteArray(in);
            }
         }
      }
      // Example: a folder of 3 files must give exactly 3 entries.
      if (entries != expectedEntries) {
         throw new IOException("Zip " + zip + " holds " + entries + " entries instead of " + expectedEntries);
      }
   }
}
