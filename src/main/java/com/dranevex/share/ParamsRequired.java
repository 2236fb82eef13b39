/*
 * Member-less marker for parameters only; default retention hides it from runtime reflection.
 */
package com.dranevex.share;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.PARAMETER)
public @interface ParamsRequired {
}
