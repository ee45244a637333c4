package com.vmware.ph.phservice;

import com.vmware.ph.client.api.commondataformat.PayloadEnvelope;
import com.vmware.ph.client.api.commondataformat20.Payload20;

import java.util.concurrent.Future;

/**
 * An abstraction for a payload uploader.
 */
public interface PayloadUploader {

   /**
    * Returns true if the uploader is ready for uploading payloads.
    * @return true or false.
    */
   public boolean isEnabled();

   /**
    * Uploads a payload.
    * @param payload The payload to upload.
    * @param envelope The envelope to upload.
    * @param uploadId The upload ID to be used.
    * @return An instance of {@link Future}.
    */
   public Future<?> upload(Payload20 payload, PayloadEnvelope envelope, String uploadId);
}
