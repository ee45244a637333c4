package com.vmware.ph.client.api.commondataformat;

/**
 * A set of collected CDF items that is uploaded as one.
 */
public interface Payload {
}
