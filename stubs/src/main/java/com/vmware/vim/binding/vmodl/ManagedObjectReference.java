/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vmodl;

import java.util.Objects;

/** A reference to a managed object: its type, its id and the server it lives on. */
public class ManagedObjectReference {
   private final String type;
   private final String value;
   private final String serverGuid;

   public ManagedObjectReference(String type, String value) {
      this(type, value, null);
   }

   public ManagedObjectReference(String type, String value, String serverGuid) {
      this.type = type;
      this.value = value;
      this.serverGuid = serverGuid;
   }

   public String getType() {
      return type;
   }

   public String getValue() {
      return value;
   }

   public String getServerGuid() {
      return serverGuid;
   }

   @Override
   public boolean equals(Object o) {
      return o instanceof ManagedObjectReference && Objects.equals(type, ((ManagedObjectReference) o).type)
            && Objects.equals(value, ((ManagedObjectReference) o).value);
   }

   @Override
   public int hashCode() {
      return Objects.hash(type, value);
   }

   @Override
   public String toString() {
      return type + ":" + value;
   }
}
