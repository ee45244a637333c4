/*
 * Looks up elements in a parsed manifest by tag name; the match is on the full tag name, prefix
 * included, across the whole document.
 */
package com.vmware.ph.phservice;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class ManifestUtils {

   /**
    * The first element with this name anywhere in the manifest, in document order, or null when
    * there is none.
    */
   public static Element findOptionalElement(Document manifest, String elementName) {
      NodeList elements = manifest.getElementsByTagName(elementName);
      return elements.getLength() > 0 ? (Element) elements.item(0) : null;
   }
}
