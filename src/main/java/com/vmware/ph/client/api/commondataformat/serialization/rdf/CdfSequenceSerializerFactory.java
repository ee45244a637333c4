/*
 * Creates RDF serializers; their constructor is package-private, so code outside this package gets
 * one only through this factory.
 */
package com.vmware.ph.client.api.commondataformat.serialization.rdf;

import java.io.OutputStream;

public final class CdfSequenceSerializerFactory {

   /**
    * A serializer that writes the CDF items given to it to the stream as RDF/XML when closed.
    */
   public static RdfCdfSequenceSerializer createRdfCdfSequenceSerializer(OutputStream out) {
      return new RdfCdfSequenceSerializer(out);
   }
}
