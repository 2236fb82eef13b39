/*
 * Shows a horizontal row of equally weighted icon-and-caption cells built from UrlTipIcon data,
 * with thin vertical dividers between neighbouring cells. Each setIcons call reuses existing
 * cells, creates missing ones, removes surplus ones with their dividers, then rebinds the cells in
 * order. A red-dot map keyed by notify type is stored and reapplied after every rebuild. Tapping a
 * cell marks its red point read, logs a tracking event, then opens the icon's URL or, failing
 * that, a screen chosen by notify type.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.AppointmentActivity;
import com.dranevex.zhiwang.bean.UrlTipIcon;
import com.dranevex.zhiwang.util.AssetRedPointUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Map;

public class SimpleIconListView extends LinearLayout {

    public SimpleIconListView(Context context) {
        super(context);
        init();
    }

    public SimpleIconListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        iconViews = new ArrayList<>();
        dividers = new ArrayList<>();
    }

    /**
     * Cells in display order; when the row is complete, dividers holds one fewer entry, and the
     * divider at index k sits after cell k.
     */
    private ArrayList<IconTextUrlView> iconViews;
    private ArrayList<View> dividers;

    /**
     * Null or empty input only hides the row without removing cells, so they can be reused by a
     * later call.
     */
    public void setIcons(UrlTipIcon[] icons) {
        if (icons == null || icons.length == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // 增删图标
            int i = 0;
            for (; i < icons.length; i++) {
                IconTextUrlView iconTextUrlView;
                if (iconViews.size() <= i) {
                    iconTextUrlView = new IconTextUrlView(getContext());
                    // Zero width with weight 1 gives every cell an equal share of the row width.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    iconTextUrlView.setLayoutParams(params);
                    iconViews.add(iconTextUrlView);
                    addView(iconTextUrlView);
                    // 添加分割线
                    if (i < icons.length - 1) {
                        addDivider();
                    }
                } else {
                    // For example, with two cells and four icons, the reused cell at i=1 gets a
                    // divider appended; cells for i=2 and i=3 are then created, and only i=2 adds
                    // one after itself.
                    iconTextUrlView = iconViews.get(i);
                    // 复用已有图标；若为最后一个且还有更多图标，则补一条分割线
                    if (iconViews.size() - 1 == i &&
                            icons.length > iconViews.size()) {
                        addDivider();
                    }
                }
                iconTextUrlView.bind(icons[i]);
            }
            // i is not advanced because removing index i shifts the next surplus cell into that
            // slot.
            while (i < iconViews.size()) {
                removeView(iconViews.get(i));
                iconViews.remove(i);
                // 删除分割线
                if (i > 0 && i - 1 < dividers.size()) {
                    removeView(dividers.get(i - 1));
                    dividers.remove(i - 1);
                }
            }
            // Applies the stored map again so that newly created and rebound cells show the right
            // dot.
            if (redDotStates != null) {
                setRedDotStates(redDotStates);
            }
        }
    }

    private void addDivider() {
        View divider = new View(getContext());
        divider.setLayoutParams(new LinearLayout.LayoutParams(1, LayoutParams.MATCH_PARENT));
        divider.setBackgroundColor(Color.parseColor("#E6e6e6"));
        dividers.add(divider);
        addView(divider);
    }

    private Map<String, Boolean> redDotStates;

    public void setRedDotStates(Map<String, Boolean> redDotStates) {
        if (iconViews != null) {
            this.redDotStates = redDotStates;
            for (IconTextUrlView iconTextUrlView : iconViews) {
                String notifyType = iconTextUrlView.getNotifyType();
                // A notify type absent from the map hides the dot; cells without a notify type
                // look up the empty string.
                iconTextUrlView.setRedDotVisible(redDotStates.containsKey(notifyType) && redDotStates.get(notifyType));
            }
        }
    }


    private class IconTextUrlView extends RelativeLayout {
        private UrlTipIcon tipIcon;
        private ImageView iconView;
        private TextView textView;
        private View redDot;

        public IconTextUrlView(Context context) {
            super(context);
            initViews();
        }

        void initViews() {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // Attaching to this puts the inflated views directly inside the cell, where the
            // lookups below find them.
            inflater.inflate(R.layout.view_icon_text_dot, this, true);
            iconView = (ImageView) findViewById(R.id.niv_icon);
            textView = (TextView) findViewById(R.id.tv_key);
            redDot = findViewById(R.id.v_red_dot);
        }

        public void setRedDotVisible(boolean visible) {
            if (redDot != null)
                redDot.setVisibility(visible ? View.VISIBLE : View.GONE);

        }

        public void bind(final UrlTipIcon tipIcon) {
            if (tipIcon != null) {
                // Image and caption are reloaded only when they differ from the previously bound
                // icon, so rebinding the same data does no extra work.
                if (this.tipIcon == null || !TextUtils.equals(this.tipIcon.icon, tipIcon.icon)) {
                    Util.loadImage(iconView, tipIcon.icon);
                }

                if (this.tipIcon == null || !TextUtils.equals(this.tipIcon.tip, tipIcon.tip)) {
                    textView.setText(tipIcon.tip);
                }
                this.tipIcon = tipIcon;

                // Each bind replaces the listener; the URL is read from the field at click time,
                // so it reflects the latest bound icon.
                setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getNotifyType never returns null, so the switch cannot fail; unknown
                        // types keep the notify type itself as the tracking label and build no
                        // intent.
                        final String notifyType = getNotifyType();
                        AssetRedPointUtil.markRedPointRead(notifyType);

                        String label = notifyType;
                        Intent intent = null;
                        switch (notifyType) {
                            case "appointment":
                                label = "预约";
                                intent = new Intent(getContext(), AppointmentActivity.class);
                                break;
                            case "coupon_code":
                                label = "旺码兑换";
                                break;
                            case "weal":
                                label = "福利";
                                break;
                            case "store":
                                label = "体验金商城";
                                break;
                            case "activity":
                                label = "体验金任务";
                                break;
                        }

                        TrackingUtil.onEvent(getContext(), "Button", "Click", label, "我的资产", null);

                        // A non-empty URL wins over the intent, so only an appointment icon
                        // without a URL opens AppointmentActivity.
                        if (!TextUtils.isEmpty(IconTextUrlView.this.tipIcon.url)) {
                            ContextUtil.openUrl(getContext(), IconTextUrlView.this.tipIcon.url);
                        } else if (intent != null) {
                            ContextUtil.startIntentSafely(getContext(), intent);

                        }
                    }
                });
            }
        }

        public String getNotifyType() {
            // Returns the empty string both when nothing is bound and when the icon has no notify
            // type.
            return tipIcon != null ? tipIcon.notify_type == null ? "" : tipIcon.notify_type : "";
        }
    }
}
