/*
 * Reports CPU and memory use as fractions, using fixed values from its creator or else reading the
 * platform's operating system bean on every call.
 */
package com.vmware.ph.phservice.provider.system.monitor;

import java.lang.management.ManagementFactory;

import com.sun.management.OperatingSystemMXBean;

/**
 * The load of the machine the collection runs on: the used CPU and the used memory, each a
 * fraction from 0 to 1. A value given at creation is kept; the others are measured on each call.
 */
public class SystemLoadMonitor {
   private final Double usedCpu;
   private final Double usedMem;

   /**
    * Package-private, so code outside this package gets instances from SystemLoadMonitorFactory; a
    * null value means the value is measured.
    */
   SystemLoadMonitor(Double usedCpu, Double usedMem) {
      this.usedCpu = usedCpu;
      this.usedMem = usedMem;
   }

   public double getUsedCpu() {
      // getCpuLoad is negative when no recent reading exists, and max turns that into 0.
      return usedCpu != null ? usedCpu : Math.max(0, os().getCpuLoad());
   }

   public double getUsedMem() {
      if (usedMem != null) {
         return usedMem;
      }
      OperatingSystemMXBean os = os();
      // The cast avoids integer division of the two longs; e.g. 4 GB free of 16 GB gives 1 - 0.25
      // = 0.75.
      return 1.0 - (double) os.getFreeMemorySize() / os.getTotalMemorySize();
   }

   private static OperatingSystemMXBean os() {
      return (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
   }
}
