/*
 * Checks the error flags set by the CollectedFile and CollectedPayload builders, and the ordering
 * of ProductVersion.
 */
package com.vmware.ph.phservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vmware.ph.ProductVersion;

import java.io.IOException;

import org.junit.Test;

public class ErrorInfoAndVersionTest {

   @Test
   public void builderFlagsTellTransientFromFatalErrors() {
      IOException e = new IOException("x");
      CollectedFile fatal = new CollectedFile.Builder().setFile(null).setFatalError(e).build();
      CollectedPayload transientError = new CollectedPayload.Builder().setTransientError(e).build();
      CollectedPayload clean = new CollectedPayload.Builder().build();

      assertTrue(fatal.hasFatalError());
      assertEquals(e, transientError.getError());
      assertFalse(transientError.hasFatalError());
      assertNull(clean.getError());
      // A null error set as fatal still leaves the file without a fatal error.
      assertFalse(new CollectedFile.Builder().setError(null, true).build().hasFatalError());
   }

   @Test
   public void versionsCompareByNumberPartByPart() {
      ProductVersion min = new ProductVersion("5.0.0");
      assertTrue(min.compareTo(new ProductVersion("4.1.0")) > 0);
      assertTrue(min.compareTo(new ProductVersion("5.5.0")) < 0);
      // Parts compare as numbers, so 6.7.0 sorts before 6.10.0, unlike a text comparison.
      assertTrue(new ProductVersion("6.7.0").compareTo(new ProductVersion("6.10.0")) < 0);
      // A missing last part counts as zero, so 5.0 equals 5.0.0.
      assertEquals(0, min.compareTo(new ProductVersion("5.0")));
      // toString gives back the text the version was made from.
      assertEquals("6.7.0", new ProductVersion("6.7.0").toString());
   }
}
