/*
 * Shows a fund topic screen for a subject id taken from the launching intent: it requests the
 * topic from the server and renders the title, a product list, and a header built from keyed info
 * items. findViews inflates the header and binds views, then setupViews wires listeners, attaches
 * the header and adapter, and sends the first request with a progress dialog. A non-zero return
 * code, a network error or an unparsed body hides the content and shows a reload button that
 * repeats the request. An OnRiskTestEndEvent received through EventBus between onCreate and
 * onDestroy triggers a refresh without a dialog.
 */
package com.dranevex.zhiwang.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.adapter.SpecificProductsAdapter;
import com.dranevex.zhiwang.bean.FundTopicBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.event.OnRiskTestEndEvent;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class FundTopicActivity extends BaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener{
    private View headerView;
    private RelativeLayout headerContent;
    private ImageView headerBackground;
    private TextView briefText;
    private TextView briefMoreText;

    private ListView topicList;
    private LinearLayout contentLayout;

    private Button reloadButton;
    private LinearLayout reloadLayout;

    private TextView infoTitleText;
    private TextView infoSubTitleText;

    private SpecificProductsAdapter productsAdapter;
    /**
     * Read from the "subject_id" extra, defaulting to 0 when absent; sent as the request parameter
     * and as the ProductId tracking value.
     */
    private long subjectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any request so that risk-test events reach this instance; the matching
        // unregister is in onDestroy.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_fund_topic);

        findViews();
        setupViews();
    }

    /**
     * Inflates the list header and binds all views. Must run before setupViews, which
     * uses these fields.
     */
    private void findViews() {
        // Inflated with a null parent because the ListView attaches it later as a header; views
        // inside the header are found through headerView, not the activity.
        headerView = LayoutInflater.from(this).inflate(R.layout.header_fund_hot_top_layout, null);
        headerContent = (RelativeLayout)headerView.findViewById(R.id.rl_fund_hot_top_content);
        headerBackground = (ImageView)headerView.findViewById(R.id.iv_fund_hot_top_bg);
        briefText = (TextView)headerView.findViewById(R.id.tv_fund_hot_brief);
        briefMoreText = (TextView)headerView.findViewById(R.id.tv_fund_hot_brief_more);
        topicList = (ListView)findViewById(R.id.fund_topic_list);
        contentLayout = (LinearLayout)findViewById(R.id.fund_topic_content);
        reloadLayout = (LinearLayout)findViewById(R.id.reload_data_view_group);
        reloadButton = (Button)findViewById(R.id.reload_data_btn);
        infoTitleText = (TextView)headerView.findViewById(R.id.tv_info_title);
        infoSubTitleText = (TextView)headerView.findViewById(R.id.tv_info_sub_title);
    }

    private void setupViews() {

        subjectId = getIntent().getLongExtra("subject_id", 0);
        
        reloadButton.setOnClickListener(this);
        briefMoreText.setOnClickListener(this);

        // Passing false makes the header unselectable, so item clicks come only from product rows.
        topicList.addHeaderView(headerView, null, false);
        // Starts with no products; renderTopic fills it once the response arrives.
        productsAdapter = new SpecificProductsAdapter(this,null);
        topicList.setAdapter(productsAdapter);
        topicList.setOnItemClickListener(this);

        requestTopic(true);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.reload_data_btn:
                requestTopic(true);
                break;
            case R.id.tv_fund_hot_brief_more:
                // The tag holds the URL that renderTopic stored from the "more_info" value; before
                // a successful load it is null, so nothing opens, but the click is still tracked.
                String url = (String) briefMoreText.getTag();
                if (!TextUtils.isEmpty(url)) {
                    ContextUtil.openUrl(this, url);
                }
                Map<String,String> params = new HashMap<String,String>();
                params.put("ProductId",String.valueOf(subjectId));
                TrackingUtil.onEvent(this, "Button","Click", briefMoreText.getText().toString(),params);
                break;
        }
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The adapter from parent wraps the header, so position already counts it and maps
        // straight to the right product; the null check covers positions with no item.
        Product product = (Product) parent.getAdapter().getItem(position);

        if (product != null) {
            openProductDetailById(product.product_id);
            TrackingUtil.onEvent(this, "Button","Click",product.name + "-产品介绍", TrackingUtil.productParams(product));
        }
    }

    @Subscribe
    public void onEvent(OnRiskTestEndEvent event) {
        // Refreshes silently, with no progress dialog.
        requestTopic(false);
    }

    private void requestTopic(boolean showProgress) {
        Map<String, String> params = RequestManager.getCommonParams();
        params.put("subject_id", String.valueOf(subjectId));
        // A progress dialog is created only when showProgress is true; otherwise null goes to the
        // listener.
        ProductHttper.requestWithParams(URLConfig.productFundSubjectUrl, params, new BaseQxfResponseListener(this, showProgress ? DialogUtil.showProgressDialog(this) : null) {

            @Override
            public void onSuccess(JSONObject json) {
                super.onSuccess(json);
                // A missing return_code reads as -1, so only an explicit 0 counts as success.
                int returnCode = json.optInt("return_code", -1);
                if (returnCode == 0) {
                    // The whole response is parsed into the bean; renderTopic handles a null
                    // result.
                    FundTopicBean topic = GsonUtil.fromJson(json.toString(), FundTopicBean.class);
                    renderTopic(topic);
                } else {
                    contentLayout.setVisibility(View.GONE);
                    reloadLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
                contentLayout.setVisibility(View.GONE);
                reloadLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    private void renderTopic(FundTopicBean topic) {
        // A null bean is treated like a failed request and shows the reload view.
        if (topic == null) {
            contentLayout.setVisibility(View.GONE);
            reloadLayout.setVisibility(View.VISIBLE);
            return;
        }
        
        contentLayout.setVisibility(View.VISIBLE);
        reloadLayout.setVisibility(View.GONE);
        setTitle(topic.title);

        // Products are updated before the info_items check, so the list still fills when the
        // header is hidden.
        productsAdapter.updateProducts(topic.products);

        // With no info items the header content is hidden and neither "title_info" nor "more_info"
        // is read, so stale header text is not cleared.
        if (topic.info_items == null) {
            headerContent.setVisibility(View.GONE);
            return;
        }
        headerContent.setVisibility(View.VISIBLE);

        // For "title_info", key is the title, value the subtitle and extra the background image
        // URL.
        KeyValue kv = KeyValueUtil.findById(topic.info_items, "title_info");
        if (kv != null) {
            infoTitleText.setText(kv.key);
            infoSubTitleText.setText(kv.value);
            RequestManager.getImageLoader().get(kv.extra, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    Bitmap bitmap = response.getBitmap();
                    // Volley's ImageLoader can call back immediately with no bitmap while the
                    // image is still loading; the placeholder is shown then and replaced when a
                    // later call brings the bitmap.
                    if (bitmap == null) {
                        // No bitmap available: show the placeholder instead
                        bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_fund_topic_placeholder);
                        // Both branches scale the bitmap through
                        // BitmapResizeUtil.resizeToBitmapWidth before showing it.
                        headerBackground.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(FundTopicActivity.this, bitmap));
                    } else {
                        headerBackground.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(FundTopicActivity.this, bitmap));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // A failed image load also falls back to the scaled placeholder.
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_fund_topic_placeholder);
                    headerBackground.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(FundTopicActivity.this, bitmap));
                }
            });
        }

        // For "more_info", key is the link label, value is the URL kept as the tag for onClick,
        // and extra is the brief text.
        kv = KeyValueUtil.findById(topic.info_items, "more_info");
        if (kv != null) {
            briefMoreText.setText(kv.key);
            briefMoreText.setTag(kv.value);
            briefText.setText(kv.extra);
        }
    }


    @Override
    protected void onDestroy() {
        // Unregistering stops events from reaching the activity after it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();

    }

}
