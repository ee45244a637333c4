/*
 * Stand-in for the telemetry backend client, written for this project: its server cannot be
 * reached from here. It keeps what it is given and sends nothing.
 */
package com.vmware.ph.common.net;

/** Proxy settings for reaching the backend. */
public interface ProxySettingsProvider {
}
