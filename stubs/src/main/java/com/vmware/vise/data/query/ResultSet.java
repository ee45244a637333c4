/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.data.query;

/** The answer to one query: one page of items, the count of all matches, or an error. */
public class ResultSet {
   public String queryName;
   public Integer totalMatchedObjectCount;
   public Exception error;
   public ResultItem[] items;
   public Object[] facets;
}
