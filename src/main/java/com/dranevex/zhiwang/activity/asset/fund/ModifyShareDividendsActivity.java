/*
 * Shows the dividend options for one fund asset and lets the user switch between them after
 * entering a trade password. onCreate reads the asset id, wires the list and the reload button,
 * and then fetches the asset's dividend info. On success the list and the expected-return text are
 * shown; on a network or business error they are replaced by the reload layout. Tapping a row
 * opens a password dialog, and confirming it sends the change. When the server returns code 0, the
 * tapped option is marked as selected and the returned values are sent back through setResult
 * before the activity finishes.
 */
package com.dranevex.zhiwang.activity.asset.fund;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.CommonAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.ShareDividendsInfo;
import com.dranevex.zhiwang.dialog.InputTradePasswordDialog;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.OnSingleClickListener;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

@Layout(R.layout.activity_modify_share_dividends)
public class ModifyShareDividendsActivity extends BaseActivity {
    @InjectView(R.id.tv_expected_process)
    private TextView expectedProcessText;//期望收益cell
    @InjectView(R.id.list_share_dividends)
    private ListView dividendsList;//分红方式cell
    @InjectView(R.id.reload_data_view_group)
    private View reloadDataGroup;//加载失败布局
    @InjectView(R.id.reload_data_btn)
    private Button reloadDataButton;//重新加载按钮

    private InputTradePasswordDialog passwordDialog;//交易密码输入框

    private ShareDividendsInfo dividendsInfo;//总模型
    private BaseAdapter adapter;
    /**
     * Defaults to 0 when the intent has no "asset_id" extra. Both the detail request and the claim
     * request send this value.
     */
    private long assetId;
    /**
     * Backing list given to the adapter. showDividendsInfo refills it in place, so the adapter
     * keeps pointing at the same list.
     */
    private List<KeyValue> dividendsItems = new ArrayList<>();

    /**
     * The "asset_id" key must match the one onCreate reads, or assetId falls back to 0.
     */
    public static Intent createIntent(Context context, long assetId) {
        Intent intent = new Intent(context, ModifyShareDividendsActivity.class);
        intent.putExtra("asset_id", assetId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        assetId = getIntent().getLongExtra("asset_id", 0);
        //初始化views
        initDividendsList();
        //依赖 assetId，请求 dividendsInfo
        requestDividendsInfo();
    }

    private void initDividendsList() {
        //红利方式列表
        adapter = new CommonAdapter<KeyValue>(this, dividendsItems) {
            @Override
            public int getLayoutRes(int viewType) {
                return R.layout.layout_dividends_item;
            }


            @Override
            public void onBindItem(CommonAdapter<KeyValue>.ViewHolder holder, int position, int viewType) {
                TextView contentText = holder.findTextView(R.id.tv_dividends_content);
                TextView hintText = holder.findTextView(R.id.tv_dividends_hint);
                View divider = holder.findView(R.id.view_bottom_divider);
                ImageView rightImg = holder.findImageView(R.id.img_select);

                // Binds from the dividends_list array, not from dividendsItems. addAll copies
                // references, so both hold the same KeyValue objects, and flags set by
                // selectDividend show up here.
                KeyValue value = dividendsInfo.dividends_list[position];
                contentText.setText(value.key);
                hintText.setText(value.value);

                //最后一行无需显示分割线
                if (position != dividendsInfo.dividends_list.length - 1) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.INVISIBLE);
                }

                //配置选中状态
                if ("1".equalsIgnoreCase(value.extra)) {
                    rightImg.setVisibility(View.VISIBLE);
                } else {
                    rightImg.setVisibility(View.GONE);
                }
            }
        }.getListAdapter();
        dividendsList.setAdapter(adapter);
        dividendsList.setOnItemClickListener((parent, view, position, id) -> {
            //取出用户点击的红利方式，修改成功后再切换选中状态
            final KeyValue value = dividendsInfo.dividends_list[position];
            TrackingUtil.onEvent(ModifyShareDividendsActivity.this, "Button", "Click", value.key, getString(R.string.modify_share_dividends), null);
            //更新
            passwordDialog = new InputTradePasswordDialog(ModifyShareDividendsActivity.this);
            passwordDialog.setTitle(R.string.input_trade_password_title);
            passwordDialog.setMessage(R.string.modify_share_dividends);
            passwordDialog.setBankHintText(null);
            passwordDialog.setBuyButton(R.string.string_confirm, (dialog, which) -> {
                // The encrypted password is read here, before clearPassword on the next line wipes
                // the input.
                modifyDividends(value.id, passwordDialog.getEncryptedPassword());
                passwordDialog.clearPassword();
                passwordDialog.dismiss();
            });
            passwordDialog.show();
        });
        //重新请求一次数据
        reloadDataButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                requestDividendsInfo();
            }
        });
    }

    //切换用户选中的红利方式
    private void selectDividend(int index) {
        // Leaves exactly one item flagged "1" when index is in range. For index 2 of three items
        // the flags become "0", "0", "1". An out-of-range index sets every flag to "0".
        for (int i = 0; i < dividendsItems.size(); i++) {
            if (i == index) {
                dividendsItems.get(i).extra = "1";
            } else {
                dividendsItems.get(i).extra = "0";
            }
        }
        // Redraws the rows so the check icon moves to the new choice.
        adapter.notifyDataSetChanged();
    }

    //如果请求详情的数据包在手，可以正常显示各 cell
    private void showDividendsInfo() {
        //参数校验
        if (dividendsInfo == null) return;
        //重新刷新列表
        dividendsItems.clear();
        // Clearing first stops repeated reloads from adding duplicate rows.
        dividendsItems.addAll(Arrays.asList(dividendsInfo.dividends_list));
        adapter.notifyDataSetChanged();

        //期望收益
        if (dividendsInfo.expected_process != null) {
            // The key text is passed through applyColorTags with the red colour. The text stays
            // unchanged when expected_process is null.
            expectedProcessText.setText(StringFormatUtil.applyColorTags(
                    dividendsInfo.expected_process.key, Util.getColorSafe(this, R.color.g_red))
            );
        }
    }

    //更新页面数据
    private void requestDividendsInfo() {
        //请求红利的详情页
        AssetHttper.requestAssetById(new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {
            @Override
            public void onDataReceived(JSONObject response) {
                // The whole response is parsed into the model. The content views are made visible
                // before the model is drawn into them.
                dividendsInfo = GsonUtil.getGson()
                        .fromJson(response.toString(), ShareDividendsInfo.class);
                showContentViews();
                showDividendsInfo();
            }

            @Override
            public void onVolleyError(VolleyError error) {
                // The base handler runs first, then the reload layout is shown so the user can
                // retry.
                super.onVolleyError(error);
                showReloadLayout();
            }

            @Override
            public void onBusinessError(JSONObject response) {
                super.onBusinessError(response);
                showReloadLayout();
            }
        }, assetId);
    }

    //请求成功，显示各 cell
    private void showContentViews() {
        //隐藏重新加载布局
        reloadDataGroup.setVisibility(View.GONE);

        //显示其他cell
        dividendsList.setVisibility(View.VISIBLE);
        expectedProcessText.setVisibility(View.VISIBLE);
    }

    //请求失败，显示「重新加载布局」
    private void showReloadLayout() {
        reloadDataGroup.setVisibility(View.VISIBLE);

        dividendsList.setVisibility(View.GONE);
        expectedProcessText.setVisibility(View.GONE);
    }

    /*更新用户选中的分红方式*/
    private void modifyDividends(String modifyCode, String password) {
        // Passes the tapped option's id, the encrypted password and assetId, with the pay progress
        // dialog shown while the request runs.
        AssetHttper.requestDividendsClaim(modifyCode, password, assetId, new ResponseListener(this, DialogUtil.showPayProgressDialog(this)) {
            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }

            @Override
            protected void onSuccess(JSONObject json) {
                // A missing return_code falls back to -1, so it is handled as a failure.
                int code = json.optInt("return_code", -1);
                if (code != 0) {
                    // A failure with a null message returns without any toast. An empty message is
                    // also skipped by the check below.
                    if (json.isNull("return_message")) return;
                    String tip = json.optString("return_message");
                    if (!TextUtils.isEmpty(tip)) {
                        showToast(tip, Toast.LENGTH_SHORT);
                    }
                    return;
                }
                //切换选中状态
                for (int i = 0; i < dividendsItems.size(); i++) {
                    // Matches options by id. If several share the id, the last match wins, because
                    // each selectDividend call resets all other flags.
                    if (TextUtils.equals(dividendsItems.get(i).id, modifyCode)) {
                        selectDividend(i);
                    }
                }
                // Both result fields are optional. Each is added to the intent only when it parsed
                // to a non-null value.
                KeyValue keyValue = GsonUtil.fromJson(json.optString("share_dividends"), KeyValue.class);
                KeyValue[] keyValues = GsonUtil.fromJson(json.optString("share_dividends_list"), KeyValue[].class);
                Intent data = new Intent();
                if (keyValue != null) {
                    data.putExtra("share_dividends", keyValue);
                }
                if (keyValues != null) {
                    data.putExtra("share_dividends_list", keyValues);
                }
                // RESULT_OK is returned even when neither extra was added, so the caller may
                // receive an intent with no data.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
