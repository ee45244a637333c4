/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.vim.host;

import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vmodl.DataObject;

/** A host's configuration: its product, its network and its SSL certificate (DER). */
public class ConfigInfo extends DataObject {
   private final AboutInfo product;
   private final NetworkInfo network;
   private final byte[] certificate;

   public ConfigInfo(AboutInfo product, NetworkInfo network, byte[] certificate) {
      this.product = product;
      this.network = network;
      this.certificate = certificate;
   }

   public AboutInfo getProduct() {
      return product;
   }

   public NetworkInfo getNetwork() {
      return network;
   }

   public byte[] getCertificate() {
      return certificate;
   }
}
