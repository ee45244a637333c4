/*
 * Fetches a host's configuration XML into a local file. retrieveConfigXml picks the URL, builds an
 * HTTP client whose TLS setup accepts only what SingleHostTrustStrategy accepts, checks for a 200
 * answer and streams the body to the file. Every I/O and security failure is rethrown as one
 * RuntimeException that names the host and the URL.
 */
package com.vmware.ph.phservice.collection.file;

import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Downloads a host's configuration (esxcfg-info) XML over HTTPS, trusting only the host's own
 * certificate.
 */
public class EsxCfgInfoCollector {
   private static final Logger log = LoggerFactory.getLogger(EsxCfgInfoCollector.class);

   static final String ESXCFG_INFO_URL_TEMPLATE = "https://%s/cgi-bin/esxcfg-info.cgi?xml";

   private final VcService vcService;
   private final HostSystem host;
   /**
    * Empty by default, which selects the host's own URL.
    */
   private String devEsxCfgInfoDownloadUrl = "";

   public EsxCfgInfoCollector(VcService vcService, HostSystem host) {
      this.vcService = vcService;
      this.host = host;
   }

   /**
    * A non-empty URL is downloaded instead of the host's own.
    */
   public void setDevEsxCfgInfoDownloadUrl(String url) {
      this.devEsxCfgInfoDownloadUrl = url;
   }

   /**
    * Writes the XML into the file.
    *
    * @throws RuntimeException when the download fails or the server's certificate is not the
    *            host's
    */
   public void retrieveConfigXml(File file) {
      // isNotEmpty treats null like empty, so setting null also falls back to the host's URL.
      String url = StringUtils.isNotEmpty(devEsxCfgInfoDownloadUrl) ? devEsxCfgInfoDownloadUrl
            : String.format(ESXCFG_INFO_URL_TEMPLATE, host.getSummary().getConfig().getName());
      log.debug("Downloading {} for host {} of {}", url, host._getRef(), vcService.getServiceUrl());
      try {
         // The strategy gets the host's certificate and the chosen URL; below it serves both as
         // the trust strategy and as the hostname verifier.
         SingleHostTrustStrategy trustStrategy = new SingleHostTrustStrategy(host.getConfig().getCertificate(), url);
         // no certificate of the JVM's store is trusted, only the host's
         KeyStore noTrustedCertificates = KeyStore.getInstance(KeyStore.getDefaultType());
         // Loading with null creates an empty store, so any chain the strategy rejects also fails
         // the default check.
         noTrustedCertificates.load(null, null);
         SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(noTrustedCertificates, trustStrategy).build();

         // The client and the response are closed when the block ends, also when the status check
         // throws.
         try (CloseableHttpClient client = HttpClients.custom()
               .setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext, trustStrategy)).build();
               CloseableHttpResponse response = client.execute(new HttpGet(url))) {
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200 is an error, and the file is not written then.
            if (status != HttpStatus.SC_OK) {
               throw new IOException("The server answered " + response.getStatusLine());
            }
            // Missing parent folders are created, and an existing file is overwritten.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
               // The body is streamed straight into the file.
               response.getEntity().writeTo(out);
            }
         }
      } catch (IOException | GeneralSecurityException e) {
         throw new RuntimeException("Failed to download the configuration of host " + host._getRef() + " from " + url, e);
      }
   }
}
