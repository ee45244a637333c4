/*
 * Makes perf-data resources from an elapsed time and a name, and wraps one such resource into a
 * single collected payload for a collector to return.
 */
package com.vmware.ph.phservice.cdf;

import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.CollectedPayload;

import java.util.Collections;

/**
 * Builds the performance data that collectors report about their own work.
 */
public final class PayloadUtil {

   public static final String PERF_DATA_RESOURCE_TYPE = "pa__perf_data";
   public static final String EXECUTION_TIME_ATTRIBUTE = "executionTimeNanos";

   /**
    * A resource of the perf data type whose id is "collectionId_name" or, with a page,
    * "collectionId_name_page", holding the elapsed time in nanoseconds.
    */
   public static Resource buildPerfDataResource(long elapsedNanos, String name, Integer page,
         Context context) {
      // Example: collection id c1, name events and page 3 give c1_events_3; a null page gives
      // c1_events. A context without the collection id gives null_events.
      String id = context.get("global-collectionId") + "_" + name + (page == null ? "" : "_" + page);
      Resource.KeyValue[] attributes = {
            new Resource.KeyValue(EXECUTION_TIME_ATTRIBUTE, new AnyPrimitive(elapsedNanos)) };
      return new Resource(PERF_DATA_RESOURCE_TYPE, id, attributes, new RelatedResource[0]);
   }

   public static Iterable<CollectedPayload> buildPerfData(long elapsedNanos, String collectorName,
         Context context) {
      Payload20 payload = new Payload20.Builder()
            .add(buildPerfDataResource(elapsedNanos, collectorName, null, context)).build();
      // Only the payload is set on the outcome, so it carries no error for callers to log.
      return Collections.singletonList(new CollectedPayload.Builder().setPayload(payload).build());
   }
}
