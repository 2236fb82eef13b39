/*
 * Declares an empty interface with no constants or methods.
 */
package com.dranevex.zhiwang.http;

public interface HttpStatus {
}
