/*
 * Builds a product's purchase notes section from its intro items. createView keeps the items whose
 * id is "purchase_notes" and returns null when there are none. Otherwise it sets the header from
 * the "purchase_notes_title" item and adds one row per note through createNoteItem, in list order.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PurchaseNotesInflater.
 */
public class PurchaseNotesInflater implements Inflatable {
    @Override
    public View createView(Product product, final Context context) {
        if (product == null || product.product_intro_items == null
                || product.product_intro_items.length == 0) {
            return null;
        }

        // An item list with no purchase notes also yields null, so the section is dropped rather
        // than shown with an empty body.
        List<KeyValue> purchaseNotes = filterNotes(product.product_intro_items);
        if (purchaseNotes == null || purchaseNotes.isEmpty()) {
            return null;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_purchase_notes, null);
        TextView tvPurchaseTitle = (TextView) view.findViewById(R.id.tv_purchase_title);
        LinearLayout purchaseNotesContainer = (LinearLayout) view.findViewById(R.id.linear_purchase_notes_container);

        KeyValue titleItem = KeyValueUtil.findById(product.product_intro_items, "purchase_notes_title");
        // Without a title item, the title view keeps the text the layout gives it.
        if (titleItem != null) {
            tvPurchaseTitle.setText(titleItem.key);
        }

        purchaseNotesContainer.removeAllViews();
        for (KeyValue item : purchaseNotes) {
            View childView = createNoteItem(context, item, inflater, product.name);
            if (childView != null) {
                purchaseNotesContainer.addView(childView);
            }
        }

        return view;
    }

    /**
     * The id match ignores case, so "PURCHASE_NOTES" also counts, and a null id never matches. The
     * returned list is never null, only possibly empty.
     */
    private List<KeyValue> filterNotes(KeyValue[] introArr) {
        List<KeyValue> notes = new ArrayList<>();
        for (KeyValue item : introArr) {
            if ("purchase_notes".equalsIgnoreCase(item.id)) {
                notes.add(item);
            }
        }

        return notes;
    }

    private View createNoteItem(Context context, final KeyValue item, LayoutInflater inflater, final String productName) {
        if (item == null || inflater == null) {
            return null;
        }

        View view = inflater.inflate(R.layout.layout_purchase_notes_item, null);
        TextView tvPurchaseNoteTitle = (TextView) view.findViewById(R.id.tv_purchase_note_title);
        TextView tvPurchaseNoteContent = (TextView) view.findViewById(R.id.tv_purchase_note_content);
        final ImageView imgExplain = (ImageView) view.findViewById(R.id.img_explain);

        tvPurchaseNoteTitle.setText(item.key);

        // The value goes through strike and colour tag formatting with the g_red colour before
        // display.
        tvPurchaseNoteContent.setText(StringFormatUtil.applyStrikeAndColorTags(context, item.value, R.color.g_red));

        // A non-empty extra is the help URL. The explain icon is shown, and a tap logs a "费率帮助"
        // click with page set to the product name plus "-基金详情页" before opening that URL; with no
        // extra the icon is hidden.
        if (!TextUtils.isEmpty(item.extra)) {
            imgExplain.setVisibility(View.VISIBLE);
            imgExplain.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    Map<String,String> map=new HashMap<>();
                    map.put("page",productName+"-基金详情页");
                    TrackingUtil.onEvent(context,"Click","费率帮助",map);

                    ContextUtil.openUrl(context, item.extra);
                }
            });
        } else {
            imgExplain.setVisibility(View.GONE);
        }

        return view;
    }
}
