/*
 * Lists procedure steps for a purchase as one text row per entry. Each entry's key is shown with
 * its color tags applied in red. Every call rebuilds all rows from the given list and hides the
 * view when the list is null or empty.
 */
package com.dranevex.zhiwang.ui.buy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.List;

public class ProcedureView extends LinearLayout {

    public ProcedureView(Context context) {
        this(context, null);
    }

    public ProcedureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProcedureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
        int padding = getResources().getDimensionPixelOffset(R.dimen.margin_10);
        setPadding(0, padding, 0, padding);
        setBackgroundResource(R.color.white);
    }

    /**
     * Old rows are cleared before the empty check, so passing null or an empty list removes the
     * previous steps and hides the view.
     */
    public void setProcedureData(List<KeyValue> data) {
        removeAllViews();
        if (data == null || data.isEmpty()) {
            setVisibility(GONE);
            return;
        }

        setVisibility(VISIBLE);
        for (KeyValue keyValue : data) {
            View view = createProcedureRow(keyValue);
            if (view != null) {
                addView(view);
            }
        }
    }

    private View createProcedureRow(KeyValue keyValue) {
        if (keyValue == null) {
            return null;
        }

        // Only the entry's key is used; it is inflated without a parent, so the row takes
        // LinearLayout default layout parameters when added.
        View rawView = LayoutInflater.from(getContext()).inflate(R.layout.view_procedure, null);
        ((TextView) rawView.findViewById(R.id.tv_procedure_content)).setText(StringFormatUtil.applyColorTags(keyValue.key,
                Util.getColorSafe(getContext(), R.color.g_red)));
        return rawView;
    }
}
