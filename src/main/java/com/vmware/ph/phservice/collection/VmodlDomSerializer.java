/*
 * Walks a VMODL data object through the VIM type map and builds a standalone DOM document from its
 * properties. getDataObjectAsNode makes the document and the root, then appendProperties and
 * appendValue recurse into each other: properties are read through the type's field descriptors,
 * and nested data objects call back into appendProperties. The Cdf20Serializer instance supplies
 * array unboxing and reference ids. The type map comes from the shared VIM VMODL context.
 */
package com.vmware.ph.phservice.collection;

import com.vmware.ph.phservice.cdf._20.json.Cdf20Serializer;
import com.vmware.ph.phservice.collection.non_dataservice.SingletonVimVmodlContext;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.types.ComplexTypeField;
import com.vmware.vim.vmomi.core.types.DataObjectType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;

import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes a data object as a DOM element tree: an element named by the object's type, holding one
 * element per non-null property. Nested data objects nest, array elements repeat the property's
 * element, a reference is written as its id "type:serverGuid:value", and a time as epoch
 * milliseconds.
 */
public class VmodlDomSerializer {
   private static final Logger log = LoggerFactory.getLogger(VmodlDomSerializer.class);

   /** Its array boxing and reference ids are the ones of the CDF 2.0 JSON. */
   private final Cdf20Serializer cdf20Serializer = new Cdf20Serializer();

   /**
    * The element, or null when the object can't be serialized.
    */
   public Element getDataObjectAsNode(DataObject dataObject) {
      try {
         // The type map comes from the process-wide context, so the first call may initialize it.
         VmodlTypeMap typeMap = SingletonVimVmodlContext.getInstance().getVmodlContext().getVmodlTypeMap();
         Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
         // Only the root is named by its type; nested objects are named by the property that holds
         // them.
         Element root = document.createElement(typeMap.getVmodlType(dataObject.getClass()).getWsdlName());
         document.appendChild(root);
         appendProperties(root, dataObject, typeMap);
         return root;
      } catch (ParserConfigurationException | RuntimeException e) {
         log.warn("Failed to serialize {} to DOM.", dataObject, e);
         return null;
      }
   }

   private void appendProperties(Element parent, DataObject dataObject, VmodlTypeMap typeMap) {
      // The runtime class is looked up at every level, so a nested object of a subtype has its
      // subtype's properties written.
      DataObjectType type = (DataObjectType) typeMap.getVmodlType(dataObject.getClass());
      for (ComplexTypeField property : type.getProperties()) {
         Object value = property.get(dataObject);
         if (value == null) {
            continue;
         }
         // Arrays, primitive ones included, become object arrays and are written as one element
         // per entry, each with the property's name. An empty array writes nothing, so it looks
         // the same as a null property.
         if (value.getClass().isArray()) {
            for (Object element : cdf20Serializer.arrayToObjectArray(value)) {
               appendValue(parent, property.getName(), element, typeMap);
            }
         } else {
            appendValue(parent, property.getName(), value, typeMap);
         }
      }
   }

   private void appendValue(Element parent, String name, Object value, VmodlTypeMap typeMap) {
      // Null array entries are dropped here, so the number of elements written can be smaller than
      // the array's length.
      if (value == null) {
         return;
      }
      Element element = parent.getOwnerDocument().createElement(name);
      parent.appendChild(element);
      if (value instanceof DataObject) {
         appendProperties(element, (DataObject) value, typeMap);
      } else if (value instanceof ManagedObjectReference) {
         element.setTextContent(cdf20Serializer.idFromMor((ManagedObjectReference) value));
      } else if (value instanceof Calendar) {
         element.setTextContent(String.valueOf(((Calendar) value).getTimeInMillis()));
      } else {
         // Everything else, such as numbers, booleans, strings and enums, is written as its
         // String.valueOf text.
         element.setTextContent(String.valueOf(value));
      }
   }
}
