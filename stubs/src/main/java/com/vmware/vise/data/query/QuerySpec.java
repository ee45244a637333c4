/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.data.query;

public class QuerySpec implements Cloneable {
   public String name;
   public ResourceSpec resourceSpec;
   public ResultSpec resultSpec;

   /** Copies the result spec too, so paging a clone leaves this query as it is. */
   @Override
   public QuerySpec clone() throws CloneNotSupportedException {
      QuerySpec copy = (QuerySpec) super.clone();
      copy.resultSpec = resultSpec == null ? null : resultSpec.clone();
      return copy;
   }
}
