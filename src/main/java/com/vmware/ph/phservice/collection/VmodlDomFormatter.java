/*
 * Flattens a DOM element tree into an ordered map from dotted element paths to text values. Both
 * public methods share isLeaf, which treats any node without element children as a value, and add,
 * which turns a repeated key into a list. flatten recurses through non-leaf elements, extending
 * the prefix at each level. Keys keep the document order of their first appearance.
 */
package com.vmware.ph.phservice.collection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Turns the DOM of a data object into values by name for templates.
 */
public class VmodlDomFormatter {

   /**
    * Every leaf of the tree below the node, by its path of element names joined with ".", e.g.
    * "description.label". A leaf node gives its own value under its own name. A path that repeats
    * (array elements) gives a list of the values.
    */
   public Map<String, Object> flattenToKeyValuePairs(Node node) {
      // Example: <vm><name>a</name><disk><size>1</size></disk><disk><size>2</size></disk></vm>
      // gives name=a and disk.size=[1, 2]; the root's own name is never part of a path.
      Map<String, Object> result = new LinkedHashMap<>();
      // A leaf root is put directly, so its map has one entry even for an empty element, whose
      // text is the empty string.
      if (isLeaf(node)) {
         result.put(node.getNodeName(), node.getTextContent());
      } else {
         flatten(node, "", result);
      }
      return result;
   }

   /**
    * The values of the direct children that are leaves, by name.
    */
   public Map<String, Object> getKeyValuePairs(Node node) {
      Map<String, Object> result = new LinkedHashMap<>();
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         // Non-leaf children are skipped entirely, so nothing below the first level appears.
         if (child.getNodeType() == Node.ELEMENT_NODE && isLeaf(child)) {
            add(result, child.getNodeName(), child.getTextContent());
         }
      }
      return result;
   }

   private void flatten(Node node, String prefix, Map<String, Object> result) {
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node child = children.item(i);
         // Text, comment and other non-element nodes are skipped here, because a leaf's text is
         // read whole through getTextContent.
         if (child.getNodeType() != Node.ELEMENT_NODE) {
            continue;
         }
         String key = prefix + child.getNodeName();
         if (isLeaf(child)) {
            add(result, key, child.getTextContent());
         } else {
            flatten(child, key + ".", result);
         }
      }
   }

   @SuppressWarnings("unchecked")
   private void add(Map<String, Object> result, String key, String value) {
      // The first value is stored as a String, a second turns the entry into a list of both, and
      // later values append to it. So a key seen once maps to a String and a key seen twice or
      // more maps to a List, and readers must handle both.
      Object existing = result.get(key);
      if (existing == null) {
         result.put(key, value);
      } else if (existing instanceof List) {
         ((List<Object>) existing).add(value);
      } else {
         List<Object> values = new ArrayList<>();
         values.add(existing);
         values.add(value);
         result.put(key, values);
      }
   }

   /**
    * Attributes and text don't count; only element children make a node a branch.
    */
   private boolean isLeaf(Node node) {
      NodeList children = node.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
            return false;
         }
      }
      return true;
   }
}
