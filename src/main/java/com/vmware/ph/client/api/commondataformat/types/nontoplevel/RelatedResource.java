/*
 * Holds a relation name and the target resource's id, fixed at construction; two relations are
 * equal when name and target are, nulls included.
 */
package com.vmware.ph.client.api.commondataformat.types.nontoplevel;

import java.util.Objects;

/**
 * A named relation to another resource, given by the target's id.
 */
public final class RelatedResource {
   private final String name;
   private final String target;

   public RelatedResource(String name, String target) {
      this.name = name;
      this.target = target;
   }

   public String getName() {
      return name;
   }

   public String getTarget() {
      return target;
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof RelatedResource && Objects.equals(name, ((RelatedResource) obj).name)
            && Objects.equals(target, ((RelatedResource) obj).target);
   }

   @Override
   public int hashCode() {
      return Objects.hash(name, target);
   }

   @Override
   public String toString() {
      // Example: name parent and target vm-1 print as parent->vm-1.
      return name + "->" + target;
   }
}
