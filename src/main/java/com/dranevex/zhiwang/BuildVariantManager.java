/*
 * Offers an init hook whose body is empty, so calling it has no effect.
 */
package com.dranevex.zhiwang;

public class BuildVariantManager {

    public static void init() {
    }
}
