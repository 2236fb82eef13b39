/*
 * Kept at runtime so both injectors can read the key by reflection; an empty key makes them throw.
 */
package com.dranevex.inject;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入Activity或者fragment的extras 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Extra {
	
	String value();

}
