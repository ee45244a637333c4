/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;

/** A statistics interval: its key and sampling period in seconds. */
public class HistoricalInterval extends DataObject {
   public int key;
   public int samplingPeriod;

   public HistoricalInterval(int key, int samplingPeriod) {
      this.key = key;
      this.samplingPeriod = samplingPeriod;
   }
}
