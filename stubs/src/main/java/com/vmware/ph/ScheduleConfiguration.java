/*
 * Stand-in for the telemetry backend client, written for this project: its server cannot be
 * reached from here. It keeps what it is given and sends nothing.
 */
package com.vmware.ph;

/** When the backend asks for collections. */
public interface ScheduleConfiguration {
}
