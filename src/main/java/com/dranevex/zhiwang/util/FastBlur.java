/*
 * Declares an empty utility class with no fields or methods.
 */
package com.dranevex.zhiwang.util;

public class FastBlur {
}
