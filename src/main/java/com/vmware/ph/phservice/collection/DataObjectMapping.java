/*
 * Turns a DataObject into a Payload20 of resources by serializing it to a DOM node and running
 * configured Velocity-based resource mappings over it. The root node is always mapped by
 * resourceMapping into the first resource. Each direct child element named in resourcePatterns is
 * then mapped into an extra resource, in child order. The child is given a context that also
 * carries the root's key-value pairs. The fields are bound by JAXB, and equality, hashing and
 * toString are reflection-based over them.
 */
package com.vmware.ph.phservice.collection;

import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.Mapping;
import com.vmware.ph.phservice.cdf.Mappings;
import com.vmware.ph.phservice.cdf.VelocityResourceMapping;
import com.vmware.vim.binding.vmodl.DataObject;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Structural mapping of data objects to CDF related Serialization & Deserialization logic
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class DataObjectMapping implements Mapping<DataObject, Payload20> {
   private static Logger log = LoggerFactory.getLogger(DataObjectMapping.class);

   /**
    * A Velocity resource mapping whose template dictionary is built by flattening a DOM node into
    * key-value pairs.
    */
   @XmlRootElement
   public static class ResourceMapping extends VelocityResourceMapping<Node> {
      // This no-argument constructor is required by JAXB.
      public ResourceMapping() {
      }

      public ResourceMapping(String resourceType, String id,
                             Map<String, String> attributePatterns, Map<String, String> relationPatterns) {
         super(resourceType, id, attributePatterns, relationPatterns);
      }

      @Override
      public Map<String, Object> createDictionary(Node input) {
         VmodlDomFormatter formatter = new VmodlDomFormatter();
         return formatter.flattenToKeyValuePairs(input);
      }
   }

   /**
    * Maps the serialized root node; map throws Bug when it is absent.
    */
   @XmlElement(required = true)
   ResourceMapping resourceMapping;

   /**
    * Keyed by a child element's node name; a child whose name is not a key produces no resource.
    */
   @XmlElement(required = false)
   Map<String, Mappings.Wrapper<ResourceMapping>> resourcePatterns = new HashMap<String, Mappings.Wrapper<ResourceMapping>>();

   public DataObjectMapping() {

   }

   @Override
   public Payload20 map(DataObject input, Context context) {
      assert input != null;
      assert context != null;

      // Checked before serialization, so a mapping missing this element fails for every input,
      // even one that cannot be serialized.
      if (resourceMapping == null) {
         throw new Bug("Missing resourceMapping within DataObjectMapping");
      }

      // First, serialize the Data Object to XML DOM
      VmodlDomSerializer vmodlTransformer = new VmodlDomSerializer();
      Node rootNode = vmodlTransformer.getDataObjectAsNode(input);
      // A null node yields an empty payload with no resources, not an exception, so callers cannot
      // tell a failed serialization from an empty result.
      if (rootNode == null) {
         log.warn("Failed to serialize the data object, {}, to DOM XML node. Returning empty payload", input.getClass());
         return new Payload20.Builder().build();
      }

      Payload20.Builder dataObjectPayload = new Payload20.Builder();

      Resource topLevelResource = resourceMapping.map(rootNode, context);
      dataObjectPayload.add(topLevelResource);
      log.trace("Mapped data object to a Resource: {} -> {}", input, topLevelResource);

      VmodlDomFormatter domFormatter = new VmodlDomFormatter();
      // Uses getKeyValuePairs of the root, unlike ResourceMapping.createDictionary, which flattens
      // the whole node.
      Map<String, Object> rootProperties = domFormatter.getKeyValuePairs(rootNode);
      // Find all properties that have resource mappings
      NodeList propertyNodes = rootNode.getChildNodes();
      // Iterates direct children only; any node type is looked up by its node name, and nested
      // properties are never matched.
      for (int propIndex = 0; propIndex < propertyNodes.getLength(); propIndex++) {
         Node prop = propertyNodes.item(propIndex);

         Mappings.Wrapper<ResourceMapping> propMapping = this.resourcePatterns.get(prop.getNodeName());
         boolean propertyHasResourceMapping = (propMapping != null);
         if (propertyHasResourceMapping) {
            log.trace("Mapping property {} of {} as Resource", prop.getNodeName(), input.getClass());

            ResourceMapping value = propMapping.getValue();
            assert value != null;

            // Each property gets its own Context built from the caller's. The root pairs are put
            // into this one, never into context, so the caller's context is not changed by this
            // loop.
            Context parentContext = new Context(context);
            parentContext.putAll(rootProperties);
            Resource propResource = value.map(prop, parentContext);

            log.trace("Mapped data object property to Resource: {} -> {}", input.getClass(), prop);

            // Resources are added in child-node order, after the top-level resource.
            dataObjectPayload.add(propResource);
         }
      }

      return dataObjectPayload.build();
   }

   @Override
   public int hashCode() {
      // Hash and equality compare all fields by reflection, so two mappings with equal
      // resourceMapping and resourcePatterns are equal.
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public boolean equals(Object obj) {
      return EqualsBuilder.reflectionEquals(obj, this);
   }

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }
}
