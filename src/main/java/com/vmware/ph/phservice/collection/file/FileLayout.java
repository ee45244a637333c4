package com.vmware.ph.phservice.collection.file;

import java.io.File;

/**
 * Purpose of this class:
 * 1.) to contain the logic for where to create which file and directory
 * 2.) to be accessible from multiple classes, so that the scanning and uploading code is in sync
 * with the location of directories
 * 
 */
public class FileLayout {

	/**
	 * Holds no state; every method only builds paths and nothing is created on disk.
	 */
	public FileLayout() {
	}
	
	/**
	 * @param workingFolderForHost as returned by {@link #getWorkingFolderForHost(File, String)} 
	 * @return a folder where to copy the support bundle
	 */
	public File getEsxSupportBundleWorkingFolder(File workingFolderForHost) {
		return new File(workingFolderForHost, "sb");
	}
	
   /**
    * @param workingFolderForHost as returned by {@link #getWorkingFolderForHost(File, String)}
    * @return the file where to save the esxcfg-info XML of the host
    */
   public File getEsxCfgXmlFile(File workingFolderForHost) {
      // Resolves to <host folder>/esxcfg/esxcfg-info.xml.
      return new File(new File(workingFolderForHost, "esxcfg"), "esxcfg-info.xml");
   }

   /**
    * This function does not depend on any host-specific data, except host MO ID.
    * 
    * @param collectionRootFolder as returned by {@link #generateCollectionFolderName(File)}
    * @param hostMoId
    * @return a folder where to do all the work for a particular host
    */
	public File getWorkingFolderForHost(File collectionRootFolder, String hostMoId) {
      // Resolves to <root>/wrk/<hostMoId>, e.g. <root>/wrk/host-12.
      File res =
			      new File(getWorkingFolderForCollection(collectionRootFolder), hostMoId);

		return res;
	}


   public File getWorkingFolderForCollection(File collectionRootFolder) {
      return new File(collectionRootFolder, "wrk");
   }
   
	/**
	 * @param collectionRootFolder the root folder of the collection
	 * @return a folder where to do all the work for the current VC
	 */
	public File getWorkingFolderForThisVc(File collectionRootFolder) {
      File res =
			      new File(getWorkingFolderForCollection(collectionRootFolder), "vc");

		return res;
	}
	
	/**
	 * @param collectionRootFolder the root folder of the collection
    * @param hostMoId
	 * @return a the ZIP file where we put the Support Bundle. May or may not yet exist.
	 */
   public File getRTUZipFileForHostBundle(File collectionRootFolder, String hostMoId) {
      // e.g. <root>/ready-to-upload/host-12-sb.zip.
      File zipFile =
            new File(getReadyToUploadFolder(collectionRootFolder), hostMoId
                  + "-sb.zip");
		return zipFile;
	}
	
	/**
	 * @param collectionRootFolder the root folder of the collection
	 * @param hostMoId
	 * @return a the tar.gz file that we put the Support Bundle, if there are no File Filters to apply
	 */
	public File getRTUFileForHostBundleWhenThereAreNoFileFilters(File collectionRootFolder, String hostMoId) {
      // Same folder and prefix as the bundle zip, only the extension differs.
      File tarGzFile =
            new File(getReadyToUploadFolder(collectionRootFolder), hostMoId
                  + "-sb.tar.gz");
		return tarGzFile;
	}
	
	/**
	 * @param collectionRootFolder the root folder of the collection
	 * @param hostMoId
	 * @return a the ZIP file where we put the ESX CFG XML data. May or may not yet exist.
	 */
	public File getRTUZipFileForHostEsxcfg(File collectionRootFolder, String hostMoId) {
      // e.g. <root>/ready-to-upload/host-12-esxcfg.zip; one per host, next to the bundle files.
      File zipFile =
            new File(getReadyToUploadFolder(collectionRootFolder), hostMoId
                  + "-esxcfg.zip");
		return zipFile;
	}

	public File generateCollectionFolderName(File stagingFolder) {
      // Named by the current time in milliseconds; two calls in the same millisecond give the same
      // folder.
      File collectionRootFolder =
            new File(stagingFolder, System.currentTimeMillis() + "");
		return collectionRootFolder;
	}

	public File getPerformanceStatsFile(File collectionRootFolder) {
      // One stats file per collection under wrk, shared by all hosts; callers append lines to it.
      File fPerformanceStats =
            new File(getWorkingFolderForCollection(collectionRootFolder),
		            "performance-stats.txt");
		return fPerformanceStats;
	}

	public File getReadyToUploadFolder(File collectionRootFolder) {
		// Sits beside wrk, not inside it, so the working files are kept apart from what is
		// uploaded.
		File file = new File(collectionRootFolder, "ready-to-upload");
		return file;
	}

}
