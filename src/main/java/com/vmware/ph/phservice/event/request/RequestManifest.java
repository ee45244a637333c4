package com.vmware.ph.phservice.event.request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

// TODO: this is where annotations break OO, consider defining this class' required behavior differently.
@XmlRootElement(name = "eventRequest")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class RequestManifest {

   /**
    * Each repeated "query" child becomes one entry; the list stays empty, not null, when there are
    * none.
    */
   @XmlElement(name = "query")
   private List<QueryManifest> queries = new ArrayList<QueryManifest>();


   /**
    * Obtains the list of event queries to perform.
    * @return {@link #queries}
    */
   public List<QueryManifest> getQueries() {
      // Returns the list itself, not a copy.
      return queries;
   }
}
