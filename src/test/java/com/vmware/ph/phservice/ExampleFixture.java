/*
 * Shared test setup built on the example files under stubs/example. It wires an inventory file
 * into the same provider and service classes the main code uses: InventoryVcServer serves the
 * inventory as the connection, which is wrapped in a VimContext, a VimContextVcClientProviderImpl
 * and a VcServiceImpl. Further helpers parse manifests, pull resources and attributes out of
 * collected payloads, and load CDF output as an RDF model.
 */
package com.vmware.ph.phservice;

import com.vmware.ph.client.api.commondataformat.dimensions.Collector;
import com.vmware.ph.client.api.commondataformat.types.Resource;
import com.vmware.ph.example.InventoryVcServer;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.collection.non_dataservice.SingletonVimVmodlContext;
import com.vmware.ph.phservice.provider.vimcommon.VimContext;
import com.vmware.ph.phservice.provider.vimcommon.VimContextVcClientProviderImpl;
import com.vmware.ph.phservice.viseimpl.vim.commons.vcservice.VcServiceImpl;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.jena.rdf.model.Model;
import org.apache.jena.rdf.model.ModelFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/** The example inputs of stubs/ as the tests use them. */
public final class ExampleFixture {
   public static final File DIR = new File("stubs/example");
   public static final File INVENTORY = new File(DIR, "inventory.json");
   public static final String VC_GUID = "7b2c1f4e-90aa-4c1e-8d6b-3f2a1c5e9d01";

   static {
      // Runs when the class loads, so the VIM VMODL context exists before any test uses VMODL
      // types.
      SingletonVimVmodlContext.getInstance().getVmodlContext();
   }

   public static VimContextVcClientProviderImpl vcClientProvider() throws Exception {
      // Each call builds a new server from the inventory file, so tests don't share one instance.
      return new VimContextVcClientProviderImpl(new VimContext(new InventoryVcServer(INVENTORY)));
   }

   public static VcServiceImpl vcService() throws Exception {
      return new VcServiceImpl(vcClientProvider());
   }

   public static Context context(VcService vcService) {
      // The property lookup always answers null, so no load override applies and both load values
      // are measured.
      return new ContextFactory(name -> null).createVcAwareContext(new Collector("test", "1"), "c1", vcService);
   }

   public static Document manifest(String xml) throws Exception {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Namespace-aware parsing keeps the element namespaces that JAXB matches manifest elements
      // against.
      factory.setNamespaceAware(true);
      return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
   }

   public static Document exampleManifest() throws Exception {
      return manifest(FileUtils.readFileToString(new File(DIR, "manifest.xml"), "UTF-8"));
   }

   public static List<Resource> resources(Iterable<CollectedPayload> payloads) {
      List<Resource> result = new ArrayList<>();
      for (CollectedPayload payload : payloads) {
         // Resources are gathered in payload order.
         result.addAll(payload.getPayload().getResources());
      }
      return result;
   }

   public static List<String> ids(List<Resource> resources, String type) {
      List<String> result = new ArrayList<>();
      for (Resource resource : resources) {
         // Resource order is kept, and ids of other types are skipped.
         if (resource.getType().equals(type)) {
            result.add(resource.getId());
         }
      }
      return result;
   }

   public static Object attribute(Resource resource, String key) {
      // The first attribute with the key wins; null means the resource has no such attribute.
      for (Resource.KeyValue attribute : resource.getAttributes()) {
         if (attribute.getKey().equals(key)) {
            return attribute.getValue().getValue();
         }
      }
      return null;
   }

   public static Model readCdf(File... files) throws Exception {
      Model model = ModelFactory.createDefaultModel();
      for (File file : files) {
         try (InputStream in = new FileInputStream(file)) {
            // Every file is read as RDF/XML into the one model, so their statements merge.
            model.read(in, null, "RDF/XML");
         }
      }
      return model;
   }
}
