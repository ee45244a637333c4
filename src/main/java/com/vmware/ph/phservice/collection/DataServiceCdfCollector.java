/*
 * Runs a data-service query described by a collection manifest and maps each page of responses to
 * CDF payloads. The request spec and the Response-to-payload mapping are parsed from the "request"
 * and "cdfMapping" elements. The caller's context is extended with a performance-manager client
 * and service-instance capability and about info. The result is a lazy iterable whose iterator
 * creates a new paging iterator. Queries therefore run only when it is walked, and run again on
 * each walk.
 */
package com.vmware.ph.phservice.collection;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.CdfCollector;
import com.vmware.ph.phservice.CollectedPayload;
import com.vmware.ph.phservice.InvalidManifestException;
import com.vmware.ph.phservice.cdf.CdfMappingParser;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.Mapping;
import com.vmware.ph.phservice.request.RequestSpecParser;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.lang.ArrayUtils;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.log.NullLogChute;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class DataServiceCdfCollector implements CdfCollector {

   private static final String MAPPING_ELEMENT_NAME = "cdfMapping";
   private static final String REQUEST_ELEMENT_NAME = "request";

   /**
    * Context keys under which collect stores the service instance's capability and about info for
    * the mappings.
    */
   static final String SERVICE_INSTANCE_CAPABILITY_NAME = "SI-Capability";
   static final String SERVICE_INSTANCE_ABOUT_INFO_NAME = "SI-About";

   private final RequestSpecParser _requestParser;
   private final CdfMappingParser _mappingParser;
   /**
    * Produces the paging iterator on each iterator() call.
    */
   private final PagingQueryIteratorFactory _iteratorFactory;
   /**
    * Produces the performance-manager client put into the context.
    */
   private final VcPerformanceManagerClientFactory _vcPMCFactory;

   public DataServiceCdfCollector(final RequestSpecParser requestParser,
                                  final CdfMappingParser mappingParser) {
      this(requestParser, mappingParser, new PagingQueryIteratorFactory(), new VcPerformanceManagerClientFactory());
   }

   /**
    * Takes both factories as arguments so their products can be replaced; the public constructor
    * supplies the default factories.
    */
   DataServiceCdfCollector(final RequestSpecParser requestParser,
                           final CdfMappingParser mappingParser,
                           final PagingQueryIteratorFactory iteratorFactory,
                           final VcPerformanceManagerClientFactory vcPerformanceManagerClientFactory) {
      // Sets a process-wide Velocity property, so every construction silences Velocity logging for
      // all Velocity users in the JVM.
      Velocity.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());

      _requestParser = requestParser;
      _mappingParser = mappingParser;
      _iteratorFactory = iteratorFactory;
      _vcPMCFactory = vcPerformanceManagerClientFactory;
   }

   @Override
   public Iterable<CollectedPayload> collect(final Document manifest,
                                             final DataService dataService,
                                             final VcService vcService,
                                             final Context context,
                                             final int pageSize) {

      // Enrich the context
      final Context modifiedContext = new Context(context);
      // A new client is obtained on every collect call and shared by all pages of that call.
      modifiedContext.put("COLLECTION-PerfStatsUtil", _vcPMCFactory.getInstance(vcService));
      ServiceInstance serviceInstance = vcService.getServiceInstance();
      modifiedContext.put(SERVICE_INSTANCE_CAPABILITY_NAME, serviceInstance.getCapability());
      modifiedContext.put(SERVICE_INSTANCE_ABOUT_INFO_NAME, serviceInstance.getContent().getAbout());

      // Parse the manifest
      final RequestSpec request = parseRequestSpecFromManifest(manifest);
      // ArrayUtils.isEmpty is true for a null or zero-length querySpec; either case skips the
      // query.
      if (ArrayUtils.isEmpty(request.querySpec)) {
         // Skip empty request spec
         return Collections.emptyList();
      }
      // Parsed only after the request check. A manifest whose request has no query specs therefore
      // returns an empty list even if it lacks a cdfMapping element.
      final Mapping<Response, Payload20> responseMapping = parseMappingFromManifest(manifest);

      // Construct the iterable
      return new Iterable<CollectedPayload>() {
         @Override
         public Iterator<CollectedPayload> iterator() {
            // Each iterator() call builds a fresh paging iterator from the same request, mapping
            // and enriched context.
            return _iteratorFactory.getIterator(dataService, responseMapping, modifiedContext, request, pageSize);
         }
      };
   }

   /**
    * The element type is left to the caller; collect uses it with Response.
    */
   private <T> Mapping<T, Payload20> parseMappingFromManifest(final Document manifestDoc) {
      final Element mappingElement = getRequiredElement(manifestDoc, MAPPING_ELEMENT_NAME);
      return _mappingParser.parse(mappingElement);
   }

   private RequestSpec parseRequestSpecFromManifest(final Document manifestDoc) {
      final Element requestElement = getRequiredElement(manifestDoc, REQUEST_ELEMENT_NAME);
      return _requestParser.parse(requestElement);
   }

   private Element getRequiredElement(final Document manifest, final String elementName) {
      // Only the first matching element in document order is used; later elements with the same
      // name are ignored.
      NodeList elements = manifest.getElementsByTagNameNS("", elementName);
      if (elements.getLength() < 1 || elements.item(0).getNodeType() != Node.ELEMENT_NODE) {
         // Thrown when no element of that name exists, so a manifest with a query but no
         // cdfMapping fails here during collect.
         throw new InvalidManifestException("Collection manifest is missing required element: " + elementName);
      }

      return (Element)elements.item(0);
   }


   static class PagingQueryIteratorFactory {
      public PagingQueryBatchIterator getIterator(final DataService dataService,
                                                  final Mapping<Response, Payload20> responseMapping,
                                                  final Context context,
                                                  final RequestSpec request,
                                                  final int pageSize) {
         // Only the query specs of the request are passed on, together with the page size.
         return new PagingQueryBatchIterator(dataService, responseMapping, context, request.querySpec, pageSize);
      }
   }

   static class VcPerformanceManagerClientFactory {
      public VcPerformanceManagerClient getInstance(final VcService vcService) {
         return new VcPerformanceManagerClient(vcService);
      }
   }
}
