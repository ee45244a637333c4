/*
 * Groups JAXB helper types used when reading mappings from the manifest.
 */
package com.vmware.ph.phservice.cdf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;

public final class Mappings {

   /**
    * Holds one mapping element of any mapping class, so that a map value in the manifest can be
    * any mapping.
    */
   @XmlAccessorType(XmlAccessType.FIELD)
   public static class Wrapper<T> {
      /**
       * Lax mode turns a child element of a class known to the context into that object; an
       * unknown element stays a DOM Element, and no child leaves null.
       */
      @XmlAnyElement(lax = true)
      T value;

      public T getValue() {
         return value;
      }

      @Override
      public boolean equals(Object obj) {
         return obj instanceof Wrapper && java.util.Objects.equals(value, ((Wrapper<?>) obj).value);
      }

      @Override
      public int hashCode() {
         return java.util.Objects.hashCode(value);
      }

      @Override
      public String toString() {
         return String.valueOf(value);
      }
   }
}
