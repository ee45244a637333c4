/*
 * Stand-in for the management server, written for this project: a whole server can't be had
 * here. It answers from one JSON inventory file, in memory.
 */
package com.vmware.ph.example;

import com.vmware.ph.phservice.provider.vimcommon.vc.VcClient;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.Capability;
import com.vmware.vim.binding.vim.ElementDescription;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vim.HistoricalInterval;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.PerformanceManager;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vim.event.EventFilterSpec;
import com.vmware.vim.binding.vim.event.EventHistoryCollector;
import com.vmware.vim.binding.vim.event.EventManager;
import com.vmware.vim.binding.vim.fault.HostConfigFault;
import com.vmware.vim.binding.vim.host.ConfigInfo;
import com.vmware.vim.binding.vim.host.ConfigManager;
import com.vmware.vim.binding.vim.host.NetCapabilities;
import com.vmware.vim.binding.vim.host.NetworkInfo;
import com.vmware.vim.binding.vim.host.NetworkSystem;
import com.vmware.vim.binding.vim.host.Summary;
import com.vmware.vim.binding.vim.host.VirtualNic;
import com.vmware.vim.binding.vim.host.VirtualNicManager;
import com.vmware.vim.binding.vim.view.ContainerView;
import com.vmware.vim.binding.vim.view.ViewManager;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.Future;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The inventory holds: "about" (version, instanceUuid, serviceUrl), "capability", "hosts" (moId,
 * name, version, uuid, sslThumbprint, certificate as base64 DER, usesServiceConsole, nics with key,
 * device and management), "events", "extensions", "perfCounters", "historicalIntervals" and
 * "perfSamples" (entity, counter, instance, interval, timestamp, value).
 */
public class InventoryVcServer implements VcClient {
   private final JSONObject inventory;
   private final String serverGuid;
   private final ServiceInstanceContent content;
   private final Map<ManagedObjectReference, ManagedObject> objects = new ConcurrentHashMap<>();
   private final AtomicInteger sessions = new AtomicInteger();

   public InventoryVcServer(File inventoryFile) throws IOException {
      inventory = new JSONObject(FileUtils.readFileToString(inventoryFile, StandardCharsets.UTF_8));
      JSONObject about = inventory.getJSONObject("about");
      serverGuid = about.getString("instanceUuid");
      content = new ServiceInstanceContent(new AboutInfo(about.getString("version"), serverGuid),
            ref("Folder", "group-d1"), register(new Views()), register(new Events()),
            register(new Extensions()), register(new Perf()));
      register(new Instance());
      for (Object host : inventory.getJSONArray("hosts")) {
         register(new Host((JSONObject) host));
      }
   }

   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      return content;
   }

   @Override
   public URI getServiceUri() {
      return URI.create(inventory.getJSONObject("about").getString("serviceUrl"));
   }

   @Override
   public ManagedObject createMo(ManagedObjectReference moRef) {
      return objects.get(moRef);
   }

   private ManagedObjectReference register(ManagedObject mo) {
      objects.put(mo._getRef(), mo);
      return mo._getRef();
   }

   private ManagedObjectReference ref(String type, String value) {
      return new ManagedObjectReference(type, value, serverGuid);
   }

   private static Calendar time(String isoTime) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(Instant.parse(isoTime).toEpochMilli());
      return calendar;
   }

   private abstract class Mo implements ManagedObject {
      private final ManagedObjectReference ref;

      Mo(String type, String value) {
         ref = ref(type, value);
      }

      @Override
      public ManagedObjectReference _getRef() {
         return ref;
      }
   }

   private class Instance extends Mo implements ServiceInstance {
      Instance() {
         super("ServiceInstance", "ServiceInstance");
      }

      @Override
      public ServiceInstanceContent getContent() {
         return content;
      }

      @Override
      public Capability getCapability() {
         JSONObject json = inventory.getJSONObject("capability");
         Capability capability = new Capability();
         // Only these two flags come from the inventory, and every other Capability field keeps
         // its default, while a vSphere server reports them all.
         capability.provisioningSupported = json.optBoolean("provisioningSupported");
         capability.multiHostSupported = json.optBoolean("multiHostSupported");
         return capability;
      }
   }

   private class Extensions extends Mo implements ExtensionManager {
      Extensions() {
         super("ExtensionManager", "ExtensionManager");
      }

      @Override
      public Extension[] getExtensionList() {
         List<Extension> result = new ArrayList<>();
         for (Object o : inventory.getJSONArray("extensions")) {
            JSONObject json = (JSONObject) o;
            result.add(new Extension(json.getString("key"), json.getString("version"), json.optString("company", null)));
         }
         return result.toArray(new Extension[0]);
      }
   }

   private class Events extends Mo implements EventManager {
      Events() {
         super("EventManager", "EventManager");
      }

      /** A collector of the events inside the filter's time window, of its types and categories. */
      @Override
      public ManagedObjectReference createCollector(EventFilterSpec filter) {
         List<Event> selected = new ArrayList<>();
         for (Object o : inventory.getJSONArray("events")) {
            JSONObject json = (JSONObject) o;
            Event event = new Event();
            event.key = json.getInt("key");
            event.eventTypeId = json.getString("eventTypeId");
            event.category = json.getString("category");
            event.createdTime = time(json.getString("createdTime"));
            event.userName = json.optString("userName", null);
            event.fullFormattedMessage = json.optString("fullFormattedMessage", null);
            // Only the time window, event type ids and categories narrow the selection here; other
            // EventFilterSpec criteria such as entity or userName are ignored, whereas vSphere
            // applies them too.
            if (filter.getTime() != null && (event.createdTime.before(filter.getTime().beginTime)
                  || event.createdTime.after(filter.getTime().endTime))) {
               continue;
            }
            if ((filter.eventTypeId == null || Arrays.asList(filter.eventTypeId).contains(event.eventTypeId))
                  && (filter.category == null || Arrays.asList(filter.category).contains(event.category))) {
               selected.add(event);
            }
         }
         return register(new EventCollector(selected));
      }
   }

   private class EventCollector extends Mo implements EventHistoryCollector {
      private final List<Event> events;
      private int position;

      EventCollector(List<Event> events) {
         super("EventHistoryCollector", "session[" + sessions.incrementAndGet() + "]");
         this.events = events;
      }

      @Override
      public synchronized Event[] readNext(int maxCount) {
         if (position >= events.size()) {
            return null;
         }
         int end = Math.min(events.size(), position + maxCount);
         Event[] page = events.subList(position, end).toArray(new Event[0]);
         position = end;
         return page;
      }

      @Override
      public void remove() {
         objects.remove(_getRef());
      }
   }

   private class Views extends Mo implements ViewManager {
      Views() {
         super("ViewManager", "ViewManager");
      }

      /** A view of the hosts, when the type names include HostSystem. */
      @Override
      public ManagedObjectReference createContainerView(ManagedObjectReference container, TypeName[] type,
            boolean recursive) {
         List<String> typeNames = new ArrayList<>();
         for (TypeName name : type) {
            typeNames.add(name.getName());
         }
         // container and recursive are not read, so every inventory host is listed, whereas
         // vSphere limits a container view to objects inside the given container and searches
         // nested containers only when recursive is true.
         List<ManagedObjectReference> view = new ArrayList<>();
         for (Object host : inventory.getJSONArray("hosts")) {
            ManagedObjectReference hostRef = ref("HostSystem", ((JSONObject) host).getString("moId"));
            if (typeNames.contains(hostRef.getType())) {
               view.add(hostRef);
            }
         }
         return register(new View(view.toArray(new ManagedObjectReference[0])));
      }

      @Override
      public void createContainerView(ManagedObjectReference container, TypeName[] type, boolean recursive,
            Future<ManagedObjectReference> result) {
         result.set(createContainerView(container, type, recursive));
      }
   }

   private class View extends Mo implements ContainerView {
      private final ManagedObjectReference[] view;

      View(ManagedObjectReference[] view) {
         super("ContainerView", "session[" + sessions.incrementAndGet() + "]");
         this.view = view;
      }

      @Override
      public ManagedObjectReference[] getView() {
         return view;
      }

      @Override
      public void getView(Future<ManagedObjectReference[]> result) {
         result.set(view);
      }
   }

   private class Host extends Mo implements HostSystem {
      private final JSONObject json;
      private final VirtualNic[] nics;
      private final ConfigManager configManager;

      Host(JSONObject json) {
         super("HostSystem", json.getString("moId"));
         this.json = json;
         List<VirtualNic> list = new ArrayList<>();
         for (Object nic : json.getJSONArray("nics")) {
            list.add(new VirtualNic(((JSONObject) nic).getString("key"), ((JSONObject) nic).getString("device")));
         }
         nics = list.toArray(new VirtualNic[0]);
         configManager = new ConfigManager(register(new NicManager(this)), register(new Network(this)));
      }

      @Override
      public Summary getSummary() {
         return new Summary(new Summary.HardwareSummary(json.getString("uuid")),
               new Summary.ConfigSummary(json.getString("name"), json.getString("sslThumbprint")));
      }

      @Override
      public void getSummary(Future<Summary> result) {
         result.set(getSummary());
      }

      @Override
      public ConfigInfo getConfig() {
         return new ConfigInfo(new AboutInfo(json.getString("version"), json.getString("uuid")),
               new NetworkInfo(json.getBoolean("usesServiceConsole") ? nics : null),
               Base64.getDecoder().decode(json.getString("certificate")));
      }

      @Override
      public ConfigManager getConfigManager() {
         return configManager;
      }
   }

   private class NicManager extends Mo implements VirtualNicManager {
      private final Host host;

      NicManager(Host host) {
         super("HostVirtualNicManager", "virtualNicManager-" + host.json.getString("moId"));
         this.host = host;
      }

      /** All NICs are candidates; those marked for the type are selected. */
      @Override
      public NetConfig queryNetConfig(String nicType) {
         List<String> selected = new ArrayList<>();
         for (Object nic : host.json.getJSONArray("nics")) {
            JSONObject json = (JSONObject) nic;
            if (!json.has(nicType)) {
               throw new HostConfigFault("Unknown NIC type " + nicType);
            }
            if (json.getBoolean(nicType)) {
               selected.add(json.getString("key"));
            }
         }
         return new NetConfig(host.nics, selected.toArray(new String[0]));
      }
   }

   private class Network extends Mo implements NetworkSystem {
      private final Host host;

      Network(Host host) {
         super("HostNetworkSystem", "networkSystem-" + host.json.getString("moId"));
         this.host = host;
      }

      @Override
      public NetCapabilities getCapabilities() {
         return new NetCapabilities(host.json.getBoolean("usesServiceConsole"));
      }
   }

   private class Perf extends Mo implements PerformanceManager {
      Perf() {
         super("PerformanceManager", "PerfMgr");
      }

      @Override
      public CounterInfo[] getPerfCounter() {
         List<CounterInfo> result = new ArrayList<>();
         for (Object o : inventory.getJSONArray("perfCounters")) {
            JSONObject json = (JSONObject) o;
            CounterInfo counter = new CounterInfo();
            counter.key = json.getInt("key");
            counter.groupInfo = new ElementDescription(json.getString("group"));
            counter.nameInfo = new ElementDescription(json.getString("name"));
            counter.unitInfo = new ElementDescription(json.getString("unit"));
            counter.rollupType = json.getString("rollupType");
            counter.statsType = json.getString("statsType");
            result.add(counter);
         }
         return result.toArray(new CounterInfo[0]);
      }

      @Override
      public HistoricalInterval[] getHistoricalInterval() {
         List<HistoricalInterval> result = new ArrayList<>();
         for (Object o : inventory.getJSONArray("historicalIntervals")) {
            result.add(new HistoricalInterval(((JSONObject) o).getInt("key"), ((JSONObject) o).getInt("samplingPeriod")));
         }
         return result.toArray(new HistoricalInterval[0]);
      }

      /**
       * The stored samples of the spec's entity, counters and interval, from its start time on;
       * of the newest maxSample times when maxSample is set. One CSV metric per spec with samples,
       * "-1" standing for a time a series has no sample at.
       */
      @Override
      public EntityMetricBase[] queryStats(QuerySpec[] querySpecs) {
         List<EntityMetricBase> result = new ArrayList<>();
         for (QuerySpec spec : querySpecs) {
            Map<String, Map<String, String>> series = new LinkedHashMap<>();
            TreeSet<String> times = new TreeSet<>();
            for (Object o : inventory.getJSONArray("perfSamples")) {
               JSONObject sample = (JSONObject) o;
               String timestamp = sample.getString("timestamp");
               // The spec's endTime is not read, so samples after it are still returned, whereas
               // vSphere stops at endTime.
               if (sample.getString("entity").equals(spec.entity.getValue()) && sample.getInt("interval") == spec.intervalId
                     && (spec.startTime == null || !time(timestamp).before(spec.startTime)) && requested(spec, sample)) {
                  series.computeIfAbsent(sample.getInt("counter") + "|" + sample.getString("instance"), k -> new LinkedHashMap<>())
                        .put(timestamp, String.valueOf(sample.getLong("value")));
                  times.add(timestamp);
               }
            }
            List<String> kept = new ArrayList<>(times);
            if (spec.maxSample != null && kept.size() > spec.maxSample) {
               kept = kept.subList(kept.size() - spec.maxSample, kept.size());
            }
            if (kept.isEmpty()) {
               continue;
            }
            // A CSV metric is built whatever the spec's format says, while vSphere returns CSV
            // metrics only when the csv format is asked for.
            EntityMetricCSV metric = new EntityMetricCSV();
            metric.entity = spec.entity;
            List<String> sampleInfo = new ArrayList<>();
            for (String t : kept) {
               sampleInfo.add(spec.intervalId + "," + t);
            }
            metric.sampleInfoCSV = String.join(",", sampleInfo);
            List<MetricSeriesCSV> values = new ArrayList<>();
            for (Map.Entry<String, Map<String, String>> entry : series.entrySet()) {
               MetricSeriesCSV csv = new MetricSeriesCSV();
               String[] key = entry.getKey().split("\\|", 2);
               csv.id = new MetricId(Integer.parseInt(key[0]), key[1]);
               List<String> samples = new ArrayList<>();
               for (String t : kept) {
                  samples.add(entry.getValue().getOrDefault(t, "-1"));
               }
               csv.value = String.join(",", samples);
               values.add(csv);
            }
            metric.value = values.toArray(new MetricSeriesCSV[0]);
            result.add(metric);
         }
         return result.toArray(new EntityMetricBase[0]);
      }

      private boolean requested(QuerySpec spec, JSONObject sample) {
         for (MetricId id : spec.metricId) {
            if (id.counterId == sample.getInt("counter")
                  && ("*".equals(id.instance) || id.instance.equals(sample.getString("instance")))) {
               return true;
            }
         }
         return false;
      }
   }
}
