/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.vmomi.core.impl;

import com.vmware.vim.vmomi.core.Future;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

/** get() waits until a value or a failure was set. */
public class BlockingFuture<T> implements Future<T> {
   private final CountDownLatch done = new CountDownLatch(1);
   private T value;
   private Exception failure;

   @Override
   public T get() throws InterruptedException, ExecutionException {
      done.await();
      if (failure != null) {
         throw new ExecutionException(failure);
      }
      return value;
   }

   @Override
   public void set(T value) {
      this.value = value;
      done.countDown();
   }

   @Override
   public void setException(Exception failure) {
      this.failure = failure;
      done.countDown();
   }
}
