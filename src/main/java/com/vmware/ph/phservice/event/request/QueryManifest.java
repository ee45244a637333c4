/*
 * JAXB binds one query element to this class. Name and maxResultCount come from attributes, and
 * the nested elements map to an Aggregation and an EventFilterSpecManifest. There are only
 * getters, so values come solely from unmarshalling.
 */
package com.vmware.ph.phservice.event.request;

import com.vmware.vise.core.model.optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "query")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class QueryManifest {

   @XmlAttribute
   private String name;

   /**
    * This is an Integer, so a missing attribute yields null rather than 0.
    */
   @XmlAttribute
   private Integer maxResultCount;

   @XmlElement(name = "aggregation")
   @optional
   private Aggregation aggregation;

   /**
    * Unlike aggregation, this field carries no optional marker.
    */
   @XmlElement(name = "eventFilterSpec")
   private EventFilterSpecManifest eventFilterSpec;

   public String getName() {
      return name;
   }

   public Integer getMaxResultCount() {
      return maxResultCount;
   }

   public Aggregation getAggregation() {
      return aggregation;
   }

   public EventFilterSpecManifest getEventFilterSpecManifest() {
      return eventFilterSpec;
   }
}
