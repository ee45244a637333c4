/*
 * Holds a named query's result: its name and the matching events.
 */
package com.vmware.ph.phservice.event.response;

import com.vmware.vim.binding.vim.event.Event;

public class Response {
   public String               queryName;
   public Event[]              events;
}
