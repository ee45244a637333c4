/*
 * Stand-in for the management server API binding, written for this project: no registry
 * serves the real library. Members are the ones this project and its stand-in server call.
 */
package com.vmware.vim.binding.impl.vmodl;

import com.vmware.vim.binding.vmodl.TypeName;
import com.vmware.vim.vmomi.core.types.VmodlType;

public class TypeNameImpl implements TypeName {
   private final VmodlType type;

   public TypeNameImpl(VmodlType type) {
      this.type = type;
   }

   @Override
   public String getName() {
      return type.getWsdlName();
   }
}
