/*
 * Collects the esxcfg-info XML from each host a vCenter manages and packs it into a per-host ZIP
 * for upload, writing timing and identity lines to one shared stats file. collectFromAllHosts
 * lists the hosts through InventoryHelper. For each host it records the version and uuid, skips
 * hosts older than InventoryScanner.MIN_HOST_SUPPORTED_VERSION, then fetches, cleans, zips and
 * deletes the XML. setDevEsxCfgInfoDownloadUrl only affects collections started after it is
 * called. A failure on one host is logged, and the loop continues with the next host.
 */
package com.vmware.ph.phservice.collection.file;

import com.vmware.ph.ProductVersion;
import com.vmware.ph.exceptions.Exceptions;
import com.vmware.ph.phservice.compress.Zip;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EsxCollector {
   private final Logger log = LoggerFactory.getLogger(getClass());
   /**
    * One writer serves all hosts, so every host appends tab-separated lines such as
    * "version-of-host-12\t<version>" to the same wrk/performance-stats.txt.
    */
   private final VsphereFileCollectorStatistics statsWriter =
         new VsphereFileCollectorStatistics();
   private final ScannerCleaner esxCfgCleaner =
         new ScannerCleaner("password");

   private final InventoryHelper inventoryHelper = new InventoryHelper();
   /**
    * Passed unchanged to each EsxCfgInfoCollector in collectEsxCfgXml.
    */
   private String devEsxCfgInfoDownloadUrl;
   
   public EsxCollector() {
      super();
      devEsxCfgInfoDownloadUrl = "";
   }

   public void collectFromAllHosts(VcService vcService, File collectionRootFolder) {
      try {
         Exceptions.traceEnteringWithInput(log, "workingFolder=" + collectionRootFolder + ", vcService="
               + vcService);

         // InventoryHelper returns an empty array instead of null when the view holds no hosts, so
         // the loop then runs zero times.
         ManagedObjectReference[] arrMorHosts = inventoryHelper.retrieveAllHosts(vcService);

         for (ManagedObjectReference morHost : arrMorHosts) {
            String moidHost = morHost.getValue();
            try {
               log.trace("Starting working with {}.", moidHost);
               HostSystem esx = (HostSystem) vcService.getManagedObject(morHost);

               // read out the host version and save it to the stats file
               log.info("Requesting host version for {} ...", moidHost);
               ProductVersion esxVersion = InventoryScanner.getHostVersion(esx);
               log.info("Requesting host version for {} DONE. Version is {}",
                     moidHost, esxVersion);

               final FileLayout fl = new FileLayout();
               File fPerformanceStats = fl.getPerformanceStatsFile(collectionRootFolder);
               // write the version of the host to stats file
               statsWriter.appendTextToFile(fPerformanceStats,
                     "version-of-" + moidHost + "\t" + esxVersion);
               addEsxUuidToStats(esx, fPerformanceStats);

               // we are interested in the esxcfg for versions 5.0 and above
               if (0 < InventoryScanner.MIN_HOST_SUPPORTED_VERSION.compareTo(esxVersion)) {
                  // compareTo is positive only when the minimum is newer than the host. A 4.1.0
                  // host lands here, while 5.0.0 gives 0 and goes on; the version and uuid lines
                  // are already written either way.
                  log.info("Host {} version is {}, which is before 5.0.0, skipping this host.",
                        moidHost, esxVersion);
                  continue;
               }

               // create dedicated "working folder" for the current host
               File workingFolderForHost = fl.getWorkingFolderForHost(collectionRootFolder,
                     moidHost);
               workingFolderForHost.mkdirs();

               // esxcfg from host
               {
                  File esxCfgXmlFile = new FileLayout().getEsxCfgXmlFile(workingFolderForHost);
                  // This call is outside the try below, so an exception here skips cleaning,
                  // zipping and the delete, and goes to the per-host catch.
                  collectEsxCfgXml(vcService, esx, esxCfgXmlFile, fPerformanceStats);
                  try {
                     // relax/reduce sensitive data
                     esxCfgCleaner.clean(esxCfgXmlFile);

                     // zip the esxcfg file
                     File zipFile = fl.getRTUZipFileForHostEsxcfg(collectionRootFolder, moidHost);
                     // The ZIP goes to ready-to-upload/<moid>-esxcfg.zip, outside the working
                     // folder, so it is kept after the raw XML is deleted.
                     zipWithStatistics(esxCfgXmlFile, zipFile,
                           "timeToArchiveEsxcfgIntoZipOfSize_", fPerformanceStats);
                  } catch (IOException e) {
                     log.warn("Failed to clean sensitive data from {}. Skipping file.", esxCfgXmlFile, e);
                  } finally {
                     // Runs after success and after a cleaning or zipping IOException alike,
                     // leaving at most the zipped copy on disk.
                     esxCfgXmlFile.delete();
                  }
               }               
            } catch (Exception e) {
               // Catches any failure for this host, not only the version lookup, so the remaining
               // hosts are still processed.
               log.error(
                     "Failed getting host version for "
                           + moidHost + ". Continuing with next hosts (if any)",
                     e);
            } finally {
               log.trace("Done working with {}.", moidHost);
            }
         }

      } catch (Exception e) {
         log.error("Failed collecting. Skipping VC {}", vcService, e);
         return;
      } finally {
         Exceptions.traceExiting(log);
      }

   }
   public void setDevEsxCfgInfoDownloadUrl(String value) {
      this.devEsxCfgInfoDownloadUrl = value;
   }
   
   private void zipWithStatistics(File fileOrFolderToZip, File destinationZipFile,
         String timeMetricPrefix, File fPerformanceStats) throws IOException {
      log.info(".... Zipping {} to file {}", fileOrFolderToZip.getAbsolutePath(),
            destinationZipFile.getAbsolutePath());

      // Creates the ready-to-upload folder if it is missing; nothing else in this class makes it.
      destinationZipFile.getParentFile().mkdirs();

      long start = System.currentTimeMillis();
      boolean verify = false;
      Zip.zip(fileOrFolderToZip, destinationZipFile, verify);
      long end = System.currentTimeMillis();

      log.info("DONE Zipping {} to file {}", fileOrFolderToZip.getAbsolutePath(),
            destinationZipFile.getAbsolutePath());

      // timeMetricPrefix + SIZE + TAB + TIME
      String stats =
            timeMetricPrefix + destinationZipFile.length() + "\t" + (end - start);
      // The size is read after zipping. A 2048-byte ZIP built in 35 ms with the esxcfg prefix
      // gives "timeToArchiveEsxcfgIntoZipOfSize_2048\t35".
      statsWriter.appendTextToFile(fPerformanceStats, stats);
   }
   
   private void addEsxUuidToStats(HostSystem esx, File fPerformanceStats) {
      try {
         String uuid = esx.getSummary().hardware.uuid;
         statsWriter.appendTextToFile(fPerformanceStats,
               "uuid-of-" + esx._getRef().getValue() + "\t" + uuid);
      } catch (Exception e) {
         log.warn("Could not write esx uuid to the stats file " + fPerformanceStats + ". No problem. Continuing.", e);
      }
   }

   private void collectEsxCfgXml(VcService vcService, HostSystem esx, File esxCfgXmlFile,
         File fPerformanceStats) {
      EsxCfgInfoCollector esxCfgInfoCollector = new EsxCfgInfoCollector(vcService, esx);

      // The timing covers only the retrieval: an 830 ms fetch gives
      // "retrieveTimeForEsxCfg_host-12\t830".
      long start = System.currentTimeMillis();
      esxCfgInfoCollector.setDevEsxCfgInfoDownloadUrl(devEsxCfgInfoDownloadUrl);
      esxCfgInfoCollector.retrieveConfigXml(esxCfgXmlFile);
      long end = System.currentTimeMillis();

      String stats =
            "retrieveTimeForEsxCfg_" + esx._getRef().getValue()
                  + "\t" + (end - start);
      statsWriter.appendTextToFile(fPerformanceStats, stats);
   }
}
