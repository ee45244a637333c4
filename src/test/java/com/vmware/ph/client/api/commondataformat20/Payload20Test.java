/*
 * Checks that Payload20 and Cdf20JsonObject compare by content and that toString copes with null
 * lists. Each payload() call builds a new but equal payload, so the hash set lookups pass only if
 * equals and hashCode agree on content.
 */
package com.vmware.ph.client.api.commondataformat20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat20.types.Cdf20JsonObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

public class Payload20Test {
   private final Resource host = new Resource("Host", "h1", null, null);

   private Payload20 payload() {
      return new Payload20.Builder().add(host).add(new Cdf20JsonObject(new JSONObject("{\"a\":1}"))).build();
   }

   @Test
   public void equalPayloadsAndJsonObjectsAreFoundInHashSets() {
      Set<Object> set = new HashSet<>(List.of(payload(), new Cdf20JsonObject(new JSONObject("{\"a\":1}"))));
      assertTrue(set.contains(payload()));
      assertTrue(set.contains(new Cdf20JsonObject(new JSONObject("{\"a\":1}"))));
   }

   @Test
   public void payloadWithoutSomeTypedListsIsPrinted() {
      // Only the second constructor argument holds a list here; the other two are null and are
      // still counted as zero.
      assertTrue(new Payload20(null, List.of(host), null).toString().contains("1 resources,0 freeforms, 0 jsons"));
   }
}
