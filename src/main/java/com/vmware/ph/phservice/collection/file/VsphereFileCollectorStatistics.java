package com.vmware.ph.phservice.collection.file;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to add statistics about vSphere Data Collection to a text file.
 *
 */
public class VsphereFileCollectorStatistics {

   private static final Logger log =
         LoggerFactory.getLogger(VsphereFileCollectorStatistics.class);

   /**
    * Writes specific statistics information to plain text file. If writing fails for some reason
    * that should not stop the collection. Hence, if writing fails we log a warning and continue
    * without re-throwing any encountered exceptions.
    *
    * @param textFile The file where the statistics information should be appended to. Expected to
    * be a text file.
    *
    * @param stats The stats to be written in the file.
    */
   public void appendTextToFile(File textFile, String stats) {
      // The file is reopened in append mode on every call, so each line stands alone and earlier
      // lines are kept.
      PrintWriter out = null;
      try {
         out = new PrintWriter(new BufferedWriter(new FileWriter(textFile, true)));
         out.println(stats);
      } catch (IOException e) {
         log.warn("Failed writing stats '" +
               stats + "' to file " + textFile + ". No problem. Just skipping the operation and continuing.", e);
      } finally {
         // out stays null when FileWriter fails to open. A failed write only drops that line.
         IOUtils.closeQuietly(out);
      }
   }

}
