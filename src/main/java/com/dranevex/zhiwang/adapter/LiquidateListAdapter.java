/*
 * Feeds a pinned-section product list. Index 0 is always a synthetic sort row, product rows
 * follow, and an optional trailing "no more" footer can come last; these use view types 2, 0 and
 * 1. Sort options arrive through setSortOptions and are bound both to the in-list sort row and to
 * a separate floating header passed to bindSortHeader, which onScroll shows only while the in-list
 * row is not the first visible item. Taps on either copy go through selectSort, which updates the
 * shared currentSort, logs a tracking event, redraws the list and hands the new sort to the
 * registered listener. bindSortHeader must be given a view before the sort row is drawn with
 * options, because binding also writes the header labels.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.ui.PinnedSectionListView;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiquidateListAdapter extends AbsProductListAdapter implements View.OnClickListener,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener, PinnedSectionListView
        .PinnedSectionListAdapter {

    /**
     * When true, getCount reports one extra position past the product list. getProduct maps that
     * position to null, so it renders as the footer type.
     */
    private boolean showFooter;
    /**
     * A null value hides the in-list sort row's content and keeps the floating header hidden in
     * onScroll.
     */
    private KeyValue[] sortOptions;
    /**
     * Null means nothing has been picked, and updateSortState then highlights the default label
     * just as it does for the "default" id.
     */
    private KeyValue currentSort;

    @Override
    public Object getItem(int position) {
        // Returns null for the footer position, since getProduct only resolves indices inside the
        // product list.
        return getProduct(position);
    }

    public LiquidateListAdapter(BaseActivity activity, List<Product> products) {
        super(activity, products);
    }

    //update Products
    @Override
    public void updateProducts(List<Product> products) {

        // Rebuilding from scratch and adding the placeholder first keeps the sort row at index 0
        // on every refresh. A null list leaves only that row.
        this.products.clear();
        //add "item_sorting_tag"
        Product product = new Product();
        // getItemViewType recognises the sort row by this name, ignoring case, so a real product
        // with the same name would also render as a sort row.
        product.name = "item_sorting_tag";
        this.products.add(product);

        if (products != null) {
            this.products.addAll(products);
        }

        notifyDataSetChanged();
    }

    /**
     * Does not notify the list, so new options appear only on the next redraw of the sort row.
     */
    public void setSortOptions(KeyValue[] sortOptions) {
        this.sortOptions = sortOptions;
    }

    /**
     * Floating copy of the sort row. bindSortOptions and updateSortState write to these labels
     * alongside the in-list row's labels.
     */
    private View sortHeaderView;
    private TextView defaultSortText;
    private TextView annualRateSortText;
    private TextView durationSortText;

    /**
     * The three buttons pass the defaultSort, annualRateSort and durationSort fields, which are
     * filled only when bindSortOptions runs for the sort row. A tap before then passes null, and
     * selectSort clears currentSort. A null view only clears the reference, which stops onScroll
     * from toggling it.
     */
    public void bindSortHeader(View sortHeaderView) {

        this.sortHeaderView = sortHeaderView;
        if (this.sortHeaderView == null) return;

        defaultSortText = (TextView) sortHeaderView.findViewById(R.id.liquidate_sorting_default);
        annualRateSortText = (TextView) sortHeaderView.findViewById(R.id.liquidate_sorting_1);
        durationSortText = (TextView) sortHeaderView.findViewById(R.id.liquidate_sorting_2);

        sortHeaderView.findViewById(R.id.btn_sort_default).setOnClickListener(new
                                                                                      OnSingleClickListener() {
                                                                                          @Override
                                                                                          public void onSingleClick(View v) {
                                                                                              selectSort(defaultSort);
                                                                                          }
                                                                                      });
        sortHeaderView.findViewById(R.id.btn_sort_annual).setOnClickListener(new
                                                                                     OnSingleClickListener() {
                                                                                         @Override
                                                                                         public void onSingleClick(View v) {
                                                                                             selectSort(annualRateSort);
                                                                                         }
                                                                                     });
        sortHeaderView.findViewById(R.id.btn_sort_duration).setOnClickListener(new
                                                                                       OnSingleClickListener() {
                                                                                           @Override
                                                                                           public void onSingleClick(View v) {
                                                                                               selectSort(durationSort);
                                                                                           }
                                                                                       });

    }

    public void setTrackingName(String trackingName) {
        this.trackingName = trackingName;
    }

    /**
     * Used as the label of the tracking event that selectSort sends.
     */
    private String trackingName;

    /**
     * A null product means the footer, or any position outside the list, and yields 1. The
     * placeholder yields 2 and every other product yields 0, matching the three types of
     * getViewTypeCount.
     */
    @Override
    public int getItemViewType(int position) {
        Product product = getProduct(position);
        if (product == null) {
            return 1;
        } else if ("item_sorting_tag".equalsIgnoreCase(product.name)) {
            return 2;
        }
        return 0;
    }

    @Override
    public int getCount() {
        return products.size() + (showFooter ? 1 : 0);
    }

    public Product getProduct(int position) {
        // The bounds check lets the footer position, one past the last product, resolve to null
        // instead of throwing.
        if (position > -1 && position < products.size()) {
            return products.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        Product product = getProduct(position);
        if (product != null) {
            return product.product_id;
        }
        // The footer, or any out-of-range position, has no product and reports -1.
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Sort row. Its labels carry KeyValue tags set by bindSortOptions, which onClick later
        // reads back.
        if (this.getItemViewType(position) == 2) {
            SortItemViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout
                                                                            .liquidate_list_item_sorting_layout, parent, false);
                viewHolder = new SortItemViewHolder();

                viewHolder.layout = convertView.findViewById(R.id.liquidate_sorting_layout);
                viewHolder.defaultText = (TextView) convertView.findViewById(R.id
                                                                                     .liquidate_sorting_default);
                viewHolder.annualRateText = (TextView) convertView.findViewById(R.id.liquidate_sorting_1);
                viewHolder.durationText = (TextView) convertView.findViewById(R.id.liquidate_sorting_2);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SortItemViewHolder) convertView.getTag();
            }

            // Listeners are set on every bind, whether the view is new or recycled, so each sort
            // row routes taps to this adapter's onClick.
            viewHolder.defaultText.setOnClickListener(this);
            viewHolder.annualRateText.setOnClickListener(this);
            viewHolder.durationText.setOnClickListener(this);

            // Without options only the inner layout is hidden; the row itself stays at index 0.
            if (sortOptions == null) {
                viewHolder.layout.setVisibility(View.GONE);
            } else {
                bindSortOptions(viewHolder, sortOptions);
                updateSortState(viewHolder);

                viewHolder.layout.setVisibility(View.VISIBLE);
            }
        } else if (this.getItemViewType(position) == 0) {
            ProductInfoManager.LiquidateViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout
                                                                            .list_item_layout_liquidate, parent, false);
                viewHolder = new ProductInfoManager.LiquidateViewHolder();
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                viewHolder.rateHintView = (TextView) convertView.findViewById(R.id.tv_rate_hint);
                viewHolder.rateView = (TextView) convertView.findViewById(R.id.tv_rate);
                viewHolder.rateUnitView = (TextView) convertView.findViewById(R.id.tv_rate_unit);
                viewHolder.annualRatePlusView = (TextView) convertView.findViewById(R.id
                                                                                            .tv_annual_rate_plus);
                viewHolder.durationHintView = (TextView) convertView.findViewById(R.id
                                                                                          .tv_duration_hint);
                viewHolder.durationView = (TextView) convertView.findViewById(R.id.tv_duration);
                viewHolder.durationUnitView = (TextView) convertView.findViewById(R.id
                                                                                          .tv_duration_unit);
                viewHolder.activityView = (TextView) convertView.findViewById(R.id.tv_activity);
                viewHolder.buyView = (TextView) convertView.findViewById(R.id.tv_buy);
                viewHolder.iconContainer = (LinearLayout) convertView.findViewById(R.id.ll_name);
                viewHolder.tagIcon = (android.widget.ImageView) convertView.findViewById(R.id.iv_hot);
                viewHolder.extraDivider = convertView.findViewById(R.id.list_top_divider);
                viewHolder.sloganView = (TextView) convertView.findViewById(R.id
                                                                                               .tv_red_background_hint);
                viewHolder.hintView = convertView.findViewById(R.id
                                                                                .view_pdt_bottom_placeholder);
                //视图加载
                productInfoManager.initViews(convertView, viewHolder);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ProductInfoManager.LiquidateViewHolder) convertView.getTag();
            }
            //数据绑定
            bindProductView(viewHolder, position);
        } else if (this.getItemViewType(position) == 1) {
            // The footer ignores convertView and is inflated fresh with no parent each time, so it
            // is never recycled through a holder.
            convertView = LayoutInflater.from(activity).inflate(R.layout.view_trade_record_foot, null);
            TextView textView = (TextView) convertView.findViewById(R.id.tv_foot_tip);
            textView.setText(R.string.liquidate_no_more_reminder);
        }
        return convertView;

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int
            totalItemCount) {
        if (sortHeaderView != null) {

            // Example: while the sort row at position 0 is first visible, its type 2 is pinned and
            // the floating header hides; once position 3 is first, type 0 is not pinned and the
            // header shows. firstVisibleItem goes straight into this adapter's getItemViewType, so
            // list positions are taken as this adapter's indices.
            if (sortOptions != null && !isItemViewTypePinned(getItemViewType(firstVisibleItem))) {
                sortHeaderView.setVisibility(View.VISIBLE);
            } else {
                sortHeaderView.setVisibility(View.GONE);
            }
        }
    }

    public void setShowFooter(boolean showFoot) {
        this.showFooter = showFoot;
    }

    /**
     * Called only for type 0 positions, where getProduct returns a product.
     */
    private void bindProductView(ProductInfoManager.LiquidateViewHolder viewHolder, int position) {

        Product product = getProduct(position);//对应的product

        viewHolder.nameView.setText(product.name);
        //图标绑定
        productInfoManager.bindIcons(viewHolder, product);
        //slogan绑定
        productInfoManager.bindSlogan(viewHolder, product);
        //产品tag绑定
        productInfoManager.bindTagIcon(viewHolder, product);
        //名称+活动图表绑定
        productInfoManager.bindNameAndActivity(viewHolder, product);
        //不显示bottomdivider
        viewHolder.bottomDivider.setVisibility(View.GONE);
        //显示extraDivider
        viewHolder.extraDivider.setVisibility(View.VISIBLE);

        // The cast selects the BaseViewHolder overload of bindSlogan, which is a separate call
        // from the earlier one made on the LiquidateViewHolder.
        productInfoManager.bindSlogan((ProductInfoManager.BaseViewHolder) viewHolder, product);

        productInfoManager.bindHint(viewHolder, product);


    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int i) {
    }

    @Override
    public void onClick(View v) {

        // Any other view id leaves sort null, and selectSort then clears the current sort.
        KeyValue sort = null;
        switch (v.getId()) {
            case R.id.liquidate_sorting_default:
            case R.id.liquidate_sorting_1:
            case R.id.liquidate_sorting_2:
                sort = (KeyValue) v.getTag();
                break;
        }

        selectSort(sort);
    }

    /**
     * Resolves the tapped option against currentSort, so a repeat tap on the same column reverses
     * its direction instead of reselecting it. Afterwards it records the before and after
     * descriptions, redraws the list so updateSortState recolours both copies, and hands
     * currentSort, possibly null, to the listener.
     */
    public void selectSort(KeyValue sort) {

        Map<String, String> map = new HashMap<>();
        // The source description is taken before currentSort changes, so the event records the
        // transition.
        map.put("source", describeSort(currentSort));
        if (sort != null) {

            // The default option always replaces the current sort and never toggles.
            if ("default".equals(sort.id)) {
                currentSort = sort;
            } else if (currentSort == null) {
                currentSort = sort;
            } else if (currentSort.id.equals(sort.id)) {
                // Example: if currentSort is the annual option with extra "ascend", tapping annual
                // again gives "descend". The new direction comes from the tapped option's extra,
                // written onto currentSort.
                currentSort.extra = sort.extra.equals("ascend") ? "descend" : "ascend";
            } else {
                // Switching to another column keeps whatever extra the new option already holds.
                currentSort = sort;
            }
        } else {
            currentSort = null;
        }
        map.put("destination", describeSort(currentSort));
        TrackingUtil.onEvent(activity, "Button", "Click", trackingName, map);
        notifyDataSetChanged();
        if (sortingItemClickListener != null) {
            sortingItemClickListener.onSortingItemClick(currentSort);
        }
    }

    private String describeSort(KeyValue sort) {
        // Reads value, not extra. Example: a sort with key K and value "ascend" becomes K followed
        // by 升序, any other non-empty value gives 降序, an empty value gives just K, and a null sort
        // gives 默认排序.
        return sort != null ? sort.key + (TextUtils.isEmpty(sort.value) ? "" : ("ascend"
                .equals(sort.value) ?
                "升序" : "降序")) : "默认排序";
    }

    /**
     * Filled by bindSortOptions through the ids "default", "duration" and "annual_rate", and
     * passed by the floating header's buttons.
     */
    private KeyValue defaultSort;
    private KeyValue durationSort;
    private KeyValue annualRateSort;

    /**
     * For each id found, it sets the row label text and the header label text and stores the
     * KeyValue as the row label's tag. A missing id leaves its field null and its labels
     * untouched.
     */
    private void bindSortOptions(SortItemViewHolder viewHolder, KeyValue[] sortOptions) {
        if (sortOptions == null) {
            return;
        }

        defaultSort = KeyValueUtil.findById(sortOptions, "default");
        if (defaultSort != null) {
            viewHolder.defaultText.setText(defaultSort.key);
            defaultSortText.setText(defaultSort.key);
            viewHolder.defaultText.setTag(defaultSort);
        }

        annualRateSort = KeyValueUtil.findById(sortOptions, "annual_rate");
        if (annualRateSort != null) {
            viewHolder.annualRateText.setText(annualRateSort.key);
            annualRateSortText.setText(annualRateSort.key);
            viewHolder.annualRateText.setTag(annualRateSort);
        }

        durationSort = KeyValueUtil.findById(sortOptions, "duration");
        if (durationSort != null) {
            viewHolder.durationText.setText(durationSort.key);
            durationSortText.setText(durationSort.key);
            viewHolder.durationText.setTag(durationSort);
        }
    }

    public void updateSortState(SortItemViewHolder viewHolder) {
        if (viewHolder == null) {
            return;
        }

        if (viewHolder.defaultText == null || viewHolder.annualRateText == null) {
            return;
        }

        // The direction flags come from the row labels' tags, which bindSortOptions set just
        // before this call in getView.
        KeyValue annualRateSort = (KeyValue) viewHolder.annualRateText.getTag();
        KeyValue durationSort = (KeyValue) viewHolder.durationText.getTag();

        boolean isAnnualRateAscend = annualRateSort != null && "ascend".equals(annualRateSort
                .extra);
        boolean isDurationAscend = durationSort != null && "ascend".equals(durationSort.extra);

        // With no sort chosen, the default label is red and both columns are grey with arrows
        // showing their stored direction.
        if (currentSort == null) {
            viewHolder.defaultText.setTextColor(Util.getColorSafe(activity, R.color.g_red));
            defaultSortText.setTextColor(Util.getColorSafe(activity, R.color.g_red));
            setSortArrow(viewHolder.annualRateText, false, isAnnualRateAscend);
            setSortArrow(annualRateSortText, false, isAnnualRateAscend);
            setSortArrow(viewHolder.durationText, false, isDurationAscend);
            setSortArrow(durationSortText, false, isDurationAscend);
        } else {
            // The default label is highlighted by comparing currentSort.id.
            if ("default".equals(currentSort.id)) {
                viewHolder.defaultText.setTextColor(Util.getColorSafe(activity, R.color.g_red));
                defaultSortText.setTextColor(Util.getColorSafe(activity, R.color.g_red));
            } else {
                viewHolder.defaultText.setTextColor(Util.getColorSafe(activity, R.color.b_grey));
                defaultSortText.setTextColor(Util.getColorSafe(activity, R.color.b_grey));
            }

            // A column is selected only when its id matches currentSort, so a "default" sort
            // leaves both columns grey.
            boolean annualSelected = "annual_rate".equals(currentSort.id);
            setSortArrow(viewHolder.annualRateText, annualSelected, isAnnualRateAscend);
            setSortArrow(annualRateSortText, annualSelected, isAnnualRateAscend);

            boolean durationSelected = "duration".equals(currentSort.id);
            setSortArrow(viewHolder.durationText, durationSelected, isDurationAscend);
            setSortArrow(durationSortText, durationSelected, isDurationAscend);
        }
    }

    /**
     * Red text with the selected arrow, or grey text with the plain arrow. The arrow goes in the
     * right-hand compound drawable, and null clears the other three sides.
     */
    private void setSortArrow(TextView view, boolean selected, boolean ascend) {

        if (selected) {
            view.setTextColor(Util.getColorSafe(activity, R.color.g_red));

            if (ascend) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.getDrawableCompat
                                (activity,
                                        R.drawable
                                                .icon_liquidate_sorting_ascend_selected),
                        null);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.getDrawableCompat
                                (activity,
                                        R.drawable
                                                .icon_liquidate_sorting_descend_selected),
                        null);
            }
        } else {
            view.setTextColor(Util.getColorSafe(activity, R.color.b_grey));

            if (ascend) {
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.getDrawableCompat
                                (activity,
                                        R.drawable
                                                .icon_liquidate_sorting_ascend_default),
                        null);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(null, null, Util.getDrawableCompat
                                (activity,
                                        R.drawable
                                                .icon_liquidate_sorting_descend_default),
                        null);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        //只处理产品条目。
        if (parent.getAdapter().getItemViewType(position) == 0) {
            Product product = (Product) parent.getAdapter().getItem(position);//查找对应对象
            if (product != null) {//如果对应产品存在//跳转
                activity.openProductDetailById(product.product_id);

                // Fired only after opening the detail page, and only for a non-null product.
                TrackingUtil.onEvent(activity, "Button", "Click", product.name + "-产品介绍",
                        TrackingUtil.productParams(product));
            }
        }
    }

    @Override
    public boolean isItemViewTypePinned(int viewType) {
        // Only the sort row sticks to the top of the pinned-section list.
        return viewType == 2;
    }

    /**
     * Receives currentSort after each selection, or null once the sort has been cleared.
     */
    public interface OnSortingItemClickListener {

        void onSortingItemClick(KeyValue sort);
    }

    private OnSortingItemClickListener sortingItemClickListener;

    public void setOnSortingItemClickListener(OnSortingItemClickListener sortingItemClickListener) {
        this.sortingItemClickListener = sortingItemClickListener;
    }

    /**
     * Caches the sort row's views. Each label's tag holds the KeyValue it stands for.
     */
    private class SortItemViewHolder {
        View layout;
        TextView annualRateText;
        TextView durationText;
        TextView defaultText;

    }

    @Override
    public int getViewTypeCount() {
        // Covers the product, footer and sort row types returned by getItemViewType.
        return 3;
    }
}
