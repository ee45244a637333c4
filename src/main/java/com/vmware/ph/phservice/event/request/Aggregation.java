/*
 * JAXB binds an aggregation element to this class: a function name plus argument strings taken
 * from repeated "arg" elements. Both are marked optional, and the getters return the fields as
 * JAXB left them.
 */
package com.vmware.ph.phservice.event.request;

import com.vmware.vise.core.model.optional;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "query")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class Aggregation {

   @optional
   public String function;

   @XmlElement(name = "arg")
   @optional
   private List<String> args = new ArrayList<String>();

   public String getFunction() {
      return function;
   }

   public List<String> getArguments() {
      return args;
   }
}
