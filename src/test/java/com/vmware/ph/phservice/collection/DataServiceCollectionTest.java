/*
 * Drives DataServiceCdfCollector with small XML manifests and stub data services, then checks the
 * pages it yields. The collect helper turns the returned iterable into a list, so each test can
 * count pages and read their payloads, errors and fatal flags. Cases cover paging against
 * maxResultCount, result-set errors with and without items, CDF 2.0 item mappings built with
 * Velocity templates, and manifests rejected as invalid. Stub services are lambdas that return one
 * fixed result set through the response helper.
 */
package com.vmware.ph.phservice.collection;

import static com.vmware.ph.phservice.ExampleFixture.attribute;
import static com.vmware.ph.phservice.ExampleFixture.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat20.types.Cdf20Json;
import com.vmware.ph.example.InventoryDataService;
import com.vmware.ph.phservice.CollectedPayload;
import com.vmware.ph.phservice.ExampleFixture;
import com.vmware.ph.phservice.InvalidManifestException;
import com.vmware.ph.phservice.cdf.JaxbCdfMappingParser;
import com.vmware.ph.phservice.request.JaxbRequestSpecParser;
import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.VcServiceImpl;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.w3c.dom.Document;

public class DataServiceCollectionTest {
   /**
    * One collector is shared by all the tests, and only its parsers are given at construction.
    */
   private final DataServiceCdfCollector collector =
         new DataServiceCdfCollector(new JaxbRequestSpecParser(), new JaxbCdfMappingParser());

   /**
    * pageSize is the number of items asked for per request. The collector yields one
    * CollectedPayload for each request it makes.
    */
   private List<CollectedPayload> collect(Document manifest, DataService dataService, int pageSize) throws Exception {
      VcServiceImpl vcService = ExampleFixture.vcService();
      List<CollectedPayload> result = new ArrayList<>();
      // Each call gets a new fixture vCenter service and a matching context.
      collector.collect(manifest, dataService, vcService, ExampleFixture.context(vcService), pageSize).forEach(result::add);
      return result;
   }

   @Test
   public void exampleManifestIsCollectedPageByPage() throws Exception {
      // Page size 1 forces a separate page for every item, so page order can be checked directly.
      List<CollectedPayload> pages = collect(ExampleFixture.exampleManifest(),
            new InventoryDataService(ExampleFixture.INVENTORY), 1);

      // hosts: 2 pages of 1; vms: maxResultCount 2 gives 2 pages of 1 of the 3 vms
      assertEquals(4, pages.size());
      List<Resource> resources = ExampleFixture.resources(pages);
      assertEquals(List.of("c1_hosts_1", "c1_hosts_2", "c1_vms_1", "c1_vms_2"), ids(resources, "pa__perf_data"));
      // Resource ids use the vCenter GUID in upper case followed by the moref. The JSON @id
      // checked below keeps the GUID as it is.
      String vc = ExampleFixture.VC_GUID.toUpperCase();
      assertEquals(List.of(vc + "/host-1", vc + "/host-2"), ids(resources, "HostSystem"));
      assertEquals(List.of(vc + "/vm-1", vc + "/vm-2"), ids(resources, "VirtualMachine"));
      // The first resource is host-1, and its mapped attributes must keep their types, such as a
      // long 256 and a string name.
      Resource host1 = resources.get(0);
      assertEquals(256L, attribute(host1, "memoryGB"));
      assertEquals("esx-01.example.test", attribute(host1, "name"));
      assertEquals(2, ids(resources, "HostQuery").size());

      // the template's perf stats of each host reach the payload
      FreeFormData perf = pages.get(0).getPayload().getFreeforms().get(0);
      // The first page holds host-1, whose free-form perf data has six rows. The second page holds
      // host-2, which has one row.
      assertEquals("HostPerf", perf.getCategory());
      assertEquals("host-1", perf.getResourceId());
      assertEquals(6, perf.getData().size());
      assertEquals("cpu.usage.average.rate.percent", perf.getData().get(0)[0].getValue());
      assertEquals(1, pages.get(1).getPayload().getFreeforms().get(0).getData().size());

      // the CDF 2.0 item mapping gives one JSON object per vm
      Cdf20Json vm1 = pages.get(2).getPayload().getJsons().get(0);
      // Page 2 is the first vms page. Its JSON carries nested config values and the guest OS name.
      JSONObject json = new JSONObject(vm1.asPrettyPrintedJson());
      assertEquals("VirtualMachine:" + ExampleFixture.VC_GUID + ":vm-1", json.get("@id"));
      assertEquals(2, json.getJSONObject("config").getJSONObject("cpu").getInt("count"));
      assertEquals("Debian GNU/Linux 12", json.get("guestFullName"));
   }

   /**
    * Two queries, q and q2, with an empty mapping. A normal run therefore yields one page per
    * query, and a fatal error shows up as fewer pages.
    */
   private static final String ONE_QUERY = "<m><request><query name='q'><constraint><targetType>T</targetType>"
         + "</constraint></query><query name='q2'/></request><cdfMapping><indepedentResultsMapping/></cdfMapping></m>";

   @Test
   public void resultSetErrorIsFatalOnlyWithoutItems() throws Exception {
      ResultSet failed = new ResultSet();
      failed.error = new IllegalStateException("down");
      DataService noItems = request -> response(failed);
      // A failed result set with no items is fatal, so the run stops after q and q2 is never
      // collected.
      List<CollectedPayload> pages = collect(ExampleFixture.manifest(ONE_QUERY), noItems, 10);
      assertEquals(1, pages.size());
      assertTrue(pages.get(0).hasFatalError());

      failed.items = new ResultItem[] { new ResultItem() };
      failed.totalMatchedObjectCount = 1;
      // With items present, the same error is only attached to q's page and collection goes on to
      // q2.
      pages = collect(ExampleFixture.manifest(ONE_QUERY), request -> response(failed), 10);
      assertEquals(2, pages.size());
      assertEquals(failed.error, pages.get(0).getError());
      assertFalse(pages.get(0).hasFatalError());

      // a null result set is an empty page without error
      pages = collect(ExampleFixture.manifest(ONE_QUERY), request -> response(null), 10);
      assertEquals(2, pages.size());
      assertEquals(null, pages.get(0).getError());
   }

   @Test
   public void lastPageAsksOnlyForWhatIsLeftOfMaxResultCount() throws Exception {
      List<Integer> asked = new ArrayList<>();
      ResultSet tenMatches = new ResultSet();
      tenMatches.totalMatchedObjectCount = 10;
      String manifest = "<m><request><query name='q' maxResultCount='3'/></request>"
            + "<cdfMapping><indepedentResultsMapping/></cdfMapping></m>";
      collect(ExampleFixture.manifest(manifest), request -> {
         asked.add(request.querySpec[0].resultSpec.maxResultCount);
         return response(tenMatches);
      }, 2);
      assertEquals(List.of(2, 1), asked);
   }

   @Test
   public void cdf20ObjectsOfItemsWithoutPropertiesOrWithNestedEmptyArrays() throws Exception {
      // The Velocity attribute pattern builds one CDF 2.0 object per result item from the item
      // alone.
      String manifest = "<m><request><query name='q'/></request><cdfMapping><indepedentResultsMapping>"
            + "<resultSetMappings><entry><key>q</key><value><resultSetMapping><cdf20ItemMappingWithAttributePatterns>"
            + "<forType>VirtualMachine</forType><attributePatterns><entry><key>o</key>"
            + "<value>#set($o = $Cdf20ObjectVelocityUtil.newObject($resultItem))</value></entry></attributePatterns>"
            + "</cdf20ItemMappingWithAttributePatterns></resultSetMapping></value></entry></resultSetMappings>"
            + "</indepedentResultsMapping></cdfMapping></m>";
      // This item has no properties array at all, yet it must still give an object with its @type.
      ResultItem bare = new ResultItem();
      bare.resourceObject = new ManagedObjectReference("VirtualMachine", "vm-1");
      ResultItem tagged = new ResultItem();
      tagged.resourceObject = new ManagedObjectReference("VirtualMachine", "vm-2");
      PropertyValue tags = new PropertyValue();
      tags.propertyName = "tags";
      // A property whose value is an array holding one empty String array must come out as [[]]
      // and not be dropped.
      tags.value = new Object[] { new String[0] };
      tagged.properties = new PropertyValue[] { tags };
      ResultSet items = new ResultSet();
      items.queryName = "q";
      items.items = new ResultItem[] { bare, tagged };

      List<Cdf20Json> jsons = collect(ExampleFixture.manifest(manifest), request -> response(items), 10)
            .get(0).getPayload().getJsons();
      assertEquals(2, jsons.size());
      assertEquals("VirtualMachine", new JSONObject(jsons.get(0).asPrettyPrintedJson()).get("@type"));
      assertEquals("[[]]", new JSONObject(jsons.get(1).asPrettyPrintedJson()).getJSONArray("tags").toString());
   }

   /**
    * Wraps a single result set, which may be null, in a data-service response.
    */
   private static com.vmware.vise.data.query.Response response(ResultSet resultSet) {
      com.vmware.vise.data.query.Response response = new com.vmware.vise.data.query.Response();
      response.resultSet = new ResultSet[] { resultSet };
      return response;
   }

   @Test(expected = InvalidManifestException.class)
   public void manifestWithoutRequestIsInvalid() throws Exception {
      // The data service is null, so the error must be raised while reading the manifest, before
      // any query is sent.
      collect(ExampleFixture.manifest("<m><cdfMapping/></m>"), null, 10);
   }

   @Test(expected = InvalidManifestException.class)
   public void mappingOfUnknownElementIsInvalid() throws Exception {
      // Renaming the mapping element to one the parser does not know makes the manifest invalid.
      collect(ExampleFixture.manifest(ONE_QUERY.replace("indepedentResultsMapping", "noSuchMapping")), null, 10);
   }
}
