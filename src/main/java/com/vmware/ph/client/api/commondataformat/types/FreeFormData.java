/*
 * Holds a category, a resource id and a list of rows of values. Equality compares every value of
 * every row, in order, and the hash uses only the row count, which equal objects always share.
 */
package com.vmware.ph.client.api.commondataformat.types;

import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Rows of values of a category, about the resource with the given id.
 */
public final class FreeFormData implements CdfAble {
   private final String category;
   private final String resourceId;
   private final List<AnyPrimitive[]> data;

   public FreeFormData(String category, String resourceId, List<AnyPrimitive[]> data) {
      this.category = category;
      this.resourceId = resourceId;
      this.data = data;
   }

   public String getCategory() {
      return category;
   }

   public String getResourceId() {
      return resourceId;
   }

   public List<AnyPrimitive[]> getData() {
      // Returns the list held, not a copy, so changes made through it show in this object.
      return data;
   }

   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof FreeFormData)) {
         return false;
      }
      FreeFormData other = (FreeFormData) obj;
      // toArray gives an array of row arrays, which deepEquals compares value by value; plain
      // array equality would compare only row identity.
      return Objects.equals(category, other.category) && Objects.equals(resourceId, other.resourceId)
            && Arrays.deepEquals(data.toArray(), other.data.toArray());
   }

   @Override
   public int hashCode() {
      return Objects.hash(category, resourceId, data.size());
   }

   @Override
   public String toString() {
      return "FreeFormData [" + category + ":" + resourceId + " rows=" + data.size() + "]";
   }
}
