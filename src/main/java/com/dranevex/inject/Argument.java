/*
 * Runtime field marker whose value is a bundle key; FragmentInjector throws on an empty key and
 * sets null for an absent one.
 */
package com.dranevex.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入fragment的arguments 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Argument {

	String value();

}
