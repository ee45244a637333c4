/*
 * Builds one zip archive in a temporary file holding the JVM's system properties and, when it can
 * be found and read, vpxd.cfg. The result is returned as a single collected file that is deleted
 * on dispose. An I/O or archive failure while building marks that file with a transient error and
 * removes the temporary file. A missing config directory or an unreadable vpxd.cfg only drops that
 * entry, so the archive is still produced with just the properties.
 */
package com.vmware.ph.phservice.collection;

import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.phservice.CollectedFile;
import com.vmware.ph.phservice.FileCollector;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public final class MiscDataFileCollector implements FileCollector {

   /**
    * Environment variable naming the config directory under which vmware-vpx/vpxd.cfg is looked
    * up.
    */
   private static final String ENV_GLOBAL_CFG_DIR = "VMWARE_CFG_DIR";

   private static final Logger logger = LoggerFactory.getLogger(MiscDataFileCollector.class);

   @Override
   public Iterable<CollectedFile> collect(final Document manifest,
                                          final DataService dataService,
                                          final VcService vcService,
                                          final Context context) {

      // Marked for deletion on dispose before anything is written, so the temporary file is
      // cleaned up whichever way the builder is finished.
      final CollectedFile.Builder collectedFile = new CollectedFile.Builder().onDisposeDelete();

      OutputStream dataStream = null;
      File dataFile = null;
      try {
         dataFile = Files.createTempFile("cmc", "misc").toFile();
         logger.info("Collecting misc data into temporary file: {}", dataFile.getAbsolutePath());

         dataStream = new FileOutputStream(dataFile);
         // The zip stream wraps dataStream; entries are written through it, not directly to the
         // file.
         ArchiveOutputStream archiveStream =
               new ArchiveStreamFactory().createArchiveOutputStream(ArchiveStreamFactory.ZIP, dataStream);
         try {
            addJavaSystemProperties(archiveStream);
            addVpxdCfg(archiveStream);
         } finally {
            // Closing the archive writes the zip's closing records; it runs before setFile, so
            // only a completed archive is handed out.
            archiveStream.close();
         }

         // Reached only when both entries were written without an exception escaping.
         collectedFile.setFile(dataFile);
      }
      catch (IOException e) {
         // On failure the file is never set, so the returned item carries only the error.
         collectedFile.setTransientError(e);
         deleteQuietly(dataFile);
         logCollectionError(e);
      }
      catch (ArchiveException e) {
         collectedFile.setTransientError(e);
         deleteQuietly(dataFile);
         logCollectionError(e);
      }
      finally {
         if (dataStream != null) {
            // Closed quietly as well, in case creating or closing the archive stream failed before
            // the file stream was closed.
            IOUtils.closeQuietly(dataStream);
         }
      }

      // Exactly one item is returned on success and on failure.
      return Collections.singletonList(collectedFile.build());
   }

   private void logCollectionError(final Exception e) {
      logger.warn("Misc data collection failued to {}: {}", e.getClass().getSimpleName(), e.getMessage(), e);
   }

   /**
    * Writes the system properties in Properties.store format as the entry
    * javaSystemProperties.txt.
    */
   private void addJavaSystemProperties(final ArchiveOutputStream archiveStream) throws IOException {
      // Get all properties to a byte buffer
      byte[] propBytes;
      try {
         ByteArrayOutputStream propStream = new ByteArrayOutputStream();
         System.getProperties().store(propStream, null);
         propBytes = propStream.toByteArray();
         propStream.close(); // `no-op` -> no real useful reason to ignore the warning but OK..
      }
      catch (IOException e) {
         // An IOException from an in-memory stream is treated as a programming error and rethrown
         // as Bug rather than propagated as IOException.
         throw new Bug("I/O error while writing to in-memory stream.", e);
      }

      // Add the properties to the archive stream
      ZipArchiveEntry entry = new ZipArchiveEntry("javaSystemProperties.txt");
      // The entry size is set from the buffered bytes before the entry is opened.
      entry.setSize(propBytes.length);
      archiveStream.putArchiveEntry(entry);
      archiveStream.write(propBytes);
      archiveStream.closeArchiveEntry();
   }

   public void addVpxdCfg(final ArchiveOutputStream archiveStream) throws IOException {
      // Get vpxd config dir from system environment variable to get file path
      String cfgDir = System.getenv(ENV_GLOBAL_CFG_DIR);
      // isEmpty treats an unset or empty variable alike; either case skips the entry without
      // failing collection.
      if (StringUtils.isEmpty(cfgDir)) {
         logger.warn("Required environment variable `{}' not set. Unable to detect vpxd config dir. Skipping vpxd.cfg collection.",
               ENV_GLOBAL_CFG_DIR);
         return;
      }

      // Get all bytes of vpxd.cfg
      File vpxdCfg = new File(cfgDir, "vmware-vpx/vpxd.cfg");
      byte[] vpxdCfgBytes;
      InputStream vpxdCfgStream = null;
      try {
         vpxdCfgStream = new FileInputStream(vpxdCfg);
         vpxdCfgBytes = IOUtils.toByteArray(vpxdCfgStream);
      }
      catch (IOException e) {
         // A read failure, including a missing file, drops the entry instead of propagating, so
         // the archive still completes.
         logger.warn("Skipping vpxd.cfg collection due to I/O error reading the file: {}", e.getMessage(), e);
         return;
      }
      finally {
         IOUtils.closeQuietly(vpxdCfgStream);
      }

      // Add the vpxd.cfg as an entry in the archive stream
      ZipArchiveEntry entry = new ZipArchiveEntry(vpxdCfg.getName());
      // The whole file is buffered first so the exact size is known before the entry is opened.
      entry.setSize(vpxdCfgBytes.length);
      archiveStream.putArchiveEntry(entry);
      archiveStream.write(vpxdCfgBytes);
      archiveStream.closeArchiveEntry();
   }

   private static void deleteQuietly(final File file) {
      if (file != null) {
         // The result of delete is ignored, so a failed delete goes unreported.
         file.delete();
      }
   }
}
