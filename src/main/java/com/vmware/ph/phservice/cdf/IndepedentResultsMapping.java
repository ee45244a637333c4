/*
 * Turns a whole query Response into one Payload20 by sending each result set to the mapping
 * registered under its query name and merging every mapped payload into one builder. The map of
 * mappings starts empty and is filled from outside, through the getter or by JAXB field binding,
 * before map is called. Equality and hashing are reflective, so two instances match when their
 * mapping maps are equal.
 */
package com.vmware.ph.phservice.cdf;

import com.vmware.ph.client.api.commondataformat20.Payload20;
import com.vmware.vise.data.query.Response;
import com.vmware.vise.data.query.ResultSet;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class IndepedentResultsMapping implements Mapping<Response,Payload20> {

   /**
    * Keyed by query name; each Wrapper holds the mapping that getValue returns.
    */
   Map<String, Mappings.Wrapper<Mapping<ResultSet, Payload20>>> resultSetMappings = new HashMap<String, Mappings.Wrapper<Mapping<ResultSet, Payload20>>>();

   public Map<String, Mappings.Wrapper<Mapping<ResultSet, Payload20>>> getResultSetMappings() {
      return resultSetMappings;
   }

   @Override
   public Payload20 map(Response input, Context context) {
      Payload20.Builder payloadBuilder = new Payload20.Builder();

      for (ResultSet resultSet : input.resultSet) {
         // Result sets are matched by query name. A null result set, or one with no mapping under
         // that name, is skipped without notice, so a missing key only drops data.
         Mappings.Wrapper<Mapping<ResultSet, Payload20>> wrappedMapping =
               resultSet == null ? null : resultSetMappings.get(resultSet.queryName);
         if (wrappedMapping != null) {
            Payload20 resultSetPayload = wrappedMapping.getValue().map(resultSet, context);
            payloadBuilder.add(resultSetPayload);
         }
      }

      // If no result set finds a mapping, the built payload simply has nothing added to it.
      return payloadBuilder.build();
   }

   @Override
   public int hashCode() {
      // Reflection covers only the resultSetMappings field, so the hash follows the map contents.
      return HashCodeBuilder.reflectionHashCode(this);
   }

   @Override
   public boolean equals(Object obj) {
      return EqualsBuilder.reflectionEquals(obj, this);
   }

   @Override
   public String toString() {
      return "IndepedentResultsMapping [resultSetMappings=" + resultSetMappings + "]";
   }
}
