/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.DataObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

/** The server's about info and the references to its managers. */
public class ServiceInstanceContent extends DataObject {
   private final AboutInfo about;
   private final ManagedObjectReference rootFolder;
   private final ManagedObjectReference viewManager;
   private final ManagedObjectReference eventManager;
   private final ManagedObjectReference extensionManager;
   private final ManagedObjectReference perfManager;

   public ServiceInstanceContent(AboutInfo about, ManagedObjectReference rootFolder,
         ManagedObjectReference viewManager, ManagedObjectReference eventManager,
         ManagedObjectReference extensionManager, ManagedObjectReference perfManager) {
      this.about = about;
      this.rootFolder = rootFolder;
      this.viewManager = viewManager;
      this.eventManager = eventManager;
      this.extensionManager = extensionManager;
      this.perfManager = perfManager;
   }

   public AboutInfo getAbout() {
      return about;
   }

   public ManagedObjectReference getRootFolder() {
      return rootFolder;
   }

   public ManagedObjectReference getViewManager() {
      return viewManager;
   }

   public ManagedObjectReference getEventManager() {
      return eventManager;
   }

   public ManagedObjectReference getExtensionManager() {
      return extensionManager;
   }

   public ManagedObjectReference getPerfManager() {
      return perfManager;
   }
}
