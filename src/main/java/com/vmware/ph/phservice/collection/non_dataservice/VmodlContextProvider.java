/*
 * Single-method source of a VMODL context, implemented by the process-wide singleton in this
 * package.
 */
package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.vim.vmomi.core.types.VmodlContext;

/**
 * Supplies the VMODL context used when working with VIM types.
 */
public interface VmodlContextProvider {
   VmodlContext getVmodlContext();
}
