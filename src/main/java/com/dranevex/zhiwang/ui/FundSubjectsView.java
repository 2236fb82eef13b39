/*
 * Shows a horizontally scrolling row of product cards, each two thirds of the screen wide and half
 * as tall, and snaps the row so a card's left edge lines up with the row's left edge once
 * scrolling stops. setProducts copies new data into the products list that the adapter's bind code
 * reads by position, then refreshes the adapter. Binding fills the title, bottom text, background
 * and tag icon from the product's keyed items, and wires a click that opens a URL, a fund topic
 * screen or a product detail page. The bind code, the item decoration and the scroll listener all
 * read itemWidth and itemSpacing, which the constructor computes.
 */
package com.dranevex.zhiwang.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.FundTopicActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DisplayMetricsUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页-基金专题
 */
public class FundSubjectsView extends FrameLayout {

    private RecyclerView recyclerView;
    /**
     * onBindItem reads this list by position and the adapter is created with it, so setProducts
     * refills it in place rather than replacing it.
     */
    List<Product> products = new ArrayList<>();

    private RecyclerView.Adapter adapter;

    private int screenWidth;
    private int itemWidth;
    private int itemHeight;
    private int itemSpacing; // 间距

    public FundSubjectsView(Context context) {
        this(context, null);
    }

    public FundSubjectsView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FundSubjectsView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_fund_subjects, this);
        recyclerView = findViewById(R.id.recycler_fund_subjects);
        screenWidth = DisplayMetricsUtil.getScreenWidth();
        // Each card takes two thirds of the screen width, and its height is half that; on a 1080
        // px wide screen that is 720 by 360 px.
        itemWidth = (int) (screenWidth * 0.666666666666666666667f);
        itemHeight = (int) (itemWidth / 2f);
        // Gap after each card, converted from 5 dp to pixels; the snap logic also uses it to
        // recognise the end of the list.
        itemSpacing = DisplayMetricsUtil.dpToPx(context, 5);

        setupRecyclerView(context);
    }

    private void setupRecyclerView(final Context context) {
        final LinearLayoutManager manager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL,
                false);
        recyclerView.setLayoutManager(manager);
        adapter = new CommonAdapter<Product>(context, products) {
            @Override
            public int getLayoutRes(int viewType) {
                return R.layout.item_fund_subject;
            }

            @Override
            public void onBindItem(ViewHolder holder, int position, int itemViewType) {
                // The size is set on every bind, so each card is exactly itemWidth by itemHeight
                // whatever the item layout declares.
                holder.itemView.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, itemHeight));
                final Product product = products.get(position);
                if (product == null) {
                    return;
                }
                View contentLayout = holder.itemView.findViewById(R.id.rl_fragment_content);
                ImageView back = (ImageView) holder.itemView.findViewById(R.id.img_background);
                final TextView contentTop = (TextView) holder.itemView.findViewById(R.id.tv_content_top);
                final TextView contentBottom = (TextView) holder.itemView.findViewById(R.id.tv_content_bottom);
                ImageView flag = (ImageView) holder.itemView.findViewById(R.id.img_subject_tag);

                contentTop.setText(StringUtil.objectToString(product.name)); //标题

                // The "subject_info" entry supplies the bottom text (key) and the background image
                // URL (extra). Without it, both are cleared, because holders are reused.
                KeyValue contentBottomKv = KeyValueUtil.findById(product.product_list_items, "subject_info");
                if (contentBottomKv != null) {
                    contentBottom.setText(StringUtil.objectToString(contentBottomKv.key));
                    Util.loadRoundedImage(back, StringUtil.objectToString(contentBottomKv.extra), context.getResources().getDimensionPixelSize(R.dimen.margin_5));
                } else {
                    contentBottom.setText("");
                    back.setImageDrawable(null);
                }
                // The "icon" entry's value is the tag image URL; without it the tag is hidden, so
                // a reused holder does not keep a previous product's tag.
                KeyValue iconKv = KeyValueUtil.findById(product.product_list_items, "icon");
                if(iconKv != null){
                    flag.setVisibility(View.VISIBLE);
                    Util.loadImage(flag, StringUtil.objectToString(iconKv.value));
                }else {
                    flag.setVisibility(View.GONE);
                }

                contentLayout.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // A non-empty intro URL wins. Otherwise, products whose isFundSubject() is
                        // true open FundTopicActivity with the product id as "subject_id", and any
                        // other product goes to the detail page, which requires the context to be
                        // a BaseActivity.
                        if (!TextUtils.isEmpty(product.intro_url)) {
                            ContextUtil.openUrl(context, product.intro_url);
                        } else {
                            if (product.isFundSubject()) {
                                Intent intent = new Intent(context, FundTopicActivity.class);
                                intent.putExtra("subject_id", product.product_id);
                                context.startActivity(intent);
                            } else {
                                ((BaseActivity) context).openProductDetailById(product.product_id);
                            }
                        }
                        // The click is tracked after every branch, labelled with the title text
                        // shown on the card.
                        TrackingUtil.onEvent(context, "Button", "Click", contentTop.getText().toString());
                    }
                });
            }
        }.getRecyclerAdapter();

        recyclerView.setAdapter(adapter);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDrawOver(c, parent, state);
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                super.onDraw(c, parent, state);
            }

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Adds itemSpacing to the right of each card whose position falls within the
                // product list; this spaces consecutive cards and leaves a trailing gap after the
                // last one.
                int pos = manager.getPosition(view);
                if (pos < products.size()) {
                    outRect.set(0, 0, itemSpacing, 0);
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // If the first visible card has more than half its width scrolled off the
                    // left, the target is the next card's left edge; otherwise it is the first
                    // card's. With itemWidth 720, a left edge at -400 passes the 360 threshold, so
                    // the row scrolls by the next card's left (-400 + 720 + spacing). At -200 it
                    // scrolls by -200, back to the first card.
                    int firstItemPos = manager.findFirstVisibleItemPosition();
                    int targetItemPosS = firstItemPos;
                    int computeScrollX;
                    View firstItem = manager.findViewByPosition(firstItemPos);
                    if (Math.abs(firstItem.getLeft()) > itemWidth * 1f / 2) {
                        //滑动经过了一半
                        computeScrollX = manager.findViewByPosition(firstItemPos + 1).getLeft();
                        targetItemPosS = firstItemPos + 1;
                    } else {
                        computeScrollX = firstItem.getLeft();
                    }
                    // Logs a slide event when a snap distance remains or the first visible card is
                    // at position 0.
                    if (computeScrollX != 0 || firstItemPos == 0) {
                        TrackingUtil.onEvent(context, "Banner", "fund_slide", context.getString(R.string.string_home_page));
                    }
                    // Scrolling by the card's left offset brings that edge to x = 0. shouldSnap
                    // skips this when the card is already aligned. It also skips it when the last
                    // card is the target and its left edge equals the row width minus itemWidth
                    // minus itemSpacing (e.g. 1080 - 720 - 15 = 345), which is where the last card
                    // rests once the row cannot scroll further.
                    if (shouldSnap(targetItemPosS, computeScrollX)) {
                        recyclerView.smoothScrollBy(computeScrollX, 0);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }

            /**
             * 划到最后一个不再滚动
             */
            private boolean shouldSnap(int targetItemPosS, int computeScrollX) {
                //针对滚动到同一个位置
                if (computeScrollX == 0) return false;
                //针对滚动到最后一个
                if (targetItemPosS == products.size() - 1 && computeScrollX == manager.getWidth() - itemWidth - itemSpacing)
                    return false;
                return true;
            }
        });
    }

    public void setProducts(List<Product> products) {
        // A null or empty list is ignored, and the cards already shown stay as they are.
        if (products == null || products.isEmpty()) return;
        this.products.clear();
        this.products.addAll(products);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a gesture is in progress the parent is asked not to intercept touches, so
        // ancestors do not take over the drag; lifting the finger releases that request.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            this.getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            this.getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(event);
    }
}
