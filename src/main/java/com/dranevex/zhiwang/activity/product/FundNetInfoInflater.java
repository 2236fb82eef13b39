/*
 * Creates the fund provision text view and exposes a listener that fills it later. createView
 * records the context and view on the listener. onReceiveNetInfo then writes the received text
 * through Util.setCompanyLinkText, or hides the text when it is empty. There is one listener per
 * inflater, so only the most recently created view receives updates.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.Util;

public class FundNetInfoInflater implements Inflatable {

    private DefaultOnReceiveNetInfoListener listener;

    public FundNetInfoInflater() {
        this.listener = new DefaultOnReceiveNetInfoListener();
    }

    @Override
    public View createView(Product product, Context context) {

        View view = LayoutInflater.from(context).inflate(R.layout.fund_provision_layout, null);

        ViewHolder viewHolder = new ViewHolder();
        viewHolder.text = (TextView) view.findViewById(R.id.tv_fund_provision);

        view.setTag(viewHolder);

        listener.context = context;
        listener.view = view;
        return view;
    }

    public OnReceiveNetInfoListener getListener() {
        return listener;
    }

    class DefaultOnReceiveNetInfoListener implements OnReceiveNetInfoListener {

        View view;

        Context context;

        @Override
        public void onReceiveNetInfo(String result) {
            // Results that arrive before createView has run are dropped.
            if (view == null || context == null) {
                return;
            }
            ViewHolder holder = (ViewHolder) view.getTag();
            if (TextUtils.isEmpty(result)) {
                holder.text.setVisibility(View.GONE);
            } else {
                holder.text.setVisibility(View.VISIBLE);
                Util.setCompanyLinkText(result, holder.text, context);
            }

        }
    }

    class ViewHolder {
        TextView text;
    }

}
