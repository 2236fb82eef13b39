/*
 * Type-level marker whose value is the layout id used by both injectors; zero or below is
 * rejected.
 */
package com.dranevex.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Layout {
	
	int value();

}
