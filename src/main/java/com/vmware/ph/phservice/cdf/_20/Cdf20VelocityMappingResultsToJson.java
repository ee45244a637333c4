/*
 * Serializes each Velocity-built object into one JSON object and adds it to the payload builder as
 * a Cdf20JsonObject. Objects backed by a managed object reference get their @id and @type from the
 * serializer. Type-and-id objects start empty because their attributes already carry those keys.
 * Attribute names are paths joined by '.', and each path is turned into nested JSON objects, which
 * are created on first use and reused by later paths that share a prefix.
 */
package com.vmware.ph.phservice.cdf._20;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.client.api.commondataformat20.types.Cdf20JsonObject;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.phservice.cdf._20.json.Cdf20Serializer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Cdf20VelocityMappingResultsToJson {
   public void convertVelocityMappingResultsToPayload(List<Cdf20ObjectVelocityUtil.Builder> objects, Cdf20Serializer ser, Payload20.Builder payloadBuilder) {

      for (Cdf20ObjectVelocityUtil.Builder obj : objects) {
         JSONObject rootJsonObject ;
         // BuilderFromResultItem extends BuilderFromMo, so objects built from result items also
         // take this branch and get their identity from the reference.
         if(obj instanceof Cdf20ObjectVelocityUtil.BuilderFromMo) {
            Cdf20ObjectVelocityUtil.BuilderFromMo b = (Cdf20ObjectVelocityUtil.BuilderFromMo) obj;
            rootJsonObject = new JSONObject();
            ser.addAttribute(rootJsonObject, "@id", ser.idFromMor(b.mor));
            ser.addAttribute(rootJsonObject, "@type", ser.typeFromMor(b.mor));
         } else if(obj instanceof Cdf20ObjectVelocityUtil.BuilderFromTypeAndId) {
            // No identity keys are written here: the constructor of this builder already put "@id"
            // and "@type" into its attributes, and they are serialized below.
            rootJsonObject = new JSONObject();

         } else {
            throw new Bug("Processing Velocity results of type "+obj.getClass().getName()+" is not implemented.");
         }

         addResultAttributesToPayload(obj.attributes,'.', rootJsonObject, ser, payloadBuilder);
      }
   }

   void addResultAttributesToPayload(Map<String, Object> attributesToAddToParent,
                                     char separator,
                                     JSONObject jsonRepresentingTheParentObject,
                                     Cdf20Serializer ser, Payload20.Builder payloadBuilder) {

      this.addSerializedAttributesToJson(attributesToAddToParent, separator, ser, jsonRepresentingTheParentObject);

      // Each builder yields its own JSON item in the payload, even if it has no attributes.
      payloadBuilder.add(new Cdf20JsonObject(jsonRepresentingTheParentObject));
   }

   /**
    * Adds every attribute to the JSON object, creating nested objects for the parts of
    * attribute names split by the separator.
    *
    * @param attributes
    * @param separator
    * @param ser
    * @param j
    */
   void addSerializedAttributesToJson(Map<String, Object> attributes, char separator, Cdf20Serializer ser, JSONObject j) {
      // Adding all the attributes to the JSON directly here
      Set<String> attrNames = attributes.keySet();
      for (String attrName : attrNames) {
         // For "hardware.cpu.num" the holder is j.hardware.cpu, with missing levels created, and
         // the value is then stored there under "num"; a name without a separator is stored on j
         // itself.
         JSONObject holder = getOrCreateHolderInternal(j, j, attrName, 0, separator);
         Object attrValue = attributes.get(attrName);
         int lastIndexOf = attrName.lastIndexOf(separator);
         String lastProperty = -1==lastIndexOf? attrName : attrName.substring(lastIndexOf+1);
         ser.addAttribute(holder, lastProperty, attrValue);
      }

   }

   JSONObject getOrCreateHolderInternal(JSONObject root, JSONObject currentRoot, String fullPath, int propertyIndex, char separator) {
      // Recursion walks one path segment per call and stops at the last one, returning the object
      // that should hold the final property.
      boolean isLastProperty = getPropertyCount(fullPath, separator) - 1 == propertyIndex;

      if (!isLastProperty) {
         String currentProperty = getProperty(propertyIndex, fullPath, separator);
         Object o = currentRoot.opt(currentProperty);
         JSONObject deepestHolder;
         // If this is the first time we touch path property we create a new object and add it to the current one
         if (o instanceof JSONObject) {
            deepestHolder = getOrCreateHolderInternal(root, (JSONObject) o, fullPath, propertyIndex + 1, separator);
         } else if(null==o || JSONObject.NULL.equals(o)) {
            JSONObject j = new JSONObject();
            currentRoot.put(currentProperty, j);
            deepestHolder = getOrCreateHolderInternal(root, j, fullPath, propertyIndex + 1, separator);
         }
         else {
            throw new IllegalArgumentException(
                  "I was traversing path "+fullPath+" and I was expecting either JSONObject or nothing(null) at '"+currentProperty+"' in JSON "+currentRoot.toString(2)+"\n" +
                        " but I've found "+o.getClass().getName()+" with value "+o);
         }
         return deepestHolder;
      }
      else {
         return currentRoot;
      }
   }

   JSONObject getOrCreateHolder(JSONObject root, String path, char separator) {
      return getOrCreateHolderInternal(root, root, path, 0, separator);
   }

   /**
    * @param propPath between dots like hardware.cpu.num
    * @return 3
    */
   int getPropertyCount(String propPath, char separator) {
      StringBuilder charSequence = new StringBuilder();
      charSequence.append(separator);
      // Counts separators by length difference: "hardware.cpu.num" is 16 chars and 14 without
      // dots, so 1 + 16 - 14 = 3 segments.
      int res = 1 + propPath.length() - propPath.replace(charSequence, "").length();
      return res;
   }

   /**
    * @param idxProperty 0
    * @param propPath between dots like hardware.cpu.num
    * @return hardware
    */
   String getProperty(int idxProperty, String propPath, char separator) {
      int posAfterSeparator = 0;
      for (int i = 0; i < idxProperty; i++) {
         // Skips idxProperty separators: for index 1 in "hardware.cpu.num", the dot at 8 gives
         // start 9, the next dot is at 12, and the result is "cpu"; too few separators return
         // null.
         posAfterSeparator = 1 + propPath.indexOf(separator, posAfterSeparator);
         if (0 == posAfterSeparator) {
            return null;
         }
      }
      int posNextSeparator = propPath.indexOf(separator, posAfterSeparator);

      if (-1 == posNextSeparator) {
         posNextSeparator = propPath.length();
      }
      String res = propPath.substring(posAfterSeparator, posNextSeparator);
      return res;
   }
}
