/*
 * Shared plumbing for mapping templates: one lazily built engine, contexts filled with predefined
 * objects, manifest values and the payload builder, and evaluation of templates and attribute
 * patterns into typed values. Callers get the engine and a context first, fill the context, then
 * evaluate; evaluation failures are logged and come back as missing values, not exceptions.
 */
package com.vmware.ph.phservice.cdf;

import com.vmware.ph.client.api.commondataformat20.Payload20;

import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Velocity templates of the mappings.
 */
public final class VelocityHelper {

   /** The name under which templates find the payload builder of the current mapping. */
   public static final String PAYLOAD_BUILDER_NAME = "COLLECTION-PayloadBuilder";

   private static final Logger logger = LoggerFactory.getLogger(VelocityHelper.class);
   /**
    * At most 18 digits, so every match fits in a long; a 19-digit number matches neither pattern
    * and stays text.
    */
   private static final Pattern LONG = Pattern.compile("-?\\d{1,18}");
   /**
    * Needs digits on both sides of the point: 1.5 and -2.0e3 match, while .5, 5. and 1e5 stay
    * text.
    */
   private static final Pattern DOUBLE = Pattern.compile("-?\\d+\\.\\d+([eE][-+]?\\d+)?");

   /**
    * Built once by createVelocityEngine and then shared by all callers.
    */
   private static VelocityEngine engine;

   /**
    * A context holding the objects every template may use: StringUtils.
    */
   public static VelocityContext createVelocityContextWithPredefinedGlobalObjects() {
      VelocityContext context = new VelocityContext();
      // An instance lets templates call StringUtils' static methods, as in
      // $StringUtils.isBlank($x).
      context.put("StringUtils", new StringUtils());
      return context;
   }

   /**
    * Puts every entry of a map or a {@link Context}. A key with dots, such as "vc.serviceGuid", is also put as nested maps, so a
    * template reaches it as $vc.serviceGuid.
    */
   @SuppressWarnings("unchecked")
   public static void updateContextWith(VelocityContext velocityContext, Map<String, Object> values) {
      for (Map.Entry<String, Object> entry : values.entrySet()) {
         String key = entry.getKey();
         velocityContext.put(key, entry.getValue());
         // Example: vc.serviceGuid = g puts the flat key and then vc -> {serviceGuid: g}; a.b.c
         // nests as a -> {b -> {c}}. A key without a dot gets only the flat entry.
         String[] parts = key.split("\\.");
         Object holder = velocityContext.get(parts[0]);
         // A first part already naming a non-map value keeps it, and only the flat key is added;
         // an existing map there is filled in place.
         if (parts.length < 2 || (holder != null && !(holder instanceof Map))) {
            continue;
         }
         if (holder == null) {
            holder = new LinkedHashMap<String, Object>();
            velocityContext.put(parts[0], holder);
         }
         Map<String, Object> map = (Map<String, Object>) holder;
         for (int i = 1; i < parts.length - 1 && map != null; i++) {
            Object next = map.get(parts[i]);
            if (next == null) {
               next = new LinkedHashMap<String, Object>();
               map.put(parts[i], next);
            }
            // A non-map value on the path ends the walk, and the leaf is then not put.
            map = next instanceof Map ? (Map<String, Object>) next : null;
         }
         if (map != null) {
            // A later entry whose key is just the first part replaces the nested map built so far.
            map.put(parts[parts.length - 1], entry.getValue());
         }
      }
   }

   public static void updateContextWith(VelocityContext velocityContext, Payload20.Builder payloadBuilder) {
      velocityContext.put(PAYLOAD_BUILDER_NAME, payloadBuilder);
   }

   /**
    * One engine for all mappings, logging nothing of its own.
    */
   public static synchronized VelocityEngine createVelocityEngine() {
      // synchronized makes concurrent first calls build a single engine, and the engine is
      // initialised before it is stored in the field.
      if (engine == null) {
         VelocityEngine newEngine = new VelocityEngine();
         newEngine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
         newEngine.init();
         engine = newEngine;
      }
      return engine;
   }

   /**
    * The evaluated template, or null when the template is null or fails.
    */
   public static String executeVelocityExpression(String template, VelocityEngine velocityEngine,
         VelocityContext context, String logTag) {
      if (template == null) {
         return null;
      }
      StringWriter writer = new StringWriter();
      try {
         // logTag is the name Velocity gives the template in its error messages.
         velocityEngine.evaluate(context, writer, logTag, template);
      } catch (RuntimeException e) {
         // SLF4J fills the two placeholders with tag and template and logs the exception, the last
         // argument, with its stack trace.
         logger.warn("Failed to evaluate template {}: {}", logTag, template, e);
         return null;
      }
      return writer.toString();
   }

   /**
    * Evaluates each pattern, keeping its order. Whole numbers become Long, decimal numbers Double,
    * anything else stays text; a pattern that fails to evaluate is left out.
    */
   public static Map<String, Object> evaluateAttributes(Map<String, String> patterns,
         VelocityEngine velocityEngine, VelocityContext context) {
      Map<String, Object> result = new LinkedHashMap<>();
      if (patterns == null) {
         return result;
      }
      for (Map.Entry<String, String> pattern : patterns.entrySet()) {
         String value = executeVelocityExpression(pattern.getValue(), velocityEngine, context, pattern.getKey());
         if (value == null) {
            continue;
         }
         // Numbers are read from the trimmed text, but text values keep their surrounding
         // whitespace; a blank result matches neither pattern and stays text.
         String trimmed = value.trim();
         if (LONG.matcher(trimmed).matches()) {
            result.put(pattern.getKey(), Long.valueOf(trimmed));
         } else if (DOUBLE.matcher(trimmed).matches()) {
            result.put(pattern.getKey(), Double.valueOf(trimmed));
         } else {
            result.put(pattern.getKey(), value);
         }
      }
      return result;
   }
}
