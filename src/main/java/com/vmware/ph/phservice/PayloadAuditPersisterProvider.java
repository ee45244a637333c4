/*
 * Supplies the PayloadAuditPersister that DefaultPlatformClientFactory attaches to each client it
 * builds.
 */
package com.vmware.ph.phservice;

import com.vmware.ph.common.audit.PayloadAuditPersister;

public interface PayloadAuditPersisterProvider {
   PayloadAuditPersister getPayloadAuditPersister();
}
