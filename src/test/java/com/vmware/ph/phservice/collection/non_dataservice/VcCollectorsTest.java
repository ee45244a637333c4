/*
 * Tests the collectors that work through a VcServiceImpl: VcEventCollector, VcExtensionsCollector
 * and ManagedObjectCollector. Each test builds the service from ExampleFixture and runs collect
 * with a manifest, a Context and a page size. It copies the returned payloads into a list and
 * checks the resource ids, types and attributes that ExampleFixture.resources and ids read back
 * from them. The failure test instead wraps the service so that event objects come from local
 * fakes. It then checks that a failing event query ends the collection with one payload carrying
 * the error.
 */
package com.vmware.ph.phservice.collection.non_dataservice;

import static com.vmware.ph.phservice.ExampleFixture.attribute;
import static com.vmware.ph.phservice.ExampleFixture.ids;
import static org.junit.Assert.assertEquals;

import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.phservice.CollectedPayload;
import com.vmware.ph.phservice.ExampleFixture;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.JaxbCdfMappingParser;
import com.vmware.ph.phservice.event.request.JaxbEventRequestParser;
import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.VcServiceImpl;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventFilterSpec;
import com.vmware.vim.binding.vim.event.EventHistoryCollector;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class VcCollectorsTest {
   private final JaxbCdfMappingParser mappingParser = new JaxbCdfMappingParser();
   /**
    * Event resource ids are expected to start with the server GUID in upper case. The extension
    * ids in extensionsAreMappedAsDataObjects use VC_GUID unchanged, so only the event test reads
    * this field.
    */
   private final String vc = ExampleFixture.VC_GUID.toUpperCase();

   /**
    * collect hands back an Iterable of payloads, which is copied into a list in iteration order
    * because ExampleFixture.resources takes a List; the resource order that results is what the
    * index-based assertions rely on.
    */
   private List<Resource> resources(Iterable<CollectedPayload> payloads) {
      List<CollectedPayload> list = new ArrayList<>();
      payloads.forEach(list::add);
      return ExampleFixture.resources(list);
   }

   @Test
   public void eventQueriesAreMappedPerQueryName() throws Exception {
      VcServiceImpl vcService = ExampleFixture.vcService();
      // The trailing 1 is the page size; the assertions below expect three events in all from the
      // example manifest's powerOns and errors queries.
      List<Resource> resources = resources(new VcEventCollector(new JaxbEventRequestParser(), mappingParser)
            .collect(ExampleFixture.exampleManifest(), null, vcService, ExampleFixture.context(vcService), 1));

      // Resources are told apart by type: PowerOnEvent holds events 102 and 104 and ErrorEvent
      // holds event 103, each id being the upper-cased GUID, a slash and event-KEY.
      assertEquals(List.of(vc + "/event-102", vc + "/event-104"), ids(resources, "PowerOnEvent"));
      assertEquals(List.of(vc + "/event-103"), ids(resources, "ErrorEvent"));
      // page size 1: one perf resource per page
      assertEquals(List.of("c1_powerOns_1", "c1_powerOns_2", "c1_errors_3"), ids(resources, "pa__perf_data"));
      // Positions 2 and 4 count across all payloads in the order collect returned them, perf
      // resources included, so adding an event or a query to the example manifest shifts them.
      assertEquals("operator", attribute(resources.get(2), "userName"));
      assertEquals("HostConnectionLostEvent", attribute(resources.get(4), "eventTypeId"));
   }

   @Test
   public void failedEventQueryEndsTheCollectionWithItsError() throws Exception {
      // -1: the first query's collector can't be created; 0 and 1: reading fails after that many pages
      for (int goodReads = -1; goodReads <= 1; goodReads++) {
         // The loop variable is copied into an effectively final local so the anonymous classes
         // below can read it.
         int good = goodReads;
         // Both exceptions are held as RuntimeException, so the anonymous methods can throw them
         // without declaring them; this same instance is compared with the last payload's error at
         // the end.
         RuntimeException failure = good < 0 ? new InvalidState("busy") : new RuntimeFault("lost");
         // created counts createCollector calls; asserting it is 1 shows that no later query gets
         // a collector once the first query has failed.
         AtomicInteger created = new AtomicInteger();
         AtomicInteger reads = new AtomicInteger();
         EventHistoryCollector collector = new EventHistoryCollector() {
            public ManagedObjectReference _getRef() {
               return null;
            }
            public Event[] readNext(int maxCount) {
               // getAndIncrement compares the count from before this call, so with good = 1 the
               // first read returns an empty page and the second throws, while with good = 0 the
               // first read already throws.
               if (reads.getAndIncrement() < good) {
                  // An empty, non-null page still counts as a successful read and, per the size
                  // check below, yields a payload of its own.
                  return new Event[0];
               }
               throw failure;
            }
            // remove does nothing, so any cleanup the collector attempts after the failure cannot
            // affect the assertions.
            public void remove() {
            }
         };
         EventManager manager = new EventManager() {
            public ManagedObjectReference _getRef() {
               return null;
            }
            public ManagedObjectReference createCollector(EventFilterSpec filter) {
               created.incrementAndGet();
               if (good < 0) {
                  throw failure;
               }
               // The reference's value is never looked at, because getManagedObject below hands
               // back the same fake for any EventHistoryCollector reference.
               return new ManagedObjectReference("EventHistoryCollector", "failing");
            }
         };
         VcServiceImpl vcService = new VcServiceImpl(ExampleFixture.vcClientProvider()) {
            @Override
            public <T extends ManagedObject> T getManagedObject(ManagedObjectReference ref) {
               // EventManager and EventHistoryCollector references resolve to the fakes; any other
               // type falls through to the lookup of the fixture's client provider.
               Object mo = ref.getType().equals("EventManager") ? manager
                     : ref.getType().equals("EventHistoryCollector") ? collector : super.getManagedObject(ref);
               // Unchecked cast: the caller's T decides the type, and a wrong one fails only where
               // the result is used.
               return (T) mo;
            }
         };
         List<CollectedPayload> payloads = new ArrayList<>();
         new VcEventCollector(new JaxbEventRequestParser(), mappingParser)
               .collect(ExampleFixture.exampleManifest(), null, vcService, ExampleFixture.context(vcService), 1)
               .forEach(payloads::add);

         // Worked counts: good = -1 gives 0 + 1 = 1 payload, the error alone; good = 0 also gives
         // 1; good = 1 gives 2, one for the empty page and one for the error.
         assertEquals(Math.max(good, 0) + 1, payloads.size());
         // The error must sit in the last payload, so the collection stops at the first failure
         // instead of moving on to the next query.
         assertEquals(failure, payloads.get(payloads.size() - 1).getError());
         assertEquals(1, created.get());
      }
   }

   @Test
   public void extensionsAreMappedAsDataObjects() throws Exception {
      VcServiceImpl vcService = ExampleFixture.vcService();
      List<Resource> resources = resources(new VcExtensionsCollector(mappingParser)
            .collect(ExampleFixture.exampleManifest(), null, vcService, ExampleFixture.context(vcService), 10));

      // List equality makes order part of the check, so backup must come before monitoring; unlike
      // the event ids, these keep VC_GUID as given.
      assertEquals(List.of(ExampleFixture.VC_GUID + "/com.example.backup", ExampleFixture.VC_GUID + "/com.example.monitoring"),
            ids(resources, "Extension"));
      assertEquals("Example Backup Inc.", attribute(resources.get(0), "company"));
   }

   @Test
   public void propertyWithPatternBecomesItsOwnResource() throws Exception {
      // Each extension maps to an Ext resource with id $key. Through resourcePatterns, keyed by
      // the property name version, it also maps to a second ExtVersion resource whose idPattern
      // joins key and version.
      String manifest = "<m><extensionMapping><dataObjectMapping>"
            + "<resourceMapping><resourceType>Ext</resourceType><idPattern>$key</idPattern></resourceMapping>"
            + "<resourcePatterns><entry><key>version</key><value><resourceMapping><resourceType>ExtVersion</resourceType>"
            + "<idPattern>$key@$version</idPattern></resourceMapping></value></entry></resourcePatterns>"
            + "</dataObjectMapping></extensionMapping></m>";
      VcServiceImpl vcService = ExampleFixture.vcService();
      List<Resource> resources = resources(new VcExtensionsCollector(mappingParser)
            .collect(ExampleFixture.manifest(manifest), null, vcService, ExampleFixture.context(vcService), 10));

      assertEquals(List.of("com.example.backup", "com.example.monitoring"), ids(resources, "Ext"));
      assertEquals(List.of("com.example.backup@2.1.0", "com.example.monitoring@1.4.2"), ids(resources, "ExtVersion"));
   }

   @Test
   public void managedObjectIsMappedAndChildrenWithoutIdOrObjectAreSkipped() throws Exception {
      // The shared mapping names a Host by $name, read from the object's summary/config/name path,
      // and fills the version attribute from config/product/version through the $version pattern.
      String mapping = "<objectMapping><resourceType>Host</resourceType><idPattern>$name</idPattern>"
            + "<attributeLocations><entry><key>name</key><value>summary/config/name</value></entry>"
            + "<entry><key>version</key><value>config/product/version</value></entry></attributeLocations>"
            + "<attributePatterns><entry><key>version</key><value>$version</value></entry></attributePatterns>"
            + "</objectMapping>";
      // Three queries share the mapping: host-2, one with no moId, and host-9, for which the
      // fixture's server is expected to hold no object; only host-2 may produce a payload.
      String manifest = "<m><moCollector><q moId='host-2' moType='HostSystem'>" + mapping + "</q>"
            + "<q moType='HostSystem'>" + mapping + "</q><q moId='host-9' moType='HostSystem'>" + mapping + "</q>"
            + "</moCollector></m>";
      VcServiceImpl vcService = ExampleFixture.vcService();
      Context context = ExampleFixture.context(vcService);
      List<CollectedPayload> payloads = new ArrayList<>();
      new ManagedObjectCollector(mappingParser).collect(ExampleFixture.manifest(manifest), null, vcService, context, 10)
            .forEach(payloads::add);

      // A single payload for three queries means that the query without an id and the one without
      // an object produce no payload at all, not even one with an error.
      assertEquals(1, payloads.size());
      List<Resource> resources = ExampleFixture.resources(payloads);
      assertEquals(List.of("esx-02.example.test"), ids(resources, "Host"));
      assertEquals("4.1.0", attribute(resources.get(0), "version"));
      // The perf resource id is built from c1 and the managed object id host-2, not from the
      // host's name.
      assertEquals(List.of("c1_host-2"), ids(resources, "pa__perf_data"));
   }
}
