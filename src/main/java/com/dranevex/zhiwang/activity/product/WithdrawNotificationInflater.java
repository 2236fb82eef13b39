/*
 * Shows the "home_page_tip" entry of a KeyValue array as a notification strip. A tap records a
 * click under that entry's key and passes the whole array to ContextUtil to show a red packet.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.ui.EntranceView;
import com.dranevex.zhiwang.ui.inflater.DataViewInflater;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

public class WithdrawNotificationInflater implements DataViewInflater<KeyValue[]> {

    @Override
    public View inflateView(Context context, ViewGroup viewGroup, KeyValue[] data) {
        // Contexts that are not a BaseActivity produce no view, since the tap handler needs an
        // activity.
        if (!(context instanceof BaseActivity)) {
            return null;
        }

        final BaseActivity activity = (BaseActivity) context;

        View view = LayoutInflater.from(activity).inflate(R.layout.inflater_recommend_notification, viewGroup, false);

        EntranceView vEntranceView = (EntranceView)view.findViewById(R.id.view_notification_entrance);

        KeyValue notification = KeyValueUtil.findById(data, "home_page_tip");

        // The layout has already been inflated here, but without a "home_page_tip" entry it is
        // dropped and null is returned.
        if (notification == null) {
            return null;
        }

        // The found entry itself is given to the EntranceView, with its key also used as the
        // tracking label.
        vEntranceView.setEntranceData(notification, new EntranceView.OnEntranceClickListener() {
            @Override
            public void onEntranceClick(View view, KeyValue value) {
                TrackingUtil.onEvent(context, "Click", notification.key);
                // The whole array is passed, not only the tip entry.
                ContextUtil.showRedPacketFromValues(activity, data);
            }
        }, R.drawable.icon_broadcast);

        return view;
    }
}
