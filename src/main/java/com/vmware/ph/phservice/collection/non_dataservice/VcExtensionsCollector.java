/*
 * Collects the list of vCenter extensions as a single payload. The public collect looks up the
 * optional extensionMapping element and treats an absent or empty one as the collector being off,
 * returning an empty list. Otherwise it parses the element into a mapping and returns a one-item
 * list. The package-level collect fetches the extensions through the ExtensionManager and maps
 * each one with a context that also holds the vCenter service GUID. A RuntimeFault or
 * RemoteException becomes a transient error instead of a payload.
 */
package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.CdfCollector;
import com.vmware.ph.phservice.CollectedPayload;
import com.vmware.ph.phservice.ManifestUtils;
import com.vmware.ph.phservice.cdf.CdfMappingParser;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.Mapping;
import com.vmware.vim.binding.vim.Extension;
import com.vmware.vim.binding.vim.ExtensionManager;
import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.vmomi.client.exception.RemoteException;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collections;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class VcExtensionsCollector implements CdfCollector {

   private static final String ERROR_READING_EXTENSIONS = "Error while retrieving VC extension information.";

   private static final Logger log = LoggerFactory.getLogger(VcExtensionsCollector.class);
   /**
    * The name of the mapping element.
    */
   private static final String EXTENSION_MAPPING_ELEMENT_NAME = "extensionMapping";

   /**
    * Start of the info log messages; each use appends the reason the collector is off.
    */
   private static final String COLLECTOR_IS_TURNED_OFF_MSG = "VC extension collector is turned off"
         + " in the";

   private final CdfMappingParser _mappingParser;

   /**
    * Construct VC Extension Collector instance.
    *
    * @param mappingParser  Parser for extension mapping
    */
   public VcExtensionsCollector(CdfMappingParser mappingParser) {
      _mappingParser = mappingParser;
   }

   @Override
   public Iterable<CollectedPayload> collect(Document manifest,
         DataService dataService, VcService vcService, Context context,
         int pageSize) {
      Validate.notNull(manifest, "manifest is required.");
      Validate.notNull(vcService, "vcService is required.");

      Element mappingElement = ManifestUtils.findOptionalElement(manifest,
            EXTENSION_MAPPING_ELEMENT_NAME);
      if (mappingElement == null) {
         log.info(COLLECTOR_IS_TURNED_OFF_MSG + ", {} element does not exist.",
               EXTENSION_MAPPING_ELEMENT_NAME);
         return Collections.emptyList();
      }

      NodeList children = mappingElement.getChildNodes();
      // Empty means no child nodes at all, or a single child whose trimmed text is empty, such as
      // whitespace between the tags.
      if (children.getLength() == 0 || (children.getLength() == 1
            && mappingElement.getTextContent() != null
            && "".equals(mappingElement.getTextContent().trim()))) {
         log.info(COLLECTOR_IS_TURNED_OFF_MSG + ", {} element is empty.", EXTENSION_MAPPING_ELEMENT_NAME);
         return Collections.emptyList();
      }

      // The parsed mapping is applied to each Extension, so it is typed on DataObject.
      Mapping<DataObject, Payload20> extensionMapping =
            _mappingParser.parse(mappingElement);

      // One entry, holding either the payload for all extensions or the transient error.
      return Collections.singletonList(
            collect(extensionMapping, vcService, context));
   }

   /**
    * Does the reading once the mapping is parsed; the asserts take effect only when assertions are
    * enabled.
    */
   CollectedPayload collect(Mapping<DataObject, Payload20> extensionMapping,
         VcService vcService, Context context) {
      assert extensionMapping != null;
      assert vcService != null;
      log.debug("Start collecting extension information for VC url = {}  guid = {}",
            vcService.getServiceUrl(), vcService.getServiceGuid());
      // Each extension is mapped with this Context, built from the caller's context plus
      // vc.serviceGuid.
      Context extensionContext = new Context(context);
      extensionContext.put("vc.serviceGuid", vcService.getServiceGuid());
      Payload20.Builder extensionsPayload = new Payload20.Builder();

      CollectedPayload.Builder collectedData = new CollectedPayload.Builder();
      try {
         Extension[] extensions = getExtensionList(vcService);
         // A null list, as returned when the ExtensionManager cannot be resolved, gives a payload
         // with no extension entries.
         extensions = (extensions == null) ? new Extension[0] : extensions;
         for (Extension extension : extensions) {
            if (extension == null)
               continue;
            log.trace("Mapping extension {} to Payload", extension.getKey());
            Payload20 currentExtensionPayload = extensionMapping.map(extension,
                  extensionContext);
            // Results gather in one builder, so every extension ends up in the same payload.
            extensionsPayload.add(currentExtensionPayload);
         }
         collectedData.setPayload(extensionsPayload.build());
      } catch (RuntimeFault e) {
         log.error(ERROR_READING_EXTENSIONS, e);
         collectedData.setTransientError(e);
      } catch (RemoteException e) {
         log.error(ERROR_READING_EXTENSIONS, e);
         collectedData.setTransientError(e);
      }
      return collectedData.build();
   }

   /**
    * Resolves the ExtensionManager from the service instance content and reads its extension list;
    * returns null if the managed object lookup gives null.
    */
   private Extension[] getExtensionList(VcService vcService) {
      ManagedObjectReference extensionManagerMoRef = vcService.getServiceInstanceContent().getExtensionManager();
      ExtensionManager em = (ExtensionManager) vcService.getManagedObject(extensionManagerMoRef);
      if (em == null) {
         log.warn("getManagedObject returned null for moRef {}.", extensionManagerMoRef);
         return null;
      }
      return em.getExtensionList();
   }
}
