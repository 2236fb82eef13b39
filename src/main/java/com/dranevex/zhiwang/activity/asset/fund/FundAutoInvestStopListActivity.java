/*
 * Displays stopped automatic investment plans that arrive as a JSON array string in the "data"
 * intent extra, which newIntent puts there. onCreate parses that string with Gson into the plans
 * list, then either shows the empty view or fills the ListView through a CommonAdapter. Each row
 * shows the plan name and a stack of TextViews built in code, one per info entry. The adapter and
 * the click listener both index the same plans list by position. A click records a tracking event
 * and opens the plan by its product and plan ids.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.FundAutoInvestBean;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

@Layout(R.layout.activity_fund_auto_invest_stop_list)
public class FundAutoInvestStopListActivity extends BaseActivity {
    @InjectView(R.id.list_auto_invest)
    private ListView listView;

    @InjectView(R.id.tv_empty)
    private TextView emptyView;

    /**
     * Stays null when the extra is missing or empty. Row positions from both the adapter and the
     * click listener index straight into this list.
     */
    private List<FundAutoInvestBean> plans;

    /**
     * The data string must be a JSON array that Gson can map to FundAutoInvestBean, because
     * onCreate parses it with that element type.
     */
    public static Intent newIntent(Context context, String data) {
        Intent intent = new Intent(context, FundAutoInvestStopListActivity.class);
        intent.putExtra("data", data);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String data = getIntent().getStringExtra("data");
        // A null or empty string is not parsed, so plans stays null and the screen falls through
        // to the empty state.
        if (!TextUtils.isEmpty(data)) {
            plans = GsonUtil.getGson().fromJson(data, new TypeToken<ArrayList<FundAutoInvestBean>>(){}.getType());
        }
        // Returning here means the ListView never gets an adapter or a click listener when there
        // is nothing to show.
        if (plans == null || plans.isEmpty()) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        } else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        // The anonymous CommonAdapter supplies binding and layout, and getListAdapter turns it
        // into the BaseAdapter the ListView needs.
        BaseAdapter adapter = new CommonAdapter<FundAutoInvestBean>(this, plans) {
            @Override
            public void onBindItem(ViewHolder vh, int position, int type) {
                final FundAutoInvestBean item = plans.get(position);
                TextView nameView = vh.findView(R.id.tv_auto_invest_name);
                LinearLayout infoListView = (LinearLayout) vh.itemView.findViewById(R.id.linear_auto_invest_info);

                nameView.setText(item.name);
                // Row views can be reused for other positions, so info lines left from an earlier
                // binding are dropped before new ones are added; without this they would pile up.
                infoListView.removeAllViews();
                if (item.info != null) {
                    for (int i = 0; i < item.info.size(); i++) {
                        TextView infoView = new TextView(FundAutoInvestStopListActivity.this);
                        int padding = getResources().getDimensionPixelOffset(R.dimen.margin_15);
                        infoView.setPadding(padding, 0, padding, 0);
                        infoView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.font_13));
                        infoView.setTextColor(Util.getColorSafe(FundAutoInvestStopListActivity.this, R.color.color_999999));
                        ViewGroup.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Only the second and later lines get the top margin. With three info
                        // entries, the margins are none, margin_10 and margin_10.
                        if (i > 0) {
                            int topMargin = getResources().getDimensionPixelOffset(R.dimen.margin_10);
                            ((LinearLayout.LayoutParams) lp).topMargin = topMargin;
                        }
                        infoView.setLayoutParams(lp);
                        // The key and value of each info entry are joined by
                        // StringUtil.concatNonEmpty into a single line of text.
                        CharSequence[] contents = {item.info.get(i).key, item.info.get(i).value};
                        String textAll = StringUtil.concatNonEmpty(contents);
                        infoView.setText(textAll);
                        infoListView.addView(infoView);
                    }
                }
            }

            @Override
            public int getLayoutRes(int type) {
                return R.layout.item_stopped_auto_invest_plan;
            }
        }.getListAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header views are added to this ListView, so the click position maps directly
                // to an index in plans.
                FundAutoInvestBean item = plans.get(position);
                TrackingUtil.trackClick(FundAutoInvestStopListActivity.this,
                        StringUtil.concatNonEmpty(new CharSequence[]{item.name, "card"}));
                ContextUtil.openFundAutoInvestPlan(FundAutoInvestStopListActivity.this, item.product_id, item.plan_id);
            }
        });
    }
}
