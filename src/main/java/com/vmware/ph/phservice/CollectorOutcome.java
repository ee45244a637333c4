package com.vmware.ph.phservice;

/**
 * The outcome of running a collector job.
 */
public enum CollectorOutcome {
   /**
    * The collector job finished successfully, all CDFs have been collected
    * successfully.
    */
   PASSED,
   /**
    * The collector job failed fatally while running locally, e.g. failed to
    * read a file from the local file system, no CDFs have been collected.
    */
   LOCAL_ERROR,
   /**
    * The collector job failed fatally while running remotely, e.g. failed to
    * connect to a remote machine, no CDFs have been collected.
    */
   REMOTE_ERROR
}
