/*
 * A FrameLayout that inflates a title-and-content layout into itself and fills its two text views
 * from a KeyValue pair or from two strings.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;

public class TitleWithContentView extends FrameLayout {

    private TextView titleView;

    private TextView contentView;

    public TitleWithContentView(Context context) {
        this(context, null);
    }

    public TitleWithContentView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleWithContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_title_with_content, this);
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
    }

    public void setData(KeyValue data) {
        // A null pair leaves both views as they are; a non-null pair overwrites both.
        if (null == data) return;
        titleView.setText(data.key);
        contentView.setText(data.value);
    }

    public void setData(String title, String contentText) {
        // Null or empty strings are skipped, so each view keeps its earlier text instead of being
        // cleared.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        if (!TextUtils.isEmpty(contentText)) {
            contentView.setText(contentText);
        }
    }
}
