/*
 * Trust decision for HTTPS connections: a presented chain is accepted only when its first
 * certificate is in the trusted list. The host name and the list are not set in this class.
 */
package com.vmware.ph.phservice.collection.file;

import java.security.cert.X509Certificate;
import java.util.List;

import org.apache.http.conn.ssl.TrustStrategy;

/**
 * Trusts a server only when the certificate it presents is one of the trusted certificates.
 */
abstract class AbstractTrustStrategy implements TrustStrategy {

   /** The host whose certificates these are. */
   protected String hostName;

   protected List<X509Certificate> trustedCertificates;

   @Override
   public boolean isTrusted(X509Certificate[] chain, String authType) {
      // Only the leaf certificate is compared, using certificate equality, which compares the
      // encoded forms; a null or empty chain is rejected.
      return chain != null && chain.length > 0 && trustedCertificates.contains(chain[0]);
   }
}
