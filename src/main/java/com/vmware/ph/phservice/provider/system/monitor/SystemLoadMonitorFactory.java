/*
 * Makes SystemLoadMonitor instances, whose constructor is package-private: one overload measures
 * both values, the other keeps the values it is given.
 */
package com.vmware.ph.phservice.provider.system.monitor;

import com.vmware.ph.phservice.provider.vimcommon.VimContext;

public class SystemLoadMonitorFactory {

   /**
    * Measures both values on this machine, where the collection runs beside the management server.
    */
   public SystemLoadMonitor createSystemLoadMonitor(VimContext vimContext) {
      // Both values are null, so every call measures afresh.
      return new SystemLoadMonitor(null, null);
   }

   /**
    * Keeps the given values; a null one is measured.
    */
   public SystemLoadMonitor createSystemLoadMonitor(Double usedCpu, Double usedMem) {
      return new SystemLoadMonitor(usedCpu, usedMem);
   }
}
