/*
 * Touch handler for TextViews that maps down and up events to a character offset and dispatches
 * them to a ClickableSpan or a ClickableImageSpan found there.
 */
package com.dranevex.zhiwang.ui;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.widget.TextView;

public class ClickableMovementMethod extends LinkMovementMethod {
    private static ClickableMovementMethod instance;

    /**
     * The method keeps no per-widget state, so one lazily created instance serves every TextView.
     */
    public static ClickableMovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableMovementMethod();
        }

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            // Converts the touch point from view coordinates to layout coordinates by removing the
            // padding and adding the scroll offset, so scrolled text still maps to the right line.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int offset = layout.getOffsetForHorizontal(line, x);

            ClickableSpan[] link = buffer.getSpans(offset, offset, ClickableSpan.class);
            ClickableImageSpan[] image = buffer.getSpans(offset, offset, ClickableImageSpan.class);

            // A ClickableSpan takes priority over an image span at the same offset. Down only
            // highlights the span and up fires onClick; both return true so the widget keeps the
            // gesture.
            if (link.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    link[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                }
                return true;
            } else if (image.length != 0) {
                if (action == MotionEvent.ACTION_UP) {
                    widget.playSoundEffect(SoundEffectConstants.CLICK);
                    image[0].onClick(widget);
                } else if (action == MotionEvent.ACTION_DOWN) {
                    Selection.setSelection(buffer, buffer.getSpanStart(image[0]), buffer.getSpanEnd(image[0]));
                }
                return true;
            } else {
                // Touches on plain text clear any highlight and return false; move and cancel
                // events also return false and leave the selection alone.
                Selection.removeSelection(buffer);
            }
        }

        return false;
    }
}
