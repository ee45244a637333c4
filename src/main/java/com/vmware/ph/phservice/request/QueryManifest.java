/*
 * JAXB binding for one query element of a request manifest. The name and maxResultCount come from
 * attributes, and an optional constraint element and zero or more propertySpec elements fill the
 * rest. Getters expose the bound values directly.
 */
package com.vmware.ph.phservice.request;

import com.vmware.vise.data.Constraint;
import com.vmware.vise.data.PropertySpec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "query")
@XmlAccessorType(XmlAccessType.FIELD)
public class QueryManifest {
   @XmlAttribute
   private String name;
   /**
    * Boxed Integer stays null when the attribute is absent.
    */
   @XmlAttribute
   private Integer maxResultCount;
   @XmlElements({@XmlElement(name = "constraint", type = Constraint.class)})
   private Constraint constraint;
   /**
    * Starts empty, so a query with no propertySpec elements returns an empty list.
    */
   @XmlElement(name = "propertySpec")
   private List<PropertySpec> propertySpecs = new ArrayList<>();

   public String getName() {
      return name;
   }
   public Integer getMaxResultCount() {
      return maxResultCount;
   }
   public Constraint getConstraint() {
      return constraint;
   }
   public List<PropertySpec> getPropertySpecs() {
      return propertySpecs;
   }
}
