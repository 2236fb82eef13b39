/*
 * Keeps one class-wide HashMap from string keys to long values.
 */
package com.dranevex.zhiwang.util;

import java.util.HashMap;
import java.util.Map;

public class CodeWatcher {

	private static Map<String, Long> timestamps = new HashMap<String, Long>();
}
