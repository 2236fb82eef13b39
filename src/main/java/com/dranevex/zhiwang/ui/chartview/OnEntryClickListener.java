/*
 * Callback for a tapped entry, receiving its set index, entry index and bounds.
 */
package com.dranevex.zhiwang.ui.chartview;

import android.graphics.Rect;

public interface OnEntryClickListener {

    void onEntryClick(int setIndex, int entryIndex, Rect rect);
}
