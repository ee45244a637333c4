/*
 * Collects managed objects named in the manifest's moCollector element and turns each one into a
 * payload. Each child node with non-blank moId and moType attributes is fetched through vcService
 * and parsed as a mapping. The mapping is applied to a proxy of the object that caches method
 * results. The resulting resource is sent together with a performance resource that measures the
 * elapsed time. Children without these attributes are skipped. Objects that cannot be fetched or
 * mapped produce no entry, and runtime failures become entries carrying a transient error.
 */
package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.CdfCollector;
import com.vmware.ph.phservice.CollectedPayload;
import com.vmware.ph.phservice.InvalidManifestException;
import com.vmware.ph.phservice.ManifestUtils;
import com.vmware.ph.phservice.cdf.CdfMappingParser;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.Mapping;
import com.vmware.ph.phservice.cdf.PayloadUtil;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ManagedObjectCollector implements CdfCollector {

   public static final String ELEMENT_NAME = "moCollector";
   private static final Logger log = LoggerFactory.getLogger(ManagedObjectCollector.class);

   private final CdfMappingParser _mappingParser;

   public ManagedObjectCollector(CdfMappingParser mappingParser) {
      _mappingParser = mappingParser;
   }

   @Override
   public Iterable<CollectedPayload> collect(Document manifest, DataService dataService,
         VcService vcService, Context context, int pageSize) {
      // Required even when the manifest has no moCollector element.
      Validate.notNull(vcService);

      Element configNode = ManifestUtils.findOptionalElement(manifest, ELEMENT_NAME);
      if (configNode == null) {
         return Collections.emptyList();
      }

      List<CollectedPayload> result = new ArrayList<CollectedPayload>();
      NodeList children = configNode.getChildNodes();
      for (int i = 0; i < children.getLength(); i++) {
         Node moQueryNode = children.item(i);
         // Text and comment nodes have no attributes and are skipped here.
         NamedNodeMap attributes = moQueryNode.getAttributes();
         if (attributes == null) {
            continue;
         }
         String moId = getAttributeValue(attributes.getNamedItem("moId"));
         String moType = getAttributeValue(attributes.getNamedItem("moType"));
         // isBlank is true for null, so missing or non-attribute nodes are skipped as well.
         if (StringUtils.isBlank(moId) || StringUtils.isBlank(moType)) {
            continue;
         }
         CollectedPayload collectedPayload = toCollectedPayload(moQueryNode, vcService, context,
               moId, moType);
         // Null means the object was not found or had no usable mapping; such children add
         // nothing.
         if (collectedPayload != null) {
            result.add(collectedPayload);
         }
      }
      return result;
   }

   // Runtime failures while building the payload are reported as transient errors.
   private CollectedPayload toCollectedPayload(Node manifest, VcService vcService, Context context,
         String moId, String moType) {
      CollectedPayload.Builder builder = new CollectedPayload.Builder();
      try {
         Payload20 p = toPayload(manifest, vcService, context, moId, moType);
         if (p == null) {
            // nothing to send
            return null;
         }
         builder.setPayload(p);
      } catch (RuntimeException e) {
         // A runtime failure in fetching or mapping still yields an entry, with the error in place
         // of a payload.
         builder.setTransientError(e);
      }
      return builder.build();
   }

   private String getAttributeValue(Node attributeNode) {
      // Returns null for a missing or non-attribute node, which the blank check in collect then
      // rejects.
      return (attributeNode instanceof Attr) ? ((Attr) attributeNode).getValue() : null;
   }

   private Payload20 toPayload(Node mappingHolder, VcService vcService, Context context,
         String moId, String moType) {
      Payload20 result;
      ManagedObjectReference moRef = new ManagedObjectReference(moType, moId);
      // Timing starts before the fetch, so the elapsed time covers fetching, parsing and mapping.
      long startTimeNanos = System.nanoTime();

      ManagedObject mo = null;
      try {
         assert vcService != null;
         // An NPE here is logged and leaves mo null, which leads to a null payload instead of an
         // error entry.
         mo = vcService.getManagedObject(moRef);
      } catch (NullPointerException e) {
         // getManagedObject may throw an NPE, e.g. for an unknown MoRef type.
         log.warn("NPE in getManagedObject, usually caused by unknown type of MoRef {}", moRef, e);
      }

      if (mo != null) {
         Mapping<Object, Resource> mapping = null;
         try {
            // Parse failures are logged and leave mapping null, so this object produces no
            // payload.
            mapping = _mappingParser.parse(mappingHolder);
         } catch (InvalidManifestException e) {
            // TODO report corrupt data service collection state?
            log.warn("Invalid manifest for {}", moRef, e);

         } catch (IllegalArgumentException e) {
            // TODO report corrupt data service collection state?
            log.warn("Missing manifest for {}", moRef, e);
         }
         if (mapping != null) {
            Resource res = mapping.map(wrap(mo), context);
            long elapsedNano = System.nanoTime() - startTimeNanos;
            // Built from the elapsed nanoseconds and the moId and sent next to the mapped
            // resource.
            Resource perfData = PayloadUtil.buildPerfDataResource(elapsedNano, moId, null, context);
            result = new Payload20.Builder().add(res).add(perfData).build();
         } else {
            log.warn("No mapping for {}", moRef);
            result = null;
         }
      } else {
         log.warn("getManagedObject returned null for MoRef {}.", moRef);
         result = null;
      }

      return result;
   }

   /**
    * Cache key for one proxied call; the reflection-based equals and hashCode compare the method
    * and the elements of the argument array.
    */
   private static class Invokation {

      final Method method;
      final Object[] args;

      Invokation(Method method, Object[] args) {
         this.method = method;
         this.args = args;
      }

      @Override
      public int hashCode() {
         return HashCodeBuilder.reflectionHashCode(this);
      }

      @Override
      public boolean equals(Object obj) {
         return EqualsBuilder.reflectionEquals(this, obj);
      }
   }

   // Returns a proxy that caches the result of each method call per method and arguments.
   private ManagedObject wrap(final ManagedObject mo) {
      // The cache lives only as long as this proxy, so results are never shared between objects or
      // between collections.
      final Map<Invokation, Object> argsToOutput = new HashMap<Invokation, Object>();
      final Class<? extends Object> cls = mo.getClass();
      // The proxy implements only the interfaces declared directly on the object's class.
      return (ManagedObject) Proxy.newProxyInstance(cls.getClassLoader(), cls.getInterfaces(),
            new InvocationHandler() {

               @Override
               public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                  final Invokation methodAndArgs = new Invokation(method, args);
                  Object result = argsToOutput.get(methodAndArgs);
                  // The containsKey check lets a cached null count as a hit, so methods returning
                  // null are also called only once.
                  if (result == null && !argsToOutput.containsKey(methodAndArgs)) {
                     try {
                        result = method.invoke(mo, args);
                     } catch (InvocationTargetException e) {
                        // Rethrows the underlying exception so callers see it unwrapped; failed
                        // calls are not cached and run again next time.
                        throw e.getTargetException();
                     }
                     argsToOutput.put(methodAndArgs, result);
                  }
                  return result;
               }
            });
   }
}
