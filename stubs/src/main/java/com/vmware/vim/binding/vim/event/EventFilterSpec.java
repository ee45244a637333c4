/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.DataObject;

import java.util.Calendar;

/** Selects events by time window, category and event type id. */
public class EventFilterSpec extends DataObject {
   public Boolean disableFullMessage;
   public String[] category;
   public String[] tag;
   public String[] eventTypeId;
   private ByTime time;

   public ByTime getTime() {
      return time;
   }

   public void setTime(ByTime time) {
      this.time = time;
   }

   public static class ByTime extends DataObject {
      public Calendar beginTime;
      public Calendar endTime;

      public ByTime(Calendar beginTime, Calendar endTime) {
         this.beginTime = beginTime;
         this.endTime = endTime;
      }
   }
}
