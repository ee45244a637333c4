package com.vmware.ph.phservice.cdf._20;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.PropertyValue;
import com.vmware.vise.data.query.ResultItem;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
* This meant to be used as convenient solution for serializing data that might have same properties,
* but then will be de-duplicated automatically because of the Key (entry's key) for the Map attributes.
*/
public class Cdf20ObjectVelocityUtil {

   public static abstract class Builder {
      /**
       * A TreeMap keeps one value per name, with the last write winning, and iterates in sorted
       * name order; a null name throws NullPointerException.
       */
      public Map<String, Object> attributes = new TreeMap<>();

      public Builder addProperty(String name, Object value) {
         return withProperty(name, value);
      }

      public Builder withProperty(String name, Object value) {
         attributes.put(name, value);
         return this;
      }
   }

   public static class BuilderFromResultItem extends BuilderFromMo {
      BuilderFromResultItem(ResultItem ri){
         // resourceObject must be a ManagedObjectReference, or the cast throws ClassCastException.
         super((ManagedObjectReference) ri.resourceObject);
         PropertyValue[] properties = ri.getProperties();
         // An item without properties gives an object with no attributes.
         if (properties != null) {
            for (PropertyValue p : properties) {
               addProperty(p.getPropertyName(), p.getValue());
            }
         }
      }
   }

   public static class BuilderFromTypeAndId extends Builder {
      BuilderFromTypeAndId(String type, String id) {
         // "@id" and "@type" are stored as plain attributes, so a later withProperty with the same
         // name replaces them.
         withProperty("@id", id).withProperty("@type", type);
      }
   }

   public static class BuilderFromMo extends Builder {
      public final ManagedObjectReference mor;
      BuilderFromMo(ManagedObjectReference mor){
         this.mor = mor;
      }
   }

   /**
    * Objects keep their creation order, which is the order they are later turned into JSON.
    */
   public List<Builder> objects = new LinkedList<>();

   public Builder newObject(ResultItem ri) {
      Builder obj = new BuilderFromResultItem(ri);
      objects.add(obj);
      return obj;
   }

   public Builder newObject(ManagedObjectReference mo) {
      Builder obj = new BuilderFromMo(mo);
      objects.add(obj);
      return obj;
   }


   public Builder newObject(String type, String id) {
      Builder obj = new BuilderFromTypeAndId(type, id);
      objects.add(obj);
      return obj;
   }
}
