/*
 * A HashMap of named values that starts with the collector and collection id under their global
 * keys; the copy constructor lets a mapping add values without touching the shared context.
 */
package com.vmware.ph.phservice.cdf;

import com.vmware.ph.client.api.commondataformat.dimensions.Collector;

import java.util.HashMap;

/**
 * Named values handed to mappings. Keys starting with "global-" are set once per collection.
 */
public class Context extends HashMap<String, Object> {
   private static final long serialVersionUID = 1L;

   public Context(Collector collector, String collectionId) {
      put("global-collector", collector);
      put("global-collectionId", collectionId);
   }

   /**
    * A copy, so values put into it don't reach the original.
    */
   public Context(Context context) {
      // The copy is shallow: the map is new, the mapped objects are shared.
      super(context);
   }
}
