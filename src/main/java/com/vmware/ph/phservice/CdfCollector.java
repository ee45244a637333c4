/*
 * Declares one collection step: given an XML manifest, a data service, a VC service, a context and
 * a timeout in seconds, it yields payloads, each of which may also carry an error and a fatal
 * flag.
 */
package com.vmware.ph.phservice;

import com.vmware.ph.phservice.cdf.Context;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.w3c.dom.Document;

public interface CdfCollector {
   Iterable<CollectedPayload> collect(Document manifest,
                                      DataService dataService,
                                      VcService vcService,
                                      Context contextParameters,
                                      int timeoutSeconds);
}
