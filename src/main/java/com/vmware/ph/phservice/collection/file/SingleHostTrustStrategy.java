/*
 * Pins TLS trust for one HTTPS host to a single certificate given as bytes, and acts as the host
 * name verifier for the same connections. The constructor takes the host from the access URL,
 * parses the certificate, fills the inherited hostName and trustedCertificates fields, and builds
 * hostnameChecker. Every verify overload leads to checkHostNames, which hands a name and the
 * pinned certificate to hostnameChecker. verifyHostName retries once with the DNS canonical name,
 * and the three-argument verify retries with each common name and then each subject alternative
 * name.
 */
package com.vmware.ph.phservice.collection.file;

import com.vmware.ph.exceptions.Exceptions;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.lang.Validate;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link TrustStrategy}, filling the TrustStrategy role for a particular
 * server.
 * 
 * This strategy adapter is used for pinning a certificate to a single host:
 * the certificate passed in is the only trusted certificate, so it can be
 * validated without adding it to the standard keystore.
 * 
 * It also acts as a {@link X509HostnameVerifier}, checking host names against
 * the specified X509 certificate, using the algorithm described in
 * {@link #verify(String, String[], String[])}.
 */
class SingleHostTrustStrategy extends AbstractTrustStrategy implements TrustStrategy, X509HostnameVerifier {

   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////
   // statics
   private static final Logger log = LoggerFactory.getLogger(SingleHostTrustStrategy.class);

   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////
   // fields
   /** The certificate for the host, used for authenticating. */
   private final X509Certificate hostCertificate;

   /**
    * The internal hostname verifier to use. See
    * {@link #verify(String, String[], String[])}.
    */
   private final X509HostnameVerifier hostnameChecker;

   /////////////////////////////////////////////////////////////////////////////////////
   /**
    * Creates an instance which will check certificates for the HTTPS access
    * to the host specified in the HTTPS access URL.
    */
   public SingleHostTrustStrategy(final byte[] certificate, final String accessUrl) throws CertificateException,
         MalformedURLException {
      // Null arguments fail fast with IllegalArgumentException, before any URL or certificate
      // parsing.
      Validate.notNull(certificate, "certificate");
      Validate.notNull(accessUrl, "accessUrl");

      // initialize the host name
      final URL url = new URL(accessUrl);
      // Only the host is kept, so the port and path of the access URL play no part in trust or
      // name checks.
      hostName = url.getHost();
      Validate.notNull(hostName, "hostName");

      if (!"https".equals(url.getProtocol())) {
         throw new IllegalArgumentException(
               "You cannot use a TrustStrategy for non-https URLs, the URL was " + accessUrl);
      }

      // Only the first certificate in the bytes is read; bytes that are not an X.509 certificate
      // throw CertificateException.
      hostCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(certificate));
      Validate.notNull(hostCertificate, "hostCertificate");

      // initialize the hostname verifier:
      hostnameChecker = new X509HostnameVerifier() {
         // a hostname verifier that does no hostname verification

         @Override
         public void verify(String host, SSLSocket ssl) throws IOException {
            // do not check the hostname here
         }

         @Override
         public void verify(String host, X509Certificate cert) throws SSLException {
            // do not check the hostname here
         }

         @Override
         public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
            // do not check the hostname here

         }

         @Override
         public boolean verify(String hostname, SSLSession session) {
            // do not check the hostname here
            return true;
         }
      };
      Validate.notNull(hostnameChecker, "hostnameChecker");

      // initialize the list of the trusted certificate
      trustedCertificates = Collections.singletonList(hostCertificate);
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /////////////////////////////////////////////////////////////////////////////////////
   /**
    * Verifies a {@link SSLSession}.
    * 
    * Simply calls {@link #verifyHostName(String)} with
    * <b><code>hostname</code></b>.
    * 
    * @see org.apache.http.conn.ssl.X509HostnameVerifier#verify
    */
   @Override
   public boolean verify(String hostname, SSLSession session) {
      // Adapts the exception-based check to the boolean contract of this overload: a failure is
      // logged and returned as false, never thrown.
      try {
         verifyHostName(hostname);
         return true; // ok
      } catch (SSLException e) {
         log.error("Hostname verification for host " + hostname + " FAILED.", e);
         return false; // not ok
      }
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /**
    * Verifies a {@link SSLSocket}.
    * 
    * Simply calls {@link #verifyHostName(String)} with <b><code>host</code></b>
    * 
    * @see org.apache.http.conn.ssl.X509HostnameVerifier#verify
    */
   @Override
   public void verify(String host, SSLSocket ssl) throws IOException {
      // The socket is not inspected; the host is checked against the pinned certificate, not
      // against what the peer presented.
      verifyHostName(host);
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /**
    * Checks the host names against the internal certificate. See
    * {@link #hostnameChecker}
    * 
    * @param hostName
    * @throws SSLException
    */
   private void checkHostNames(final String hostName) throws SSLException {
      // Single point every check passes through, always with the pinned certificate rather than
      // one taken from a session.
      hostnameChecker.verify(hostName, hostCertificate);
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /**
    * Verifies a hostname against the internal certificate in two steps:
    * 
    * The first step checks the host name as given against the certificate.
    * 
    * The second step is done only if the first one has failed and will
    * translate the host name to its canonical (FQDN) name, and check that
    * instead.
    * 
    * @param host
    */
   private void verifyHostName(final String host) throws SSLException {
      // First attempt uses the name exactly as given, such as the short name or IP literal from
      // the access URL.
      try {
         // try verifying as initially specified
         checkHostNames(host);
         log.trace("Host name verification for host '{}' succeeded.", host);
      } catch (SSLException e) {
         log.warn("Host name verification for host '"
               + host
               + "' failed. The hostname is illegal for certificate "
               + hostCertificate
               + ", (in a subsequent step will try finding and matching a cannonical/DNS name for this host). ", e);
         // the first step FAILED. Will now try searching the host name.
         try {
            log.trace("Searching for the cannonical (aka DNS, FQDN) name of host {} ...", host);
            // getByName may query DNS and throws UnknownHostException for an unresolvable name;
            // getCanonicalHostName then does a reverse lookup and falls back to the textual
            // address.
            final InetAddress inteAddress = InetAddress.getByName(host);
            final String canonicalHostName = inteAddress.getCanonicalHostName();
            if (canonicalHostName != null) {
               // found the canonical host name, try matching:
               log.trace("Found FQDN {} for host {}. Trying hostname validation using the FQDN .... ", canonicalHostName, host);
               // Only this canonical name is tried; a failure here is rethrown as a new
               // SSLException with the cause attached.
               checkHostNames(canonicalHostName);
            } else {
               // no FQDN
               final String message = "Cannot obtain FQDN for host " + host + ", SSL verification FAILED";
               Exceptions.logAsErrorAndThrow(log, message, new SSLException(message));
            }
            // Logged only after checkHostNames returns for the canonical name.
            log.trace("Host name verification for host " + host + " succeeded with FQDN '" + canonicalHostName + "'.");
         } catch (UnknownHostException e1) {
            final String message = "Cannot obtain FQDN for host " + host + ", SSL verification FAILED"; 
            // Resolution failure and a failed canonical check both surface as SSLException, so
            // callers see one exception type; only the second keeps its cause.
            Exceptions.logAsErrorAndThrow(log, message, new SSLException(message));
         } catch (SSLException e2) {
            final String message = "Cannot validate FQDN for host " + host + ", SSL verification FAILED against certificate " + hostCertificate; 
            Exceptions.logAsErrorAndThrow(log, message, new SSLException(message, e2));
         }
      }
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /**
    * Verifies <b><code>host</code></b> using
    * {@link #verifyHostName(String)}; the <b><code>cert</code></b> parameter
    * is not used, the internal certificate is checked instead.
    */
   @Override
   public void verify(String host, X509Certificate cert) throws SSLException {
      // Makes the certificate the server sent irrelevant to host name matching.
      verifyHostName(host);
   }

   /////////////////////////////////////////////////////////////////////////////////////
   /**
    * Verifies the host against the internal certificate. It works as follows:
    * <ol>
    * <li>First <b><code>host</code></b> itself is checked. If this succeeds
    * the verification is done.</li>
    * <li>Otherwise each of the common names is checked in turn.</li>
    * <li>Otherwise each of the subject alternative names is checked in turn.</li>
    * </ol>
    * If none of these checks succeeds, an {@link SSLException} is thrown.
    */
   @Override
   public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
      // Order matters: host first, then every common name, then every subject alternative name;
      // the first name that passes checkHostNames returns, so later names are never tried.
      log.trace("trying to verify host '" + host + "' against certificate " + hostCertificate + "' with Common Names "
            + Arrays.toString(cns) + " and Subject alternative names " + Arrays.toString(subjectAlts));
      // first step, checking the host itself
      try {
         checkHostNames(host);
         log.trace("Hostname verification for host " + host + " succeeded.");
         return;
      } catch (SSLException e) {
         log.warn("Hostname verification for host " + host + " against certificate " + hostCertificate
               + " FAILED, trying to verify using common names " + Arrays.toString(cns), e);
         // A null array is skipped rather than failing, so verify(host, null, null) goes straight
         // to the final exception when host itself does not pass.
         if (cns != null) {
            for (String cn : cns) {
               try {
                  // The common name is checked against the pinned certificate, not compared with
                  // host, so success here does not mean host equals this name.
                  checkHostNames(cn);
                  log.trace("Hostname verification for host " + host + " succeeded with common name " + cn);
                  return;
               } catch (SSLException e1) {
                  log.warn("Hostname verification for host " + host + " against certificate " + hostCertificate
                        + " FAILED for common name " + cn + " continue with other names", e1);
                  // well, continue with other names, eventually we will have
                  // to throw an exception
               }
            }
         }
         // we reach this step iff the hostname cannot be verified against CNs.
         // will start seeking for the name in subject alternate names
         log.warn("Trying to verify host " + host + " using subject alternative names " + Arrays.toString(subjectAlts));
         // Reached only after host and every common name failed; subject alternative names are
         // tried in array order.
         if (subjectAlts != null) {
            for (String subjectAlternativeName : subjectAlts) {
               try {
                  checkHostNames(subjectAlternativeName);
                  log.trace("Hostname verification for host " + host + " succeeded with subject alternative name "
                        + subjectAlternativeName);
                  return;
               } catch (SSLException e1) {
                  log.warn("Hostname verification for host " + host + " against certificate " + hostCertificate
                        + " FAILED for subject alternative name " + subjectAlternativeName + " continue with other names", e1);
                  // well, continue with other names, eventually we will have
                  // to
                  // throw an exception
               }
            }
         }
         // if we got here (i.e. if we did not return upwards), then we were not
         // able t verify the hostname, so let's better throw an exception:
         final String message = "Host name '" + host + "' cannot be ferified against certificate " + hostCertificate
               + "' and neither of the " + "Common Names " + Arrays.toString(cns) + " nor Subject alternative names "
               + Arrays.toString(subjectAlts) + " can be ferified."; 
         // Thrown only once every name has failed; the earlier SSLExceptions are logged but not
         // attached as cause.
         Exceptions.logAsErrorAndThrow(log, message, new SSLException(message));
      }
   }

}
