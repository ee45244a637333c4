package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.vim.vmomi.core.types.VmodlContext;

/**
 * Supplies the EVDATIX context used when working with VIM types.
 */
public interface EvdatixContextProvider {
   VmodlContext getEvdatixContext();
}
