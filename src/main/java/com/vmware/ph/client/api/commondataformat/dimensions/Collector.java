/*
 * Holds a collector id and an instance id, fixed at construction; toString joins them as
 * "id/instanceId".
 */
package com.vmware.ph.client.api.commondataformat.dimensions;

/**
 * The collector dimension: which collector, and which installation of it, collected the data.
 */
public class Collector {
   private final String collectorId;
   private final String collectorInstanceId;

   public Collector(String collectorId, String collectorInstanceId) {
      this.collectorId = collectorId;
      this.collectorInstanceId = collectorInstanceId;
   }

   public String getCollectorId() {
      return collectorId;
   }

   public String getCollectorInstanceId() {
      return collectorInstanceId;
   }

   @Override
   public String toString() {
      // A null part prints as the text null, since string concatenation turns null into that text.
      return collectorId + "/" + collectorInstanceId;
   }
}
