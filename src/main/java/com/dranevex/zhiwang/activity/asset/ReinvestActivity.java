/*
 * Runs the screen where the user chooses how a financing asset is reinvested: one reinvest type
 * from a row of options and one product from a list of recommended products, then confirms with a
 * trade password. The options and the asset record come from the launching intent. Two nested
 * containers track the chosen type and product by id and call back into the activity, which
 * updates the confirm button text and the expected-interest line. onCreate must fill products and
 * the recommended indexes before the product container is built, and must build that container
 * before the type container. Submission goes to one of two ReinvestHttper requests, chosen by
 * hasReinvestment, and success opens ReinvestSuccessActivity.
 */
package com.dranevex.zhiwang.activity.asset;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.dranevex.inject.ContentView;
import com.dranevex.inject.ViewInject;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.WebActivity;
import com.dranevex.zhiwang.bean.Ana;
import com.dranevex.zhiwang.bean.AssetRecord;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.Reinvest;
import com.dranevex.zhiwang.bean.ReinvestOptions;
import com.dranevex.zhiwang.bean.ReinvestType;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.ReinvestHttper;
import com.dranevex.zhiwang.ui.QxfClickableSpan;
import com.dranevex.zhiwang.util.DecimalUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@ContentView(R.layout.activity_reinvest)
public class ReinvestActivity extends BaseActivity
{

    /**
     * Read from the "reinvest_options" extra; when it is null, onCreate finishes the activity
     * before anything is built.
     */
    ReinvestOptions options;
    private ReinvestActivity.ReinvestTypeContainer typeContainer;
    /**
     * Stays null when there are no products; refreshInterest then keeps the interest line hidden.
     */
    ReinvestActivity.ReinvestAltContainer altContainer;

    /**
     * Fixed-size list view of options.products, so the positions in recommendedIndexes and in each
     * type's due_interests refer to this order.
     */
    List<Product> products;
    /**
     * Positions into products, already filtered to the list size by setRecommendedIndexes. Starts
     * empty, so the product container's loops do nothing when no indexes are given.
     */
    int recommendedIndexes[] = new int[0];
    /**
     * Only set when hasReinvestment is true; otherwise it stays 0.
     */
    long originalProductId;

    AssetRecord assetRecord;
    /**
     * Created anew on every confirm tap and kept here so the submit methods can read the typed
     * password.
     */
    InputTradePasswordDialog passwordDialog;

    @ViewInject(R.id.asset_title)
    TextView assetTitleView;
    @ViewInject(R.id.tip_one)
    TextView tipViewOne;
    @ViewInject(R.id.tip_two)
    TextView tipViewTwo;
    @ViewInject(R.id.tip_three)
    TextView tipViewThree;
    @ViewInject(R.id.tip_four)
    TextView tipViewFour;
    @ViewInject(R.id.type_container)
    LinearLayout typeContainerLayout;
    @ViewInject(R.id.product_list_container)
    LinearLayout productListLayout;
    @ViewInject(R.id.reinvest_interest)
    TextView interestView;
    @ViewInject(R.id.confirm_button)
    Button confirmButton;
    @ViewInject(R.id.agree_checkbox)
    CheckBox agreeCheckBox;
    @ViewInject(R.id.start_date_tip)
    TextView startDateTipView;
    @ViewInject(R.id.cont_invest_tip)
    TextView contInvestTipView;
    @ViewInject(R.id.more_product)
    TextView moreProductsView;
    @ViewInject(R.id.more_product)
    TextView refreshInterestText;

    /**
     * True when a record exists and is either modifiable or already reinvested; a null record
     * gives false. This decides the initial type and product selection and which request
     * submitReinvest sends.
     */
    final boolean hasReinvestment()
    {
        if( assetRecord != null )
        {
            if( assetRecord.isModifyEnable() )
                return true;
            if( assetRecord.isReinvested() )
                return true;
        }
        return false;
    }

    /**
     * Both containers must exist and both must have a selection, otherwise the interest line is
     * hidden. The amount is the selected type's due_interests entry at the selected product's
     * position in the full products list, so each due_interests array is expected to line up index
     * by index with products.
     */
    private void refreshInterest()
    {
        if( altContainer == null || typeContainer == null )
        {
            interestView.setVisibility(View.INVISIBLE);
            return;
        }
        ReinvestActivity.ViewHolder altHolder = altContainer.getSelectedHolder();
        ReinvestActivity.ReinvestTypeViewHolder typeHolder = typeContainer.getSelectedHolder();
        if( altHolder != null && typeHolder != null )
        {
            interestView.setVisibility(View.VISIBLE);
            SpannableString str = new SpannableString(getString(R.string.inreinv_expect_interest, DecimalUtil.format(typeHolder.type.due_interests[altContainer.indexOfProduct(altHolder.product.product_id)])));
            // Colours from index 4 up to, but not including, the last character, so the first four
            // characters and the final one keep the default colour.
            str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red1)), 4, str.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            interestView.setText(str);
        }
        else
        {
            interestView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by the product container each time a product row is styled as selected.
     */
    final void onAltSelected()
    {
        refreshInterest();
    }

    /**
     * The confirm button shows the chosen type's name and formatted amount. Nothing changes when
     * the stored type id matches no holder.
     */
    final void onTypeSelected()
    {
        ReinvestActivity.ReinvestTypeViewHolder typeHolder = typeContainer.getSelectedHolder();
        if( typeHolder != null )
        {
            confirmButton.setText(getString(R.string.reinvest_confirm_order, new Object[]{
                    typeHolder.type.type_name, DecimalUtil.format(typeHolder.type.amount)
            }));
            refreshInterest();
        }
    }

    /**
     * start_time is read from the asset tips as a VALUE entry. Finishing here keeps the user from
     * returning to an order that has already been placed.
     */
    private void openSuccessPage(Reinvest reinvest, Ana ana)
    {
        Intent intent = new Intent(ReinvestActivity.this, ReinvestSuccessActivity.class);
        intent.putExtra("cont_invest", reinvest);
        intent.putExtra("start_time", KeyValueUtil.getValue(options.asset_tips, KeyValueUtil.Keys.START_TIME, KeyValueUtil.TypeEnum.VALUE));
        intent.putExtra("ana", ana);
        ReinvestActivity.this.startActivity(intent);
        ReinvestActivity.this.finish();
    }

    /**
     * Same flow as the by-product request, but it also sends the existing continued-investment id,
     * so assetRecord.cont_invest must be present. Both selections are read without null checks;
     * onConfirmReinvest checks them before the password dialog exists.
     */
    private void submitContinuedReinvest()
    {
        ReinvestHttper.requestReinvest(assetRecord.asset_id, encryptPassword(passwordDialog.passwordInput.getText().toString().trim()), typeContainer.getSelectedHolder().type.amount, altContainer.getSelectedHolder().product.product_id, assetRecord.cont_invest.cont_invest_id, new BaseQxfResponseListener(this, DialogUtil.createLoadingDialog(this))
        {
            @Override
            public void onError(VolleyError volleyerror)
            {
                super.onError(volleyerror);
            }

            @Override
            public void onSuccess(JSONObject jsonobject)
            {
                super.onSuccess(jsonobject);
                // A missing return_code defaults to -1 and counts as failure.
                if( jsonobject.optInt("return_code", -1) == 0 )
                {
                    Reinvest reinvest = new Gson().fromJson(jsonobject.optString("cont_invest"), Reinvest.class);
                    Ana ana = new Gson().fromJson(jsonobject.optString("ana"), Ana.class);
                    openSuccessPage(reinvest, ana);
                }
                else
                {
                    // On a rejected request the password field is cleared so the user can type it
                    // again while the dialog stays open.
                    passwordDialog.passwordInput.clear();
                    ReinvestActivity.this.showToast(jsonobject.optString("return_message", ""), 0);
                }
            }
        });
    }

    /**
     * Sends the continued-reinvest request when the asset already has a reinvestment, and the
     * by-product request otherwise. Both send the asset id, the encrypted trimmed password, the
     * selected type's amount and the selected product id.
     */
    final void submitReinvest()
    {
        if( hasReinvestment() )
            submitContinuedReinvest();
        else
            ReinvestHttper.requestReinvestByProduct(assetRecord.asset_id, encryptPassword(passwordDialog.passwordInput.getText().toString().trim()), typeContainer.getSelectedHolder().type.amount, altContainer.getSelectedHolder().product.product_id, new BaseQxfResponseListener(this, DialogUtil.createLoadingDialog(this))
            {

                @Override
                public void onError(VolleyError volleyerror)
                {
                    super.onError(volleyerror);

                }


                @Override
                public void onSuccess(JSONObject jsonobject)
                {
                    super.onSuccess(jsonobject);
                    if( jsonobject.optInt("return_code", -1) == 0 )
                    {
                        Reinvest reinvest = new Gson().fromJson(jsonobject.optString("cont_invest"), Reinvest.class);
                        Ana ana = new Gson().fromJson(jsonobject.optString("ana"), Ana.class);
                        openSuccessPage(reinvest, ana);
                    }
                    else
                    {
                        passwordDialog.passwordInput.clear();
                        ReinvestActivity.this.showToast(jsonobject.optString("return_message", ""), 0);
                    }
                }
            });
    }

    /**
     * 重投类型容器
     */
    static class ReinvestTypeContainer
    {

        /**
         * Owning activity, used for resources, views and the selection callback.
         */
        final ReinvestActivity activity;
        private ArrayList<ReinvestActivity.ReinvestTypeViewHolder> holders;
        /**
         * The selection is kept as a type id rather than a position. If it matches no holder,
         * nothing is highlighted.
         */
        long selectedTypeId;
        View.OnClickListener clickListener;

        public ReinvestTypeContainer(ReinvestActivity reinvestactivity)
        {
            activity = reinvestactivity;
            // Each type view carries its holder as its tag, so a tap only needs to read the tag,
            // store the type id and restyle every holder.
            clickListener = new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    ReinvestActivity.ReinvestTypeViewHolder reinveststypeviewholder = (ReinvestActivity.ReinvestTypeViewHolder)view.getTag();
                    selectedTypeId = reinveststypeviewholder.type.type_id;
                    refreshSelection();
                }

            };
            holders = new ArrayList();
        }

        /**
         * Selected holders use red1 for both background and text. Unselected ones use red5
         * backgrounds and gray1 text. The icon level switches between 1 and 0. Only a selected
         * holder calls onTypeSelected, which updates the button text and the interest line.
         */
        private void applyTypeStyle(ReinvestActivity.ReinvestTypeViewHolder reinveststypeviewholder, boolean flag)
        {
            int i = activity.getResources().getColor(flag ? R.color.red1 : R.color.red5);
            int j = activity.getResources().getColor(flag ? R.color.red1 : R.color.gray1);
            reinveststypeviewholder.highlightView.setBackgroundColor(i);
            reinveststypeviewholder.bgView.setBackgroundColor(i);
            reinveststypeviewholder.dividerView.setBackgroundColor(i);
            reinveststypeviewholder.borderView.setBackgroundColor(i);
            reinveststypeviewholder.nameView.setTextColor(j);
            reinveststypeviewholder.descView.setTextColor(j);
            reinveststypeviewholder.iconView.setImageLevel(flag ? 1 : 0);
            if( flag )
                activity.onTypeSelected();
        }

        final void refreshSelection()
        {
            // With no holders there is nothing to style and no selection callback fires.
            if( holders.isEmpty() )
                return;
            ReinvestActivity.ReinvestTypeViewHolder reinveststypeviewholder;
            // Every holder is restyled on each pass, so the previously selected one is reset when
            // another is chosen.
            for( Iterator iterator = holders.iterator(); iterator.hasNext(); applyTypeStyle(reinveststypeviewholder, selectedTypeId == reinveststypeviewholder.type.type_id) )
            {
                reinveststypeviewholder = (ReinvestActivity.ReinvestTypeViewHolder)iterator.next();
            }

        }

        /**
         * 创建投资类型ViewHolder，并动态创建View添加到类型容器中
         */
        void buildViews()
        {
            LayoutInflater layoutInflater = LayoutInflater.from(activity);

            for( ReinvestType reinvesttype : activity.options.cont_invest_types )
            {
                View view = layoutInflater.inflate(R.layout.item_reinvest_type, activity.typeContainerLayout, false);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
                // Width 0 with weight 1 splits the row equally among all types; a height of -2 is
                // WRAP_CONTENT.
                layoutParams.width = 0;
                layoutParams.weight = 1.0F;
                layoutParams.height = -2;
                view.setLayoutParams(layoutParams);
                activity.typeContainerLayout.addView(view);

                ReinvestActivity.ReinvestTypeViewHolder viewHolder = new ReinvestActivity.ReinvestTypeViewHolder(activity,view);
                viewHolder.type = reinvesttype;
                viewHolder.nameView.setText(reinvesttype.type_name);
                viewHolder.descView.setText(reinvesttype.type_desc);
                holders.add(viewHolder);
                view.setOnClickListener(clickListener);
                view.setTag(viewHolder);

            }

            // An existing reinvestment keeps its current type; otherwise the type last chosen
            // according to the options is preselected.
            if( activity.hasReinvestment() )
                selectedTypeId = activity.assetRecord.cont_invest.cont_invest_type.type_id;
            else
                selectedTypeId = activity.options.last_selected_type_id;
            refreshSelection();
        }

        /**
         * Linear search by stored type id. Returns null when no holder matches, which callers
         * treat as no selection.
         */
        ReinvestActivity.ReinvestTypeViewHolder getSelectedHolder()
        {
            for( Iterator iterator = holders.iterator(); iterator.hasNext(); )
            {
                ReinvestActivity.ReinvestTypeViewHolder reinveststypeviewholder = (ReinvestActivity.ReinvestTypeViewHolder)iterator.next();
                if( reinveststypeviewholder.type.type_id == selectedTypeId )
                    return reinveststypeviewholder;
            }

            return null;
        }

    }

    static class ReinvestAltContainer
    {

        /**
         * Owning activity, giving access to products, recommendedIndexes and the product list
         * layout.
         */
        final ReinvestActivity activity;
        /**
         * Rows in display order. They hold the recommended products, plus at most one extra row at
         * position 0 for a product outside the recommendations.
         */
        private ArrayList<ReinvestActivity.ViewHolder> holders;
        /**
         * Set to -1 as a "none yet" marker during buildViews, then replaced by a real product id.
         */
        private long selectedProductId;
        View.OnClickListener clickListener;

        public ReinvestAltContainer(ReinvestActivity reinvestactivity)
        {
            activity = reinvestactivity;
            clickListener = new View.OnClickListener()
            {

                @Override
                public void onClick(View view)
                {
                    ReinvestActivity.ViewHolder reinvestviewholder = (ReinvestActivity.ViewHolder)view.getTag();
                    selectProduct(reinvestviewholder.product.product_id);
                }

            };
            holders = new ArrayList();
        }

        /**
         * Maps a position in products to its position in recommendedIndexes, or -1 when that
         * product is not recommended. For recommendedIndexes [1, 3], index 3 gives 1 and index 4
         * gives -1.
         */
        private int indexOfRecommended(int i)
        {
            for( int j = 0; j < activity.recommendedIndexes.length; j++ )
                if( activity.recommendedIndexes[j] == i )
                    return j;

            return -1;
        }

        /**
         * Text colour is red1 when selected and gray1 otherwise, and the icon level is 1 or 0.
         * Only the selected row triggers onAltSelected, which recomputes the expected interest.
         */
        private void applyAltStyle(ReinvestActivity.ViewHolder reinvestviewholder, boolean flag)
        {
            int i = activity.getResources().getColor(flag ? R.color.red1 : R.color.gray1);
            reinvestviewholder.nameView.setTextColor(i);
            reinvestviewholder.dueDateView.setTextColor(i);
            reinvestviewholder.durationView.setTextColor(i);
            reinvestviewholder.rateView.setTextColor(i);
            reinvestviewholder.iconView.setImageLevel(flag ? 1 : 0);
            if( flag )
                activity.onAltSelected();
        }

        private void bindProduct(Product product, int i)
        {
            // An out-of-range position or a null product leaves the row untouched.
            if( i < 0 || i >= holders.size() || product == null )
            {
                return;
            }
            ReinvestActivity.ViewHolder reinvestviewholder;
            reinvestviewholder = (ReinvestActivity.ViewHolder)holders.get(i);
            reinvestviewholder.product = product;
            reinvestviewholder.nameView.setText(product.name);
            reinvestviewholder.dueDateView.setText((new StringBuilder()).append("到期日:").append(product.due_date_str).toString());
            reinvestviewholder.durationView.setText((new StringBuilder()).append("期限:").append(product.duration_str).toString());
            reinvestviewholder.rateView.setText((new StringBuilder()).append("预期年化:").append(product.annual_rate_str).toString());
            // Resets the mark icon; refreshSelection sets the correct level afterwards.
            reinvestviewholder.iconView.setImageLevel(0);
        }

        /**
         * 将需要显示的产品item添加到产品容器，并与对应的viewholder绑定
         */
        private void addProductView(Product product, boolean flag)
        {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_reinvest_alternative_product, activity.productListLayout, false);
            ReinvestActivity.ViewHolder viewHolder = new ReinvestActivity.ViewHolder(activity,view);
            view.setTag(viewHolder);
            // A true flag puts the new row at the top of both the layout and holders, keeping the
            // two in the same order so positions match.
            if( flag )
            {
                activity.productListLayout.addView(view, 0);
                holders.add(0, viewHolder);
                bindProduct(product, 0);
            }
            else
            {
                activity.productListLayout.addView(view);
                holders.add(viewHolder);
                bindProduct(product, holders.size() - 1);
            }
            view.setOnClickListener(clickListener);
        }

        /**
         * 刷新选中
         */
        private void refreshSelection()
        {
            ReinvestActivity.ViewHolder reinvestviewholder;
            // No empty check is needed, because an empty list just skips the loop.
            for( Iterator iterator = holders.iterator(); iterator.hasNext(); applyAltStyle(reinvestviewholder, reinvestviewholder.product.product_id == selectedProductId) )
                reinvestviewholder = (ReinvestActivity.ViewHolder)iterator.next();

        }

        /**
         * 是否包含此id的产品
         */
        private boolean containsProduct(long l)
        {
            // Compares against the displayed rows only, not the full product list.
            for( Iterator iterator = holders.iterator(); iterator.hasNext(); )
            {
                ReinvestActivity.ViewHolder reinvestviewholder = (ReinvestActivity.ViewHolder)iterator.next();
                if( reinvestviewholder.product.product_id == l )
                    return true;
            }

            return false;
        }

        /**
         * 创建选择其它产品时的显示列表
         */
        void buildViews()
        {
            // Recommended products are added first, in the order given.
            for( int i = 0; i < activity.recommendedIndexes.length; i++ )
                addProductView(activity.products.get(activity.recommendedIndexes[i]), false);

            selectedProductId = -1L;
            //有再投资
            if( activity.hasReinvestment() )
            {
                //原产品在产品列表中的index
                int index = indexOfProduct(activity.originalProductId);
                // When the original product is not in the full list, no selection is made here and
                // the first row is used below.
                if( index >= 0 )
                {
                    //在推荐列表中的index
                    if( indexOfRecommended(index) < 0 )
                        addProductView(activity.products.get(index), true);
                    selectedProductId = activity.originalProductId;
                }
            }

            if( !holders.isEmpty() )
            {
                if( selectedProductId < 0L )
                    selectedProductId = ((ReinvestActivity.ViewHolder)holders.get(0)).product.product_id;
                ((ReinvestActivity.ViewHolder)holders.get(holders.size() - 1)).selectedMarkView.setVisibility(View.INVISIBLE);
                refreshSelection();
            }
        }

        /**
         * Ids not in the full product list are ignored. A product already shown is just
         * reselected. Otherwise, when holders already outnumber the recommendations, the extra top
         * row exists and is rebound to the new product. When they do not, a new top row is
         * inserted. With two recommendations: two rows means insert, three rows means rebind row
         * 0.
         */
        void selectProduct(long l)
        {
            int i = indexOfProduct(l);
            if( i < 0 )
                return;
            selectedProductId = l;
            if( !containsProduct(l) )
                if( holders.size() > activity.recommendedIndexes.length )
                    bindProduct(activity.products.get(i), 0);
                else
                    addProductView(activity.products.get(i), true);
            refreshSelection();
        }

        /**
         * 寻找id的产品索引
         */
        int indexOfProduct(long l)
        {
            for( int i = 0; i < activity.products.size(); i++ )
                if( activity.products.get(i).product_id == l )
                    return i;

            return -1;
        }

        /**
         * Returns null when the selected id is not among the displayed rows.
         */
        ReinvestActivity.ViewHolder getSelectedHolder()
        {
            for( Iterator iterator = holders.iterator(); iterator.hasNext(); )
            {
                ReinvestActivity.ViewHolder reinvestviewholder = (ReinvestActivity.ViewHolder)iterator.next();
                if( reinvestviewholder.product.product_id == selectedProductId )
                    return reinvestviewholder;
            }

            return null;
        }

    }

    /**
     * 类型ViewHolder
     */
    static class ReinvestTypeViewHolder
    {

        /**
         * Owning activity; stored but not otherwise used in this holder.
         */
        final ReinvestActivity activity;
        /**
         * Assigned by buildViews right after construction. The type id, name, description, amount
         * and due_interests are all read from it.
         */
        ReinvestType type;
        View highlightView;
        View dividerView;
        View bgView;
        View borderView;
        TextView nameView;
        TextView descView;
        ImageView iconView;

        public ReinvestTypeViewHolder(ReinvestActivity reinvestactivity, View view)
        {
            activity = reinvestactivity;
            bgView = view.findViewById(R.id.background);
            borderView = view.findViewById(R.id.border);
            dividerView = view.findViewById(R.id.type_divider);
            highlightView = view.findViewById(R.id.highlight);
            iconView = (ImageView)view.findViewById(R.id.type_selected_mark_icon);
            nameView = (TextView)view.findViewById(R.id.inner_name);
            descView = (TextView)view.findViewById(R.id.desc);
        }
    }

    /**
     * 产品ViewHolder
     */
    static class ViewHolder
    {
        final ReinvestActivity activity;
        /**
         * Assigned by bindProduct; a row without a product would fail the id comparisons in the
         * container.
         */
        Product product;
        TextView nameView;
        TextView dueDateView;
        TextView durationView;
        TextView rateView;
        ImageView iconView;
        /**
         * Found by the divider id; buildViews hides it on the last row.
         */
        View selectedMarkView;

        public ViewHolder(ReinvestActivity activity, View view){
            this.activity = activity;
            nameView = (TextView) view.findViewById(com.dranevex.zhiwang.R.id.product_name);
            dueDateView = (TextView) view.findViewById(com.dranevex.zhiwang.R.id.due_date);
            durationView = (TextView) view.findViewById(com.dranevex.zhiwang.R.id.product_duration);
            rateView = (TextView) view.findViewById(com.dranevex.zhiwang.R.id.annual_rate);
            iconView = (ImageView) view.findViewById(com.dranevex.zhiwang.R.id.selected_mark_icon);
            selectedMarkView = view.findViewById(com.dranevex.zhiwang.R.id.divider);
        }
    }

    @Override
    protected void onActivityResult(int i, int j, Intent intent)
    {
        // 101 is the request code used by onReinvestOtherProduct, and -1 is Activity.RESULT_OK. A
        // result without product_id yields -1, which selectProduct ignores unless some product has
        // that id.
        if( i == 101 && j == -1 )
        {
            long l = intent.getLongExtra("product_id", -1L);
            altContainer.selectProduct(l);
        }
    }

    public void onAgreeBuy(View view)
    {
        // The confirm button is enabled only while the agreement box is checked.
        enableButton(agreeCheckBox.isChecked(), confirmButton);
    }

    public void onConfirmReinvest(View view)
    {
        // Without both a product and a type selected, the tap is ignored.
        ReinvestActivity.ViewHolder reinvestviewholder = altContainer.getSelectedHolder();
        ReinvestActivity.ReinvestTypeViewHolder reinveststypeviewholder = typeContainer.getSelectedHolder();
        if( reinvestviewholder == null || reinveststypeviewholder == null )
            return;
        // Choosing the same product and the same type as the existing reinvestment is rejected
        // with a toast instead of being sent again.
        if( hasReinvestment() && reinvestviewholder.product.product_id == originalProductId && reinveststypeviewholder.type.type_id == assetRecord.cont_invest.cont_invest_type.type_id )
        {
            showToast("您已经续投了此产品", 0);
            return;
        } else
        {
            passwordDialog = new InputTradePasswordDialog(this);
            passwordDialog.setTitle(R.string.inreinvest_input_trade_pwd_title);
            com.dranevex.zhiwang.util.SpanStringUtil spanstringutil = new com.dranevex.zhiwang.util.SpanStringUtil();
            // The content shows "buy" plus the product name on the first line, then the type's
            // amount prefixed with ¥ and coloured red1, followed by the currency unit.
            passwordDialog.setContentText(spanstringutil.append((new StringBuilder()).append("购买").append(reinvestviewholder.product.name).append("\n").toString(), -1).append((new StringBuilder()).append("¥").append(DecimalUtil.format(reinveststypeviewholder.type.amount)).toString(), getResources().getColor(R.color.red1)).append("元", -1).build());
            passwordDialog.setSubtitle((new StringBuilder()).append("使用").append(reinveststypeviewholder.type.type_name).append("方式").toString());
            // Confirming starts submitReinvest, which reads the password from this dialog.
            passwordDialog.setConfirmButton("确认", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i)
                {
                    submitReinvest();
                }
            });
            passwordDialog.show();
            passwordDialog.passwordInput.requestFocus();
            return;
        }
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Extras are read directly; the screen depends on the launching intent supplying both the
        // options and the financing record.
        Bundle bundle1 = getIntent().getExtras();
        options = (ReinvestOptions)bundle1.get("reinvest_options");
        assetRecord = (AssetRecord)bundle1.get("financing_record");
        // hasReinvestment depends only on assetRecord, so it can run before the views are built.
        if( hasReinvestment() )
            originalProductId = assetRecord.cont_invest.product_id;
        if( options != null )
        {
            contInvestTipView.setText(options.cont_invest_tip);
            startDateTipView.setText(options.start_date_tip);
            // products must be set before setRecommendedIndexes, because that method drops indexes
            // not below products.size().
            if( options.products != null )
                products = Arrays.asList(options.products);
            if( options.recommend_prods_idx != null )
                setRecommendedIndexes(options.recommend_prods_idx);
            // The product container is built before the type container. While products are being
            // styled, typeContainer is still null, so refreshInterest just hides the line.
            // Building the type container then selects a type and computes the interest for the
            // product already selected.
            bindViews();
            initAltContainer();
            initTypeContainer();
        } else
        {
            finish();
            return;
        }
    }

    /**
     * Passes the full product array and the current selection. The chosen id comes back through
     * onActivityResult with request code 101. Assumes a product is currently selected.
     */
    public void onReinvestOtherProduct(View view)
    {
        Intent intent = new Intent(this, ReinvestAlternativeActivity.class);
        intent.putExtra("products", products.toArray());
        intent.putExtra("product_id", altContainer.getSelectedHolder().product.product_id);
        startActivityForResult(intent, 101);
    }

    public void onReinvestTypeExplainClick(View view)
    {
        com.dranevex.zhiwang.util.DialogUtil.createAlertDialog(this, R.string.reinvestment_intro, R.string.i_got_it, null).show();
    }

    /**
     * Fills the title and up to four tip views from the asset tips, and sets the initial button
     * text before any type is selected.
     */
    private void bindViews()
    {
        assetTitleView.setText(assetRecord.asset_title);
        KeyValueUtil.bindToTextViews(options.asset_tips, new TextView[] {
                tipViewOne, tipViewTwo, tipViewThree, tipViewFour
        });
        confirmButton.setText(getString(R.string.reinvest_agree_order));
        setupAgreement();
        refreshInterestText.setVisibility(View.INVISIBLE);
    }

    /**
     * Makes the service-agreement phrase inside the agreement text clickable and coloured.
     * LinkMovementMethod is what lets the span receive clicks.
     */
    private void setupAgreement()
    {

        String orderString = getResources().getString(R.string.order_agreement);
        Spannable agreemenString = new SpannableString(orderString);
        int linkBegin = orderString.indexOf("《服务协议》");
        int linkEnd = "《服务协议》".length() + linkBegin;
        int linkColor = getResources().getColor(R.color.red);
        agreemenString.setSpan(new QxfClickableSpan()
        {

            @Override
            public void onClick(View view)
            {

                // A click on the link flips the checkbox, then opens the selected product's order
                // protocol page when there is one.
                agreeCheckBox.setChecked(!agreeCheckBox.isChecked());
                ReinvestActivity.ViewHolder reinvestviewholder = altContainer.getSelectedHolder();
                if( reinvestviewholder != null && reinvestviewholder.product != null && reinvestviewholder.product.order_protocol_url != null )
                {
                    Intent intent = new Intent(ReinvestActivity.this, WebActivity.class);
                    intent.putExtra("url", reinvestviewholder.product.order_protocol_url);
                    startActivity(intent);
                }
            }
        }, linkBegin, linkEnd, 17);
        agreemenString.setSpan(new ForegroundColorSpan(linkColor), linkBegin, linkEnd, 17);
        agreeCheckBox.setText(agreemenString);
        agreeCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void initAltContainer()
    {
        // With no products the container is never created, and altContainer stays null.
        if( products != null && !products.isEmpty() )
        {
            altContainer = new ReinvestActivity.ReinvestAltContainer(this);
            altContainer.buildViews();
            // 4 is View.INVISIBLE and 0 is View.VISIBLE. The "more products" link shows only when
            // there are more products than recommended ones, for example five products with two
            // recommended.
            moreProductsView.setVisibility(products.size() <= recommendedIndexes.length ? 4 : 0);
            return;
        } else
        {
            return;
        }
    }

    /**
     * 设置推荐产品列表
     */
    private void setRecommendedIndexes(int ai[])
    {
        // Copies in order the indexes that are below products.size(), then trims the array to the
        // count kept. With three products, input [0, 5, 2] gives [0, 2]. When products is null,
        // every index is dropped and the result is empty.
        recommendedIndexes = new int[ai.length];
        int i = 0;
        //将推荐的产品加入，过滤没有的产品
        int ai1[] = ai;
        int j = ai1.length;
        int k = 0;
        while( k < j )
        {
            int l = ai1[k];
            int i1 = i;
            if( products != null && l < products.size() )
            {
                recommendedIndexes[i] = l;
                i1 = i + 1;
            }
            k++;
            i = i1;
        }
        recommendedIndexes = Arrays.copyOf(recommendedIndexes, i);
    }


    /**
     * Without any type options the type container stays null, so refreshInterest keeps the
     * interest line hidden.
     */
    private void initTypeContainer()
    {
        if( options.cont_invest_types != null )
        {
            typeContainer = new ReinvestActivity.ReinvestTypeContainer(this);
            typeContainer.buildViews();
        }
    }

}
