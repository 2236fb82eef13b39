/*
 * Checked exception thrown when the audio player is bound or unbound out of order.
 */
package com.dranevex.zhiwang.ui.audio;

public class IllegalPlayerOperationException extends Exception {
    public IllegalPlayerOperationException() {

    }

    public IllegalPlayerOperationException(String detailMessage) {
        super(detailMessage);
    }
}
