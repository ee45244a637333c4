package com.vmware.ph.phservice.collection;

import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class that executes performance queries against the PerfomranceManager managed object of
 * vCneter. The class revieles two public methods:
 *
 * 1. getRealtimePerfStats method
 * This method can be used to retrieve realtime vCenter statistics (per 20 second).
 *
 * 2. getPerfStats method
 * This method can be used to retrieve historical statistics as 'daily' or 'weekly'.
 */
public class VcPerformanceManagerClient {

   private static final Logger logger =
         LoggerFactory.getLogger(VcPerformanceManagerClient.class);

   /**
    * Returned whenever there is nothing to report: no known counters, no stats, blank sample info,
    * or no parsable sample.
    */
   private static Payload20 EMPTY_PAYLOAD = new Payload20.Builder().build();

   /**
    * Default period for querying vCenter's performance manager is 20 seconds.
    */
   private static final int REALTIME_SAMPLING_INTERVAL = 20;

   /**
    * The key for daily historical interval.
    */
   private static final int HISTORICAL_INTERVAL_DAILY_KEY = 1;

   /**
    * The key for weekly historical interval.
    */
   private static final int HISTORICAL_INTERVAL_WEEKLY_KEY = 2;

   /**
    * Possible values that can be passed for historicalInterval parameter.
    */
   private static final String HISTORICAL_INTERVAL_DAILY = "daily";
   private static final String HISTORICAL_INTERVAL_WEEKLY = "weekly";

   /**
    * Exception message for IllegalArgumentException that is thrown when historicalInterval
    * parameter is not supported.
    */
   private static final String HISTORICAL_INTERVAL_ILLEGAL_ARG_EXCEPTION_MESSAGE =
         "Supported values for historical interval are: daily, weekly";

   private final VcService _vcService;

   /**
    * Specifies if initialization was made. The initialization searhces for the PerfomanceManager
    * managed object and other needed data.
    */
   private Boolean _isInitialized = false;

   /**
    * A map with key counter identifier as text and value counter identifier as integer.
    * When querying performance data for specific counters the integer identifiers should be used.
    */
   private Map<String, Integer> _counterTextIdToIntId;

   /**
    * A map with key counter identifier as integer and value counter identifier as text.
    * When processing performance data for specific counters the text identifier should be used.
    */
   private Map<Integer, String> _counterIntIdToTextId;

   /**
    * A list with the historical intervals containing details for the available historical
    * intervals.
    */
   private HistoricalInterval[] _historicalIntervals;

   /**
    * Stub for working with vCenter's PerfomranceManager managed object.
    */
   private PerformanceManager _perfMngr;

   /**
    * Provider for start date time of query spec for the cegories of free forms requested by this
    * class. May be overriden for tests.
    */
   private final QuerySpecStartTimeFactory _startTimeFactory;

   public VcPerformanceManagerClient(VcService vcService) {
      this(vcService, new DefaultQuerySpecStartTimeFactory());
   }

   /**
    * Package-private so a fixed start time factory can be supplied in place of the current-clock
    * default.
    */
   VcPerformanceManagerClient(VcService vcService,
         QuerySpecStartTimeFactory startTimeFactory) {
      _startTimeFactory = startTimeFactory;
      _vcService = vcService;
   }

   /**
    *
    * Retrieves performance stats for specified entity (entityId) and list of counters
    * (counterTextIdList) for given historical interval.
    *
    * The performance stats are transformed to free form data with the following fields:
    *    counterTextId, samplingPeriod, timeStamp, value, instance
    *
    *
    * @param resourceType
    *           The resource type to which these performance metrics belong.
    * @param entityId
    *           The id of the object to get performance stats for.
    * @param managedObjectType
    *           The typename of the managed object type of the entity to retrieve metrics for.
    * @param managedObjectId
    *           The managed object id of the entity to retrieve metrics for.
    * @param counterTextIdList
    *           List of counters. Each counter should be in a an appropriate format:
    *           group.key-id.rollup-type.stats-type.unit
    *
    *           For example, to collect information for virtual disk io stats, the following format
    *           should be used:
    *
    *           disk.read.average.rate.kiloBytesPerSecond
    *
    * @param historicalInterval
    *           Specifies the historical interval for which historical metrics will be retrieved.
    *           Possible valids are: 'daily' or 'weekly'.
    *
    * @return Payload20 containing the collected perf stats if the perf mngr has any.
    */
   public Payload20 getPerfStats(String resourceType, String entityId, String managedObjectType,
         String managedObjectId, List<String> counterTextIdList, String historicalInterval) {

      // Convert list to array
      String[] metricTextIdsArr = counterTextIdList == null ? null : counterTextIdList.toArray(new String[0]);
      logger.debug("resourceType: {}, entityId: {}, managedObjectType: {}, managedObjectId: {}, counterTextIdList: {}, historicalInterval: {}",
            new Object[]{resourceType, entityId, managedObjectType, managedObjectId, counterTextIdList, historicalInterval});

      // Validation runs before preloadPerfManagerData, so malformed input never causes a call to
      // vCenter. A null list becomes a null array, and validateCounterTextIds rejects it with
      // IllegalArgumentException.
      validateInputParameters(resourceType, entityId, managedObjectType, managedObjectId, counterTextIdList, metricTextIdsArr);
      // A null interval throws NullPointerException rather than IllegalArgumentException. Matching
      // is case-insensitive.
      validateHistoricalInterval(historicalInterval);

      // Get the MOref of the entity for which historical metrics will be retrieved.
      ManagedObjectReference entityMoRef = new ManagedObjectReference(managedObjectType, managedObjectId.toLowerCase());
      preloadPerfManagerData();

      // Convert counter text ids to integer identifiers as this is the type needed to build perf manager query spec
      logger.debug("Converting counter text identifiers to integer identifiers");
      // Text ids unknown to the PerformanceManager are silently dropped. If none remain, no query
      // is sent.
      int[] metricIntIdsArr = convertCounterTextIdsToCounterIds(metricTextIdsArr);
      if (metricIntIdsArr.length == 0) {
         logger.debug("None of the specified counters was found in the defined counters, nothing to do.");
         return EMPTY_PAYLOAD;
      }

      // Get historical interval's sample period and convert it to QuerySpec format.
      logger.debug("Convert historical interval to its integer identifier in seconds");
      // Depends on the validation above: any value other than weekly is treated as daily.
      int historicalIntervalInSeconds = convertHistoricalIntervalToIdentifierInSeconds(historicalInterval);

      // Based on the type of the historical interval the start date should be determined.
      Calendar startTime = getStartTime(historicalInterval);

      // Create query spec as expected by the perf manager
      logger.debug("Building historical query spec");
      PerformanceManager.QuerySpec historicalQuerySpec = buildQuerySpec(
            entityMoRef, metricIntIdsArr, historicalIntervalInSeconds, startTime);

      return getPerfStats(resourceType, entityId, historicalQuerySpec);
   }

   /**
    * Get instance of {@link Payload20} that contains real time statistics.
    *
    * @param resourceType
    *           The resource type to which these performance metrics belong.
    * @param entityId
    *           The id of the object to get performance stats for.
    * @param managedObjectType
    *           The typename of the managed object type of the entity to retrieve metrics for.
    * @param managedObjectId
    *           The managed object id of the entity to retrieve metrics for.
    * @param counterTextIdList
    *           List of counters. Each counter should be in a an appropriate format:
    *           group.key-id.rollup-type.stats-type.unit
    *
    *           For example, to collect information for virtual disk io stats, the following format
    *           should be used:
    *
    *           disk.read.average.rate.kiloBytesPerSecond
    *
    * @param maxSample
    *           Max number of samples, must be positive.
    * @return Payload20 containing the collected perf stats if the perf mngr has any.
    */
   public Payload20 getRealtimePerfStats(String resourceType, String entityId, String managedObjectType,
         String managedObjectId, List<String> counterTextIdList, int maxSample) {

      // Convert list to array
      String[] metricTextIdsArr = counterTextIdList == null ? null : counterTextIdList.toArray(new String[0]);

      validateInputParameters(resourceType, entityId, managedObjectType, managedObjectId, counterTextIdList, metricTextIdsArr);

      // Checked only for realtime; the historical query sets a start time and no maxSample.
      Validate.isTrue(maxSample > 0, "maxSample should be positive value");

      // Get the MO reference of the entity for which realtime metrics will be retrieved.
      ManagedObjectReference entityMoRef = new ManagedObjectReference(managedObjectType, managedObjectId.toLowerCase());

      preloadPerfManagerData();

      // Convert counter text ids to integer identifiers as this is the type needed to build perf manager query spec
      logger.debug("Converting counter text identifiers to integer identifiers");
      int[] metricIntIdsArr = convertCounterTextIdsToCounterIds(metricTextIdsArr);
      if (metricIntIdsArr.length == 0) {
         logger.debug("None of the specified counters was found in the defined counters, nothing to do.");
         return EMPTY_PAYLOAD;
      }

      // Create query spec as expected by the perf manager
      logger.debug("Building realtime query spec");
      PerformanceManager.QuerySpec realtimeQuerySpec = buildRealtimeQuerySpec(entityMoRef,
            metricIntIdsArr, REALTIME_SAMPLING_INTERVAL, maxSample);

      logger.debug("Performing real time performance collection");
      return getPerfStats(resourceType, entityId, realtimeQuerySpec);
   }

   private void validateInputParameters(String resourceType, String entityId, String managedObjectType,
         String managedObjectId, List<String> counterTextIdList, String[] countersArray) {
      Validate.notEmpty(resourceType,
            "resourceType parameter is required and cannot be null or empty string.");
      Validate.notEmpty(entityId,
            "entityId parameter is required and cannot be null or empty string.");
      Validate.notEmpty(managedObjectType, "managedObjectType parameter is required");
      Validate.notEmpty(managedObjectId, "managedObjectId parameter is required");
      validateCounterTextIds(countersArray);
   }

   /**
    * A helper method. Gathers data from vCenter Server's PerfomranceManager managed object that
    * allows execution of the needed queries further on.
    *
    * Collected data:
    *    - The reference to the PerfomranceManager managed object.
    *    - The list with available counters.
    *    - Map containing the counter's text identifier as key and counter's integer identifier as
    *    value.
    *    - Map containing the counter's integer identifier as key and counter's text identifier as
    *    value.
    *    - List of historical intervals.
    */
   private synchronized void preloadPerfManagerData() {
      // Loading happens once per instance. Counter definitions and historical intervals are then
      // reused, so counters defined on the server later are not seen. synchronized keeps
      // concurrent first calls from loading twice.
      if (_isInitialized) {
         logger.trace("initialization already was made.");
         return;
      }

      // Get a stub-like instance of the vCenter's PerfomranceManager managed object. This object
      // will be needed in order to perform performance queries.
      logger.debug("Initializing PerformanceManager stub");
      _perfMngr = (PerformanceManager) _vcService.getManagedObject(
            _vcService.getServiceInstance().getContent().getPerfManager());

      // Get the list containing the available counters' information
      logger.debug("Getting counter definitions from PerformanceManager");
      PerformanceManager.CounterInfo[] counterInfoList = _perfMngr.getPerfCounter();

      // Get the list containing the available historical intervals along with their sampling period
      logger.debug("Getting historical intervals");
      _historicalIntervals = _perfMngr.getHistoricalInterval();

      // Create a map with key counter text idenitifier and value its integer identifier
      logger.debug("create a map with key counter text idenitifier and value its integer identifier");
      Map<String, Integer> textIdToIntId = new HashMap<>();
      Map<Integer, String> intIdToTextId = new HashMap<>();
      for (PerformanceManager.CounterInfo counter : counterInfoList) {
         String textId = getCounterTextId(counter);
         logger.debug("Creating performance counter with text identifier {} and integer identifier {}",
               textId, counter.key);
         // Counters that format to the same text id overwrite each other here, so the last one
         // wins. The reverse map is keyed by the integer key and keeps them all.
         textIdToIntId.put(textId, counter.key);
         intIdToTextId.put(counter.key, textId);
      }

      // Initialize the two maps with unmodifiableMap, as they are supposed to be filled once and
      // then only to be read from.
      _counterTextIdToIntId = Collections.unmodifiableMap(textIdToIntId);
      _counterIntIdToTextId = Collections.unmodifiableMap(intIdToTextId);
      // Set only once all is loaded, so a failed load is tried again by the next call.
      _isInitialized = true;
   }

   /**
    * Execute queries againt PerfomranceManager managed object based on provided perf manager
    * query spec. The performance stats are transformed to free form data with fields as expected
    * by the Performance.
    * If no stats is retrieved, an empty Payload20 is returned to the caller.
    * If some stats are made, the Payload20 is populated.
    *
    * @param categoryId
    *           The resource type for the data which will be converted to free form data.
    * @param resourceId
    *           The instance id for the data which will be converted to free form data.
    * @param querySpec
    *           Specification of the query that should be executed. This query must be build
    *           according ot the structure defined by vCenter Server.
    *
    * @return Payload20 containing the collected perf stats. Nested free form data objects will be
    * grouped under one parent data object that has its resource type and instance id set.
    *
    */
   private Payload20 getPerfStats(String categoryId, String resourceId,
         PerformanceManager.QuerySpec querySpec) {
      logger.debug("Calling PerformanceManager with the following query spec: {}", querySpec);

      // Get entity metrics data
      PerformanceManager.EntityMetricBase[] stats = _perfMngr.queryStats(new PerformanceManager.QuerySpec[]{querySpec});

      // Transform the results to Free form data.
      logger.debug("Converting results to FFD.");
      Payload20 payload = convertEntityMetricsToFreeFormData(categoryId, resourceId, stats);
      logger.debug("Created payload with {} free forms.", payload.getFreeforms().size());

      return payload;
   }

   /**
    * Converts results array containing the query results to an instance of {@link Payload20}
    * containing free forms data.
    *
    * @param categoryId
    *           The resource type for the payload data.
    * @param resourceId
    *           The instance id for the payload data.
    * @param stats
    *           The performace stats that need to be transffored.
    *
    * @return Payload20 instance with it's free forms data containing all the stats from the query.
    */
   private Payload20 convertEntityMetricsToFreeFormData(String categoryId, String resourceId,
         PerformanceManager.EntityMetricBase[] stats) {
      logger.trace("converting collected metrics for entity {} and resourceType {}", resourceId, categoryId);
      if (stats == null || stats.length == 0) {
         logger.trace("stats array is empty, nothing to do.");
         return EMPTY_PAYLOAD;
      }

      if (stats.length > 1) {
         logger.trace("Results for entity with id {} contains {} EntityMetricBase elements while the expectation is to get just 1 element. Will retrieve the data from the first element.",
               resourceId, stats.length);
      }

      // Took just the first element
      PerformanceManager.EntityMetricCSV csvStats = (PerformanceManager.EntityMetricCSV) stats[0];
      if (StringUtils.isBlank(csvStats.sampleInfoCSV)) {
         logger.debug("sampleInfo is null or empty for entity {}.", csvStats.entity);
         return EMPTY_PAYLOAD;
      }

      // Perf manager returns value which contains comma separated key value pairs. The first part
      // of the pair is the sampling period and the second is the timestamp.
      String[] sampleInfo = csvStats.sampleInfoCSV.split(",");

      List<AnyPrimitive[]> data = new LinkedList<AnyPrimitive[]>();

      // Get all values for each counter and convert them to free form data.
      for (PerformanceManager.MetricSeriesCSV csvMetric : csvStats.value) { // Go through each
                                                                         // metric array (one for
                                                                         // each counter)
         String counterIdText = getCounterTextIdByKey(csvMetric.id.counterId);

         if (StringUtils.isBlank(csvMetric.value)) {
            logger.trace("Found null csvMetric.value for entity {} and counter {}.",
                  resourceId, counterIdText);
            continue;
         }

         // Get all values for a specified metric
         String[] samples = csvMetric.value.split(",");
         // A missing instance becomes "", so every row has a non-null instance field.
         String instance = csvMetric.id.instance == null ? "" : csvMetric.id.instance.trim();

         // Sample n pairs with sampleInfo entries 2n and 2n+1. Example: sampleInfo
         // "20,t0,20,t1,20,t2" and value "5,7" yield rows for i = 0 and 2. At i = 4 the loop stops
         // because 4 / 2 is not below 2 samples.
         for (int i = 0; i < sampleInfo.length && i / 2 < samples.length; i = i + 2) {

            int samplingPeriod;
            try {
               samplingPeriod = Integer.valueOf(sampleInfo[i]);
            } catch (NumberFormatException e) {
               logger.trace("Found non-int sampling period {} while converting perf stats for entity {}",
                     sampleInfo[i], resourceId);
               // Only this sample is skipped; the rest of the counter's series is still converted.
               continue; // in this case unexpectedd data is found.
            }

            // Get the value and convert it to long since its unsigned.
            long sampleValue;
            try {
               sampleValue =  Long.valueOf(samples[i / 2]);
            } catch (NumberFormatException e) {
               // if value does not contain number then just skip it
               logger.trace("Found non-long sample value {} while converting perf stats for counter {} of entity {}.",
                     new Object[]{samples[i / 2], counterIdText, resourceId});
               continue; // in this case unexpected data is found.
            }

            // Row layout matches the documented free form fields: counterTextId, samplingPeriod,
            // timeStamp, value, instance. The timestamp stays the string the server sent.
            AnyPrimitive[] resultItem = new AnyPrimitive[5];
            resultItem[0] = new AnyPrimitive(counterIdText);
            resultItem[1] = new AnyPrimitive(Integer.valueOf(samplingPeriod));
            resultItem[2] = new AnyPrimitive(sampleInfo[i + 1]);
            resultItem[3] = new AnyPrimitive(Long.valueOf(sampleValue));
            resultItem[4] = new AnyPrimitive(instance);

            data.add(resultItem);
         }
      }

      if (data.size() == 0) {
         return EMPTY_PAYLOAD;
      }

      Payload20.Builder builder = new Payload20.Builder();
      // All counters and instances of the entity go into one free form data object tagged with the
      // category and resource id.
      builder.add(new FreeFormData(categoryId, resourceId, data));
      return builder.build();
   }

   private String getCounterTextIdByKey(int counterId) {
      return _counterIntIdToTextId.get(counterId);
   }

   /**
    * Receives a metric id array and builds a performance manager query spec for the entity and
    * the requested metrics. Only historical interval is supported. See
    * HISTORICAL_INTERVAL_DAILY, HISTORICAL_INTERVAL_WEEKLY.
    *
    * @param entityMoRef
    *           MoRef of the entity for which performance statistics will be collected.
    * @param metricIntIdsArr
    *           Array containing the counter identifiers.
    * @param historicalIntervalInSeconds
    *           The historical interval for the entities.
    * @param startTime
    *           Calendar instance, which determines the start of the query.
    *
    * @return querySpec instance ready to be used in PerformanceManager.queryStats method.
    *
    */
   private PerformanceManager.QuerySpec buildQuerySpec(ManagedObjectReference entityMoRef,
         int[] metricIntIdsArr, int historicalIntervalInSeconds, Calendar startTime) {

      // Create entity level performance query.
      PerformanceManager.QuerySpec spec = new PerformanceManager.QuerySpec();
      spec.intervalId = historicalIntervalInSeconds;
      spec.startTime = startTime;
      spec.format = "csv";
      spec.entity = entityMoRef;

      // Set the metric ids
      spec.metricId = new PerformanceManager.MetricId[metricIntIdsArr.length];
      for (int i = 0; i < metricIntIdsArr.length; i++) {
         // The "*" instance asks for every instance of the counter, not only the aggregate.
         spec.metricId[i] = new PerformanceManager.MetricId(metricIntIdsArr[i], "*");
      }

      return spec;
   }

   /**
    * Receives a metric id array and builds a realtime performance manager query spec for the
    * entity and the requested metrics.
    *
    * @param entityMoRef
    *           MoRef of the entity for which performance statistics will be collected.
    * @param metricIntIdsArr
    *           Array containing the counter identifiers.
    * @param intervalID
    *           identifier of the historical Interval
    * @param maxSample
    *           Max number of samples.
    *
    * @return querySpec instance ready to be used in PerformanceManager.queryStats method.
    *
    */
   private PerformanceManager.QuerySpec buildRealtimeQuerySpec(ManagedObjectReference entityMoRef,
         int[] metricIntIdsArr, int intervalID, int maxSample) {

      // Create entity level performance query.
      PerformanceManager.QuerySpec spec = new PerformanceManager.QuerySpec();
      // For realtime queries the caller passes REALTIME_SAMPLING_INTERVAL here, and maxSample
      // takes the place of a start time.
      spec.intervalId = intervalID;
      spec.maxSample = maxSample;
      spec.format = "csv";
      spec.entity = entityMoRef;

      // Set the metric ids
      spec.metricId = new PerformanceManager.MetricId[metricIntIdsArr.length];
      for (int i = 0; i < metricIntIdsArr.length; i++) {
         spec.metricId[i] = new PerformanceManager.MetricId(metricIntIdsArr[i], "*");
      }

      return spec;
   }

   /**
    * Based on the specified historical interval this method retrieves
    * the historical interval's sampling period.
    *
    * @param historicalInterval
    *           The history interval for which the identifier will be retrieved.
    *           HISTORICAL_INTERVAL_DAILY - looks up the interval with key 1
    *           HISTORICAL_INTERVAL_WEEKLY - looks up the interval with key 2
    *
    * @returns The identifier for the specified historical interval. This identifier is treated as
    * the interval period expressed in seconds, and is needed when a perf manager query is made.
    */
   private int convertHistoricalIntervalToIdentifierInSeconds(String historicalInterval) {

      // Only weekly is mapped explicitly; anything else falls back to the daily key.
      int keyToLookFor = HISTORICAL_INTERVAL_DAILY_KEY;
      if (historicalInterval.equalsIgnoreCase(HISTORICAL_INTERVAL_WEEKLY)) {
         keyToLookFor = HISTORICAL_INTERVAL_WEEKLY_KEY;
      }

      logger.debug("Looking for historical interval with key {} ({}) in order to get its sampling period.",
            keyToLookFor, historicalInterval);
      for (int i = 0; i < _historicalIntervals.length; i++) {
         if (_historicalIntervals[i].key == keyToLookFor) {
            // The interval's sampling period is returned as the query's intervalId.
            return _historicalIntervals[i].samplingPeriod;
         }
      }

      String exceptionMessage = String.format(
            "The list of historical intervals returend by the PerfomranceManager#getHistoricalInterval() does not contain element with key %d.",
            keyToLookFor);
      // Reached when the server reports no interval with that key, so such a query can't be built.
      throw new IllegalStateException(exceptionMessage);
   }

   /**
    *
    * Based on the specified historical interval this method retrieves
    * the timestemp from which the query sshould start.
    *
    * @param historicalInterval
    *           The history interval for which the start time will be retrieved.
    *
    * @returns Calendar instance configured as follows (with the default factory):
    *          1. In case of daily historical interval, start time is set to 1 day before current
    *          date.
    *          2. In case of weekly historical interval, start time is set to 7 days before current
    *          date.
    */
   private Calendar getStartTime(String historicalInterval) {
      return _startTimeFactory.getStartTime(historicalInterval);
   }

   /**
    * Method to be used in tests only. Returns the time factory used by the instance.
    */
   QuerySpecStartTimeFactory getStartTimeFactory() {
      return _startTimeFactory;
   }

   /**
    * Factory that defines the start of query.
    *
    */
   static class DefaultQuerySpecStartTimeFactory implements QuerySpecStartTimeFactory {

      @Override
      public Calendar getStartTime(String historicalInterval) {
         // Start is the current time in UTC minus one day, or minus seven for weekly. A call at
         // 10:00 UTC starts the query at 10:00 UTC one or seven days earlier. No end time is set.
         int amountInDays = -1;
         if (historicalInterval.equalsIgnoreCase(HISTORICAL_INTERVAL_WEEKLY)) {
            amountInDays = -7;
         }
         Calendar startTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
         startTime.add(Calendar.DAY_OF_MONTH, amountInDays);

         return startTime;
      }
   }

   /**
    * Factory for query start time.
    *
    */
   interface QuerySpecStartTimeFactory {

      Calendar getStartTime(String historicalInterval);
   }

   /**
    * Validate the list of counter text identifiers.
    * @param counterTextIdList should be at least one item and should not contain null or empty item.
    * @throws IllegalArgumentException if validation failed.
    */
   private void validateCounterTextIds(String[] counterTextIdList) {
      Validate.notNull(counterTextIdList, "counterTextIdList cannot be null.");
      Validate.isTrue(counterTextIdList.length > 0, "counterTextIdList cannot be empty.");
      for (int i = 0; i < counterTextIdList.length; i++) {
         // notEmpty rejects null and "" but lets whitespace-only ids through. Those never match a
         // counter and are dropped during conversion.
         Validate.notEmpty(counterTextIdList[i], "counterTextIdList cannot contain null or empty elements.");
      }
   }

   /**
    * Converts the counter text idntifiers to counter integer identifiers.
    * @param counterTextIdList
    *
    * @return integer array of counter identifiers these are used to create the PerfManager.QuerySpec
    * instance.
    */
   private int[] convertCounterTextIdsToCounterIds(String[] counterTextIdList) {
      logger.debug("create a list containing found counter keys.");
      List<Integer> resultList = new LinkedList<Integer>();
      // Input order is kept. Duplicate text ids produce duplicate integer ids, and unknown ids are
      // skipped.
      for (int i = 0; i < counterTextIdList.length; i++) {
         String counterTextId = counterTextIdList[i];
         if (_counterTextIdToIntId.containsKey(counterTextId)) {
            resultList.add(_counterTextIdToIntId.get(counterTextId));
         }
      }

      logger.debug("convert the List to int array");
      int[] result = new int[resultList.size()];
      for (int i = 0; i < resultList.size(); i++) {
         result[i] = resultList.get(i);
      }

      return result;
   }

   /**
    * Returns counter unique id as text.
    */
   private String getCounterTextId(PerformanceManager.CounterInfo counter) {
      // Builds group.name.rollup.stats.unit, the same format callers use in counterTextIdList,
      // e.g. disk.read.average.rate.kiloBytesPerSecond.
      String textId = String.format("%s.%s.%s.%s.%s", counter.groupInfo.key, counter.nameInfo.key, counter.rollupType, counter.statsType, counter.unitInfo.key);
      return textId;
   }

   /**
    * Validates the provided historical interval parameter.
    *
    * @param historicalInterval
    * @throws IllegalArgumentException if historical interval is not supported. See HISTORICAL_INTERVAL_DAILY,
    * HISTORICAL_INTERVAL_WEEKLY.
    */
   private void validateHistoricalInterval(String historicalInterval) {
      if (historicalInterval == null) {
         throw new NullPointerException("historicalInterval cannot be null.");
      }

      if (!(historicalInterval.equalsIgnoreCase(HISTORICAL_INTERVAL_DAILY) ||
            historicalInterval.equalsIgnoreCase(HISTORICAL_INTERVAL_WEEKLY))) {
         throw new IllegalArgumentException(HISTORICAL_INTERVAL_ILLEGAL_ARG_EXCEPTION_MESSAGE);
      }
   }
}
