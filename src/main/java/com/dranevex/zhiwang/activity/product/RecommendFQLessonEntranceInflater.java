/*
 * Builds an entrance card whose icon comes from the "title_icon" item of `wang_course` and whose
 * text rotates through `wang_course.courses`. A tap on the card logs an event and opens the lesson
 * page. The inflater keeps the flipper from its latest inflation, so `startFlipping` and
 * `stopFlipping` act on that view.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Recommend;
import com.dranevex.zhiwang.ui.ZwTextFlipper;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.Arrays;

public class RecommendFQLessonEntranceInflater implements DataViewInflater<Recommend> {
    /**
     * Replaced on every successful `inflateView`, so only the most recently built card can be
     * started or stopped.
     */
    private ZwTextFlipper flipper;

    @Override
    public View inflateView(final Context context, ViewGroup parent, Recommend recommend) {
        // Requires `wang_course`; without it no view is built and the flipper field keeps its
        // previous value.
        if (context == null || recommend == null || recommend.wang_course == null) {
            return null;
        }
        View root = LayoutInflater.from(context).inflate(R.layout.inflater_recommend_fqlessonentrance, parent, false);
        ImageView xwIcon = (ImageView) root.findViewById(R.id.iv_xwicon);
        // The icon loads only when the item exists and has a non-empty value; otherwise the image
        // view keeps its layout default.
        KeyValue killShow = KeyValueUtil.findById(recommend.wang_course.course_items, "title_icon");
        if (killShow != null && !TextUtils.isEmpty(killShow.value)) {
            Util.loadImage(xwIcon, killShow.value);
        }

        flipper = (ZwTextFlipper) root.findViewById(R.id.text_switcher);
        flipper.setFactoryLayout(R.layout.item_fqlesson_rolltext);
        // 3000 is the flip interval and 500 the flip duration given to `ZwTextFlipper`.
        flipper.setFlipInterval(3000);
        flipper.setFlipDuration(500);
        // `Arrays.asList` wraps the courses array as a fixed-size list backed by that array.
        flipper.setData(Arrays.asList(recommend.wang_course.courses));

        root.setOnClickListener(v -> {
            TrackingUtil.onEvent(context, "Click", "小旺说财");
            // The cast requires the inflating context to be a `BaseActivity`.
            ContextUtil.openFQLesson((BaseActivity) context);
        });
        return root;
    }

    /**
     * Does nothing until `inflateView` has built a card.
     */
    public void startFlipping() {
        if (flipper != null) {
            flipper.startFlipping();
        }
    }

    public void stopFlipping() {
        if (flipper != null) {
            flipper.stopFlipping();
        }
    }

}
