/*
 * Writes a fixed list of files into a new, uncompressed tar archive. The constructors copy the
 * caller's files into a private list. createBundle then opens a single tar output stream on the
 * destination and, for each file in list order, writes an entry header followed by the file's
 * bytes. Entries are flat, named only by each file's last path segment.
 */
package com.vmware.ph.phservice.compress;

import com.vmware.ph.exceptions.Exceptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Tar {

   /**
    * The logger name is built from the simple class name with a leading dot, giving
    * ".compress.Tar" rather than the fully qualified class name.
    */
   protected static final Logger log = LoggerFactory.getLogger(".compress." + Tar.class.getSimpleName());

   private final List<File> filesToBundle;


   /**
    * Validate.notNull throws IllegalArgumentException for a null array or any null element, so the
    * bundling loop never meets a null file. An empty array yields an archive with no entries.
    */
   public Tar(File... filesToBundle) {
      Validate.notNull(filesToBundle, "filesToBundle");
      this.filesToBundle = new ArrayList<File>(filesToBundle.length);
      for (File f : filesToBundle) {
         Validate.notNull(f, "file in the array of bundles");
         this.filesToBundle.add(f);
      }
   }

   /**
    * The collection's elements are copied into a new list, so later changes to the caller's
    * collection do not change what gets bundled.
    */
   public Tar(Collection<File> filesToBundle) {
      Validate.notNull(filesToBundle, "filesToBundle");
      this.filesToBundle = new ArrayList<File>(filesToBundle.size());
      this.filesToBundle.addAll(filesToBundle);
   }


   /**
    * Creates a tar bundle with the given destination file
    */
   public void createBundle(File destination) throws FileNotFoundException, IOException {
      Exceptions.traceEnteringWithInput(log, destination.toString());
      // The existing-destination check runs before any stream is opened, so an existing file is
      // never truncated by the FileOutputStream.
      if (destination.exists()) {
         throw new IllegalArgumentException("Cannot create tar bundle using destionation " + destination
                  + ", it already exists, I refuse to overwrite it.");
      }

      TarArchiveOutputStream outputStream = null;
      try {
         outputStream = new TarArchiveOutputStream(new FileOutputStream(destination));

         for (File fileToBundle : filesToBundle) {
            log.info("Bundling file " + fileToBundle + " to bundle " + destination);
            // createArchiveEntry takes size and modification time from the file. The name drops
            // the directory part, so /a/x.log and /b/x.log both become entry x.log.
            ArchiveEntry entry = outputStream.createArchiveEntry(fileToBundle, fileToBundle.getName());
            outputStream.putArchiveEntry(entry);

            InputStream input = null;
            try {
               input = new FileInputStream(fileToBundle);
               long bytesWritten = IOUtils.copy(input, outputStream);
               // The entry must be closed only after all its bytes are copied, because the tar
               // stream pads the entry to its block size here. The next putArchiveEntry expects
               // the current entry to be closed.
               outputStream.closeArchiveEntry();
               log.trace("File " + fileToBundle + " bundled successfully, bytes written " + bytesWritten);
            } finally {
               if (input != null) {
                  input.close();
               }
            }
         }
      } finally {
         if (outputStream != null) {
            // Closing the tar stream writes the end-of-archive records and closes the underlying
            // FileOutputStream. The bundle is complete only after this runs.
            outputStream.close();
         }
      }

      // The length is read after close, so it includes padding and trailer records.
      log.trace("Tar bundle " + destination + " created successfully, the total lenght of the bundle is "
               + destination.length());
   }

   /**
    * @see #createBundle(File)
    */
   public void createBundle(String destination) throws FileNotFoundException, IOException {
      createBundle(new File(destination));
   }
}
