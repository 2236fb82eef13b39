/*
 * Lists the two HTTP methods HttpTask sends; each name becomes the request method.
 */
package com.dranevex.paysdk.http;

public enum HttpMethod {
	GET, POST
}
