/*
 * Tests how ContextFactory builds a context for a management server connection from the example
 * fixture: the global entries it sets, and how load overrides read from properties are applied.
 * The factory reads properties through a method reference to the map, so values put in a test
 * before createVcAwareContext take effect. JUnit makes a new instance per test, so each test
 * starts with an empty map.
 */
package com.vmware.ph.phservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.provider.system.monitor.SystemLoadMonitor;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ContextFactoryTest {
   private final Map<String, String> properties = new HashMap<>();
   private final ContextFactory factory = new ContextFactory(properties::get);

   @Test
   public void contextHoldsUpperCasedVcIdAndMeasuredLoad() throws Exception {
      Context context = factory.createVcAwareContext(new Collector("c", "i"), "id-1", ExampleFixture.vcService());

      // The id is compared upper-cased, so the context must upper-case the fixture's GUID.
      assertEquals(ExampleFixture.VC_GUID.toUpperCase(), context.get("global-vcId"));
      assertEquals("id-1", context.get("global-collectionId"));
      SystemLoadMonitor monitor = (SystemLoadMonitor) context.get("global-systemLoadMonitor");
      // With no override, memory is measured and must fall in (0, 1].
      assertTrue(monitor.getUsedMem() > 0 && monitor.getUsedMem() <= 1);
   }

   @Test
   public void overrideKeepsGivenLoadAndMeasuresTheOther() throws Exception {
      properties.put(ContextFactory.CPU_USED_PROPERTY, "0.75");
      SystemLoadMonitor monitor = (SystemLoadMonitor) factory
            .createVcAwareContext(null, "id", ExampleFixture.vcService()).get("global-systemLoadMonitor");

      // The overridden CPU value comes back exactly, with a delta of 0, while memory is still
      // measured.
      assertEquals(0.75, monitor.getUsedCpu(), 0);
      assertTrue(monitor.getUsedMem() > 0 && monitor.getUsedMem() <= 1);
   }

   @Test
   public void nonNumberOverrideNamesTheProperty() throws Exception {
      properties.put(ContextFactory.MEMORY_USED_PROPERTY, "half");
      try {
         factory.createVcAwareContext(null, "id", ExampleFixture.vcService());
         fail();
      } catch (RuntimeException e) {
         // The message must quote the bad value and name the property it came from.
         assertTrue(e.getMessage().contains("\"half\"") && e.getMessage().contains(ContextFactory.MEMORY_USED_PROPERTY));
      }
   }
}
