/*
 * Base for outcomes that carry an optional error and a fatal flag, set through a self-typed
 * builder whose setters return the concrete builder so calls chain.
 */
package com.vmware.ph.phservice;

/**
 * The outcome of a collection step: the error it met, if any, and whether that error was fatal,
 * i.e. whether the collection should stop.
 */
public abstract class ContainsErrorInfo {

   private final Exception _error;
   private final boolean _fatal;

   protected ContainsErrorInfo(Exception error, boolean fatal) {
      _error = error;
      _fatal = fatal;
   }

   public Exception getError() {
      return _error;
   }

   /**
    * True only when an error was set as fatal.
    */
   public boolean hasFatalError() {
      // A fatal flag without an error counts as no fatal error.
      return _error != null && _fatal;
   }

   public abstract static class Builder<B extends Builder<B>> {
      protected Exception _error;
      protected boolean _fatal;

      /**
       * Each call replaces the error and flag set before; the cast holds when B is the subclass's
       * own builder type.
       */
      @SuppressWarnings("unchecked")
      public B setError(Exception error, boolean fatal) {
         _error = error;
         _fatal = fatal;
         return (B) this;
      }

      public B setTransientError(Exception error) {
         return setError(error, false);
      }

      public B setFatalError(Exception error) {
         return setError(error, true);
      }
   }
}
