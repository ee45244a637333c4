package com.vmware.ph.phservice.collection;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.phservice.CollectedPayload;
import com.vmware.ph.phservice.Utils;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.Mapping;
import com.vmware.ph.phservice.cdf.PayloadUtil;
import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;
import com.vmware.vise.data.query.ResultSpec;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterator implementation that can execute a {@link DataService#getData(RequestSpec)
 * DataService.getData(RequestSpec)} call and automatically handle paging through its result
 * sets.
 */
public final class PagingQueryBatchIterator implements Iterator<CollectedPayload> {

   private static final Logger logger =
         LoggerFactory.getLogger(PagingQueryBatchIterator.class);

   private final DataService _dataService;
   private final Mapping<Response, Payload20> _responseMapping;
   private final Context _mappingContext;
   private final QuerySpec[] _request;
   private final int _pageSize;

   private boolean _hasError;
   private int _currentQueryIdx;
   private QueryPager _currentQueryPager;

   /**
    * Create an iterator for the given {@code request} that will return pages of results through
    * {@link #next()}.
    *
    * @param dataService
    *           An instance of the {@code DataService} that will be used to fetch data.
    * @param responseMapping
    *           A mapping for the {@code Response} objects returned from the service to payloads.
    * @param mappingContext
    *           A context for executing the {@code responseMapping} mapping.
    * @param request
    *           The request that should be executed by the iterator.
    * @param pageSize
    *           The preferred size of the returned pages. This may vary from the actual page size
    *           returned by the service or be ignored at all if the caller specified a result spec
    *           with maxResultCount in the spec for any given query.
    */
   public PagingQueryBatchIterator(DataService dataService,
         Mapping<Response, Payload20> responseMapping, Context mappingContext,
         QuerySpec[] request, int pageSize) {

      _dataService = dataService;
      _responseMapping = responseMapping;
      _mappingContext = mappingContext;
      _request = request;
      _hasError = false;
      _currentQueryIdx = 0;
      _pageSize = pageSize;
      // The first query's pager is built here, so request must hold at least one QuerySpec. An
      // empty array throws ArrayIndexOutOfBoundsException.
      _currentQueryPager = new QueryPager(_request[_currentQueryIdx], _pageSize);

   }

   @Override
   public boolean hasNext() {
      // True while later queries remain or the current one has pages left. A fresh pager reports a
      // page before its first fetch, so every query yields at least one page, even an empty one.
      // After a fatal error nothing more is returned, including the remaining queries.
      boolean hasMorePages =
            (_currentQueryIdx < _request.length - 1) || _currentQueryPager.hasMorePages();
      return !_hasError && hasMorePages;
   }

   /**
    * Fetch the next page of results for a request.
    */
   @Override
   public CollectedPayload next() {

      // Taken before the hasNext check so the reported execution time covers the getData call and
      // the mapping of this page.
      long startTimeNanos = System.nanoTime();

      if (!hasNext()) {
         throw new NoSuchElementException("No next item is available in the iterator.");
      }

      // When the current pager is exhausted, hasNext has already guaranteed that a later query
      // exists, so the increment stays within the array.
      if (!_currentQueryPager.hasMorePages()) {
         // Advance to next query
         _currentQueryIdx++;
         QuerySpec nextQuerySpec = _request[_currentQueryIdx];
         _currentQueryPager = new QueryPager(nextQuerySpec, _pageSize);
      }

      Response nextPage = _currentQueryPager.getNextPage(_dataService);

      logResponseForDebugging(_currentQueryPager, nextPage);

      CollectedPayload payload = responseToPayload(nextPage,
            _currentQueryPager.getTotalItemCount(), _currentQueryPager.getCurrentObjectCounter(),
            startTimeNanos);

      // Fatal error means that collection should STOP
      // Non-fatal or no error at all means that collection should continue
      _hasError = payload.hasFatalError();

      return payload;
   }

   /**
    * Get the name for the current query in the request, to be included in the performance data
    * response
    */
   private String getCurrentQueryName() {
      // Falls back to the constraint's target type when the query has no name, and is null when
      // both are missing. resourceSpec must be non-null.
      QuerySpec query = _currentQueryPager.baseQuery;
      String name = query.name;
      Constraint constraint = query.resourceSpec.constraint;
      return (name == null && constraint != null)
            ? String.valueOf(constraint.targetType)
            : name;
   }

   private CollectedPayload responseToPayload(Response response, int totalResultObjectCount,
         AtomicInteger currObjectCounter, long startTimeNanos) {

      // A copy per page, so this page's counts don't leak into the shared mapping context.
      // currObjectCounter is the pager's own object: shared by all pages of one query and new for
      // each query.
      Context modifiedContext = new Context(_mappingContext);
      modifiedContext.put("totalResultObjectCount", totalResultObjectCount);
      modifiedContext.put("currObjectCounter", currObjectCounter);

      Payload20 payload = _responseMapping.map(response, modifiedContext);

      /* Add executionTime of QuerySpec */
      Payload20.Builder mergedPayload = new Payload20.Builder();
      mergedPayload.add(payload);

      long elapsedNano = System.nanoTime() - startTimeNanos;
      mergedPayload.add(PayloadUtil.buildPerfDataResource(elapsedNano, getCurrentQueryName(),
            Integer.valueOf(_currentQueryPager.currentPageIdx), modifiedContext));

      CollectedPayload.Builder collectedData =
            new CollectedPayload.Builder().setPayload(mergedPayload);

      // Only the first result set is inspected; the pager drops any others. A null one carries no
      // error.
      if (ArrayUtils.getLength(response.resultSet) > 0 && response.resultSet[0] != null) {
         Exception resultSetError = response.resultSet[0].error;
         ResultSet resultSet = response.resultSet[0];

         // An error is fatal only when nothing came back: no items and a zero or missing match
         // count. An error alongside partial data lets the collection go on.
         boolean errorIsFatal = ArrayUtils.isEmpty(resultSet.items)
               && (resultSet.totalMatchedObjectCount == null
               || resultSet.totalMatchedObjectCount == 0)
               && resultSetError != null;

         // Add error (if any) to the CollectedPayload; it is fatal only when the result set
         // has no items and no matched objects
         if (resultSetError != null) {
            collectedData.setError(resultSetError, errorIsFatal);
         }
      }

      return collectedData.build();
   }

   /**
    * Unsupported method of {@link Iterator}.
    *
    * @throws UnsupportedOperationException
    *            always
    */
   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }

   /**
    * Dump the VC query's result to the trace log in case detailed debugging is required.
    */
   private void logResponseForDebugging(QueryPager pager, Response data) {
      // Note: Most of the time we don't need this, so we avoid calling
      // Utils.renderResultSets(data.resultSet) for performance reasons.
      if (logger.isTraceEnabled()) {
         logger.trace("Usage data collection result for query #{} ({}):\n{}",
               new Object[] { _currentQueryIdx, pager.getPageInfo(),
               Utils.renderResultSets(data.resultSet) });
      }
   }

   /**
    * Helper that executes a {@link QuerySpec} with a
    * {@link DataService#getData(RequestSpec) DataService.getData(RequestSpec)} call and
    * automatically paginates through its result sets.
    */
   private static final class QueryPager {

      private final QuerySpec baseQuery;
      private final int pageSize;
      private final int forcedMaxResultCount;

      private final AtomicInteger currObjectCounter;  // process-specific, this is later passed as a context
      private boolean firstRunComplete;               // has iterator been advanced at least one time?
      private int totalItemCount;
      private int currentOffset;
      private int currentPageIdx;

      public QueryPager(QuerySpec query, int pageSize) {
         baseQuery = query;
         if (query.resultSpec != null && query.resultSpec.maxResultCount != null) {
            forcedMaxResultCount = query.resultSpec.maxResultCount;
         } else {
            forcedMaxResultCount = Integer.MAX_VALUE;
         }
         // A page never exceeds the caller's own maxResultCount. For example, pageSize 1000 with
         // maxResultCount 250 gives pages of 250.
         this.pageSize = Math.min(pageSize, forcedMaxResultCount);
         firstRunComplete = false;
         totalItemCount = -1;
         currentOffset = 0;
         currentPageIdx = 0;
         currObjectCounter = new AtomicInteger();
      }

      public String getPageInfo() {
         // Before the first fetch totalItemCount is -1, so the page index stands in for the total.
         // Example: 2500 items at 1000 per page give (2500 + 999) / 1000 = 3 pages.
         int estTotal = Math.min(forcedMaxResultCount, totalItemCount);
         int estTotalPages = (estTotal > 0)
               // compute ceil(estTotal / pageSize)
               ? ((estTotal + pageSize - 1) / pageSize)
               : currentPageIdx;

         return "page " + currentPageIdx + " of " + estTotalPages;
      }

      public boolean hasMorePages() {
         // The offset has already been advanced past the fetched page. Example: 2500 matches at
         // 1000 per page fetch offsets 0, 1000 and 2000, then stop at 3000.
         return !firstRunComplete || (currentOffset < totalItemCount
               && currentOffset < forcedMaxResultCount);
      }

      public Response getNextPage(DataService dataService) {
         RequestSpec nextPageQuery = getRequestForNextPage();
         Response nextPageResponse = dataService.getData(nextPageQuery);

         // The offset moves by the requested page size, not by the number of items the service
         // returned.
         currentOffset += pageSize;
         currentPageIdx++;
         firstRunComplete = true;

         if ((ArrayUtils.getLength(nextPageResponse.resultSet) == 0)
               || (nextPageResponse.resultSet[0] == null)) {
            // dataservice can sometimes return null
            totalItemCount = 0;
         } else {
            // Check if result set is populated correctly
            if (nextPageResponse.resultSet.length > 1) {
               // Request requires a response with exactly 1 result set
               nextPageResponse.resultSet = new ResultSet[] { nextPageResponse.resultSet[0] };
            }

            ResultSet nextPage = nextPageResponse.resultSet[0];
            // Refreshed from every page. Without totalMatchedObjectCount the count is this page's
            // item count, so a page holding at most pageSize items ends the paging.
            totalItemCount = (nextPage.totalMatchedObjectCount != null)
                  ? nextPage.totalMatchedObjectCount
                  : ArrayUtils.getLength(nextPage.items);
         }

         return nextPageResponse;
      }

      public int getTotalItemCount() {
         return totalItemCount;
      }

      public AtomicInteger getCurrentObjectCounter() {
         return currObjectCounter;
      }

      private RequestSpec getRequestForNextPage() {
         QuerySpec querySpec;
         try {
            // Each request is built from a clone of the base query. The offset and page size are
            // written into its result spec, which is created when absent.
            querySpec = baseQuery.clone();
         } catch (CloneNotSupportedException e) {
            throw new Bug("Known clonable type QuerySpec threw CloneNotSupportedException.", e);
         }

         if (querySpec.resultSpec == null) {
            querySpec.resultSpec = new ResultSpec();
         }

         querySpec.resultSpec.offset = currentOffset;
         // The last page asks only for what is left of the caller's maxResultCount.
         querySpec.resultSpec.maxResultCount =
               Math.min(pageSize, forcedMaxResultCount - currentOffset);
         RequestSpec requestSpec = new RequestSpec();
         requestSpec.querySpec = new QuerySpec[] { querySpec };
         return requestSpec;
      }
   }
}
