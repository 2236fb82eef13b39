/*
 * Fund search screen. Typing, the keyboard search action and the trigger button all lead to
 * searchFunds. An empty keyword brings back the hot recommendations, a one-character keyword shows
 * the empty view, and anything longer sends a search request. The request's callback then shows
 * either the results or the empty view. The hot list, the input hint and the hot title come from
 * an optional SearchInfoBean passed in the "search_info" extra. Both lists share one click
 * handler, which opens a product detail by reading the item's value as an id.
 */
package com.dranevex.zhiwang.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.FundSearchResultBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ProductCategory;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FundQueryActivity extends BaseActivity implements View.OnClickListener {

    private TextView cancelButton;
    private EditText searchEdit;
    private ImageView triggerButton;

    private ListView resultList;
    private View emptyText;
    private FundQueryResultAdapter resultAdapter;

    private LinearLayout hotLayout;
    private ListView hotList;
    private TextView hotTitle;
    private FundHotRecommendationAdapter hotAdapter;

    /**
     * Null when the intent carries no search_info; searchFunds checks it again to decide whether
     * the hot list may reappear.
     */
    private ProductCategory.SearchInfoBean searchInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_query);
        bindViews();
        setupListeners();
    }

    private void bindViews() {
        cancelButton = (TextView) findViewById(R.id.fund_query_cancel);
        searchEdit = (EditText) findViewById(R.id.fund_query_text);
        triggerButton = (ImageView) findViewById(R.id.fund_query_trigger);

        resultList = (ListView) findViewById(R.id.fund_query_query_result);
        hotLayout = (LinearLayout) findViewById(R.id.fund_query_hot_recommendation_layout);
        hotList = (ListView) findViewById(R.id.fund_query_hot_recommendation);

        emptyText = findViewById(R.id.fund_query_result_empty_text);

        hotTitle = (TextView) findViewById(R.id.fund_query_hot_title);
    }

    private void setupListeners() {
        // Initial state before any search: hot recommendations showing and results hidden. The
        // code below may still hide the hot list if there is nothing to show.
        hotLayout.setVisibility(View.VISIBLE);
        resultList.setVisibility(View.GONE);

        cancelButton.setOnClickListener(this);
        triggerButton.setOnClickListener(this);

        // Shared by both lists. The clicked item's value is parsed as a long product id, so "123"
        // opens product 123. A value that is not a number shows a toast instead of throwing.
        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    KeyValue fund = (KeyValue) parent.getAdapter().getItem(position);
                    openProductDetailById(Long.parseLong(fund.value));
                } catch (NumberFormatException e) {
                    showToast("网络不给力", 0);
                }
            }
        };
        resultList.setOnItemClickListener(onItemClickListener);
        hotList.setOnItemClickListener(onItemClickListener);
        hotList.setDivider(null);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit triggers a search, so every change that leaves two or more characters
                // sends a new request.
                searchFunds(editable.toString());
            }
        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed; returning false for other actions leaves
                // them to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFunds(v.getText().toString());
                    return true;
                }
                return false;
            }
        });

        // Passing null leaves the adapter with its own empty list, because setItems ignores null.
        resultAdapter = new FundQueryResultAdapter(this, null);
        resultList.setAdapter(resultAdapter);

        searchInfo = (ProductCategory.SearchInfoBean) getIntent().getSerializableExtra("search_info");
        if (searchInfo == null) {
            hotLayout.setVisibility(View.GONE);
        } else {
            // The hot list is kept only when there are popular entries; otherwise its whole layout
            // is hidden.
            if (searchInfo.populars != null && searchInfo.populars.size() != 0) {
                hotAdapter = new FundHotRecommendationAdapter(this, searchInfo.populars);
                hotList.setAdapter(hotAdapter);

            } else {
                hotLayout.setVisibility(View.GONE);
            }

            if (searchInfo.tips != null && searchInfo.tips.size() != 0) {
                // Tips are matched by id: the key of "keyword_tip" becomes the input hint and the
                // key of "popular_tip" becomes the hot list title.
                for (KeyValue kv : searchInfo.tips) {
                    if ("search_tip".equals(kv.id)) {

                    }

                    if ("keyword_tip".equals(kv.id)) {
                        searchEdit.setHint(kv.key);
                    }
                    if ("popular_tip".equals(kv.id)) {
                        hotTitle.setText(kv.key);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel behaves like the back key; the trigger button runs the search on the current
            // text.
            case R.id.fund_query_cancel:
                onBackPressed();
                break;
            case R.id.fund_query_trigger:
                searchFunds(searchEdit.getText().toString());
                break;
        }
    }

    /**
     * Picks a screen state from the keyword and, for keywords of two or more characters, fetches
     * matches from the server.
     */
    private void searchFunds(String keyword) {
        // Clearing the box empties the results without showing the empty view and brings back the
        // hot list under the same rule setupListeners used.
        if (TextUtils.isEmpty(keyword)) {
            emptyText.setVisibility(View.VISIBLE);
            resultAdapter.setItems(new ArrayList<KeyValue>());
            emptyText.setVisibility(View.GONE);
            resultList.setEmptyView(null);
            resultList.setVisibility(View.VISIBLE);
            hotLayout.setVisibility(
                    searchInfo == null || searchInfo.populars == null || searchInfo.populars.size() <= 0 ?
                            View.GONE : View.VISIBLE);
            return;
        }

        // A one-character keyword such as "a" shows the empty view with no request; "ab" goes on
        // to the request below.
        if (keyword.length() < 2) {
            emptyText.setVisibility(View.VISIBLE);
            resultAdapter.setItems(new ArrayList<KeyValue>());
            resultList.setEmptyView(emptyText);
            resultList.setVisibility(View.VISIBLE);
            hotLayout.setVisibility(View.GONE);
            return;
        }

        // All content is hidden while the request is pending; every branch of the callback makes
        // the result list visible again.
        emptyText.setVisibility(View.GONE);
        resultList.setVisibility(View.GONE);
        hotLayout.setVisibility(View.GONE);
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("keyword", keyword);

        ProductHttper.requestWithParams(URLConfig.productFundSearchUrl, params, new BaseQxfResponseListener(this, null) {
            @Override
            public void onResponse(JSONObject jsonObject) {
                super.onResponse(jsonObject);
                // A return_code of 0 counts as success; a missing code defaults to -1 and is
                // handled like any failure.
                if (jsonObject.optInt("return_code", -1) == 0) {
                    FundSearchResultBean resultBean = GsonUtil.fromJson(jsonObject.toString(),
                            FundSearchResultBean.class);
                    // A body that cannot be parsed or has no products list gets the same empty
                    // view as a failed return code.
                    if (resultBean == null
                            || resultBean.products == null) {
                        resultAdapter.setItems(new ArrayList<KeyValue>());
                        emptyText.setVisibility(View.VISIBLE);
                        resultList.setEmptyView(emptyText);
                        resultList.setVisibility(View.VISIBLE);
                        hotLayout.setVisibility(View.GONE);
                    } else {
                        // The empty view is detached before the items are set, so an empty
                        // products list shows a blank list rather than the empty text.
                        resultList.setEmptyView(null);
                        emptyText.setVisibility(View.GONE);
                        hotLayout.setVisibility(View.GONE);
                        resultAdapter.setItems(resultBean.products);
                        resultList.setVisibility(View.VISIBLE);
                    }
                } else {
                    resultAdapter.setItems(new ArrayList<KeyValue>());
                    emptyText.setVisibility(View.VISIBLE);
                    resultList.setEmptyView(emptyText);
                    resultList.setVisibility(View.VISIBLE);
                    hotLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);

                resultAdapter.setItems(new ArrayList<KeyValue>());
                emptyText.setVisibility(View.VISIBLE);
                resultList.setEmptyView(emptyText);
                resultList.setVisibility(View.VISIBLE);
                hotLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Holds its own copy of the search results: items from the bean's products list, each shown as
     * a styled title with a code line.
     */
    private class FundQueryResultAdapter extends BaseAdapter {
        private List<KeyValue> items = new ArrayList<KeyValue>();
        private Context context;

        public FundQueryResultAdapter(Context context, List<KeyValue> funds) {
            this.context = context;
            setItems(funds);
        }

        /**
         * Null is ignored and the previous items stay, so callers clear the list by passing an
         * empty list, as searchFunds does.
         */
        public void setItems(List<KeyValue> funds) {
            if (funds != null) {
                items.clear();
                items.addAll(funds);
                notifyDataSetChanged();
            }
        }


        @Override
        public int getCount() {
            return items.size();
        }

        public KeyValue getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated once and their text views kept in a tag, so recycled rows skip the
            // findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fund_query_list_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.titleView = (TextView) convertView.findViewById(R.id.fund_query_result_title);
                viewHolder.codeView = (TextView) convertView.findViewById(R.id.fund_query_result_code);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            KeyValue fundBean = getItemAt(position);
            // The key is passed through applyColorTags with the red_pressed colour for the title,
            // and extra fills the code line.
            SpannableStringBuilder styledTitle = StringFormatUtil.applyColorTags(fundBean.key,
                    Util.getColorSafe(context, R.color.red_pressed));
            viewHolder.titleView.setText(styledTitle);
            viewHolder.codeView.setText(fundBean.extra);
            return convertView;
        }

        private class ViewHolder {
            TextView titleView;
            TextView codeView;
        }
    }

    /**
     * Holds its own copy of the popular entries and shows only each key. The click handler still
     * reads the value as the product id.
     */
    private class FundHotRecommendationAdapter extends BaseAdapter {
        private List<KeyValue> items = new ArrayList<KeyValue>();
        private Context context;

        public FundHotRecommendationAdapter(Context context, List<KeyValue> strings) {
            this.context = context;
            setItems(strings);
        }

        /**
         * As in the result adapter, null keeps the current items.
         */
        public void setItems(List<KeyValue> strings) {
            if (strings != null) {
                items.clear();
                items.addAll(strings);
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public KeyValue getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Same holder reuse as the result rows, with a single text view per row.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.fund_query_hot_recommendation_list_item_layout, null);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.fund_query_hot_item_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();

            }
            KeyValue fundBean = getItemAt(position);
            viewHolder.textView.setText(fundBean.key);
            return convertView;
        }

        private class ViewHolder {
            TextView textView;
        }
    }
}
