/*
 * Stand-in for the telemetry backend client, written for this project: its server cannot be
 * reached from here. It keeps what it is given and sends nothing.
 */
package com.vmware.ph.common.audit;

/** Keeps a copy of what is sent, for audit. */
public interface PayloadAuditPersister {
}
