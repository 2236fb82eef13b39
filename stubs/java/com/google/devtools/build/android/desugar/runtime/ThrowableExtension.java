/*
 * Stand-in for the desugar runtime helper that Android's build tools add to an app (not served by any registry):
 * only the member the code calls.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {
	private ThrowableExtension() {
	}

	public static void printStackTrace(Throwable throwable) {
		throwable.printStackTrace();
	}
}
