/*
 * An unchecked exception for manifest problems, so callers up the collection stack need not
 * declare it; an optional cause keeps the underlying failure.
 */
package com.vmware.ph.phservice;

/**
 * The collection manifest is missing an element or holds content that can't be read.
 */
public class InvalidManifestException extends RuntimeException {
   private static final long serialVersionUID = 1L;

   public InvalidManifestException(String message) {
      super(message);
   }

   public InvalidManifestException(String message, Throwable cause) {
      super(message, cause);
   }
}
