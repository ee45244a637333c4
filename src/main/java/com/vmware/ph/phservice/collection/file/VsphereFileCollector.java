/*
 * Gathers vCenter and ESX host files into one tar bundle, but only when the manifest's enabled
 * flag says so, and records timings and system details as tab-separated lines in a stats file that
 * goes into the bundle. collect checks the manifest and recreates the folder tree. It writes the
 * first stats, runs the VC collection (which zips its working folder into vc.zip in the
 * ready-to-upload folder) and then the ESX collection. Last, it moves the stats file into the
 * ready-to-upload folder and tars that folder. Errors in the VC step, the ESX step or the stats
 * move are non-fatal, and only the first one is attached to the result. Errors while reading the
 * manifest, creating the folders or building the tar end the run with a fatal-error result. The
 * working folder is deleted in all cases.
 */
package com.vmware.ph.phservice.collection.file;

import com.vmware.ph.phservice.CollectedFile;
import com.vmware.ph.phservice.FileCollector;
import com.vmware.ph.phservice.ManifestUtils;
import com.vmware.ph.phservice.StorageUtils;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.compress.Tar;
import com.vmware.ph.phservice.compress.Zip;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.store.InvalidArgumentException;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Collects VC and ESX files into a tar bundle and writes collection statistics to a stats file
 * that is uploaded along with the data.
 */
public class VsphereFileCollector implements FileCollector {

   /**
    * Configuration property key read by initializeDevEsxCfgInfoUrl before each ESX collection.
    */
   private static final String DEV_ESXCFG_INFO_DOWNLOAD_URL = "dev.esxcfg_info.download_url";

   /**
    * Compared exactly with the text of the enabled element, so "True" or " true " count as
    * disabled.
    */
   private static final String TRUE_VALUE = "true";

   private static final String ENABLED_NODE_NAME = "enabled";
   private static final String FILE_COLLECTOR_NODE_NAME = "fileCollector";

   private static final Logger log = LoggerFactory.getLogger(VsphereFileCollector.class);

   /**
    * Subfolder of the storage directory that prepareDirectoryStructure empties at the start of
    * every collection.
    */
   private static final String STAGING_DIRECTORY_NAME = "vmware-datacollector";

   private final ConfigurationService configurationService;

   /**
    * Both collectors are created once per instance and reused by every collect call; the ESX
    * collector gets its download URL reset before each use.
    */
   private final EsxCollector esxCollector;
   private final VcCollector vcCollector;

   public VsphereFileCollector(ConfigurationService configurationService) {
      this.configurationService = configurationService;
      this.esxCollector = new EsxCollector();
      this.vcCollector = new VcCollector();
   }

   @Override
   public Iterable<CollectedFile> collect(Document manifest, DataService dataService,
         VcService vcService, Context context) {

      try {
         // The check sits inside a try so any exception from reading the manifest becomes a
         // fatal-error result instead of leaving collect.
         if (!isEnabledCollector(manifest)) {
            log.info("File collector is disabled in the manifest: skip this collection.");
            return Collections.emptyList();
         }
      } catch (Exception e) {
         log.error("Exception was thrown on attempt to parse the manifest.", e);
         return prepareFatalErrorResult(e);
      }

      File stagingDirectory = getStagingDirectory();

      FileLayout fileLayout = new FileLayout();
      // Only paths are computed here; nothing exists on disk until prepareDirectoryStructure runs.
      File collectionRootFolder = fileLayout.generateCollectionFolderName(stagingDirectory);
      File readyToUploadFolder = fileLayout.getReadyToUploadFolder(collectionRootFolder);
      File workingFolder = fileLayout.getWorkingFolderForCollection(collectionRootFolder);

      try {
         // Must run before anything is written, because it empties the staging directory and
         // creates the folders that later writes go into.
         prepareDirectoryStructure(stagingDirectory, collectionRootFolder, readyToUploadFolder,
               workingFolder);
      } catch (IOException e) {
         log.error("Failed to initialize working directories, aborting vSphere file collection.", e);
         return prepareFatalErrorResult(e);
      }

      // Stats writes never throw; a failed append is only logged, so the stats file may have gaps.
      VsphereFileCollectorStatistics stats = new VsphereFileCollectorStatistics();

      File statsFile = fileLayout.getPerformanceStatsFile(collectionRootFolder);
      stats.appendTextToFile(statsFile, String.format("collectionId\t%s",
            context.get("global-collectionId")));
      addSystemStats(stats, statsFile);

      try {
         File workingFolderForThisVc = fileLayout.getWorkingFolderForThisVc(collectionRootFolder);

         // Holds the first non-fatal error only; later errors are just logged, so the result
         // reports the earliest failure.
         Exception nonFatalCollectionError = null;

         try {
            // A VC failure is recorded but does not stop ESX collection.
            collectVcData(vcService, readyToUploadFolder, stats, statsFile, workingFolderForThisVc);
         } catch (Exception e) {
            log.error("Exception occurred while collecting data from VC.", e);
            nonFatalCollectionError = e;
         }

         try {
            // The ESX collector receives the collection root rather than the ready-to-upload
            // folder; where its files land is decided inside EsxCollector.
            collectEsxData(vcService, collectionRootFolder, stats, statsFile);
         } catch (Exception e) {
            log.error("Exception occurred while collecting data from ESX servers.", e);
            if (nonFatalCollectionError == null) {
               nonFatalCollectionError = e;
            }
         }

         try {
            // Moved only after both collections so their end timestamps are included; if the move
            // fails, the bundle is built without the stats file.
            FileUtilsMisc.moveFileToDirectory(statsFile, readyToUploadFolder);
         } catch (IOException e) {
            log.error("Unable to move file {} to directory {}.", statsFile, readyToUploadFolder);
            if (nonFatalCollectionError == null) {
               nonFatalCollectionError = e;
            }
         } catch (InvalidArgumentException e) {
            log.error("Unable to move file {} to directory {}.", statsFile, readyToUploadFolder);
            if (nonFatalCollectionError == null) {
               nonFatalCollectionError = e;
            }
         }

         final File tarFile;
         try {
            // Returns null instead of throwing when the ready-to-upload folder has no files.
            tarFile = createTarFile(readyToUploadFolder);
         } catch (FileNotFoundException e) {
            log.error("Exception occurred while creating tar file.", e);
            return prepareFatalErrorResult(e);
         } catch (IOException e) {
            log.error("Exception occurred while creating tar file.", e);
            return prepareFatalErrorResult(e);
         }

         if (tarFile != null) {
            log.debug("vSphere file collection completed.");
            // The tar is returned even when an earlier step failed; that error is marked non-fatal
            // on the result.
            return prepareResult(tarFile, nonFatalCollectionError);
         } else {
            // there's nothing to upload
            log.warn("vSphere file collection completed with no files in upload directory.");
            // Still returns one entry, with no file, so any non-fatal error is reported.
            return prepareResult(null, nonFatalCollectionError);
         }
      } finally {
         // Only the working folder is removed; the ready-to-upload folder and the returned tar
         // file stay in place.
         FileUtilsMisc.deleteFileQuietly(fileLayout.getWorkingFolderForCollection(
               collectionRootFolder));
      }
   }

   /**
    * A fatal result is always exactly one entry with no file and the error set as fatal.
    */
   private Iterable<CollectedFile> prepareFatalErrorResult(Exception fatalError) {
      return Collections.singleton(new CollectedFile.Builder().setFile(null).setFatalError(
            fatalError).build());
   }

   /**
    * Always one entry; the error is attached only when one was recorded.
    */
   private Iterable<CollectedFile> prepareResult(File file, Exception nonFatalError) {

      CollectedFile.Builder cfb = new CollectedFile.Builder().setFile(file);

      if (nonFatalError != null) {
         cfb.setError(nonFatalError, false);
      }

      return Collections.singleton(cfb.build());
   }

   private void prepareDirectoryStructure(File stagingDirectory, File collectionRootFolder,
         File readyToUploadFolder, File workingFolder) throws IOException {
      // forceMkdir also creates missing parent folders.
      if (!stagingDirectory.exists()) {
         FileUtils.forceMkdir(stagingDirectory);
      } else {
         if (!stagingDirectory.isDirectory()) {
            // This is unchecked, so collect's IOException handler does not catch it and it leaves
            // collect.
            throw new RuntimeException(String.format(
                  "Staging directory %s exists and it is not directory. Aborting file collection.",
                  stagingDirectory));
         }
      }

      // Clearing comes before the forceMkdir calls so the folders created for this run are not
      // wiped.
      FileUtils.cleanDirectory(stagingDirectory);
      FileUtils.forceMkdir(collectionRootFolder);
      FileUtils.forceMkdir(readyToUploadFolder);
      FileUtils.forceMkdir(workingFolder);
   }

   private void collectEsxData(VcService vcService, File collectionRootFolder,
         VsphereFileCollectorStatistics stats, File statsFile) {

      // Read again on every ESX collection, so configuration changes apply to the next run; an
      // absent or invalid value becomes an empty string.
      esxCollector.setDevEsxCfgInfoDownloadUrl(initializeDevEsxCfgInfoUrl());
      try {
         log.info("....    Collecting ESX data.");
         stats.appendTextToFile(statsFile, "esxAllCollectionStart\t" + System.currentTimeMillis());

         esxCollector.collectFromAllHosts(vcService, collectionRootFolder);

         log.info("Completed Collecting ESX data.");
      } finally {
         // The end time is written in finally, so the stats show it even when host collection
         // throws.
         stats.appendTextToFile(statsFile, "esxAllCollectionEnd\t" + System.currentTimeMillis());
      }
   }

   private void collectVcData(VcService vcService, File readyToUploadFolder,
         VsphereFileCollectorStatistics stats, File statsFile, File workingFolderForThisVc)
         throws IOException {

      try {
         log.info("....   Collecting VC data.");
         stats.appendTextToFile(statsFile, "vcCollectionStart\t" + System.currentTimeMillis());

         // If this throws, no zipping happens and no vc.zip is produced, but the end time is still
         // written.
         vcCollector.collect(vcService, workingFolderForThisVc);

         log.info("....   Collecting VC data completed successfully.");

         // Zipping only follows a successful VC collection.
         zipVcDataToTheUploadFolder(workingFolderForThisVc, readyToUploadFolder);

      } finally {
         // Written in finally so the VC timing pair is complete even when collection or zipping
         // fails.
         stats.appendTextToFile(statsFile, "vcCollectionEnd\t" + System.currentTimeMillis());
      }
   }

   private File getStagingDirectory() {

      File rootDir = new File(StorageUtils.getStorageDirectory());

      // The logic here expects that this directory will be completely cleaned between collections.
      File stagingDirectory = new File(rootDir, STAGING_DIRECTORY_NAME);

      // The result of mkdirs is ignored; prepareDirectoryStructure later creates the folder or
      // rejects a non-directory.
      stagingDirectory.mkdirs();
      return stagingDirectory;
   }

   private void addSystemStats(VsphereFileCollectorStatistics stats, File statsFile) {
      log.debug("adding system stats to statistics file, started");
      // Epoch milliseconds next to Date.toString, which shows the local time zone, so clock and
      // zone offsets can be compared.
      stats.appendTextToFile(statsFile, "machineTimeAndTimeZone\t" + System.currentTimeMillis()
            + "\t" + new Date());

      // get JVM up
      stats.appendTextToFile(statsFile, "JvmUpTime\t"
            + ManagementFactory.getRuntimeMXBean().getUptime());

      // operational system details.
      stats.appendTextToFile(statsFile, "os.name\t" + System.getProperty("os.name"));
      stats.appendTextToFile(statsFile, "os.arch\t" + System.getProperty("os.arch"));
      stats.appendTextToFile(statsFile, "os.version\t" + System.getProperty("os.version"));

      // java version and vendor
      stats.appendTextToFile(statsFile, "java.vm.version\t" + System.getProperty("java.vm.version"));
      stats.appendTextToFile(statsFile, "java.vm.vendor\t" + System.getProperty("java.vm.vendor"));

      // user language
      stats.appendTextToFile(statsFile, "user.language\t" + System.getProperty("user.language"));

      log.debug("adding system stats to statistics file, completed.");
   }

   private void zipVcDataToTheUploadFolder(File workingFolderForThisVc, File readyToUploadFolder)
         throws IOException {
      // vc.zip is written inside the ready-to-upload folder so createTarFile includes it.
      Zip.zip(workingFolderForThisVc, new File(readyToUploadFolder,
            "vc.zip"), false);
   }

   /*
    * Check if the File collector is enabled in the manifest
    */
   private boolean isEnabledCollector(Document manifest) {
      // A missing fileCollector element means disabled, not an error.
      Element fileCollectorElement = ManifestUtils.findOptionalElement(manifest,
            FILE_COLLECTOR_NODE_NAME);
      if (fileCollectorElement == null) {
         log.warn("The manifest does not contain {} element.", FILE_COLLECTOR_NODE_NAME);
         return false;
      }

      // Searches all descendants, not only direct children; only the first match decides.
      NodeList nodeList = fileCollectorElement.getElementsByTagNameNS("", ENABLED_NODE_NAME);

      if (nodeList.getLength() == 0) {
         log.warn("The {} element does not contain {} element.", FILE_COLLECTOR_NODE_NAME,
               ENABLED_NODE_NAME);
         return false;
      }

      if (nodeList.item(0).getNodeType() == Node.ELEMENT_NODE) {
         Element enabledElement = (Element) nodeList.item(0);

         String value = enabledElement.getTextContent();

         log.debug("Found a {} element with value {}.", ENABLED_NODE_NAME, value);
         // Example: text "true" enables collection, while "TRUE" or "true\n" disables it.
         return value != null && TRUE_VALUE.equals(value);
      } else {
         log.warn("First element with name {} is not of type ELEMENT_NODE.", ENABLED_NODE_NAME);
         return false;
      }
   }

   private File createTarFile(File workingFolder) throws FileNotFoundException, IOException {
      // Recursive listing with no extension filter, so files in subfolders are included.
      Collection<File> listFiles = FileUtils.listFiles(workingFolder, null, true);
      if (listFiles.isEmpty()) {
         log.warn("There's nothing to upload. Moving on ...");
         return null;
      }

      Tar tar = new Tar(listFiles);

      // Example: folder /s/ready gives /s/ready.tar, next to the folder rather than inside it, so
      // the archive is not among the files it packs.
      File destination = new File(workingFolder.getAbsolutePath() + ".tar");

      tar.createBundle(destination);

      return destination;
   }

   private String initializeDevEsxCfgInfoUrl() {
      String value = configurationService.getProperty(DEV_ESXCFG_INFO_DOWNLOAD_URL);

      if (value == null) {
         return "";
      }

      try {
         // only validates the URL syntax
         new URL(value);
         return value;
      } catch (MalformedURLException e) {
         return "";
      }
   }
}
