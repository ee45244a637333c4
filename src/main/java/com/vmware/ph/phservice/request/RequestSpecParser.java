package com.vmware.ph.phservice.request;

import com.vmware.ph.phservice.InvalidManifestException;
import com.vmware.vise.data.query.RequestSpec;

import org.w3c.dom.Node;

/**
 * Parses request manifest file into RequestSpec.
 */
public interface RequestSpecParser {
   /**
    * Parses request manifest file into RequestSpec.
    * @param manifestRoot root xml node of request manifest file
    * @return request manifest file content parsed into RequestSpec
    * @throws InvalidManifestException if content of manifest file is invalid
    */
   RequestSpec parse(Node manifestRoot) throws InvalidManifestException;
}
