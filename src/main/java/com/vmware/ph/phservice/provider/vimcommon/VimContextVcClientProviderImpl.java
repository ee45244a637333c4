/*
 * Adapts a VimContext to the VcClientProvider interface by handing out the context's connection;
 * the context itself stays reachable through getVimContext.
 */
package com.vmware.ph.phservice.provider.vimcommon;

import com.vmware.ph.phservice.provider.vimcommon.vc.VcClient;
import com.vmware.ph.phservice.provider.vimcommon.vc.VcClientProvider;

/**
 * Gives the connection of a {@link VimContext}.
 */
public class VimContextVcClientProviderImpl implements VcClientProvider {
   private final VimContext vimContext;

   public VimContextVcClientProviderImpl(VimContext vimContext) {
      this.vimContext = vimContext;
   }

   public VimContext getVimContext() {
      return vimContext;
   }

   @Override
   public VcClient getVcClient() {
      // Read through the context on each call, which always gives the same final connection.
      return vimContext.getVcClient();
   }
}
