/*
 * Turns a manifest DOM into a data service RequestSpec. parse checks the node, unmarshals it into
 * a RequestManifest with JAXB, then copies each query into a QuerySpec in manifest order. A
 * failure to set up JAXB is reported as a Bug, while a manifest that JAXB can't read is an
 * InvalidManifestException.
 */
package com.vmware.ph.phservice.request;

import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.phservice.InvalidManifestException;
import com.vmware.vise.data.PropertySpec;
import com.vmware.vise.data.query.QuerySpec;
import com.vmware.vise.data.query.RequestSpec;
import com.vmware.vise.data.query.ResourceSpec;
import com.vmware.vise.data.query.ResultSpec;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.Validate;
import org.w3c.dom.Node;

/**
 * Implementation of {@link RequestSpecParser} which uses JAXB: each query of the request
 * manifest becomes a query spec with its name, constraint, property specs and, when given, its
 * maxResultCount.
 */
public final class JaxbRequestSpecParser implements RequestSpecParser {

   @Override
   public RequestSpec parse(Node manifestRoot) throws InvalidManifestException {
      Validate.notNull(manifestRoot, "A manifest root node is required.");

      Unmarshaller parser;
      try {
         // A new JAXB context is made on every call.
         parser = JAXBContext.newInstance(RequestManifest.class).createUnmarshaller();
      } catch (JAXBException e) {
         throw new Bug("Internal error: failed to create JAXB Unmarshaller for manifest parsing.", e);
      }

      RequestManifest manifest;
      try {
         // Unmarshalling with a declared type works on the given node whatever its root element is
         // named.
         manifest = parser.unmarshal(manifestRoot, RequestManifest.class).getValue();
      } catch (JAXBException e) {
         throw new InvalidManifestException("Failed to parse the request manifest: " + e, e);
      }

      List<QuerySpec> querySpecs = new ArrayList<>();
      for (QueryManifest query : manifest.getQueries()) {
         QuerySpec querySpec = new QuerySpec();
         querySpec.name = query.getName();
         querySpec.resourceSpec = new ResourceSpec();
         querySpec.resourceSpec.constraint = query.getConstraint();
         // The property spec list is copied into a new array in its order.
         querySpec.resourceSpec.propertySpecs = query.getPropertySpecs().toArray(new PropertySpec[0]);
         // Without maxResultCount, resultSpec stays null rather than holding an empty spec.
         if (query.getMaxResultCount() != null) {
            querySpec.resultSpec = new ResultSpec();
            querySpec.resultSpec.maxResultCount = query.getMaxResultCount();
         }
         querySpecs.add(querySpec);
      }

      RequestSpec requestSpec = new RequestSpec();
      // A manifest with no queries gives an empty query array, not null.
      requestSpec.querySpec = querySpecs.toArray(new QuerySpec[0]);
      return requestSpec;
   }
}
