/*
 * Covers two helpers. Utils.renderResultSets turns data-service result sets into indented text,
 * and the fixture's VcServiceImpl answers vCenter identity, version and managed-object lookups.
 */
package com.vmware.ph.phservice;

import static org.junit.Assert.assertEquals;

import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.VcServiceImpl;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.core.model.IdentifiableGenerationNumber;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import org.junit.Test;

public class UtilsTest {

   @Test
   public void resultSetsAreRenderedIndentedByLevel() {
      PropertyValue name = new PropertyValue();
      name.propertyName = "name";
      name.value = "vm-01";
      IdentifiableGenerationNumber generation = new IdentifiableGenerationNumber();
      generation.key = "vm-1";
      generation.value = 7;
      ResultItem item = new ResultItem();
      item.resourceObject = "vm-1";
      // A null entry in the properties array is still counted in Properties[2] and renders as the
      // word null.
      item.properties = new PropertyValue[] { name, null };
      item.currentGenerations = new IdentifiableGenerationNumber[] { generation };
      ResultSet set = new ResultSet();
      set.queryName = "vms";
      set.totalMatchedObjectCount = 1;
      set.items = new ResultItem[] { item };

      // Each nesting level adds one space of indent. Arrays show their length in brackets, and
      // property values and generations render as key=value. Each result set ends with a blank
      // line, and a null set renders as "ResultSet: null".
      assertEquals("ResultSet\n QueryName: vms\n TotalMatchedObjectCount: 1\n Items[1]\n  ResultItem\n"
            + "   ResourceObject: vm-1\n   Properties[2]\n    name=vm-01\n    null\n   CurrentGenerations[1]\n"
            + "    vm-1=7\n\nResultSet: null\n\n", Utils.renderResultSets(new ResultSet[] { set, null }));
      // An empty array renders as [] and a null array as null.
      assertEquals("[]", Utils.renderResultSets(new ResultSet[0]));
      assertEquals("null", Utils.renderResultSets(null));
   }

   @Test
   public void vcServiceWorksThroughTheVimContextClient() throws Exception {
      VcServiceImpl vcService = ExampleFixture.vcService();

      assertEquals(ExampleFixture.VC_GUID, vcService.getServiceGuid());
      assertEquals("https://vc-01.example.test/sdk", vcService.getServiceUrl());
      assertEquals("6.7.0", vcService.getServiceInstance().getContent().getAbout().getVersion());
      HostSystem host = vcService.getManagedObject(new ManagedObjectReference("HostSystem", "host-1"));
      assertEquals("esx-01.example.test", host.getSummary().getConfig().getName());
      // An unknown host reference gives null, not an exception.
      assertEquals(null, vcService.getManagedObject(new ManagedObjectReference("HostSystem", "host-9")));
   }
}
