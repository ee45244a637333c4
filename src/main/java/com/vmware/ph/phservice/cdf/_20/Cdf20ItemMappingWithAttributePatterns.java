/*
 * Turns a data service ResultItem into a property dictionary, but only when the item belongs to
 * this mapping's forType. A ManagedObjectReference must have that type, ignoring case, and a URI
 * must start with it; any other resource object makes the item skipped. Skipped items give null.
 * After mapping, the attribute templates are evaluated against the mapping's Velocity context, and
 * then the parent's afterMap runs.
 */
package com.vmware.ph.phservice.cdf._20;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.cdf.QueryResultToDictionaryConverter;
import com.vmware.ph.phservice.cdf.VelocityHelper;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cdf20ItemMapping that also holds an id pattern and attribute patterns, and builds a
 * dictionary of properties from a data service ResultItem.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Cdf20ItemMappingWithAttributePatterns extends Cdf20ItemMapping implements
      QueryResultToDictionaryConverter<Cdf20ItemMapping.ResultItemWithParentResultSet> {

   private static final Logger logger = LoggerFactory.getLogger(Cdf20ItemMappingWithAttributePatterns.class);

   protected String idPattern;
   protected Map<String, String> attributePatterns;

   public Map<String, Object> createDictionary(ResultItem input) {
      logger.trace("Will create dictionary with properties for mapping data service " +
            "ResultItem which resourceObject class is: {}",
            input.resourceObject.getClass().getCanonicalName());
      // The type comparison ignores case, so a reference of type "VirtualMachine" matches forType
      // "virtualmachine".
      if(input.resourceObject instanceof ManagedObjectReference){//check ManagedObjectReference
         ManagedObjectReference moRef = (ManagedObjectReference) input.resourceObject;
         if(!moRef.getType().equalsIgnoreCase(forType)){
            logger.trace("Skipping current ResultItem, because its MOR type is {}, while current" +
                  " resultItemMapping is for type {}.", moRef.getType(), forType);
            return null;
         }
      } else if(input.resourceObject instanceof URI) {//check URI
         URI uri = (URI) input.resourceObject;
         // Matching is a case-insensitive prefix test on the whole URI text: with forType "vm",
         // the URI "VM:host-1" passes and "host:vm-1" does not.
         if(!( uri.toString().toLowerCase().startsWith(forType.toLowerCase()))){
            logger.trace("Skipping current ResultItem, becausee its URI type is {}, while " +
                  "current resultItemMapping is for type {}.", uri, forType);
            return null;
         }
      } else {
         logger.trace("Skipping current ResultItem, because its resourceObject is not of one of " +
               "the supported types (ManagedObjectReference or java.net.URI).Its type is: ",
               input.resourceObject.getClass().getCanonicalName());
         return null;
      }
      //fill properties map
      return createPropertiesMap(input);
   }

   private Map<String, Object> createPropertiesMap(ResultItem input) {
      // Properties are keyed by name, so if a name repeats, the last value wins; null values are
      // stored as given.
      Map<String, Object> propertiesMap = new HashMap<>();
      if (null != input.properties) {
         for (PropertyValue property : input.properties) {
            propertiesMap.put(property.propertyName, property.value);
         }
      }
      return propertiesMap;
   }

   /*
    * attributePatterns are Velocity templates that are evaluated after the mapping is done.
    */
   @Override
   public Payload20.Builder afterMap(BuilderAndVelocityObjectsForCurrentMappingInvocation ctx) {
      // Runs the attribute templates in the context built for this invocation, before the parent's
      // afterMap produces the builder.
      VelocityHelper.evaluateAttributes(attributePatterns, ctx.velocityEngine, ctx.velocityContext);
      return super.afterMap(ctx);
   }

   @Override
   public Map<String, Object> createDictionary(ResultItemWithParentResultSet input) {
      return null;
   }

}
