/*
 * Maps one input value to a Resource by turning it into a dictionary, loading that dictionary into
 * a Velocity context and evaluating Velocity templates for the id, the attributes and the
 * relations. A call to map replaces the shared payload builder and places it in that context, so
 * templates can add extra items; getPayload then builds what was collected during the latest map
 * call. Subclasses supply createDictionary, and a null dictionary or a blank id yields no
 * Resource.
 */
package com.vmware.ph.phservice.cdf;

import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.api.commondataformat20.Payload20;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class VelocityResourceMapping<T> implements Mapping<T, Resource>,
   QueryResultToDictionaryConverter<T> {

   public static final Logger logger = LoggerFactory.getLogger(VelocityResourceMapping.class);

   /**
    * Declared transient, so JAXB field binding and the reflection-based equals, hashCode and
    * toString all skip it; it is runtime state, not mapping configuration.
    */
   private transient Payload20.Builder payloadBuilder = new Payload20.Builder();

   private String idPattern;

   private Map<String, String> attributePatterns;

   public VelocityResourceMapping() {}

   public VelocityResourceMapping(String resourceType, String idPattern, Map<String, String> attributePatterns, Map<String, String> relationPatterns) {
      this.resourceType = resourceType;
      this.idPattern = idPattern;
      this.attributePatterns = attributePatterns;
      this.relationPatterns = relationPatterns;
   }

   // Configuration of the Resource being mapped to, kept next to the velocity patterns.
   String resourceType = "";

   Map<String, String> relationPatterns = new HashMap<>();


   public Payload20 getPayload() {
      Payload20 payload = payloadBuilder.build();

      logger.debug("Returning payload with. Resources count {}, Free Forms count {}",
            payload.getResources().size(),
            payload.getFreeforms().size() + " and " + payload.getJsons().size() + " JSONs. A " +
            payload.getCdfs().size() + " CDFs in total.");

      return payload;
   }

   /**
   * Maps the input to a Resource.
   * NOTE: results can be null. Must be checked.
   */
   @Override
   public Resource map(T input, Context parentContext) {

      // A fresh builder per call keeps items added by templates during an earlier mapping out of
      // this one's payload.
      payloadBuilder = new Payload20.Builder();

      Map <String, Object> velocityDictionary = createDictionary(input);

      // createDictionary returns null when the input should not be mapped by this mapping, so no
      // templates are evaluated.
      if(velocityDictionary == null) {
         return null;
      }

      VelocityContext context = VelocityHelper.createVelocityContextWithPredefinedGlobalObjects();
      VelocityHelper.updateContextWith(context, parentContext);
      VelocityHelper.updateContextWith(context, velocityDictionary);
      // Adding the builder to the context is what lets templates contribute payload items, which
      // getPayload later returns.
      VelocityHelper.updateContextWith(context, payloadBuilder);

      VelocityEngine velocityEngine = VelocityHelper.createVelocityEngine();

      String id = VelocityHelper.executeVelocityExpression(idPattern, velocityEngine, context, "idPattern");

      if(id == null || id.trim().isEmpty()) {
         // do not handle this resource mapping if we don't have id
         return null;
      }

      Resource.KeyValue[] attributes = buildAttributes(velocityEngine, context);

      RelatedResource[] relations = buildRelations(velocityEngine, context);

      Resource resource = new Resource(this.resourceType, id, attributes, relations);

      return resource;
   }

   protected RelatedResource[] buildRelations(VelocityEngine velocityEngine,
         VelocityContext substitutor) {
      List<RelatedResource> result = new ArrayList<>();
      // With no relation patterns the result is an empty array; the relation name doubles as the
      // expression name passed to the evaluator.
      if (relationPatterns != null) {
         for (Map.Entry<String, String> ent : relationPatterns.entrySet()) {
            String evaluated = VelocityHelper.executeVelocityExpression(ent
                  .getValue(), velocityEngine, substitutor, ent.getKey());
            // A relation whose template evaluates to null or whitespace is left out rather than
            // emitted with an empty target.
            if (!StringUtils.isBlank(evaluated)) {
               RelatedResource rr = new RelatedResource(ent.getKey(), evaluated);
               result.add(rr);
            }
         }
      }
      return result.toArray(new RelatedResource[0]);
   }

   protected Resource.KeyValue[] buildAttributes(VelocityEngine velocityEngine, VelocityContext
         context) {
      if (attributePatterns == null) {
         return new Resource.KeyValue[0];
      }

      List<Resource.KeyValue> result = new ArrayList<>();

      // Each evaluated value picks an AnyPrimitive form: Double or Float become doubles, any other
      // Number is cut to a long (a BigDecimal of 2.7 becomes 2), and everything else is stored as
      // its toString text.
      Map<String, Object> evaluatedAttributes = VelocityHelper.evaluateAttributes(attributePatterns, velocityEngine, context);

      for (Map.Entry<String, Object> ent : evaluatedAttributes.entrySet()) {
         Object rawValue = ent.getValue();

         AnyPrimitive value;
         if (rawValue instanceof Double || rawValue instanceof Float) {
            value = new AnyPrimitive(((Number) rawValue).doubleValue());
         }

         else if (rawValue instanceof Number) {
            // any other Number is stored as a whole number
            value = new AnyPrimitive(((Number)rawValue).longValue());
         }

         else {
            value = new AnyPrimitive(rawValue.toString());
         }
         Resource.KeyValue rr = new Resource.KeyValue(ent.getKey(), value);

         result.add(rr);
      }

      return result.toArray(new Resource.KeyValue[result.size()]);
   }

   @Override
   public int hashCode() {
      // The reflection builders skip static and transient fields by default, so equality, hashing
      // and toString depend only on the id, attribute, relation and resource-type configuration.
      return HashCodeBuilder.reflectionHashCode(this); }

   @Override
   public boolean equals(Object obj) {
      return EqualsBuilder.reflectionEquals(obj, this);
   }

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this); }
}
