/*
 * Field marker read at runtime; its value is a view id, and both injectors reject ids of zero or
 * below.
 */
package com.dranevex.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入view
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
	
	int value();

}
