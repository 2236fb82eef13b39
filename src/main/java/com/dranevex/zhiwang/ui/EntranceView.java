/*
 * Shows a clickable row label with an optional leading icon and top and bottom dividers, all set
 * up from layout attributes. setEntranceData binds a KeyValue entry. Its key becomes the colored
 * label and its extra becomes an image fetched as the icon, falling back to a default resource or
 * no icon. A click is tracked and then goes to the listener, or, when there is none, opens the
 * entry's value as a URL. A null entry hides the view.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

/**
 * 实现简单的入口View
 */
public class EntranceView extends FrameLayout {

    private TextView contentText;
    private View topDivider;
    private View bottomDivider;

    private KeyValue entranceData;
    /**
     * When set, it takes over click handling and the URL is not opened.
     */
    OnEntranceClickListener listener;

    public EntranceView(Context context) {
        this(context, null);
    }

    public EntranceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EntranceView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.EntranceView);
        int textColor = array.getColor(R.styleable.EntranceView_ev_textColor, Util.getColorSafe(context, R.color.b_grey));
        int size = (int) array.getDimension(R.styleable.EntranceView_ev_textSize, getResources().getDimension(R.dimen.font_15));

        // The top divider shows by default and the bottom one does not.
        boolean showTopDivider = array.getBoolean(R.styleable.EntranceView_ev_showTopDivider, true);
        boolean showBottomDivider = array.getBoolean(R.styleable.EntranceView_ev_showBottomDivider, false);
        array.recycle();

        // Inflates the row into this FrameLayout before the child lookups below.
        inflate(context, R.layout.view_entrance, this);
        contentText = (TextView) findViewById(R.id.tv_entrance);
        contentText.setTextColor(textColor);
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

        topDivider = findViewById(R.id.view_top_divider);
        bottomDivider = findViewById(R.id.view_bottom_divider);
        if (showTopDivider) {
            topDivider.setVisibility(VISIBLE);
        } else {
            topDivider.setVisibility(GONE);
        }
        if (showBottomDivider) {
            bottomDivider.setVisibility(VISIBLE);
        } else {
            bottomDivider.setVisibility(GONE);
        }

        setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Clicks before any data is bound do nothing, so they are not tracked either.
                if (entranceData == null) {
                    return;
                }
                // entrance 埋点
                TrackingUtil.trackClick(getContext(), contentText.getText().toString());

                if (listener != null) {
                    listener.onEntranceClick(v, entranceData);
                } else if (!TextUtils.isEmpty(entranceData.value)) {
                    ContextUtil.openUrl(context, entranceData.value);
                }
            }
        });
    }

    public void setEntranceData(KeyValue entranceData, OnEntranceClickListener listener) {
        setEntranceData(entranceData, listener, 0);
    }

    public void setEntranceData(KeyValue entranceData, OnEntranceClickListener listener, int defaultResId) {
        this.entranceData = entranceData;
        this.listener = listener;
        // A null entry hides the view; a later non-null call does not itself make it visible
        // again.
        if (entranceData == null) {
            setVisibility(GONE);
            return;
        }
        // A show event is logged each time an entry is bound, not only once.
        TrackingUtil.onEvent(getContext(), "Show", entranceData.key);

        // Color tags in the key are rendered in the red color resource.
        contentText.setText(StringFormatUtil.applyColorTags(entranceData.key, Util.getColorSafe(getContext(), R.color.g_red)));

        if (!TextUtils.isEmpty(entranceData.extra)) {
            // Captures this binding so a late image for an older entry can be recognized.
            final KeyValue boundData = entranceData;
            Util.fetchImage(entranceData.extra, new BaseImageListener() {
                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    // Drops the image if loading failed or another entry was bound while it
                    // loaded.
                    if (bitmap == null || EntranceView.this.entranceData != boundData) {
                        return;
                    }
                    Bitmap resized = BitmapResizeUtil.resizeToFullHd(getContext(), bitmap);
                    if (resized == null) {
                        return;
                    }
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), resized);
                    contentText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                }

                @Override
                protected void onImageFailed() {

                }
            });
        } else if (defaultResId != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), defaultResId);
            // If decoding or resizing fails, the method returns and the previous icon stays.
            if (bitmap == null) {
                return;
            }
            Bitmap resized = BitmapResizeUtil.resizeToFullHd(getContext(), bitmap);
            if (resized == null) {
                return;
            }
            BitmapDrawable drawable = new BitmapDrawable(getResources(), resized);
            contentText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            // With no URL and no default resource, any earlier icon is cleared.
            contentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

    }

    public void setTopDividerVisible(boolean visible) {
        setViewVisible(topDivider, visible);
    }

    public void setContentTextColor(int color) {
        contentText.setTextColor(color);
    }

    public void setContentTextSize(int size) {
        contentText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    public void setBottomDividerVisible(boolean visible) {
        setViewVisible(bottomDivider, visible);
    }

    private void setViewVisible(View view, boolean visible) {
        // Hidden views use GONE, so they take no space in the layout.
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    public interface OnEntranceClickListener {
        void onEntranceClick(View view, KeyValue entranceData);
    }
}
