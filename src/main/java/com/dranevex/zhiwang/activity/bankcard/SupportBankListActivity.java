/*
 * Shows a list of banks and returns the one the user taps to the calling activity. The banks come
 * either from an Object[] in the "support_banks" intent extra or, when that extra is missing, from
 * a network request keyed by the inherited product's id, or by 0 when no product is set. Both
 * paths end in showBanks, which refills the shared banks list behind the adapter. A tap returns
 * RESULT_OK with the chosen bank and then finishes.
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

import org.json.JSONObject;

@Layout(R.layout.activity_support_bank_list)
public class SupportBankListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    public static String TAG = "ActivitySupportBankList";
    private Dialog loadingDialog;

    @InjectView(R.id.lv_support_bank_list)
    ListView bankListView;
    private ProductCardsAdapter adapter;
    /**
     * The adapter is built on this list instance, so showBanks changes it in place and then
     * notifies the adapter instead of assigning a new list.
     */
    private ArrayList<Bank> banks = new ArrayList<Bank>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ProductCardsAdapter(this, banks);
        bankListView.setAdapter(adapter);
        bankListView.setOnItemClickListener(this);

        // If the extra exists but is not an Object[], nothing is loaded and the list stays empty.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("support_banks")) {
            Object banksObj = getIntent().getExtras().get("support_banks");
            if (banksObj != null && banksObj instanceof Object[]) {
                Object[] objs = (Object[]) banksObj;
                // This local array shadows the field, and each element is cast to Bank, so any
                // element of another type throws a ClassCastException.
                Bank[] banks = new Bank[objs.length];
                for (int i = 0; i < banks.length; i++) {
                    banks[i] = (Bank) objs[i];
                }
                showBanks(banks);
            }
        } else {
            if (product != null) {
                loadSupportBanks(product.product_id);
            } else {
                loadSupportBanks(0);
            }

        }
    }


    private void loadSupportBanks(long productId) {
        // The dialog is handed to the response listener along with this activity.
        loadingDialog = DialogUtil.showProgressDialog(this);
        BankCardHttper.getProductBankCards(productId,
                new BaseQxfResponseListener(this, loadingDialog) {
                    @Override
                    public void onSuccessResponse(JSONObject response) {
                        super.onSuccessResponse(response);
                        Log.debug(SupportBankListActivity.TAG, response.toString());
                        // A missing return_code reads as -1 and counts as failure, so the server's
                        // return_message is shown instead.
                        if (response.optInt("return_code", -1) == 0) {
                            // A missing "banks" array gives null, which showBanks turns into an
                            // empty list.
                            Bank[] banks = response.optJSONArray("banks") == null ? null : new Gson().fromJson(response.optJSONArray("banks").toString(), Bank[].class);
                            showBanks(banks);
                        } else {
                            SupportBankListActivity.this.showToast(response.optString("return_message"), Toast.LENGTH_SHORT);
                        }
                    }

                    @Override
                    public void onVolleyError(VolleyError error) {
                        super.onVolleyError(error);
                        SupportBankListActivity.this.showToast(error.getMessage(), Toast.LENGTH_SHORT);
                    }
                });
    }

    private void showBanks(Bank[] newBanks) {
        // Clearing first means a null or empty result leaves no stale banks on screen.
        banks.clear();
        if (newBanks != null) {
            for (Bank bank : newBanks) {
                banks.add(bank);
            }
        }
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view,
                            int position, long id) {
        Intent intent = new Intent();
        // The caller receives the whole Bank plus its name and id as separate extras.
        intent.putExtra("bank", (Bank) parent.getAdapter().getItem(position));
        intent.putExtra("bank_name", banks.get(position).bank_name);
        intent.putExtra("bank_id", banks.get(position).bank_id);
        setResult(RESULT_OK, intent);
        finish();
    }
}
