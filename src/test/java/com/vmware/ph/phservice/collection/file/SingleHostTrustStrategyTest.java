/*
 * Checks that SingleHostTrustStrategy accepts only the one certificate it was built with and that
 * it refuses an http URL when constructed.
 */
package com.vmware.ph.phservice.collection.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.junit.Test;

public class SingleHostTrustStrategyTest {

   /**
    * Loads a PKCS12 store with the password changeit and returns the certificate under alias host.
    * The file paths are relative to the working directory.
    */
   static X509Certificate certificate(File keyStoreFile) throws Exception {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keyStoreFile)) {
         keyStore.load(in, "changeit".toCharArray());
      }
      return (X509Certificate) keyStore.getCertificate("host");
   }

   @Test
   public void trustsOnlyTheHostsOwnCertificate() throws Exception {
      X509Certificate own = certificate(new File("stubs/example/host-1.p12"));
      X509Certificate other = certificate(new File("src/test/resources/other-host.p12"));
      // The strategy is given the encoded bytes of the host's own certificate together with an
      // https URL.
      SingleHostTrustStrategy strategy = new SingleHostTrustStrategy(own.getEncoded(), "https://esx-01.example.test/x");

      assertTrue(strategy.isTrusted(new X509Certificate[] { own }, "RSA"));
      // Any other certificate is rejected, even with the same auth type.
      assertFalse(strategy.isTrusted(new X509Certificate[] { other }, "RSA"));
   }

   @Test(expected = IllegalArgumentException.class)
   public void refusesPlainHttp() throws Exception {
      // An http URL throws IllegalArgumentException in the constructor.
      new SingleHostTrustStrategy(certificate(new File("stubs/example/host-1.p12")).getEncoded(), "http://esx-01/x");
   }
}
