/*
 * Shows a custom Toast centred on screen, using an inflated layout that holds an icon and a
 * message.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.ui.Toast;

public class ToastUtil {

    /**
     * 居中显示带图标的吐司
     */
    public static void showCenterToast(Context context, String msg, int iconId) {
        Toast toast = new Toast(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_center_toast, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.toast_center_image);
        TextView textView = (TextView) view.findViewById(R.id.toast_center_text);
        // An empty msg leaves the text view as the layout defines it.
        if (!TextUtils.isEmpty(msg)) {
            textView.setText(msg);
        }
        imageView.setImageResource(iconId);
        // Zero offsets keep the view exactly centred. Gravity, duration and view are all set
        // before show.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(0);
        toast.setView(view);
        toast.show();
    }


}
