/*
 * Declares a collection step that, from a manifest, services and context, yields CollectedFile
 * results, each with an optional dispose action such as deleting the file.
 */
package com.vmware.ph.phservice;

import com.vmware.ph.phservice.cdf.Context;
import com.vmware.vise.data.query.DataService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import org.w3c.dom.Document;

public interface FileCollector {
   Iterable<CollectedFile> collect(Document manifest,
                                   DataService dataService,
                                   VcService vcService,
                                   Context contextParameters);
}
