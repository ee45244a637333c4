/*
 * Stand-in for the web client SDK, written for this project: no registry serves the real
 * library. Members are the ones this project and its stand-in hosts call.
 */
package com.vmware.vise.core.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a model field that may be left out. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface optional {
}
