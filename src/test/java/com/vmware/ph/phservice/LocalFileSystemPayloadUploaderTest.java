/*
 * Checks that LocalFileSystemPayloadUploader writes a mixed payload into a target folder.
 * Resources and free-form data all go into one RDF .cdf file, and each CDF 2.0 JSON object goes
 * into its own .json file. The test then parses the files back and checks their content. A second
 * case checks that upload throws straight away when the location function gives null. Each test
 * owns a one-thread executor, which the uploader runs its work on and which is shut down after
 * every test.
 */
package com.vmware.ph.phservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vmware.ph.client.api.commondataformat.serialization.rdf.RdfCdfSequenceSerializer;
import com.vmware.ph.client.api.commondataformat.types.FreeFormData;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.AnyPrimitive;
import com.vmware.ph.client.api.commondataformat.types.nontoplevel.RelatedResource;
import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.client.api.commondataformat20.types.Cdf20JsonObject;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.RDFNode;
import org.apache.jena.rdf.model.Statement;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalFileSystemPayloadUploaderTest {
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();
   /**
    * The uploader runs its work on this executor, and the test waits on the returned future. A new
    * executor is made for each test instance, so stop must shut it down or its thread stays alive.
    */
   private final ExecutorService executor = Executors.newSingleThreadExecutor();

   @After
   public void stop() {
      executor.shutdown();
   }

   @Test
   public void payloadIsWrittenAsRdfAndJsonFilesNumberedAfterExistingEntries() throws Exception {
      File target = tmp.newFolder("out");
      // An unrelated file already sits in the folder. It must survive the upload, and it shows
      // that payload numbering starts at 0001 beside it.
      new File(target, "foo.bar").createNewFile();
      // Two typed attributes (a long and a double) and one relation. Each one has to appear as its
      // own node in the RDF output.
      Resource host = new Resource("Host", "h1", new Resource.KeyValue[] {
            new Resource.KeyValue("cpus", new AnyPrimitive(8L)), new Resource.KeyValue("load", new AnyPrimitive(0.5)) },
            new RelatedResource[] { new RelatedResource("vc", "vc-1") });
      Resource vm = new Resource("Vm", "v1", new Resource.KeyValue[] {
            new Resource.KeyValue("name", new AnyPrimitive("vm 1")) }, null);
      // Two rows of free-form data. Their order is checked later through each row's INDEX
      // property.
      FreeFormData rows = new FreeFormData("perf", "h1", Arrays.asList(
            new AnyPrimitive[] { new AnyPrimitive("cpu"), new AnyPrimitive(10L) },
            new AnyPrimitive[] { new AnyPrimitive("mem"), new AnyPrimitive(20L) }));
      Payload20 payload = new Payload20.Builder().add(host).add(vm).add(rows)
            .add(new Cdf20JsonObject(new JSONObject("{\"a\":1}"))).add(new Cdf20JsonObject(new JSONObject("{\"b\":2}")))
            .build();

      // The location function ignores the name it is given and always returns the target folder.
      // get() blocks until the executor has finished writing, so the files exist before the
      // assertions run.
      new LocalFileSystemPayloadUploader(name -> target.getPath(), executor).upload(payload, null, "u").get();

      // One shared .cdf file holds all three CDF items, and each JSON object gets its own file.
      // All names use four-digit numbers in payload order, so the second JSON object ends up in
      // payload0003.json.
      assertEquals(List.of("foo.bar", "payload0001.cdf", "payload0002.json", "payload0003.json"),
            Arrays.stream(target.list()).sorted().toList());
      assertEquals(2, new JSONObject(java.nio.file.Files.readString(new File(target, "payload0003.json").toPath())).getInt("b"));

      Model model = ExampleFixture.readCdf(new File(target, "payload0001.cdf"));
      org.apache.jena.rdf.model.Resource hostNode = model.listSubjectsWithProperty(RdfCdfSequenceSerializer.ID, "h1").next();
      assertEquals("Host", hostNode.getProperty(RdfCdfSequenceSerializer.TYPE).getString());
      assertEquals(2, hostNode.listProperties(RdfCdfSequenceSerializer.ATTRIBUTE).toList().size());
      // The double 0.5 must be stored as a typed literal. A plain string "0.5" would not match
      // createTypedLiteral(0.5).
      assertTrue(model.contains(null, RdfCdfSequenceSerializer.VALUE, model.createTypedLiteral(0.5)));
      org.apache.jena.rdf.model.Resource relation = hostNode.getPropertyResourceValue(RdfCdfSequenceSerializer.RELATION);
      assertEquals("vc-1", relation.getProperty(RdfCdfSequenceSerializer.TARGET).getString());
      assertTrue(model.contains(null, RdfCdfSequenceSerializer.ID, "v1"));

      org.apache.jena.rdf.model.Resource freeForm = model.listSubjectsWithProperty(RdfCdfSequenceSerializer.CATEGORY, "perf").next();
      assertEquals("h1", freeForm.getProperty(RdfCdfSequenceSerializer.RESOURCE_ID).getString());
      // Rows are matched through their INDEX value and not through listing order. Index 0 must
      // hold the cpu/10 row and index 1 the mem/20 row.
      for (Statement row : freeForm.listProperties(RdfCdfSequenceSerializer.ROW).toList()) {
         List<RDFNode> values = row.getResource().getPropertyResourceValue(RdfCdfSequenceSerializer.VALUES)
               .as(org.apache.jena.rdf.model.RDFList.class).asJavaList();
         long index = row.getResource().getProperty(RdfCdfSequenceSerializer.INDEX).getLong();
         assertEquals(index == 0 ? "cpu" : "mem", values.get(0).asLiteral().getString());
         assertEquals(index == 0 ? 10L : 20L, values.get(1).asLiteral().getLong());
      }
   }

   @Test(expected = RuntimeException.class)
   public void uploadIsRefusedAtOnceWithoutTargetLocation() {
      // Nothing calls get() here, so the RuntimeException has to come from upload itself, before
      // any work is handed to the executor. The executor is null, which would fail if it were ever
      // used.
      new LocalFileSystemPayloadUploader(name -> null, null).upload(new Payload20.Builder().build(), null, "u");
   }
}
