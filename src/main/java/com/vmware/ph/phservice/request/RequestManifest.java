/*
 * JAXB binding for the request manifest root element, whose repeated query children unmarshal in
 * document order into QueryManifest entries; the list starts empty and the getter returns it
 * directly.
 */
package com.vmware.ph.phservice.request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "request")
@XmlAccessorType(XmlAccessType.FIELD)
public class RequestManifest {
   @XmlElement(name = "query")
   private List<QueryManifest> queries = new ArrayList<>();

   public List<QueryManifest> getQueries() {
      return queries;
   }
}
