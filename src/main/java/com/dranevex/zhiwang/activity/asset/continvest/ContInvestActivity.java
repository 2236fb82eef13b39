package com.dranevex.zhiwang.activity.asset.continvest;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.AssetItemSimpleInfo;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ReinvestOptions;
import com.dranevex.zhiwang.bean.ReinvestType;
import com.dranevex.zhiwang.ui.ContInvestProductListContainer;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.TrackingUtil;

/**
 * Continue-invest set-up: pick the product and the reinvest type from the options the server sent
 * (opened by ContextUtil.openContInvest), then pick the payback date on ContInvestPickDateActivity,
 * which submits the plan.
 */
@Layout(R.layout.activity_cont_invest)
public class ContInvestActivity extends BaseContInvestActivity implements ContInvestProductListContainer.OnProductSelectedListener {

    @InjectView(R.id.tv_cont_invest_tip)
    private TextView contInvestTipText;
    @InjectView(R.id.linear_products)
    private LinearLayout productsLayout;
    @InjectView(R.id.tv_type_name)
    private TextView typeNameText;
    @InjectView(R.id.bt_next)
    private Button nextButton;

    private AssetItemSimpleInfo assetInfo;
    private long assetId;
    private ReinvestOptions options;
    private ReinvestType reinvestType;
    private Product selectedProduct;
    private ContInvestProductListContainer productList;
    /**
     * The coupon per product id that ContInvestProductListContainer reads for the interest; none is
     * chosen on this screen.
     */
    private LongSparseArray<Coupon> coupons = new LongSparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbarFull(R.drawable.icon_back_black, true, true, false);
        applyToolbarColors(R.color.app_color_primary_dark, R.color.white, R.color.color_363636, false);

        Intent intent = getIntent();
        assetInfo = (AssetItemSimpleInfo) intent.getSerializableExtra("financing_record");
        assetId = intent.getLongExtra("asset_id", 0);
        // ContextUtil passes the options as the JSON string of the reply.
        options = GsonUtil.fromJson(intent.getStringExtra("reinvest_options"), ReinvestOptions.class);
        if (options == null || options.products == null || options.cont_invest_types == null || options.cont_invest_types.length == 0) {
            finish();
            return;
        }

        if (!TextUtils.isEmpty(options.title)) {
            setTitle(options.title);
        }
        contInvestTipText.setText(options.cont_invest_tip);

        // The type chosen last time, else the first one.
        reinvestType = options.cont_invest_types[0];
        for (ReinvestType type : options.cont_invest_types) {
            if (type.type_id == options.last_selected_type_id) {
                reinvestType = type;
                break;
            }
        }
        typeNameText.setText(reinvestType.type_name);
        typeNameText.setOnClickListener(v -> {
            Intent typeIntent = new Intent(this, ContInvestTypeListActivity.class);
            typeIntent.putExtra("type", GsonUtil.getGson().toJson(options.cont_invest_types));
            typeIntent.putExtra("select_position", reinvestType.type_id);
            startActivityForResult(typeIntent, 3101);
        });

        productList = new ContInvestProductListContainer(this, productsLayout, options, options.current_cont_invest_product, coupons, this);
        productList.setReinvestType(reinvestType);
        productList.populateList();

        nextButton.setOnClickListener(v -> {
            if (selectedProduct == null) {
                return;
            }
            TrackingUtil.trackClick(this, nextButton.getText().toString());
            KeyValue buttonInfo = options.buttons != null && options.buttons.length > 0 ? options.buttons[0] : null;
            startActivity(ContInvestPickDateActivity.createIntent(this, assetInfo, assetId, selectedProduct,
                    coupons.get(selectedProduct.product_id), reinvestType, buttonInfo, options.title));
        });
    }

    @Override
    public void onProductSelected(Product product) {
        selectedProduct = product;
        nextButton.setEnabled(product != null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 3101 && resultCode == RESULT_OK && data != null) {
            long typeId = data.getLongExtra("select_position", reinvestType.type_id);
            for (ReinvestType type : options.cont_invest_types) {
                if (type.type_id == typeId) {
                    reinvestType = type;
                }
            }
            typeNameText.setText(reinvestType.type_name);
            productList.setReinvestType(reinvestType);
            productList.refreshInterests();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCancelSucceeded() {
        // Cancelling is done from the manage screen, never here.
        finish();
    }
}
