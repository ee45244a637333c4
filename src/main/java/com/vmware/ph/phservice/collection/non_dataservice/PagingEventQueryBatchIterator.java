/*
 * Turns the queries of an event request manifest into a stream of collected payloads, one per page
 * of vCenter events. hasNext buffers the next page through ensureNextResponse, which walks the
 * queries in order and opens a paging iterator from getEvents for each one, backed by a newly
 * created event history collector. next hands the buffered page to the response mapping and
 * appends perf telemetry. Only one collector is held at a time, since creating one removes the
 * previous one, and close removes the last. A failure stops the walk after one empty page that
 * carries the error.
 */
package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.CollectedPayload;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.Mapping;
import com.vmware.ph.phservice.cdf.PayloadUtil;
import com.vmware.ph.phservice.event.request.QueryManifest;
import com.vmware.ph.phservice.event.request.RequestManifest;
import com.vmware.ph.phservice.event.response.Response;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventFilterSpec;
import com.vmware.vim.binding.vim.event.EventHistoryCollector;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.fault.InvalidState;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterator that iterates through usage events based on a manifest for one VC.
 * There is one {@link EventHistoryCollector} created for a query.
 */
class PagingEventQueryBatchIterator
      implements Iterator<CollectedPayload>, Closeable {

   private static final Logger logger = LoggerFactory
         .getLogger(PagingEventQueryBatchIterator.class);

   private final VcService vcService;

   private final Mapping<Response, Payload20> responseMapping;

   private final Context mappingContext;

   /**
    * Upper bound on events read per page; each read asks for the smaller of this and what is left
    * of the query's limit.
    */
   private final int pageSize;

   /**
    * Count of pages handed out by next across all queries, never reset per query; the first page
    * is 1 because next increments before mapping.
    */
   private int currentPageIdx;

   /**
    * Page buffered by ensureNextResponse and cleared by next; null means nothing is buffered, and
    * after a fill attempt it means the iterator is exhausted.
    */
   private Response nextResponse;

   /**
    * Page iterator for currQuery; null before the first query, and replaced by a new one when it
    * runs out.
    */
   private Iterator<Event[]> pagePerEventSpecIter;

   private QueryManifest currQuery;
   private final Iterator<QueryManifest> queriesIter;
   /**
    * Collector of the current query, set by createEventHistoryCollector and removed when a new
    * query starts or on close.
    */
   private EventHistoryCollector eventHistoryCollector;

   /**
    * Once set, no more queries are read: the page that carries the error is the last one, even if
    * more queries remain.
    */
   private boolean hasError;
   /**
    * Cause passed, as non-fatal, with the error page; set together with hasError.
    */
   private Exception error;

   public PagingEventQueryBatchIterator(VcService vcService,
         Mapping<Response, Payload20> responseMapping,
         Context mappingContext, RequestManifest request, int pageSize) {
      this.vcService = vcService;
      this.responseMapping = responseMapping;
      this.mappingContext = mappingContext;
      this.pageSize = pageSize;
      this.queriesIter = request.getQueries().iterator();
      this.currentPageIdx = 0;
      this.nextResponse = null;
      this.pagePerEventSpecIter = null;
      this.currQuery = null;
      this.hasError = false;
      this.error = null;

   }

   /*
    * (non-Javadoc)
    *
    * @see java.util.Iterator#hasNext()
    */
   @Override
   public boolean hasNext() {
      return hasMorePages();
   }

   /*
    * (non-Javadoc)
    *
    * @see java.util.Iterator#next()
    */
   @Override
   public CollectedPayload next() {
      // Taken before hasNext. If the page was not yet buffered, the elapsed time includes reading
      // it from the collector; if hasNext ran earlier, it covers mapping alone.
      long startTimeNanos = System.nanoTime();
      if (!hasNext()) {
         throw new NoSuchElementException(
               "No next item is available in the iterator.");
      }

      // Incremented before mapping so the trace log and telemetry see this page's 1-based number.
      currentPageIdx += 1;
      Response currResponse = nextResponse;
      // Clearing the buffer makes the next hasNext fetch a new page instead of handing out this
      // one again.
      nextResponse = null;
      logResponseForDebugging(currResponse);
      return responseToPayload(currResponse, startTimeNanos);
   }

   @Override
   public void close() {
      // Releases the collector of the current query; collectors of earlier queries were removed
      // when the next one was created.
      removeEventHistoryCollector();
   }

   private CollectedPayload responseToPayload(Response response,
         long startTimeNanos) {

      Payload20 eventPayload = responseMapping
            .map(response, mappingContext);

      eventPayload = addTelemetry(eventPayload, startTimeNanos);
      CollectedPayload.Builder collectedData = new CollectedPayload.Builder();
      collectedData.setPayload(eventPayload);

      // Only the empty page built after a failure sees hasError set: earlier pages were mapped
      // before it was set, and no page follows it.
      if (hasError) {
         collectedData.setError(error, /* fatal = */false);
      }
      return collectedData.build();
   }

   /*
    * (non-Javadoc)
    *
    * @see java.util.Iterator#remove()
    */
   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }

   /**
    * Builds a new payload holding the mapped events plus one perf resource for the current query
    * name and page number, timed from startTimeNanos.
    */
   private Payload20 addTelemetry(Payload20 eventPayload, long startTimeNanos) {
      Payload20.Builder mergedPayloadBuilder = new Payload20.Builder();
      mergedPayloadBuilder.add(eventPayload);
      long elapsedNano = System.nanoTime() - startTimeNanos;
      mergedPayloadBuilder.add(
            PayloadUtil.buildPerfDataResource(elapsedNano, currQuery.getName(),
                  currentPageIdx, mappingContext));
      return mergedPayloadBuilder.build();
   }

   private void logResponseForDebugging(Response r) {
      // The guard makes Arrays.toString over the whole page run only when trace logging is on.
      if (logger.isTraceEnabled()) {
         logger.trace("Usage event collection result for query #{} (page {}):\n{}",
               r.queryName, currentPageIdx, Arrays.toString(r.events));
      }
   }

   /**
    * Fills the buffer if it is empty; returns true exactly when a page is waiting.
    */
   private boolean hasMorePages() {
      ensureNextResponse();
      return nextResponse != null;
   }

   /**
    * Loops until a page is buffered, all queries are used up, or a fetch throws. A query that
    * yields no pages (no events, limit of 0, or no collector) is passed over for the next one. A
    * failed query gets an empty page, which carries the error.
    */
   private void ensureNextResponse() {
      while (nextResponse == null && !hasError) {
         logger.debug("Checking for more events...");
         // The first check below reads the current query's next page, so it fails here too.
         try {
            // Moves on to the next query when none is open yet or the open one has no more pages.
            if (pagePerEventSpecIter == null || !pagePerEventSpecIter.hasNext()) {
               if (!queriesIter.hasNext()) {
                  logger.debug("No more queries left for all the"
                        + " queries in the event collector.");
                  // Leaves nextResponse null, which hasNext reports as the end.
                  return;
               }

               currQuery = queriesIter.next();
               logger.debug("Getting events for the {} query in the event collector.",
                     currQuery.getName());

               // Creates this query's collector right away and removes the previous query's one. A
               // null collector or an InvalidState yields an iterator with no pages.
               pagePerEventSpecIter = getEvents(
                     currQuery.getEventFilterSpecManifest()
                            .getEventFilterSpec(),
                     currQuery.getMaxResultCount());
            }

            // A query with no pages leaves nextResponse null, so the loop goes on to the next
            // query.
            if (pagePerEventSpecIter.hasNext()) {
               nextResponse = new Response();
               nextResponse.queryName = currQuery.getName();
               nextResponse.events = pagePerEventSpecIter.next();
               logger.debug("Returned #{} events for {} query",
                     nextResponse.events.length, nextResponse.queryName);
            }
         } catch (RuntimeException e) {
            logger.error("Failed while retrieving next events from the event collector", e);
            // Ends the loop: the block below buffers an empty page, and later hasNext calls find
            // hasError set and fetch nothing more.
            hasError = true;
            error = e;
         }
         // Also reached when createEventHistoryCollector caught InvalidState, which sets hasError
         // without throwing.
         if (hasError) {
            nextResponse = new Response();
            nextResponse.queryName = currQuery.getName();
            nextResponse.events = new Event[0];
         }
      }
   }

   private Iterator<Event[]> getEvents(
         EventFilterSpec eventFilterSpec , int maxResultCount) {
      return new Iterator<Event[]>() {

         // Initialised when getEvents is called, so the collector exists before the first page is
         // asked for; this field hides the outer field of the same name.
         EventHistoryCollector eventHistoryCollector = createEventHistoryCollector(
               eventFilterSpec);
         private Event[] nextEvents = null;

         // Events handed out so far for this query, added in next and used to stop at
         // maxResultCount.
         int eventsReturnedCounter = 0;

         @Override
         public boolean hasNext() {
            // Loads at most one page; repeated hasNext calls read nothing more while a page is
            // buffered.
            loadEvents();
            return nextEvents != null;
         }

         @Override
         public Event[] next() {
            loadEvents();

            if (nextEvents != null) {
               eventsReturnedCounter += nextEvents.length;
            }

            Event[] currEvents = nextEvents;
            nextEvents = null;
            return currEvents;
         }

         @Override
         public void remove() {
            throw new UnsupportedOperationException();
         }

         private void loadEvents() {

            if (eventHistoryCollector == null) {
               logger.warn("eventHistoryCollector is null.");
               return;
            }
            if (nextEvents == null) {
               // no next page is loaded yet by this iterator.

               int nextPageSize = Math.min(pageSize,
                     maxResultCount - eventsReturnedCounter);

               logger.trace("Reading next #{} events from the event history collector",
                     nextPageSize);
               // The limit is reached, so nothing is read and hasNext turns false. With pageSize
               // 1000 and maxResultCount 2500 the reads ask for 1000, 1000 and 500, after which
               // the count is 0.
               if (nextPageSize == 0) {
                  logger.trace(
                        "Reached maximum events #{} per current query. Will not get next events.",
                        eventsReturnedCounter);
                  return;
               }

               // A null result leaves nothing buffered, so hasNext turns false and the query ends.
               nextEvents = eventHistoryCollector.readNext(nextPageSize);
            }
         }
      };
   }

   /**
    * Removes any earlier collector first, then asks the EventManager for a new one with the
    * query's filter and keeps its proxy in the outer field. Returns null when the EventManager
    * cannot be resolved, or after InvalidState, in which case it also records the error for
    * ensureNextResponse.
    */
   private EventHistoryCollector createEventHistoryCollector(
         EventFilterSpec eventFilterSpec) {
      removeEventHistoryCollector();

      ManagedObjectReference eventManagerMoRef = vcService.getServiceInstanceContent().getEventManager();
      EventManager em = (EventManager) vcService.getManagedObject(eventManagerMoRef);

      if (em == null) {
         logger.warn("getManagedObject returned null for MoRef {}.",
               eventManagerMoRef);
         return null;
      }

      ManagedObjectReference morEhc = null;
      try {
         morEhc = em.createCollector(eventFilterSpec);
      } catch (InvalidState e) {
         logger.error("Failed while creating event collector", e);
         hasError = true;
         error = e;
         return null;
      }

      eventHistoryCollector = (EventHistoryCollector) vcService.getManagedObject(morEhc);
      return eventHistoryCollector;
   }

   /**
    * Does nothing when no collector is held; nulling the field stops a later call from removing
    * the same collector twice.
    */
   private void removeEventHistoryCollector() {
      if (eventHistoryCollector != null) {
         eventHistoryCollector.remove();
         eventHistoryCollector = null;
      }
   }

}
