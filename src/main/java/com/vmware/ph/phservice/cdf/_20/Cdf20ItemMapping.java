/*
 * Turns one data service result item into a CDF 2.0 payload by running it through a Velocity
 * context. map first asks createDictionary for the item's properties and returns null when it gets
 * none. Otherwise it fills a new context and payload builder, then hands the engine, context,
 * builder and object util to afterMap, and builds whatever builder afterMap returns. Each map call
 * makes its own context, builder, util and engine, so no state is shared between items.
 */
package com.vmware.ph.phservice.cdf._20;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.Mapping;
import com.vmware.ph.phservice.cdf.VelocityHelper;
import com.vmware.ph.phservice.cdf._20.json.Cdf20Serializer;
import com.vmware.vise.data.query.ResultItem;
import com.vmware.vise.data.query.ResultSet;

import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Maps a data service item to CDF 2.0 JSON objects. The item's properties, the item itself
 * ("resultItem"), its result set ("resultSet") and a {@link Cdf20ObjectVelocityUtil}
 * ("Cdf20ObjectVelocityUtil") are put into a Velocity context; the objects that templates build
 * with the util become the JSON objects of the payload.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Cdf20ItemMapping implements Mapping<Cdf20ItemMapping.ResultItemWithParentResultSet, Payload20> {

   /** Only items of this type are mapped: a managed object type, or a URI prefix. */
   protected String forType;

   /**
    * Pairs an item with the result set it came from, so templates mapping one item can also reach
    * the whole set.
    */
   public static class ResultItemWithParentResultSet {
      public final ResultItem resultItem;
      public final ResultSet resultSet;

      public ResultItemWithParentResultSet(ResultItem resultItem, ResultSet resultSet) {
         this.resultItem = resultItem;
         this.resultSet = resultSet;
      }
   }

   /**
    * What the templates of one map call work with.
    */
   public static class BuilderAndVelocityObjectsForCurrentMappingInvocation {
      /**
       * The fields are final and public so afterMap can read them directly; an instance lives only
       * for one map call.
       */
      public final VelocityEngine velocityEngine;
      public final VelocityContext velocityContext;
      public final Payload20.Builder payloadBuilder;
      public final Cdf20ObjectVelocityUtil objects;

      BuilderAndVelocityObjectsForCurrentMappingInvocation(VelocityEngine velocityEngine,
            VelocityContext velocityContext, Payload20.Builder payloadBuilder, Cdf20ObjectVelocityUtil objects) {
         this.velocityEngine = velocityEngine;
         this.velocityContext = velocityContext;
         this.payloadBuilder = payloadBuilder;
         this.objects = objects;
      }
   }

   /**
    * The item's properties by name; null means the item is not mapped.
    */
   public Map<String, Object> createDictionary(ResultItem input) {
      return null;
   }

   /**
    * Null when the item is not mapped; otherwise the payload holding the JSON objects.
    */
   @Override
   public Payload20 map(ResultItemWithParentResultSet input, Context context) {
      // The null check comes first, so no Velocity objects are created for items that are not
      // mapped.
      Map<String, Object> dictionary = createDictionary(input.resultItem);
      if (dictionary == null) {
         return null;
      }
      // put replaces any value already under its key, and the three puts below run after every
      // update, so those keys always hold the util, the item and the set.
      VelocityContext velocityContext = VelocityHelper.createVelocityContextWithPredefinedGlobalObjects();
      VelocityHelper.updateContextWith(velocityContext, context);
      VelocityHelper.updateContextWith(velocityContext, dictionary);
      Payload20.Builder payloadBuilder = new Payload20.Builder();
      VelocityHelper.updateContextWith(velocityContext, payloadBuilder);
      // Templates add their built objects to this util, and afterMap reads them back from its
      // objects field, so the same instance must go into both the context and the holder.
      Cdf20ObjectVelocityUtil objects = new Cdf20ObjectVelocityUtil();
      velocityContext.put("Cdf20ObjectVelocityUtil", objects);
      velocityContext.put("resultItem", input.resultItem);
      velocityContext.put("resultSet", input.resultSet);

      // A new engine is made per call, and the builder that afterMap returns is the one that gets
      // built.
      return afterMap(new BuilderAndVelocityObjectsForCurrentMappingInvocation(
            VelocityHelper.createVelocityEngine(), velocityContext, payloadBuilder, objects)).build();
   }

   /**
    * Turns the objects the templates built into CDF 2.0 JSON objects of the payload.
    */
   public Payload20.Builder afterMap(BuilderAndVelocityObjectsForCurrentMappingInvocation ctx) {
      // Each call makes a new serializer; the util's collected objects are converted into the
      // builder of this call, which is then returned so map can build it.
      new Cdf20VelocityMappingResultsToJson().convertVelocityMappingResultsToPayload(
            ctx.objects.objects, new Cdf20Serializer(), ctx.payloadBuilder);
      return ctx.payloadBuilder;
   }
}
