/*
 * Stand-in for the hosts' own HTTPS endpoint, written for this project: no host can be had here.
 * It runs on this machine and serves the configuration XML of the inventory's hosts.
 */
package com.vmware.ph.example;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * GET /HOST-MOID answers the "configXml" of that host of the inventory, over HTTPS with the key
 * and certificate of the given PKCS12 key store; an unknown host gets 404.
 */
public class HostConfigHttpsServer implements Closeable {
   private final HttpsServer server;

   /**
    * @param port the loopback port to listen on; 0 takes a free one
    */
   public HostConfigHttpsServer(int port, File keyStoreFile, char[] password, File inventoryFile)
         throws IOException, GeneralSecurityException {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (InputStream in = new FileInputStream(keyStoreFile)) {
         keyStore.load(in, password);
      }
      KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keyManagers.init(keyStore, password);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers.getKeyManagers(), null, null);

      JSONObject inventory = new JSONObject(FileUtils.readFileToString(inventoryFile, StandardCharsets.UTF_8));
      server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
      server.createContext("/", exchange -> {
         String moId = exchange.getRequestURI().getPath().substring(1);
         String xml = null;
         for (Object host : inventory.getJSONArray("hosts")) {
            if (moId.equals(((JSONObject) host).getString("moId"))) {
               xml = ((JSONObject) host).optString("configXml", null);
            }
         }
         byte[] body = (xml == null ? "no such host: " + moId : xml).getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(xml == null ? 404 : 200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      server.start();
   }

   public int getPort() {
      return server.getAddress().getPort();
   }

   @Override
   public void close() {
      server.stop(0);
   }
}
