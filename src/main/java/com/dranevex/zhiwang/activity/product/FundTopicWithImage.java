/*
 * Builds a product-page header with a title image block and a brief text with a "more" link,
 * filled from the Product's product_intro_items. createView inflates the layout, caches its child
 * views in a ViewHolder set as the root's tag, shows the content block and then calls bindView,
 * which reads that tag. bindView takes the title, subtitle and image address from the "title_info"
 * entry, and the brief text, link label and URL from the "more_info" entry. The image loads
 * asynchronously: on success the image view spans the parent's width with wrapped height, and on
 * failure it takes the placeholder drawable's size.
 */
package com.dranevex.zhiwang.activity.product;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.util.BitmapResizeUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

public class FundTopicWithImage extends AbsInflater {

    /**
     * Child views looked up once in createView and reached again by bindView through the root's
     * tag.
     */
    public class ViewHolder {
        private ImageView topImage;
        private TextView brief;
        private TextView briefMore;
        private TextView infoTitle;
        private TextView infoSubTitle;
        private RelativeLayout imageTitleLayout;
        private RelativeLayout contentLayout;
    }

    @Override
    void bindView(View root, Product data, Context context) {
        // Nothing is bound unless product_intro_items, the only list read below, is non-null.
        if (root == null || data == null || data.product_intro_items == null) {
            return;
        }

        // The root must carry the ViewHolder that createView stored, so this only works on views
        // this class created.
        final ViewHolder holder = (ViewHolder) root.getTag();

        // In the "title_info" entry, key is the title, value the subtitle and extra the image
        // address passed to fetchImage.
        KeyValue titleInfo = KeyValueUtil.findById(data.product_intro_items, "title_info");
        if (titleInfo != null) {
            holder.imageTitleLayout.setVisibility(View.VISIBLE);
            holder.infoTitle.setText(titleInfo.key);
            holder.infoSubTitle.setText(titleInfo.value);
            
            // The callbacks capture the final holder and context and run after bindView has
            // returned.
            Util.fetchImage(titleInfo.extra, new BaseImageListener() {

                @Override
                protected void onImageLoaded(Bitmap bitmap) {
                    // The view is switched to parent width and wrapped height before the bitmap is
                    // set, and the bitmap is rescaled through BitmapResizeUtil with this context.
                    FundTopicWithImage.this.resizeView(holder.topImage, ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    holder.topImage.setImageBitmap(BitmapResizeUtil.resizeToBitmapWidth(context, bitmap));
                }

                @Override
                protected void onImageFailed() {
                    // Size the view like the placeholder drawable
                    BitmapFactory.Options options = BitmapResizeUtil.decodeScaledBounds(context, R.drawable.icon_fund_topic_placeholder);
                    holder.topImage.setImageBitmap(null);
                    FundTopicWithImage.this.resizeView(holder.topImage, options.outWidth, options.outHeight);
                }
                
            });
        }
        else {
            // With no "title_info" entry the whole title and image block takes no space.
            holder.imageTitleLayout.setVisibility(View.GONE);
        }

        // In the "more_info" entry, extra is the brief text, key the link label and value the URL
        // to open.
        final KeyValue moreInfo = KeyValueUtil.findById(data.product_intro_items, "more_info");
        if (moreInfo != null) {
            holder.brief.setText(moreInfo.extra);
            holder.briefMore.setText(moreInfo.key);

            // Held in a final local so each listener opens the URL from the bind that created it.
            final String moreUrl = moreInfo.value;
            holder.briefMore.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    ContextUtil.openUrl(context, moreUrl);

                    // The event is labelled with whatever text the link shows at click time.
                    TrackingUtil.onEvent(context,
                            "Button",
                            "Click",
                            holder.briefMore.getText().toString());
                }
            });
        }
        else {
            holder.brief.setVisibility(View.GONE);
            holder.briefMore.setVisibility(View.GONE);
        }
    }

    /**
     * Keeps the view's existing LayoutParams object, so a parent-specific subtype and its other
     * fields survive, and creates plain ViewGroup.LayoutParams only when the view has none yet.
     */
    private void resizeView(View view, int width, int height) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(width, height);
        }
        layoutParams.width = width;
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public View createView(Product data, Context context) {
        if (data == null || context == null) {
            return null;
        }

        // Inflating with a null parent drops the root's XML layout params, so they are set
        // explicitly on the next line.
        View root = LayoutInflater.from(context).inflate(R.layout.header_fund_hot_top_layout, null);
        root.setLayoutParams(createTopMarginParams(context));

        ViewHolder holder = new ViewHolder();
        holder.topImage = (ImageView) root.findViewById(R.id.iv_fund_hot_top_bg);

        holder.brief = (TextView) root.findViewById(R.id.tv_fund_hot_brief);
        holder.briefMore = (TextView) root.findViewById(R.id.tv_fund_hot_brief_more);

        holder.infoTitle = (TextView) root.findViewById(R.id.tv_info_title);
        holder.infoSubTitle = (TextView) root.findViewById(R.id.tv_info_sub_title);

        holder.imageTitleLayout = (RelativeLayout) root.findViewById(R.id.rl_image_title);
        holder.contentLayout = (RelativeLayout) root.findViewById(R.id.rl_fund_hot_top_content);
        holder.contentLayout.setVisibility(View.VISIBLE);
        // The tag has to be in place before bindView, which reads it.
        root.setTag(holder);
        bindView(root, data, context);
        
        return root;
    }
}
