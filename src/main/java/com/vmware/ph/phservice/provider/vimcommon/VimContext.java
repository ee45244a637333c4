/*
 * Immutable holder of one management server connection, handed to providers that need it.
 */
package com.vmware.ph.phservice.provider.vimcommon;

import com.vmware.ph.phservice.provider.vimcommon.vc.VcClient;

/**
 * What the collection knows of the management server it runs against: its connection.
 */
public class VimContext {
   private final VcClient vcClient;

   public VimContext(VcClient vcClient) {
      this.vcClient = vcClient;
   }

   public VcClient getVcClient() {
      return vcClient;
   }
}
