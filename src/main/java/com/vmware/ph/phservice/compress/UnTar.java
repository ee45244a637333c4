/*
 * Unpacks a tar file into a folder. The constructor stores the archive file through the base
 * class. extractToFolder first makes sure the target folder exists, then walks the entries in
 * archive order. Each regular file is written under the folder at its entry path, after checking
 * that the resolved path stays inside the folder. Parent folders are created as files need them.
 */
package com.vmware.ph.phservice.compress;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * Un-tar procedure utility.
 *
 */
public class UnTar extends AbstractArchiveExtractor {

   public UnTar(File fileToDecompress) {
      super(fileToDecompress);
   }

   public UnTar(String filePath) {
      this(new File(filePath));
   }


   /**
    * @throws IOException
    * @see com.vmware.ph.phservice.compress.AbstractArchiveExtractor#extractToFolder(java.io.File)
    */
   @Override
   public void extractToFolder(File folder) throws IOException {
      log.trace("Extracting archive " + fileToDecompress.getAbsolutePath());

      // This throws if the folder cannot be created or is not a directory, before the archive is
      // opened.
      validateFolderLocationExists(folder);

      TarArchiveInputStream tarInputStream = null;
      try {
         tarInputStream = new TarArchiveInputStream(new FileInputStream(fileToDecompress));

         TarArchiveEntry tarEntry = null;
         // getNextTarEntry positions the stream at the start of that entry's data. Reading from
         // tarInputStream then yields only this entry's bytes until the next call.
         while ((tarEntry = tarInputStream.getNextTarEntry()) != null) {
            // Directory, link and other non-regular entries are skipped. Folders appear only as
            // parents of extracted files.
            if (tarEntry.isFile()) {
               log.trace("Extracting entry " + tarEntry.getName());

               File tarFile = new File(tarEntry.getName());
               File destination = new File(folder, tarFile.getPath());

               // reject entries that would be written outside of the target folder
               String folderPath = folder.getCanonicalPath() + File.separator;
               // Both paths are canonical, so ".." segments and symlinks are resolved. The
               // trailing separator stops a sibling such as /out2 from matching /out. Example:
               // with folder /out, entry ../etc/x resolves to /etc/x, which is rejected. The throw
               // aborts the whole extraction, and files written earlier stay on disk.
               if (!destination.getCanonicalPath().startsWith(folderPath)) {
                  throw new IOException("Entry " + tarEntry.getName() + " is outside of the target folder.");
               }

               ensureParentExists(destination);

               OutputStream outputStream = new FileOutputStream(destination);
               try {
                  // The copy stops at the end of the current entry, not the end of the archive.
                  readWriteStreams(tarInputStream, outputStream);
                  outputStream.flush();
                  log.trace("File " + tarEntry.getName() + " extracted.");
               } finally {
                  outputStream.close();
               }
            }
         }
      } finally {
         if (tarInputStream != null) {
            tarInputStream.close();
         }
      }
      log.trace("File " + fileToDecompress.getAbsolutePath() + " sucessfully extracted at " + folder.getAbsolutePath());
   }

}
