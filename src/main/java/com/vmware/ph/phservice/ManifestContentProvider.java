/*
 * Reports whether it is enabled and supplies manifest text, whose reading may throw IOException.
 */
package com.vmware.ph.phservice;

import java.io.IOException;

public interface ManifestContentProvider {
   boolean isEnabled();
   String getManifestContent() throws IOException;
}
