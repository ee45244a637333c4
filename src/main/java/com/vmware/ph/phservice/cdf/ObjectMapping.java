/*
 * Builds a resource's attribute dictionary from any Java object by evaluating each configured
 * JXPath expression against it. Resource type, id and patterns are handed to
 * VelocityResourceMapping.
 */
package com.vmware.ph.phservice.cdf;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.jxpath.JXPathContext;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class ObjectMapping extends VelocityResourceMapping<Object> {

   Map<String, String> attributeLocations;

   /**
    * JAXB needs a no-argument constructor to create the object before filling its fields.
    */
   ObjectMapping() {
      // no-op
   }

   public ObjectMapping(String resourceType, String idPattern, Map<String, String> attributePatterns, Map<String, String> relationPatterns, Map<String, String> attributeLocations) {
      super(resourceType, idPattern, attributePatterns, relationPatterns);
      this.attributeLocations = attributeLocations;
   }

   @Override
   public Map<String, Object> createDictionary(Object input) {
      // LinkedHashMap keeps the keys in the order attributeLocations yields them.
      Map<String, Object> result = new LinkedHashMap<String, Object>();

      JXPathContext ctx = JXPathContext.newContext(input);
      // Lenient mode makes a path that matches nothing return null instead of throwing, and that
      // key is then left out of the dictionary.
      ctx.setLenient(true);

      for (Map.Entry<String, String> location : attributeLocations.entrySet()) {

         String xpath = location.getValue();
         Object value = ctx.getValue(xpath);

         if (value != null) {
            result.put(location.getKey(), value);
         }
      }

      return result;
   }

}
