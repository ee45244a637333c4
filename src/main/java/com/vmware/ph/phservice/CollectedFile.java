/*
 * Wraps a collected File together with the error and fatal flag kept by ContainsErrorInfo, plus an
 * optional dispose action. The Builder sets the file and, through onDisposeDelete, an action that
 * deletes the file when dispose is called. The error fields are set through the inherited builder
 * and passed in by build.
 */
package com.vmware.ph.phservice;

import com.google.common.base.Function;

import java.io.File;

public final class CollectedFile extends ContainsErrorInfo {

   private final File _file;
   private final Function<CollectedFile, Void> _disposeAction;

   private CollectedFile(File file, Exception collectorError,boolean fatalError,
                                            Function<CollectedFile, Void> disposeAction) {
      super(collectorError, fatalError);

      _file = file;
      _disposeAction = disposeAction;
   }

   public File getFile() {
      return _file;
   }

   /**
    * Does nothing when no dispose action was set; with the delete action, the wrapped file is
    * removed.
    */
   public void dispose() {
      if (_disposeAction != null) {
         _disposeAction.apply(this);
      }
   }

   public static final class Builder
         extends ContainsErrorInfo.Builder<Builder> {
      private File _file;
      private Function<CollectedFile, Void> _disposeAction;

      public Builder(File file) {
         _file = file;
      }

      /**
       * Leaves the file null until setFile is called; dispose then has nothing to delete.
       */
      public Builder() {
         this(null);
      }

      public Builder setFile(File file) {
         _file = file;
         return this;
      }

      public Builder onDisposeDelete() {
         _disposeAction = new DeleteDisposer();
         return this;
      }

      public CollectedFile build() {
         // _error and _fatal come from ContainsErrorInfo.Builder, so errors set there travel with
         // the file.
         return new CollectedFile(_file, _error, _fatal, _disposeAction);
      }
   }

   private static final class DeleteDisposer
         implements Function<CollectedFile, Void> {

      @Override
      public Void apply(CollectedFile input) {
         // A null file is skipped, so disposing a file-less result with the delete action is
         // harmless.
         if (input.getFile() != null) {
             input.getFile().delete();
         }
         return null;
      }
   }
}
