package com.vmware.ph.phservice;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a helper class for determining system's
 * supported directories, e.g. where to store files.
 */
public class StorageUtils {

   private static final Logger log = LoggerFactory.getLogger(StorageUtils.class);

   private static final String STORAGE_DIRECTORY_PROPERTY = "PS_BASEDIR";

   private static final String TEMP_DIRECTORY_PROPERTY = "java.io.tmpdir";

   /**
    * Reads the storage directory from a system property, falling back
    * to the temporary directory when it is not set.
    *
    * @return a target directory where files need to be stored.
    */
   public static String getStorageDirectory() {
      String targetDirectory = System.getProperty(STORAGE_DIRECTORY_PROPERTY);
      // Logs null when the property is unset, before the fallback is applied.
      log.info("storage target directory from sytem property {}: {}", STORAGE_DIRECTORY_PROPERTY, targetDirectory);

      // Only an unset property falls back to the temp directory; an empty value is returned as is.
      if (targetDirectory == null) {
         targetDirectory = System.getProperty(TEMP_DIRECTORY_PROPERTY);
         log.warn("Could not find storage directory. Will default to {}", targetDirectory);
      }

      return targetDirectory;
   }
}
