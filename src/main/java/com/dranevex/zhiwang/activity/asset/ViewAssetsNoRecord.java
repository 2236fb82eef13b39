/*
 * Fills the assets tab when the user holds nothing, showing either an empty prompt or one
 * suggested product. The context must be a TabContainerActivity, since the constructor casts it
 * and both click actions call into it. bindProduct switches between the empty and record layouts,
 * fills the product fields and rescales the banner to screen width. Tapping the sell tag opens the
 * bound product, and the invest button switches the container to its first tab.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.TabContainerActivity;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.RequestManager;

/**
 * 没有资产时显示的界面
 */
public class ViewAssetsNoRecord extends LinearLayout implements View.OnClickListener {

    private Button actionButton;
    private LinearLayout emptyLayout;
    private RelativeLayout contentLayout;
    private TextView activityView;
    private TextView nameView;
    private TextView durationView;
    private TextView titleView;
    private NetworkImageView imageView;
    private Button sellTagButton;
    private ImageView bannerView;

    private Product product;
    private TabContainerActivity tabActivity;

    public ViewAssetsNoRecord(Context context) {
        this(context, null);
    }

    public ViewAssetsNoRecord(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A context that is not a TabContainerActivity throws ClassCastException here, so this
        // view can only be created inside that activity.
        tabActivity = (TabContainerActivity)context;
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_assets_no_record, this, true);

        titleView = (TextView)findViewById(R.id.home_title);
        durationView = (TextView)findViewById(R.id.duration);
        activityView = (TextView)findViewById(R.id.activity);

        nameView = (TextView)findViewById(R.id.name);

        imageView = (NetworkImageView)findViewById(R.id.highlight_img);
        sellTagButton = (Button)findViewById(R.id.sell_tag);
        emptyLayout = (LinearLayout)findViewById(R.id.empty_button_layout);
        contentLayout = (RelativeLayout)findViewById(R.id.record_layout);

        actionButton = (Button)findViewById(R.id.goto_invest_button);
        bannerView = (ImageView)findViewById(R.id.banner);

        sellTagButton.setOnClickListener(this);
        actionButton.setOnClickListener(this);
    }

    /**
     * Scales the banner from a 640-pixel-wide design to the screen: decoding with
     * inJustDecodeBounds reads default_banner's decoded size without loading pixels, then both
     * sides are multiplied by screenWidth/640. On a 1080-pixel screen the scale is 1.6875, so a
     * 640x200 bitmap becomes 1080x337, the 337.5 truncated by the int cast.
     */
    private void adjustBannerSize(){
        DisplayMetrics display = tabActivity.getResources().getDisplayMetrics();

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(tabActivity.getResources(), R.drawable.default_banner, options);

        ViewGroup.LayoutParams layoutParams = bannerView.getLayoutParams();
        float scale = (float)display.widthPixels / 640;
        layoutParams.width = (int)(scale * options.outWidth);
        layoutParams.height = (int)(scale * options.outHeight);
        bannerView.setLayoutParams(layoutParams);
    }

    /**
     * populate data to view
     */
    public void bindProduct(Product product){
        // A null product switches to the empty layout; any previously bound product stays stored
        // in the field.
        if(product == null){
            emptyLayout.setVisibility(VISIBLE);
            contentLayout.setVisibility(GONE);
        }else{
            emptyLayout.setVisibility(GONE);
            contentLayout.setVisibility(VISIBLE);

            this.product = product;
            titleView.setText(product.home_title);
            // Concatenating with "" passes duration as text, so setText never treats it as a
            // resource id.
            durationView.setText("" + product.duration);
            nameView.setText(product.name);
            sellTagButton.setText(product.sell_tag);
            imageView.setImageUrl(product.highlight_img_url, RequestManager.getImageLoader());
            // A product without an activity clears the text, so the description from an earlier
            // bound product does not linger.
            if(product.activity != null) {
                activityView.setText(product.activity.description);
            } else {
                activityView.setText("");
            }
            adjustBannerSize();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sell_tag:
                // Guards a tap that arrives before any product has been bound.
                if(product != null) {
                    tabActivity.showProduct(product);
                }
                break;
            case R.id.goto_invest_button:
                tabActivity.selectTab(0);
                break;

        }
    }
}
