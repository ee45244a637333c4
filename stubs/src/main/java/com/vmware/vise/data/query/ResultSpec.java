/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.data.query;

/** Paging of a query's results. */
public class ResultSpec implements Cloneable {
   public Integer offset;
   public Integer maxResultCount;

   @Override
   public ResultSpec clone() throws CloneNotSupportedException {
      return (ResultSpec) super.clone();
   }
}
