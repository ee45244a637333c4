/*
 * Removes every line containing a given word from a UTF-8 text file, in place. clean ignores paths
 * that are not regular files; scanFile copies the kept lines into a sibling .tmp file, deletes the
 * original and moves the copy into its name. The reader and writer helpers fix UTF-8 on both
 * sides, and the checked IllegalAccessException and InvalidArgumentException are rethrown as
 * RuntimeException.
 */
package com.vmware.ph.phservice.collection.file;

import com.vmware.vise.store.InvalidArgumentException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScannerCleaner {
   private static final Logger log = LoggerFactory.getLogger(ScannerCleaner.class);

   /**
    * Matched as a plain, case-sensitive substring; an empty word matches every line and would
    * leave the file empty.
    */
   private final String alertWord;

   public ScannerCleaner(String alertWord) {
      this.alertWord = alertWord;
   }

   public void clean(File textFile) throws IOException {
      // Missing paths and directories return quietly, so cleaning a file that was never written is
      // harmless.
      if (!textFile.isFile()) {
         log.debug("Ignoring missing file {}", textFile.getAbsolutePath());
         return;
      }

      try {
         scanFile(textFile);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e);
      } catch (InvalidArgumentException e) {
         throw new RuntimeException(e);
      }
   }

   private void scanFile(File textFile) throws IOException, IllegalAccessException, InvalidArgumentException {


	   // Built from the canonical path, so the temp file sits next to the real file even when
	   // textFile is relative.
	   final File tempFile = new File(textFile.getCanonicalPath() + ".tmp");
	   try {
		   copyNonMatchingLines(textFile, tempFile);
		   // forceDelete throws if the original cannot be removed, so the move is then never
		   // attempted.
		   FileUtils.forceDelete(textFile);
		   FileUtilsMisc.moveFile(tempFile, textFile);

      } finally {
         // Runs on every path; after a failure it discards the partial copy, and its boolean
         // result is ignored.
         tempFile.delete();
      }
   }

   private void copyNonMatchingLines(final File textFile, final File tempFile) throws IOException, IllegalAccessException {
      BufferedReader br = null;
      Writer out = null;
      try {
         // buffered reader & writer around the files
         br = makeReader(textFile);
         out = makeWriter(tempFile);

         // readLine strips \n, \r\n or \r, and each kept line is written back with \n, so line
         // endings are normalized and the output ends with a newline even when the source did not.
         for (String nextLine = br.readLine(); nextLine != null; nextLine = br.readLine()) {
            if (!nextLine.contains(alertWord)) {
               out.write(nextLine);
               out.write('\n');
            } else {
               // We remove this line.
               log.debug("Removed sensitive line from {}", textFile);
            }
         }
      } finally {
         // Both are closed even when reading fails, and closeQuietly accepts the null left behind
         // if opening a file threw.
         IOUtils.closeQuietly(br);
         IOUtils.closeQuietly(out);
      }
   }

   private BufferedReader makeReader(File textFile) throws IOException {
      final InputStream  stream = new FileInputStream (textFile);
      // ensure an UTF-8 encoding for reading!
      final Reader reader = new InputStreamReader(stream, "UTF-8");
      return new BufferedReader(reader);
   }

   private Writer makeWriter(File outputFile) throws IOException {
      final OutputStream  stream = new FileOutputStream (outputFile);
      // ensure an UTF-8 encoding for writing!
      final Writer writer = new OutputStreamWriter(stream, "UTF-8");
      return new BufferedWriter(writer);
   }


}
