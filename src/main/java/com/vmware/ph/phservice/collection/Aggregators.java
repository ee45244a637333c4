/*
 * Combines several collectors into one whose results are the concatenation of each member's
 * results, in list order. Both composites are lazy: Iterables.transform calls a member's collect
 * only when the outer iterable is walked, and walking it again calls every member again. The CDF
 * composite also appends a performance payload after each member's payloads. That payload records
 * how long that member's collect call took to return.
 */
package com.vmware.ph.phservice.collection;

import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.vmware.ph.phservice.CdfCollector;
import com.vmware.ph.phservice.CollectedFile;
import com.vmware.ph.phservice.CollectedPayload;
import com.vmware.ph.phservice.FileCollector;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.PayloadUtil;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.List;

import org.apache.commons.lang.Validate;
import org.w3c.dom.Document;

public final class Aggregators {

   /**
    * Wraps the given list as a single CDF collector; null is rejected by the composite's
    * constructor.
    */
   public static CdfCollector cdf(final List<CdfCollector> collectors) {
      return new Cdf(collectors);
   }

   /**
    * Wraps the given list as a single file collector; null is rejected by the composite's
    * constructor.
    */
   public static FileCollector file(final List<FileCollector> collectors) {
      return new File(collectors);
   }

   /**
    * Holds a reference to the caller's list, not a snapshot, so changes to that list show up on
    * the next iteration.
    */
   private static final class Cdf implements CdfCollector {

      private final List<CdfCollector> collectors;

      public Cdf(final List<CdfCollector> collectors) {
         // Validate.notNull throws IllegalArgumentException, so a null list fails here rather than
         // later during iteration.
         Validate.notNull(collectors, "Argument `collectors' is requried.");
         this.collectors = collectors;
      }

      @Override
      public Iterable<CollectedPayload> collect(final Document manifest,
                                                final DataService dataService,
                                                final VcService vcService,
                                                final Context context,
                                                final int pageSize) {

         // The outer concat yields member payloads one member at a time, in list order, each
         // member followed by its timing payload.
         return Iterables.concat(Iterables.transform(collectors, new Function<CdfCollector, Iterable<CollectedPayload>>() {
            @Override
            public Iterable<CollectedPayload> apply(final CdfCollector input) {
               // The timer covers only the collect call. A member that returns a lazy iterable,
               // such as DataServiceCdfCollector, is timed for setup only, not for the paging that
               // happens when its result is iterated.
               long startTimeNano = System.nanoTime();
               Iterable<CollectedPayload> result = input.collect(manifest, dataService, vcService, context, pageSize);
               long endTimeNano = System.nanoTime();

               // The simple class name labels the perf entry, so two members of the same class
               // produce entries with the same name.
               final String collectorName = input.getClass().getSimpleName();
               Iterable<CollectedPayload> perfData = PayloadUtil.buildPerfData(endTimeNano - startTimeNano,
                     collectorName, context);

               return Iterables.concat(result, perfData);
            }
         }));
      }
   }

   /**
    * Same composition as Cdf but without timing; no pageSize is passed to file collectors.
    */
   private static final class File implements FileCollector {

      private final List<FileCollector> collectors;

      public File(final List<FileCollector> collectors) {
         Validate.notNull(collectors, "Argument `collectors' is requried.");
         this.collectors = collectors;
      }

      @Override
      public Iterable<CollectedFile> collect(final Document manifest,
                                             final DataService dataService,
                                             final VcService vcService,
                                             final Context context) {

         return Iterables.concat(Iterables.transform(collectors, new Function<FileCollector, Iterable<CollectedFile>>() {
            @Override
            public Iterable<CollectedFile> apply(final FileCollector input) {
               return input.collect(manifest, dataService, vcService, context);
            }
         }));
      }
   }
}
