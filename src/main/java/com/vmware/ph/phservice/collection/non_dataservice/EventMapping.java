/*
 * Maps an event query Response to a Payload20, bound from the manifest's eventMapping element
 * through JAXB. It looks up a per-query mapping by the response's query name and applies it to
 * each event in turn. When no mapping exists for the query, an empty payload is returned instead
 * of an error.
 */
package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.ph.phservice.cdf.Context;
import com.vmware.ph.phservice.cdf.Mapping;
import com.vmware.ph.phservice.collection.DataObjectMapping;
import com.vmware.ph.phservice.event.response.Response;
import com.vmware.vim.binding.vim.event.Event;
import com.vmware.vim.binding.vmodl.DataObject;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "eventMapping")
@XmlAccessorType(XmlAccessType.FIELD)
public class EventMapping implements Mapping<Response, Payload20> {

   private static Logger log = LoggerFactory.getLogger(EventMapping.class);

   /**
    * All mappings defined for individual {@link DataObject}s (e.g. {@link Event}s).
    */
   @XmlElement(name = "resultMappings")
   Map<String, DataObjectMapping> resultMappings = new HashMap<String, DataObjectMapping>();

   /**
    * Returns the live map, so changes made through it affect later map calls.
    */
   public Map<String, DataObjectMapping> getResultMappings() {
      return resultMappings;
   }

   @Override
   public Payload20 map(Response input, Context context) {
      // These checks run only when assertions are enabled; otherwise a null input fails on the
      // lookup below.
      assert input != null;
      assert context != null;

      // Keyed by query name; e.g. a response whose queryName has no entry in resultMappings takes
      // the empty-payload branch.
      Mapping<DataObject, Payload20> queryMap = resultMappings.get(input.queryName);
      if (queryMap == null) {
         /*
          * If we don't have a mapping for the query, just return an empty payload and carry on.
          */
         log.debug(
               "Skipping the '{}' query since missing a mapping tag. Hence returning empty payload.",
               input.queryName);
         return new Payload20.Builder().build();
      } else {
         Payload20.Builder payloadBuilder = new Payload20.Builder();
         // Each event is mapped in list order and its result added, so the payload holds one
         // mapped entry per event.
         for (Event e : input.events) {
            payloadBuilder.add(queryMap.map(e, context));
         }

         return payloadBuilder.build();
      }
   }
}
