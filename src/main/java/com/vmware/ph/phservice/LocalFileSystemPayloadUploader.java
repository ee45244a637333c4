package com.vmware.ph.phservice;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat.serialization.rdf.CdfSequenceSerializerFactory;
import com.vmware.ph.client.api.commondataformat.serialization.rdf.RdfCdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.client.api.commondataformat20.types.Cdf20Json;
import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * An implementation of {@link PayloadUploader} uploading specified payloads to
 * the local file system. A location for the persistence needs to be specified
 * as a value for "cmc.target_payload_location" configuration parameter.
 * If "cmc.target_payload_location" is not specified, the uploader is not able
 * to process the provided payloads and it is not enabled.
 *
 * <p>The resources and free forms of a payload are written to a new .cdf
 * file, and each json of the payload to its own new .json file.
 *
 * <p>Example:
 * <pre>
 * Case 000:
 * "cmc.target_payload_location" not set =&gt;
 *    Local File System Payload Uploader is not enabled.
 *
 * Case001:
 * "cmc.target_payload_location" is "/tmp/file-system-uploader" =&gt;
 *    // "/tmp/file-system-uploader" is not a directory
 *    // "/tmp/file-system-uploader" will be created before uploading
 *
 * Case002:
 * "cmc.target_payload_location" is "directory" =&gt;
 *    // "directory" is an existing directory
 *    // "directory" existing content:
 *    //   "payload0000.cdf"
 *    //   "payload0001.cdf"
 *    //   "foo.bar"
 *    // The payload will be stored in a file named
 *    // "directory/payload0003.cdf".
 * </pre>
 */
public class LocalFileSystemPayloadUploader implements PayloadUploader {
   static final String PROP_TARGET_PAYLOAD_LOCATION = "cmc.target_payload_location";

   private final ConfigurationService configurationService;
   private final ExecutorService executorService;

   public LocalFileSystemPayloadUploader(
         ConfigurationService configurationService,
         ExecutorService vPxdExecutorService) {

      this.configurationService = configurationService;
      this.executorService = vPxdExecutorService;
   }

   @Override
   public boolean isEnabled() {
      String value = configurationService.getProperty(PROP_TARGET_PAYLOAD_LOCATION);

      return StringUtils.isNotBlank(value);
   }

   @Override
   public Future<?> upload(
         final Payload20 payload,
         final PayloadEnvelope envelope,
         final String uploadId) {

      // Checked at call time, so a missing location fails at once instead of through the Future.
      if (!isEnabled()) {
         throw new RuntimeException(LocalFileSystemPayloadUploader.class
               + " is not configured properly, it is not able to process "
               + "specified payload.");
      }

      // The location is read once here. Changing the property after this call does not affect this
      // upload.
      final File outputDirectory = new File(configurationService.getProperty(PROP_TARGET_PAYLOAD_LOCATION));

      // All writing runs on the given executor. The Future completes when every file is written or
      // an error ends the task.
      return executorService.submit(new Runnable() {
         @Override
         public void run() {
            OutputStream fileStream = null;
            RdfCdfSequenceSerializer serializer = null;

            try {
               // Creates the directory and any missing parents. Fails with IOException if the path
               // exists as a regular file.
               FileUtils.forceMkdir(outputDirectory);

               // Counts every entry in the directory, not only earlier payload files. With three
               // entries of any kind the file is payload0003.cdf.
               int fileCount = outputDirectory.list().length;

               File filename = new File(outputDirectory, String.format("payload%04d.cdf", fileCount));

               fileStream = new FileOutputStream(filename);
               try {
                  serializer = CdfSequenceSerializerFactory.createRdfCdfSequenceSerializer(fileStream);

                  // The .cdf file is written even when the payload has no resources or freeforms.
                  // Resources are written before freeforms.
                  for (Resource resource : payload.getResources()) {
                     serializer.write(resource);
                  }
                  for (FreeFormData freeForm : payload.getFreeforms()) {
                     serializer.write(freeForm);
                  }
               } finally {
                  // The serializer is closed before the stream beneath it.
                  if (serializer != null) {
                     serializer.close();
                  }
                  fileStream.close();
               }

               List<Cdf20Json> jsons = payload.getJsons();
               for (Cdf20Json cdf : jsons) {
                  // Json files continue the numbering after the .cdf. With three existing entries
                  // and two jsons they are payload0004.json and payload0005.json.
                  filename = new File(outputDirectory, String.format("payload%04d.json", ++fileCount));

                  try (PrintWriter out = new PrintWriter(filename)) {
                     out.println(cdf.asPrettyPrintedJson());
                  }
               }

            } catch (IOException e) {
               // Thrown inside the task, so the caller sees it wrapped in an ExecutionException
               // from Future.get.
               throw new RuntimeException(
                     "An exception occurred while trying " +
                                      "to save payload on the local file system.", e);
            }
         }
      });
   }
}
