/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.vmomi.core;

import java.util.concurrent.ExecutionException;

/** The result of an asynchronous call: the server sets a value or a failure, the caller gets it. */
public interface Future<T> {
   T get() throws InterruptedException, ExecutionException;

   void set(T value);

   void setException(Exception failure);
}
