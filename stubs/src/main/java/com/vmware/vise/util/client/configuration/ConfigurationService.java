/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.util.client.configuration;

/** The web client's configuration properties. */
public interface ConfigurationService {
   /** The value of the property, or null when it is not set. */
   String getProperty(String name);
}
