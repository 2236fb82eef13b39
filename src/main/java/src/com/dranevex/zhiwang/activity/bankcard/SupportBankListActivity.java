/*
 * Lists the banks that are supported for a product and returns the one the user taps to the
 * calling activity. The list comes either ready-made from the "support_banks" extra or from a
 * network request keyed by product id. Both paths go through updateBanks, which refills the single
 * list object the adapter was built on. A tap sends back the bank object, its name and its id
 * through setResult and then closes the page.
 */
package com.dranevex.zhiwang.activity.bankcard;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.ProductCardsAdapter;
import com.dranevex.zhiwang.bean.Bank;
import com.dranevex.zhiwang.http.BankCardHttper;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.Log;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * 支持的银行列表.
 */
@Layout(id = R.layout.activity_support_bank_list)
public class SupportBankListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    public static String TAG = "ActivitySupportBankList";

    @InjectView(id = R.id.lv_support_bank_list)
    ListView listView;

    private Dialog loadingDialog;
    private ProductCardsAdapter adapter;
    /**
     * The adapter holds this same list instance, so it must only be changed in place and never
     * reassigned, or the adapter would keep showing the old list.
     */
    private ArrayList<Bank> banks = new ArrayList<Bank>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ProductCardsAdapter(this,banks);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("support_banks")) {
            Object object = getIntent().getExtras().get("support_banks");
            // An array extra can come back typed as Object[], so each element is cast to Bank one
            // by one. If the extra exists but is not an array, nothing is loaded and no request is
            // made.
            if (object != null && object instanceof Object[]) {
                Object[] original = (Object[]) object;
                // This local array hides the field; updateBanks copies it into this.banks.
                Bank[] banks = new Bank[original.length];
                for (int i = 0; i < banks.length; i++) {
                    banks[i] = (Bank) original[i];
                }
                updateBanks(banks);
            }
        }else{
            // The product id comes from product when it is set, otherwise from the "product_id"
            // extra, which defaults to 0.
            loadSupportBanks(product!=null?product.product_id:getIntent().getLongExtra("product_id",0));
        }
    }


    private void loadSupportBanks(long productId) {
        loadingDialog = DialogUtil.showProgressDialog(this);
        BankCardHttper.requestSupportBanks(productId, new BaseQxfResponseListener(this, loadingDialog) {
            @Override
            public void onVolleyError(VolleyError error) {
                super.onVolleyError(error);
                showToast(error.getMessage(), Toast.LENGTH_SHORT);
            }

            @Override
            public void onSuccessResponse(JSONObject result) {
                super.onSuccessResponse(result);
                Log.debug(TAG, result.toString());
                int code = result.optInt("return_code", -1);
                if (code == 0) {
                    // A missing "banks" array gives null, and updateBanks then leaves the list
                    // empty.
                    Bank[] banks = result.optJSONArray("banks") == null ? null : new Gson().fromJson(result.optJSONArray("banks").toString(), Bank[].class);
                    updateBanks(banks);
                } else {
                    showToast(result.optString("return_message"), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Clearing first means each call replaces the contents rather than appending; a null array
     * leaves an empty list, and notifyDataSetChanged makes the ListView redraw.
     */
    private void updateBanks(Bank[] banks) {
        this.banks.clear();
        if (banks != null) {
            this.banks.addAll(Arrays.asList(banks));
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The Bank is taken from the adapter while its name and id come from banks at the same
     * position, so both must index the same list. The caller receives all three extras with
     * RESULT_OK.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent =new Intent();
        intent.putExtra("bank", (Bank)parent.getAdapter().getItem(position));
        intent.putExtra("bank_name", banks.get(position).bank_name);
        intent.putExtra("bank_id", banks.get(position).bank_id);
        setResult(RESULT_OK,intent);
        finish();
    }
}
