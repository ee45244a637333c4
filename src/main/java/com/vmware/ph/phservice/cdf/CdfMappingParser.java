package com.vmware.ph.phservice.cdf;

import org.w3c.dom.Node;

/**
 * Defines a generic parser that converts CDF mapping configuration files to java objects.
 *
 */
public interface CdfMappingParser {

   <T, R> Mapping<T, R> parse(Node root);

}
