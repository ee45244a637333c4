/*
 * Parses a DOM node into a RequestManifest with JAXB. A new JAXBContext and Unmarshaller are built
 * on every call. Failures are split into two kinds: failing to set up JAXB is reported as a Bug,
 * while XML that cannot be bound surfaces as InvalidManifestException.
 */
package com.vmware.ph.phservice.event.request;

import com.vmware.ph.exceptions.Bug;
import com.vmware.ph.phservice.InvalidManifestException;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.commons.lang.Validate;
import org.w3c.dom.Node;

/**
 * Implementation of {@link RequestManifestParser} which uses JAXB technology for xml parsing.
 */
public final class JaxbEventRequestParser implements RequestManifestParser {

   /**
    * @throws InvalidManifestException
    * @see com.vmware.ph.phservice.event.request.RequestManifestParser#parse(org.w3c.dom.Node)
    */
   @Override
   public RequestManifest parse(Node xmlNode) throws InvalidManifestException {
      Validate.notNull(xmlNode, "An xmlNode is required.");

      Unmarshaller parser = null;
      try {
         JAXBContext context = JAXBContext.newInstance(RequestManifest.class);
         parser = context.createUnmarshaller();
      } catch (JAXBException e) {
         // Context creation depends only on the RequestManifest class, not on the input, so a
         // failure here is treated as internal.
         throw new Bug("Internal error: failed to create JAXB Unmarshaller for manifest parsing.", e);
      }

      JAXBElement<RequestManifest> parsedManifest = null;
      try {
         // Passing the declared type binds the node to RequestManifest whatever its element name
         // is. The returned JAXBElement therefore always wraps a RequestManifest.
         parsedManifest = parser.unmarshal(xmlNode, RequestManifest.class);
      } catch (JAXBException e) {
         throw new InvalidManifestException("Failed to parse the request manifest: " + e.getMessage(), e);
      }

      return parsedManifest.getValue();
   }

}
