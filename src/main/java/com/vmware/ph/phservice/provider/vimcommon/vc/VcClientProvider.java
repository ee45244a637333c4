/*
 * Source of a management server connection, so its users need not hold the connection itself.
 */
package com.vmware.ph.phservice.provider.vimcommon.vc;

public interface VcClientProvider {
   VcClient getVcClient();
}
