/*
 * Moves single files between folders. moveFile tries File.renameTo and, if that fails, copies the
 * file and then deletes the source. moveFileToDirectory checks the target directory, keeps the
 * source's file name and delegates to moveFile. moveFileToDirectoryQuietly turns both exception
 * types into a false return after logging, and deleteFileQuietly logs delete failures at debug
 * instead of throwing.
 */
package com.vmware.ph.phservice.collection.file;

import com.vmware.vise.store.InvalidArgumentException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtilsMisc {
   private static final Logger log = LoggerFactory.getLogger(FileUtilsMisc.class);

   /**
    * Is designed to move files only, not folders.
    * 
    * 
    * @param srcFile
    *           File to be moved. Parameter has to be file.
    *           
    * @param destDir
    *           Directory where to move the source file
    * @throws InvalidArgumentException
    * @throws IOException
    */
   public static void moveFileToDirectory(File srcFile, File destDir)
         throws InvalidArgumentException, IOException {
      if (srcFile == null) {
         throw new InvalidArgumentException("Source file should be specified.");
      }
      if (destDir == null) {
         throw new InvalidArgumentException("Destination directory should be specified.");
      }
      // The directory must already exist; it is never created here.
      if (!destDir.exists()) {
         throw new InvalidArgumentException("Destination directory does not exist.");
      }
      if (!destDir.isDirectory()) {
         throw new InvalidArgumentException(String.format(
               "Destination directory '%s' is not a directory", destDir));
      }

      // For example, srcFile /a/b/report.zip and destDir /out give /out/report.zip; the checks on
      // the source itself happen in moveFile.
      File destFile = new File(destDir, srcFile.getName());
      moveFile(srcFile, destFile);
   }

   /**
    * Returns true only when the move completed; any validation or IO failure is logged and returns
    * false.
    */
   public static boolean moveFileToDirectoryQuietly(File srcFile, File destDir) {
      try {
         moveFileToDirectory(srcFile, destDir);
         return true;
      } catch (IOException e) {
         log.error("Failed to move file {} in directory {}.", srcFile, destDir, e);
         return false;
      } catch (InvalidArgumentException e) {
         log.error("Failed to move file {} in directory {}.", srcFile, destDir, e);
         return false;
      }
   }

   /**
    * Move a file to a target file name specified by the caller
    * 
    * @param srcFile
    * @param destFile
    * @throws IOException
    * @throws InvalidArgumentException
    */
   public static void moveFile(File srcFile, File destFile) throws IOException,
         InvalidArgumentException {
      if (srcFile == null) {
         throw new InvalidArgumentException("Source file should be specified.");
      }
      if (!srcFile.exists()) {
         throw new InvalidArgumentException(String.format(
               "Source '%s' does not exist, cannot continue", srcFile));
      }
      if (srcFile.isDirectory()) {
         throw new InvalidArgumentException(String.format(
               "Source file '%s' actually is a directory, cannot continue.", srcFile));
      }

      if (destFile == null) {
         throw new InvalidArgumentException("Destination file should be specified.");
      }
      // An existing destination is rejected rather than overwritten, so a name clash stops the
      // move before anything is touched.
      if (destFile.exists()) {
         throw new InvalidArgumentException(String.format(
               "Destination file '%s' already exists, cannot continue.", destFile));
      }
      if (destFile.isDirectory()) {
         throw new InvalidArgumentException(String.format(
               "Destination '%s' is a directory, cannot continue", destFile));
      }

      // renameTo returns false instead of throwing when it cannot move a file, for instance across
      // file systems, which is the case the copy fallback handles.
      boolean successfulMove = srcFile.renameTo(destFile);
      if (successfulMove) {
         log.debug("Successfully moved {} to {}.", srcFile, destFile);
      } else {
         // failed to move - try copy & delete
         FileUtils.copyFile(srcFile, destFile);
         // If the source cannot be deleted, the fresh copy is removed so the file does not end up
         // in both places, and the caller gets an IOException.
         if (!srcFile.delete()) {
            deleteFileQuietly(destFile);
            throw new IOException(String.format(
                  "Failed to delete source file '%s'", srcFile));
         }
         // -- do not delete dest file in successful case (!)
         log.debug("Successfully copied+deleted {} over {}.", srcFile, destFile);
      }
   }

   public static void deleteFileQuietly(File file) {
      try {
         // Any IOException from forceDelete is logged at debug and swallowed.
         FileUtils.forceDelete(file);
      } catch (IOException ignored) {
         log.debug("force delete failed", ignored);
      }
   }
}
