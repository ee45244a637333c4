/*
 * Maps one ResultSet to one Payload20. Each item runs through every item mapping in list order,
 * then the optional set mapping adds one resource built from set-level data. Results that are
 * Payload20 or CdfAble are added; any other non-null result is logged and dropped. Item mappings
 * that are VelocityResourceMapping also contribute what getPayload returns.
 */
package com.vmware.ph.phservice.cdf;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.cdf._20.Cdf20ItemMapping;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ResultSetMapping implements Mapping<ResultSet, Payload20> {

   /**
    * A resource built only from set-level data: its dictionary has two keys,
    * totalMatchedObjectCount and error, for the patterns to read.
    */
   public static class ResultSetResourceMapping extends VelocityResourceMapping<ResultSet> {

      public ResultSetResourceMapping() {
         // no-op
      }

      public ResultSetResourceMapping(String resourceType, String idPattern, Map<String, String> attributePatterns, Map<String, String> relationPatterns) {
         super(resourceType, idPattern, attributePatterns, relationPatterns);
      }

      @Override
      public Map<String, Object> createDictionary(ResultSet input) {
         Map<String, Object> ctx = new HashMap<String, Object>();
         ctx.put("totalMatchedObjectCount", input.totalMatchedObjectCount);
         ctx.put("error", input.error);
         return ctx;
      }

   }

   private static final Logger logger = LoggerFactory.getLogger(ResultSetMapping.class);

   /**
    * In lax mode, child elements whose names match a known root element are unmarshalled into that
    * class and collected here.
    */
   @XmlAnyElement(lax = true)
   List<Mapping<ResultItem, ? extends Object>> itemMappings = new ArrayList<Mapping<ResultItem, ? extends Object>>();

   /**
    * Optional; when absent, no set-level resource is added.
    */
   @XmlElement(required = false)
   ResultSetResourceMapping setMapping;

   public ResultSetMapping() {
      // no-op
   }

   public ResultSetMapping(ResultSetResourceMapping setMapping) {
      this.setMapping = setMapping;
   }

   @Override
   public Payload20 map(ResultSet input, Context context) {
      Payload20.Builder builder = new Payload20.Builder();

      // Item results are added before the set resource, so the builder sees them in that order.
      applyItemMappings(input, builder, context);
      applySetMapping(input, builder, context);

      return builder.build();
   }

   private void applySetMapping(ResultSet input, Payload20.Builder builder, Context context) {
      if (setMapping != null) {
         Resource result = setMapping.map(input, context);
         if (result != null) {
            builder.add(result);
         }
      }
   }

   private void applyItemMappings(ResultSet input, Payload20.Builder builder, Context context) {
      // With no items, only the set mapping contributes.
      if (input.items == null) {
         return;
      }

      // Each item meets every mapping, so 3 items and 2 mappings make 6 map calls.
      for (ResultItem item : input.items) {

         for (Mapping<ResultItem, ? extends Object> itemMapping : itemMappings) {

            Object result;

            // Cdf20ItemMapping takes the item together with its parent result set
            if ((Object) itemMapping instanceof Cdf20ItemMapping) {
               Cdf20ItemMapping m = (Cdf20ItemMapping) (Object) itemMapping;
               Cdf20ItemMapping.ResultItemWithParentResultSet rim = new Cdf20ItemMapping.ResultItemWithParentResultSet(item, input);
               result = m.map(rim, context);
            } else {
               result = itemMapping.map(item, context);
            }

            // Payload20 is tested first so a whole payload is merged; a CdfAble is added as one
            // entry, and null adds nothing.
            if (result instanceof Payload20) {
               builder.add((Payload20) result);
            } else if (result instanceof CdfAble) {
               builder.add((CdfAble) result);
            } else if (result != null) {
               logger.debug("Ignoring unexpected result of type " + result.getClass().getName());
            }

            // Read right after map for this item, so each item can add both the map result and the
            // held payload.
            if (itemMapping instanceof VelocityResourceMapping<?>) {

               VelocityResourceMapping<?> resourceMapping = (VelocityResourceMapping<?>) itemMapping;

               Payload20 payload = resourceMapping.getPayload();
               if (payload == null) {
                  logger.debug("getPayload() returned null for item {}", item);
               } else {
                  logger.debug("getPayload() returned payload for item {} with {} resources and {} free forms.",
                            item, payload.getResources().size(), payload.getFreeforms().size());
                  builder.add(payload);
               }
            }
         }
      }
   }

   /**
    * Appends without checking for duplicates; a mapping added twice runs twice per item.
    */
   public void addItemMapping(Mapping<ResultItem, ? extends Object> newMapping) {
      this.itemMappings.add(newMapping);
   }

   @Override
   public int hashCode() {
      // Reflection skips the static logger, so only itemMappings and setMapping are hashed.
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public boolean equals(Object obj) {
      // Like hashCode, compares itemMappings and setMapping field by field.
      return EqualsBuilder.reflectionEquals(obj, this);
   }

   @Override
   public String toString() {
      return "ResultSetMapping [itemMappings=" + itemMappings + "]";
   }

}
