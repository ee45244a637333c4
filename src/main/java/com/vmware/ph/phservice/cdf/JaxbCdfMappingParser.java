/*
 * Turns a manifest element holding a mapping into a mapping object. It takes the first child
 * element, unmarshals it with a JAXB context built from the fixed list of mapping classes, unwraps
 * a JAXBElement result and checks that the object is a Mapping.
 */
package com.vmware.ph.phservice.cdf;

import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.phservice.InvalidManifestException;
import com.vmware.ph.phservice.cdf._20.Cdf20ItemMappingWithAttributePatterns;
import com.vmware.ph.phservice.collection.DataObjectMapping;
import com.vmware.ph.phservice.collection.non_dataservice.EventMapping;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.Validate;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of {@link CdfMappingParser} which uses JAXB: the one mapping element inside the
 * given element becomes the mapping object.
 */
public final class JaxbCdfMappingParser implements CdfMappingParser {

   /**
    * Every class the manifest may use as a mapping element must be listed, or unmarshalling it
    * fails with InvalidManifestException.
    */
   private static final Class<?>[] MAPPING_CLASSES = {
         IndepedentResultsMapping.class, ResultSetMapping.class, ObjectMapping.class,
         DataObjectMapping.class, DataObjectMapping.ResourceMapping.class, EventMapping.class,
         Cdf20ItemMappingWithAttributePatterns.class, Mappings.Wrapper.class };

   /**
    * @throws IllegalArgumentException when the element holds no mapping element
    * @throws InvalidManifestException when the mapping element can't be read as a mapping
    */
   @Override
   @SuppressWarnings("unchecked")
   public <T, R> Mapping<T, R> parse(Node root) {
      // commons-lang's Validate throws IllegalArgumentException for a null root.
      Validate.notNull(root, "A mapping holder node is required.");
      Node mappingNode = null;
      NodeList children = root.getChildNodes();
      // Text, whitespace and comment nodes are skipped; the loop stops at the first element, so
      // later elements are ignored.
      for (int i = 0; i < children.getLength() && mappingNode == null; i++) {
         if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
            mappingNode = children.item(i);
         }
      }
      if (mappingNode == null) {
         throw new IllegalArgumentException("Element " + root.getNodeName() + " holds no mapping element.");
      }

      Unmarshaller parser;
      try {
         // A new context is built on every call; failure here depends only on the fixed class
         // list, not on the manifest, hence Bug.
         parser = JAXBContext.newInstance(MAPPING_CLASSES).createUnmarshaller();
      } catch (JAXBException e) {
         throw new Bug("Internal error: failed to create JAXB Unmarshaller for mapping parsing.", e);
      }

      Object mapping;
      try {
         mapping = parser.unmarshal(mappingNode);
      } catch (JAXBException e) {
         throw new InvalidManifestException("Failed to parse the mapping " + mappingNode.getNodeName() + ": " + e, e);
      }
      // unmarshal may return the object wrapped in a JAXBElement; its value is what gets checked.
      if (mapping instanceof JAXBElement) {
         mapping = ((JAXBElement<?>) mapping).getValue();
      }
      if (!(mapping instanceof Mapping)) {
         throw new InvalidManifestException("Element " + mappingNode.getNodeName() + " is not a mapping.");
      }
      // The type arguments are not checked, so a caller expecting other T and R meets a
      // ClassCastException only when it uses the mapping.
      return (Mapping<T, R>) mapping;
   }
}
