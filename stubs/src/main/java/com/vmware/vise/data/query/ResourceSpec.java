/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.data.query;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;

/** What a query selects and which of its properties it returns. */
public class ResourceSpec {
   public Constraint constraint;
   public PropertySpec[] propertySpecs;
}
