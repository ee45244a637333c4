/*
 * Supplies one VIM VMODL context for the whole process through a lazily created singleton.
 * getInstance creates the single instance. getVmodlContext then reuses an existing global context
 * or creates one for the VIM binding package, and caches it in a static field so later calls
 * return the same context. getInstance locks the class and getVmodlContext locks the one instance,
 * so the first initialization runs only once.
 */
package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created single instance. getInstance() is synchronized, so only one instance is made.
 */
public class SingletonVimVmodlContext implements VmodlContextProvider
{
   private static SingletonVimVmodlContext instance = null;
   private SingletonVimVmodlContext() {
   }

   public static synchronized SingletonVimVmodlContext getInstance() {
      if (instance == null) {
         instance = new SingletonVimVmodlContext();
      }
      return instance;
   }

   private static Logger log = LoggerFactory.getLogger(SingletonVimVmodlContext.class);

   /**
    * Static and cached after the first successful lookup. getVmodlContext() is synchronized, so
    * concurrent first calls initialize it once.
    */
   private static VmodlContext vmodlContext = null;

   @Override
   public synchronized VmodlContext getVmodlContext() {
      final String vimCtx = "com.vmware.vim.binding.vim";
      // Once set, the field is never cleared, so the lookup below runs only until one call
      // succeeds.
      if (null == vmodlContext) {
         // Reuses a global context if one exists. IllegalStateException means none does yet, so
         // one is initialized for the VIM binding package.
         try {
            vmodlContext = VmodlContext.getContext();
         } catch (final IllegalStateException ex) {
            log.debug("Initializing VIM VMODL context for com.vmware.vim.binding.vim");
            vmodlContext = VmodlContext.initContext(new String[] {vimCtx});
         }
         if (null == vmodlContext) {
            // Reached only when neither lookup gave a context; nothing is cached, so the next call
            // tries again.
            throw new RuntimeException("Cannot initialize VIM VMODL context for package com.vmware.vim.binding.vim");
         }
      }
      return vmodlContext;
   }

}
