/*
 * Runtime-visible field annotation carrying a column name (empty by default) and an integer index
 * (0 by default).
 */
package com.dranevex.tracking.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

	String name() default "";

	int index() default 0;
}
