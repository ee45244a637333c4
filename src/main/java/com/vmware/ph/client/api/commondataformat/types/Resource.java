/*
 * Holds one resource: its type and id, attribute key-value pairs and named relations, all set at
 * construction. Equality and hash cover all four parts, with arrays compared element by element in
 * order, so the same attributes in another order make an unequal resource. KeyValue pairs a key
 * with a primitive value for the attributes.
 */
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;

import java.util.Arrays;
import java.util.Objects;

/**
 * An object of a type, with its id, its attributes and its relations to other resources.
 */
public final class Resource implements CdfAble {
   private final String type;
   private final String id;
   private final KeyValue[] attributes;
   private final RelatedResource[] relations;

   public Resource(String type, String id, KeyValue[] attributes, RelatedResource[] relations) {
      this.type = type;
      this.id = id;
      // Null arrays become empty ones, so getters, equals and the serializer's loops never meet a
      // null array.
      this.attributes = attributes == null ? new KeyValue[0] : attributes;
      this.relations = relations == null ? new RelatedResource[0] : relations;
   }

   public String getType() {
      return type;
   }

   public String getId() {
      return id;
   }

   public KeyValue[] getAttributes() {
      // The array held is returned, not a copy; writing into it changes this resource and its
      // hash.
      return attributes;
   }

   public RelatedResource[] getRelations() {
      return relations;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof Resource)) {
         return false;
      }
      Resource other = (Resource) obj;
      return Objects.equals(type, other.type) && Objects.equals(id, other.id)
            && Arrays.equals(attributes, other.attributes) && Arrays.equals(relations, other.relations);
   }

   @Override
   public int hashCode() {
      // Arrays.hashCode matches the Arrays.equals used in equals, so equal resources hash alike.
      return Objects.hash(type, id, Arrays.hashCode(attributes), Arrays.hashCode(relations));
   }

   @Override
   public String toString() {
      return "Resource [" + type + ":" + id + " " + Arrays.toString(attributes) + " " + Arrays.toString(relations) + "]";
   }

   /**
    * A named attribute value.
    */
   public static final class KeyValue {
      private final String key;
      private final AnyPrimitive value;

      public KeyValue(String key, AnyPrimitive value) {
         this.key = key;
         this.value = value;
      }

      public String getKey() {
         return key;
      }

      public AnyPrimitive getValue() {
         return value;
      }

      @Override
      public boolean equals(Object obj) {
         // Two pairs are equal when key and value are, with nulls equal to each other.
         return obj instanceof KeyValue && Objects.equals(key, ((KeyValue) obj).key)
               && Objects.equals(value, ((KeyValue) obj).value);
      }

      @Override
      public int hashCode() {
         return Objects.hash(key, value);
      }

      @Override
      public String toString() {
         return key + "=" + value;
      }
   }
}
