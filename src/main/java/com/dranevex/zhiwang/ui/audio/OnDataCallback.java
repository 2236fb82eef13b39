/*
 * Callback that receives an AudioItem once it is ready.
 */
package com.dranevex.zhiwang.ui.audio;

import com.dranevex.zhiwang.bean.AudioItem;

public interface OnDataCallback {
    void onItemReady(AudioItem item);
}
