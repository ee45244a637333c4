/*
 * Pairs a Payload20 with error information and never holds a null payload. Its Builder gathers the
 * data in a Payload20.Builder. Each setPayload call replaces what was set before instead of
 * merging with it.
 */
package com.vmware.ph.phservice;

import com.vmware.ph.client.api.commondataformat.types.CdfAble;
import com.vmware.ph.client.api.commondataformat20.Payload20;

import java.util.Collection;

import org.apache.commons.lang.builder.ToStringBuilder;

public final class CollectedPayload extends ContainsErrorInfo {

   private final Payload20 _payload;

   private CollectedPayload(Payload20 payload, Exception collectorError, boolean fatalError) {
      super(collectorError, fatalError);

      // A null payload becomes an empty Payload20, so getPayload never returns null.
      _payload = payload == null ? new Payload20.Builder().build() : payload;
   }

   public Payload20 getPayload() {
      return _payload;
   }

   @Override
   public String toString() {
      return ToStringBuilder.reflectionToString(this);
   }

   public static final class Builder
         extends ContainsErrorInfo.Builder<Builder> {
      protected Payload20.Builder _cdfs = new Payload20.Builder();

      public Builder() {
      }

      public Builder setPayload(Payload20.Builder payload) {
         // Keeps the caller's builder itself, so items added to it later still appear in the next
         // build.
         _cdfs = payload;
         return this;
      }

      public Builder setPayload(Collection<CdfAble> payload) {
         // A null collection yields an empty payload, since Payload20.Builder.add ignores null.
         _cdfs = new Payload20.Builder().add(payload);
         return this;
      }

      public Builder setPayload(Payload20 payload) {
         _cdfs = new Payload20.Builder().add(payload);
         return this;
      }

      public CollectedPayload build() {
         // Payload20 copies the builder's items into new lists, so later additions do not change
         // an already built payload.
         return new CollectedPayload(_cdfs.build(), _error, _fatal);
      }
   }
}
