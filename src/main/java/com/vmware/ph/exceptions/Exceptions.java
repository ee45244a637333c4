/*
 * Static helpers that write fixed trace messages to a given logger, and log an error before
 * rethrowing it.
 */
package com.vmware.ph.exceptions;

import org.slf4j.Logger;

/**
 * Tracing and error-logging helpers.
 */
public final class Exceptions {

   public static void traceEntering(Logger log) {
      log.trace("Entering");
   }

   public static void traceEnteringWithInput(Logger log, String input) {
      log.trace("Entering with input: {}", input);
   }

   public static void traceExiting(Logger log) {
      log.trace("Exiting");
   }

   /**
    * Logs the message and the exception as an error, then throws the exception.
    */
   public static <T extends Throwable> void logAsErrorAndThrow(Logger log, String message, T e) throws T {
      log.error(message, e);
      // Because T is the caller's own exception type, checked exceptions pass through unwrapped
      // and the method never returns normally.
      throw e;
   }
}
