/*
 * Has no fields or methods, so only its type carries meaning.
 */
package com.dranevex.zhiwang.event;

public class RefreshProductEvent {
}
