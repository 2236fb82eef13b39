/*
 * Looks up the item container and the four text views of the fund item layout once, when the
 * holder is built. Binding then only sets text, colours and the click listener. The fragment
 * reference is kept alongside.
 */
package com.dranevex.zhiwang.fragment;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;

class FundListFragment$FundViewHolder extends RecyclerView.ViewHolder {
    final FundListFragment fragment;
    RelativeLayout container;
    public TextView nameText;
    public TextView codeText;
    public TextView profitText;
    public TextView valueText;

    public FundListFragment$FundViewHolder(FundListFragment fragment, View view) {

        super(view);
        this.fragment = fragment;
        container = (RelativeLayout) view.findViewById(R.id
                .item_container);
        nameText = (TextView) view.findViewById(R.id.name_view);
        codeText = (TextView) view.findViewById(R.id.code_view);
        profitText = (TextView) view.findViewById(R.id.profit_view);
        valueText = (TextView) view.findViewById(R.id.value_view);
    }
}
