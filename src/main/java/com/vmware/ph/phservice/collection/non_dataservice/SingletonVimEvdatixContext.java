package com.vmware.ph.phservice.collection.non_dataservice;

import com.vmware.vim.vmomi.core.types.VmodlContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created single instance. getInstance() is synchronized, so only one instance is made.
 */
public class SingletonVimEvdatixContext implements EvdatixContextProvider
{
   private static SingletonVimEvdatixContext instance = null;
   private SingletonVimEvdatixContext() {
   }

   public static synchronized SingletonVimEvdatixContext getInstance() {
      if (instance == null) {
         instance = new SingletonVimEvdatixContext();
      }
      return instance;
   }

   private static Logger log = LoggerFactory.getLogger(SingletonVimEvdatixContext.class);

   /**
    * Static and cached after the first successful lookup. getEvdatixContext() is synchronized, so
    * concurrent first calls initialize it once.
    */
   private static VmodlContext evdatixContext = null;

   @Override
   public synchronized VmodlContext getEvdatixContext() {
      final String vimCtx = "com.vmware.vim.binding.vim";
      if (null == evdatixContext) {
         // Reuses a global context if one exists. IllegalStateException means none does yet, so
         // one is initialized for the VIM binding package.
         try {
            evdatixContext = VmodlContext.getContext();
         } catch (final IllegalStateException ex) {
            log.debug("Initializing VIM EVDATIX context for com.vmware.vim.binding.vim");
            evdatixContext = VmodlContext.initContext(new String[] {"com.vmware.vim.binding.vim"});
         }
         if (null == evdatixContext) {
            throw new RuntimeException("Cannot initialize VIM EVDATIX context for package com.vmware.vim.binding.vim");
         }
      }
      return evdatixContext;
   }

}
