/*
 * Stand-in for the web client's data service, written for this project: the web client can't be
 * had here. It answers queries over the "dataServiceObjects" of the JSON inventory file.
 */
package com.vmware.ph.example;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each object of the inventory has a type, an id and property values. A query gets the objects of
 * its constraint's target type (all objects without a constraint), with the properties its
 * property specs name, one page as its result spec's offset and maxResultCount say.
 */
public class InventoryDataService implements DataService {
   private final JSONArray objects;
   private final String serverGuid;

   public InventoryDataService(File inventoryFile) throws IOException {
      JSONObject inventory = new JSONObject(FileUtils.readFileToString(inventoryFile, StandardCharsets.UTF_8));
      objects = inventory.getJSONArray("dataServiceObjects");
      serverGuid = inventory.getJSONObject("about").getString("instanceUuid");
   }

   @Override
   public Response getData(RequestSpec request) {
      Response response = new Response();
      response.resultSet = new ResultSet[request.querySpec.length];
      for (int i = 0; i < request.querySpec.length; i++) {
         response.resultSet[i] = query(request.querySpec[i]);
      }
      return response;
   }

   private ResultSet query(QuerySpec query) {
      List<JSONObject> matches = new ArrayList<>();
      for (Object o : objects) {
         JSONObject object = (JSONObject) o;
         if (query.resourceSpec.constraint == null
               || object.getString("type").equals(query.resourceSpec.constraint.targetType)) {
            matches.add(object);
         }
      }
      int offset = query.resultSpec == null || query.resultSpec.offset == null ? 0 : query.resultSpec.offset;
      int count = query.resultSpec == null || query.resultSpec.maxResultCount == null
            ? matches.size() : query.resultSpec.maxResultCount;

      ResultSet resultSet = new ResultSet();
      resultSet.queryName = query.name;
      resultSet.totalMatchedObjectCount = matches.size();
      List<ResultItem> items = new ArrayList<>();
      for (JSONObject object : matches.subList(Math.min(offset, matches.size()), Math.min(offset + count, matches.size()))) {
         ResultItem item = new ResultItem();
         item.resourceObject = new ManagedObjectReference(object.getString("type"), object.getString("id"), serverGuid);
         List<PropertyValue> values = new ArrayList<>();
         for (PropertySpec spec : query.resourceSpec.propertySpecs) {
            for (String name : spec.propertyNames) {
               if (object.getJSONObject("properties").has(name)) {
                  PropertyValue value = new PropertyValue();
                  value.propertyName = name;
                  value.value = object.getJSONObject("properties").get(name);
                  values.add(value);
               }
            }
         }
         item.properties = values.toArray(new PropertyValue[0]);
         items.add(item);
      }
      resultSet.items = items.toArray(new ResultItem[0]);
      return resultSet;
   }
}
