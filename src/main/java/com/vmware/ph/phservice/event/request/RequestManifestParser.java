package com.vmware.ph.phservice.event.request;

import com.vmware.ph.phservice.InvalidManifestException;

import org.w3c.dom.Node;

/**
 * Turns a DOM node into a RequestManifest, and reports unparseable content as
 * InvalidManifestException.
 */
public interface RequestManifestParser {

   /**
    * Parses the XML node into a request manifest.
    *
    * @param xmlNode Node containing XML representing the request manifest.
    * @return {@link RequestManifest} instance.
    * @throws InvalidManifestException Can't parse the input as valid request manifest.
    */
   RequestManifest parse(Node xmlNode) throws InvalidManifestException;

}
