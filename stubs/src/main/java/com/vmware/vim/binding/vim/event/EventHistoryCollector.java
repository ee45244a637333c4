/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.ManagedObject;

public interface EventHistoryCollector extends ManagedObject {
   /** The next page of at most maxCount events, or null at the end. */
   Event[] readNext(int maxCount);

   void remove();
}
