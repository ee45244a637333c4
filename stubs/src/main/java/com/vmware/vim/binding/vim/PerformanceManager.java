/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import java.util.Calendar;

public interface PerformanceManager extends ManagedObject {
   CounterInfo[] getPerfCounter();

   HistoricalInterval[] getHistoricalInterval();

   EntityMetricBase[] queryStats(QuerySpec[] querySpecs);

   class CounterInfo extends DataObject {
      public int key;
      public ElementDescription nameInfo;
      public ElementDescription groupInfo;
      public ElementDescription unitInfo;
      public String rollupType;
      public String statsType;
   }

   class MetricId extends DataObject {
      public int counterId;
      public String instance;

      public MetricId(int counterId, String instance) {
         this.counterId = counterId;
         this.instance = instance;
      }
   }

   class QuerySpec extends DataObject {
      public ManagedObjectReference entity;
      public Calendar startTime;
      public Integer maxSample;
      public MetricId[] metricId;
      public Integer intervalId;
      public String format;
   }

   class EntityMetricBase extends DataObject {
      public ManagedObjectReference entity;
   }

   class MetricSeriesCSV extends DataObject {
      public MetricId id;
      public String value;
   }

   class EntityMetricCSV extends EntityMetricBase {
      public String sampleInfoCSV;
      public MetricSeriesCSV[] value;
   }
}
