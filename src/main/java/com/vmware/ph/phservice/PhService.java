/*
 * Runs one collection end to end. It checks that a target location and a manifest are configured,
 * parses the manifest and builds the collection context. It then drains the CDF collectors,
 * writing each payload through the uploader and waiting for it, and finally drains the file
 * collectors, copying each file into the target location. Both phases use the same manifest and
 * context in sequence, and errors that collectors report in their outcomes are only logged.
 */
package com.vmware.ph.phservice;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.phservice.cdf.CdfMappingParser;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.JaxbCdfMappingParser;
import com.vmware.ph.phservice.collection.Aggregators;
import com.vmware.ph.phservice.collection.DataServiceCdfCollector;
import com.vmware.ph.phservice.collection.MiscDataFileCollector;
import com.vmware.ph.phservice.collection.file.VsphereFileCollector;
import com.vmware.ph.phservice.collection.non_dataservice.ManagedObjectCollector;
import com.vmware.ph.phservice.collection.non_dataservice.SingletonVimVmodlContext;
import com.vmware.ph.phservice.collection.non_dataservice.VcEventCollector;
import com.vmware.ph.phservice.collection.non_dataservice.VcExtensionsCollector;
import com.vmware.ph.phservice.event.request.JaxbEventRequestParser;
import com.vmware.ph.phservice.request.JaxbRequestSpecParser;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The start of a collection, called by the host with its services: reads the manifest, runs
 * every collector on it and writes what they collect to the target payload location.
 */
public class PhService {
   private static final Logger log = LoggerFactory.getLogger(PhService.class);

   /**
    * Collector id stamped on every payload of this service; paired with the instance id it forms
    * the collector dimension.
    */
   static final String COLLECTOR_ID = "phservice";
   /**
    * Handed to the CDF collectors as their page size.
    */
   static final int PAGE_SIZE = 1000;

   private final ConfigurationService configurationService;
   private final DataService dataService;
   private final VcService vcService;
   private final ExecutorService executorService;
   private final ManifestContentProvider manifestContentProvider;
   private final InstanceIdProvider instanceIdProvider;

   public PhService(ConfigurationService configurationService, DataService dataService,
         VcService vcService, ExecutorService executorService,
         ManifestContentProvider manifestContentProvider, InstanceIdProvider instanceIdProvider) {
      this.configurationService = configurationService;
      this.dataService = dataService;
      this.vcService = vcService;
      this.executorService = executorService;
      this.manifestContentProvider = manifestContentProvider;
      this.instanceIdProvider = instanceIdProvider;
   }

   /**
    * Runs one collection. Errors that collectors report are logged and the collection goes on.
    *
    * @return false when nothing was collected: no target location or no manifest is configured
    * @throws InvalidManifestException when the manifest lacks an element a collector requires
    */
   public boolean collect() throws IOException, InterruptedException {
      PayloadUploader uploader = new LocalFileSystemPayloadUploader(configurationService, executorService);
      // Both checks come first, so a missing target property or manifest returns false before the
      // manifest is read.
      if (!uploader.isEnabled() || !manifestContentProvider.isEnabled()) {
         log.error("Nothing is collected: {} is not set or no manifest is provided.",
               LocalFileSystemPayloadUploader.PROP_TARGET_PAYLOAD_LOCATION);
         return false;
      }
      // A manifest that is not well-formed XML throws InvalidManifestException here, before any
      // collector runs.
      Document manifest = parseManifest(manifestContentProvider.getManifestContent());

      // the type context that the collectors' serializers and inventory views work with
      SingletonVimVmodlContext.getInstance().getVmodlContext();
      Collector collector = new Collector(COLLECTOR_ID, instanceIdProvider.readInstanceId());
      // A fresh random id per call, so payloads and perf-data ids of separate runs differ.
      String collectionId = UUID.randomUUID().toString();
      Context context = new ContextFactory(configurationService).createVcAwareContext(collector, collectionId, vcService);
      log.info("Collection {} started.", collectionId);

      CdfMappingParser mappingParser = new JaxbCdfMappingParser();
      // All four collectors share one mapping parser and are merged into one collector whose
      // outcomes the loop below walks.
      CdfCollector cdfCollector = Aggregators.cdf(Arrays.<CdfCollector>asList(
            new DataServiceCdfCollector(new JaxbRequestSpecParser(), mappingParser),
            new VcEventCollector(new JaxbEventRequestParser(), mappingParser),
            new VcExtensionsCollector(mappingParser),
            new ManagedObjectCollector(mappingParser)));
      // One envelope serves every payload of this run, since all carry the same collector.
      PayloadEnvelope envelope = new PayloadEnvelope(collector);
      for (CollectedPayload payload : cdfCollector.collect(manifest, dataService, vcService, context, PAGE_SIZE)) {
         logError(payload);
         try {
            // get() waits for each upload before the next payload is taken, so payloads are
            // written one at a time; an interrupt while waiting ends collect with
            // InterruptedException.
            uploader.upload(payload.getPayload(), envelope, collectionId).get();
         } catch (ExecutionException e) {
            // A failed write is logged with its underlying cause, and the loop moves on to the
            // next payload.
            log.error("Failed to write a payload.", e.getCause());
         }
      }

      FileCollector fileCollector = Aggregators.file(Arrays.<FileCollector>asList(
            new MiscDataFileCollector(), new VsphereFileCollector(configurationService)));
      // copyFileToDirectory keeps each file's name, so a file with a name already present in the
      // directory overwrites it.
      File targetLocation = new File(configurationService.getProperty(LocalFileSystemPayloadUploader.PROP_TARGET_PAYLOAD_LOCATION));
      for (CollectedFile file : fileCollector.collect(manifest, dataService, vcService, context)) {
         logError(file);
         // An outcome may carry only an error and no file; such outcomes are logged and disposed
         // but not copied.
         if (file.getFile() != null) {
            FileUtils.copyFileToDirectory(file.getFile(), targetLocation);
         }
         // dispose runs for every outcome, with or without a file, after its copy.
         file.dispose();
      }
      log.info("Collection {} done.", collectionId);
      return true;
   }

   private void logError(ContainsErrorInfo outcome) {
      if (outcome.getError() != null) {
         // SLF4J fills the one placeholder with the word, and logs the error, the last argument,
         // with its stack trace.
         log.error("A collector reported a {} error.", outcome.hasFatalError() ? "fatal" : "transient",
               outcome.getError());
      }
   }

   private static Document parseManifest(String content) throws IOException {
      try {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // Namespace awareness keeps the namespace URIs of manifest elements.
         factory.setNamespaceAware(true);
         return factory.newDocumentBuilder().parse(new InputSource(new StringReader(content)));
      } catch (ParserConfigurationException | SAXException e) {
         // Parser setup and parse errors both surface as the unchecked InvalidManifestException;
         // an IOException from reading passes through as declared.
         throw new InvalidManifestException("The manifest is not well-formed XML: " + e.getMessage(), e);
      }
   }
}
