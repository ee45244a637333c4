/*
 * Pairs one collector with the payloads sent under it; the collector is set once and shows only
 * through toString.
 */
package com.vmware.ph.client.api.commondataformat;

import com.vmware.ph.client.api.commondataformat.dimensions.Collector;

/**
 * What travels with a payload: the collector that collected it.
 */
public class PayloadEnvelope {
   private final Collector collector;

   public PayloadEnvelope(Collector collector) {
      this.collector = collector;
   }

   @Override
   public String toString() {
      return "PayloadEnvelope [collector=" + collector + "]";
   }
}
