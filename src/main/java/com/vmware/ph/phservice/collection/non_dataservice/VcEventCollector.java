/*
 * Answers a collection request for vCenter events by reading two manifest elements: eventRequest,
 * parsed into the queries to run, and eventResponse, parsed into the mapping applied to each page
 * of results. collect checks its inputs, caps the page size, and returns an empty list when there
 * are no queries. Otherwise it returns a lazy Iterable, and each iterator call builds a new
 * PagingEventQueryBatchIterator through iteratorFactory. No events are read until iteration
 * starts.
 */
package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.CdfCollector;
import com.vmware.ph.phservice.CollectedPayload;
import com.vmware.ph.phservice.InvalidManifestException;
import com.vmware.ph.phservice.cdf.CdfMappingParser;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.Mapping;
import com.vmware.ph.phservice.event.request.RequestManifest;
import com.vmware.ph.phservice.event.request.RequestManifestParser;
import com.vmware.ph.phservice.event.response.Response;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collections;
import java.util.Iterator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Class contains method to collect telemetry data from the VC.
 * This Class is responsible for:
 *
 * - extracting VC Events and returns a iterator for the paging batches of Events.
 */
public final class VcEventCollector implements CdfCollector {

   private static final Logger log = LoggerFactory.getLogger(VcEventCollector.class);

   /**
    * Manifest element parsed into the mapping from each event page to a payload.
    */
   private static final String MAPPING_ELEMENT_NAME = "eventResponse";

   /**
    * The name of the eventRequest (RequestManifest) element.
    */
   private static final String REQUEST_ELEMENT_NAME = "eventRequest";

   /**
    * Largest page size passed to the paging iterator; collect lowers any larger request to this
    * value.
    */
   private static final int EVENT_HISTORY_COLLECTOR_MAX_PAGE_SIZE = 1000;

   private final CdfMappingParser mappingParser;

   private final RequestManifestParser requestParser;

   public VcEventCollector(RequestManifestParser requestParser,
         CdfMappingParser mappingParser) {
      this.requestParser = requestParser;
      this.mappingParser = mappingParser;
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.ph.phservice.CdfCollector#collect(org.w3c.dom.Document,
    * com.vmware.vise.data.query.DataService,
    * com.vmware.vise.vim.commons.vcservice.VcService,
    * com.vmware.ph.phservice.cdf.Context, int)
    */
   @Override
   public Iterable<CollectedPayload> collect(Document manifest,
         final DataService dataService, final VcService vcService,
         final Context context, int pageSize) {
      Validate.notNull(manifest, "manifest is required.");
      Validate.notNull(vcService, "vcService is required.");
      // For example, a requested 5000 becomes 1000, while 200 stays 200.
      final int reducedPageSize = Math.min(pageSize,
            EVENT_HISTORY_COLLECTOR_MAX_PAGE_SIZE);

      // Throws InvalidManifestException from getRequiredElement if eventRequest is absent.
      final RequestManifest request = parseRequestSpecFromManifest(manifest);
      if (CollectionUtils.isEmpty(request.getQueries())) {
         log.info("VC event collector is turned off.");
         log.debug("VC event collector is turned off since the '{}' element does not exist.",
               REQUEST_ELEMENT_NAME);
         return Collections.emptyList();
      }

      // Parsed only after queries are found, so a manifest with no queries does not need an
      // eventResponse element.
      final Mapping<Response, Payload20> responseMapping = parseMappingFromManifest(
            manifest);

      return new Iterable<CollectedPayload>() {
         @Override
         public Iterator<CollectedPayload> iterator() {
            // Each iteration starts a fresh walk over all queries with new collectors. The
            // iterator is Closeable, and closing it removes the collector it still holds.
            return iteratorFactory.newInstance(vcService,
                  responseMapping, context, request, reducedPageSize);
         }
      };
   }

   /**
    * T is fixed by the caller's assignment; collect uses Response.
    */
   private <T> Mapping<T, Payload20> parseMappingFromManifest(
         Document manifestDoc) {
      Element mappingElement = getRequiredElement(manifestDoc, MAPPING_ELEMENT_NAME);
      return mappingParser.parse(mappingElement);
   }

   private RequestManifest parseRequestSpecFromManifest(Document manifestDoc) {
      Element requestElement = getRequiredElement(manifestDoc, REQUEST_ELEMENT_NAME);
      return requestParser.parse(requestElement);
   }

   /**
    * Takes the first element with that tag name anywhere in the document, in document order; later
    * ones are ignored. Throws InvalidManifestException when none is found.
    */
   private Element getRequiredElement(Document manifest, String elementName) {
      NodeList elements = manifest
            .getElementsByTagName(elementName);
      if (elements.getLength() < 1
            || elements.item(0).getNodeType() != Node.ELEMENT_NODE) {
         throw new InvalidManifestException(
               "Collection manifest is missing required element: " + elementName);
      }

      return (Element) elements.item(0);
   }

   /**
    * Factory used by collect to build every iterator; newInstance only forwards its arguments to
    * the constructor.
    */
   private final PagingEventQueryBatchIteratorFactory iteratorFactory = new PagingEventQueryBatchIteratorFactory() {

            @Override
            public PagingEventQueryBatchIterator newInstance(VcService vcService,
                  Mapping<Response, Payload20> responseMapping,
                  Context mappingContext, RequestManifest request,
                  int pageSize) {
               return new PagingEventQueryBatchIterator(vcService,
                     responseMapping, mappingContext, request, pageSize);
            }
   };

   interface PagingEventQueryBatchIteratorFactory {

      PagingEventQueryBatchIterator newInstance(VcService vcService,
            Mapping<Response, Payload20> responseMapping,
            Context mappingContext, RequestManifest request, int pageSize);

   }

}
