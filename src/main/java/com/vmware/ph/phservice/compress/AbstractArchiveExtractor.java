package com.vmware.ph.phservice.compress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Provider of basic utility methods used by the different archive formats.
 *
 */
public abstract class AbstractArchiveExtractor {

   /**
    * Shared with subclasses, so messages from every extractor are logged under this class's name.
    */
   protected static final Logger log = LoggerFactory.getLogger(AbstractArchiveExtractor.class);


   protected final File fileToDecompress;

   /**
    * @param fileToDecompress the file to be decompressed, it should be an existing file.
    */
   public AbstractArchiveExtractor(File fileToDecompress) {
      this.fileToDecompress = fileToDecompress;
   }


   /**
    *
    * Validates the destination folder for the extracted archive content.
    * If the folder does not exist, it is created.
    *
    */
   protected void validateFolderLocationExists(File dir) {
      if (dir.exists() && dir.isDirectory()) {
         log.trace("Folder " + dir.getAbsolutePath() + " alredy exists.");
      } else {
         // either does not exist, or is a file. If it is a file, the next if will throw an exception,
         // otherwise we try to create it
         if (!dir.mkdirs()) {
            // mkdirs also returns false when the path exists as a plain file, so that case ends
            // here.
            throw new RuntimeException("Cannot create folder " + dir.getAbsolutePath());
         } else {
            log.trace("Created folder " + dir.getAbsolutePath());
         }
      }
      // The method returns only once dir is an actual directory.
      if (!dir.isDirectory()) {
         throw new IllegalArgumentException("Destination folder " + dir.getAbsolutePath() + " must be a directory.");
      }
   }


   /**
    * Creates the parent folders of the destination file, if they do not exist yet.
    */
   protected void ensureParentExists(File file) {
      // The file must have a parent component, because getParentFile returns null for a bare name.
      File destinationParent = file.getParentFile();
      if (!destinationParent.exists()) {
         // The mkdirs result is ignored; if creation fails, the error shows up when the file is
         // opened for writing.
         destinationParent.mkdirs();
      }
   }


   /**
    * Writes the content of the input stream to the output stream.
    * Closing the streams afterwards is the job of the caller.
    */
   protected void readWriteStreams(InputStream inputStream, OutputStream outputStream) throws IOException {
      // Copies until the input reports end of stream; neither stream is closed here.
      IOUtils.copy(inputStream, outputStream);
   }


   /**
    * Extracts the content of the archive to the provided folder.
    *
    * @throws IOException If any file extraction fails, extraction will break and the exception gets thrown.
    */
   public abstract void extractToFolder(File folder) throws IOException;


   /**
    * @see #extractToFolder(File)
    */
   public void extractToFolder(String folderPath) throws IOException {
      extractToFolder(new File(folderPath));
   }

}
