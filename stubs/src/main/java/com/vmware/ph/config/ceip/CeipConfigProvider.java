/*
 * Stand-in for the telemetry backend client, written for this project: its server cannot be
 * reached from here. It keeps what it is given and sends nothing.
 */
package com.vmware.ph.config.ceip;

/** Tells whether the customer joined the experience improvement program. */
public interface CeipConfigProvider {
   boolean isCeipEnabled();
}
