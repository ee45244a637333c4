/*
 * Parses a dotted version into int parts once and orders versions by those parts; toString returns
 * the text as given.
 */
package com.vmware.ph;

/**
 * A dotted product version such as "6.7.0". Versions compare part by part as numbers, a missing
 * part counting as 0, so "4.1.0" &lt; "5.0.0" &lt; "5.5.0" &lt; "6.7.0" and "5.0" equals "5.0.0".
 */
public final class ProductVersion implements Comparable<ProductVersion> {
   private final String version;
   private final int[] parts;

   public ProductVersion(String version) {
      this.version = version;
      String[] split = version.trim().split("\\.");
      parts = new int[split.length];
      for (int i = 0; i < split.length; i++) {
         // A part that is not a decimal integer, such as "7a", throws NumberFormatException.
         parts[i] = Integer.parseInt(split[i]);
      }
   }

   @Override
   public int compareTo(ProductVersion other) {
      // Runs to the longer length, so "5.0" against "5.0.1" compares 0 with 1 at the third part
      // and is negative.
      for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
         int diff = Integer.compare(part(i), other.part(i));
         if (diff != 0) {
            return diff;
         }
      }
      return 0;
   }

   private int part(int i) {
      return i < parts.length ? parts[i] : 0;
   }

   @Override
   public String toString() {
      return version;
   }
}
