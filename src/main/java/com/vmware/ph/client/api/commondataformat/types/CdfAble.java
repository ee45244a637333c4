package com.vmware.ph.client.api.commondataformat.types;

/**
 * An item of the common data format.
 */
public interface CdfAble {
}
