/*
 * Stand-in for the management server API binding (VMODL type system), written for this
 * project: no registry serves the real library. Members are the ones this project calls.
 */
package com.vmware.vim.vmomi.core.types;

/** A type of the API, with its wire (wsdl) name, its Java class and its kind. */
public interface VmodlType {

   enum Kind { BYTE, SHORT, INT, LONG, BOOL, DOUBLE, STRING, DATETIME, ENUM, MOREF, DATA_OBJECT, ARRAY, ANY }

   String getWsdlName();

   Class<?> getTypeClass();

   Kind getKind();
}
