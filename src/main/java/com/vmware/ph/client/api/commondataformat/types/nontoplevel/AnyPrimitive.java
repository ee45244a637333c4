/*
 * Wraps one long, double or String as an Object, boxed by whichever constructor is chosen;
 * equality, hash and text all come from that boxed value.
 */
package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

import java.util.Objects;

/**
 * A whole number, a floating point number or a text.
 */
public final class AnyPrimitive {
   private final Object value;

   public AnyPrimitive(long value) {
      this.value = value;
   }

   public AnyPrimitive(double value) {
      this.value = value;
   }

   public AnyPrimitive(String value) {
      this.value = value;
   }

   /** A Long, a Double or a String. */
   public Object getValue() {
      return value;
   }

   @Override
   public boolean equals(Object obj) {
      // A Long never equals a Double, so new AnyPrimitive(1L) and new AnyPrimitive(1.0) are
      // unequal.
      return obj instanceof AnyPrimitive && Objects.equals(value, ((AnyPrimitive) obj).value);
   }

   @Override
   public int hashCode() {
      return Objects.hashCode(value);
   }

   @Override
   public String toString() {
      return String.valueOf(value);
   }
}
