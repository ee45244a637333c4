/*
 * Checks how VcPerformanceManagerClient turns vCenter performance counters into free-form payload
 * rows. Each row is the counter name, the sample interval, a timestamp, the value and an empty
 * last column. Cases cover realtime stats capped at a sample count, weekly stats read from a start
 * time given by an injected function, a retry after a failed first load, unknown counters, and
 * arguments rejected with IllegalArgumentException.
 */
package com.vmware.ph.phservice.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.ExampleFixture;
import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.DummyVcServiceimpl;
import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.VcServiceImpl;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

public class VcPerformanceManagerClientTest {
   private static final List<String> CPU = List.of("cpu.usage.average.rate.percent");

   /**
    * Unwraps the AnyPrimitive values of one row so the row can be compared as a plain list.
    */
   private static List<Object> row(FreeFormData freeForm, int index) {
      return Arrays.stream(freeForm.getData().get(index)).map(AnyPrimitive::getValue).toList();
   }

   @Test
   public void realtimeStatsKeepTheNewestSamples() throws Exception {
      // Asks for at most 2 samples, and the entity id is passed in upper case.
      Payload20 payload = new VcPerformanceManagerClient(ExampleFixture.vcService())
            .getRealtimePerfStats("HostPerf", "h1", "HostSystem", "HOST-1", CPU, 2);

      FreeFormData freeForm = payload.getFreeforms().get(0);
      assertEquals("HostPerf", freeForm.getCategory());
      // Row 0 is the newest sample, with interval 20 and value 1310. Row 1 is the one before it,
      // with value 1190.
      assertEquals(List.of("cpu.usage.average.rate.percent", 20L, "2026-12-14T10:00:20Z", 1310L, ""), row(freeForm, 0));
      assertEquals(1190L, row(freeForm, 1).get(3));
      assertEquals(2, freeForm.getData().size());
   }

   @Test
   public void weeklyStatsUseTheWeeklyIntervalFromTheStartTime() throws Exception {
      Calendar start = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
      start.setTimeInMillis(java.time.Instant.parse("2026-12-10T12:00:00Z").toEpochMilli());
      // The second argument maps an interval name to its start time. Fixing it to one instant
      // makes the weekly query give a single known sample.
      Payload20 payload = new VcPerformanceManagerClient(ExampleFixture.vcService(), interval -> start)
            .getPerfStats("HostPerf", "h1", "HostSystem", "host-1", CPU, "Weekly");

      FreeFormData freeForm = payload.getFreeforms().get(0);
      assertEquals(1, freeForm.getData().size());
      // The weekly sample has interval 1800 and value 1150, and is the first one after the given
      // start.
      assertEquals(List.of("cpu.usage.average.rate.percent", 1800L, "2026-12-11T00:00:00Z", 1150L, ""), row(freeForm, 0));
   }

   @Test
   public void failedFirstLoadIsTriedAgainByTheNextCall() throws Exception {
      AtomicBoolean down = new AtomicBoolean(true);
      VcServiceImpl flaky = new VcServiceImpl(ExampleFixture.vcClientProvider()) {
         @Override
         public ServiceInstance getServiceInstance() {
            // getAndSet makes only the first call throw. Every later call reaches the real service
            // instance.
            if (down.getAndSet(false)) {
               throw new RuntimeFault("connection lost");
            }
            return super.getServiceInstance();
         }
      };
      VcPerformanceManagerClient client = new VcPerformanceManagerClient(flaky);
      // The first call fails with the RuntimeFault from the service.
      try {
         client.getRealtimePerfStats("HostPerf", "h1", "HostSystem", "host-1", CPU, 2);
         fail();
      } catch (RuntimeFault expected) {
      }
      // The second call on the same client succeeds, so the failed load was not kept as the
      // client's state.
      assertEquals(2, client.getRealtimePerfStats("HostPerf", "h1", "HostSystem", "host-1", CPU, 2)
            .getFreeforms().get(0).getData().size());
   }

   @Test
   public void unknownCountersGiveEmptyPayload() throws Exception {
      Payload20 payload = new VcPerformanceManagerClient(ExampleFixture.vcService())
            .getRealtimePerfStats("HostPerf", "h1", "HostSystem", "host-1", List.of("disk.read.none"), 5);
      // Counter names the fixture does not know give a payload with no CDF items and no exception.
      assertEquals(0, payload.getCdfs().size());
   }

   @Test(expected = IllegalArgumentException.class)
   public void badIntervalIsRefusedBeforeAnyCall() {
      // Only interval names the client knows, such as "Weekly", are accepted. Any other name
      // throws.
      new VcPerformanceManagerClient(new DummyVcServiceimpl("x"))
            .getPerfStats("HostPerf", "h1", "HostSystem", "host-1", CPU, "monthly");
   }

   @Test(expected = IllegalArgumentException.class)
   public void emptyCounterListIsRefusedBeforeAnyCall() {
      // An empty counter list throws IllegalArgumentException instead of returning an empty
      // payload.
      new VcPerformanceManagerClient(new DummyVcServiceimpl("x"))
            .getRealtimePerfStats("HostPerf", "h1", "HostSystem", "host-1", Collections.emptyList(), 5);
   }
}
