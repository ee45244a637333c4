/*
 * JAXB binds an event filter element to this class. getEventFilterSpec turns it into an
 * EventFilterSpec, copying only the values that are set or non-empty. It always adds a time window
 * running from daysEventsOffset days ago up to now.
 */
package com.vmware.ph.phservice.event.request;

import com.vmware.vim.binding.vim.event.EventFilterSpec;
import com.vmware.vise.core.model.optional;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Encapsulates user parametrized {@link EventFilterSpec}.
 */
@XmlRootElement(name = "query")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class EventFilterSpecManifest {
   @optional
   public Boolean disableFullMessage;

   @XmlElement(name = "category")
   @optional
   private List<String> categories = new ArrayList<String>();

   @XmlElement(name = "tag")
   @optional
   private List<String> tags = new ArrayList<String>();

   @XmlElement(name = "eventTypeId")
   @optional
   private List<String> eventTypeIds = new ArrayList<String>();

   /**
    * This stays 7 unless the XML supplies the element.
    */
   @XmlElement(name = "daysEventsOffset")
   @optional
   private Integer daysEventsOffset = 7;

   public EventFilterSpec getEventFilterSpec() {
      EventFilterSpec efs = new EventFilterSpec();
      if (disableFullMessage != null) {
         efs.disableFullMessage = disableFullMessage;
      }
      // A null or empty list leaves the spec's field unset instead of setting an empty array.
      if (categories != null && categories.size() > 0) {
         efs.category = categories.toArray(new String[0]);
      }
      if (tags != null && tags.size() > 0) {
         efs.tag = tags.toArray(new String[0]);
      }
      if (eventTypeIds != null && eventTypeIds.size() > 0) {
         efs.eventTypeId = eventTypeIds.toArray(new String[0]);
      }

      // time restriction - start date is daysEventsOffset days ago
      Calendar startTime = Calendar.getInstance();
      // Example: with offset 7 and a call on the 10th at 14:00, the start is the 3rd at 14:00, in
      // the default time zone.
      startTime.add(Calendar.DATE, -daysEventsOffset);

      // TODO: make end date configurable
      Calendar endTime = Calendar.getInstance();
      // The end time is the moment of the call, taken by a separate getInstance after the start.
      efs.setTime(new EventFilterSpec.ByTime(startTime, endTime));
      return efs;
   }
}
