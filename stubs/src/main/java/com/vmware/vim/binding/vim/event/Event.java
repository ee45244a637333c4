/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim.event;

import com.vmware.vim.binding.vmodl.DataObject;

import java.util.Calendar;

/** An event logged by the management server. */
public class Event extends DataObject {
   public int key;
   public String eventTypeId;
   public String category;
   public Calendar createdTime;
   public String userName;
   public String fullFormattedMessage;
}
