/*
 * Throws IllegalArgumentException with a String.format message only when the checked expression is
 * false.
 */
package com.dranevex.zhiwang.util;

public class Validate {
    static void checkArgument(boolean expression, String errorMessageTemplate,
                                             Object... errorMessageArgs) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(errorMessageTemplate, errorMessageArgs));
        }
    }
}
