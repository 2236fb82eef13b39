/*
 * Turns an OuterTarget record into navigation. The record holds a target key, a context string, an
 * optional source URL and purchase fields. The code fills an Intent aimed at the class registered
 * for the key in Config.OUTER_TARGET_CLASSES, then starts that screen, places a phone call or
 * opens a web page. Some targets first fetch data through ProductHttper or AssetHttper and start
 * the screen from the response callback, so the outcome can arrive asynchronously. Results reach
 * the optional IOnHandleOuterTargetFail listener through notifyOuterTargetResult, but several
 * branches start a screen or return without notifying it.
 */
package com.dranevex.zhiwang.util;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.Config;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.OuterTarget;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.ui.Toast;

import org.json.JSONObject;

public class OuterTargetUtil {

    public static String EXTRA_OUTER_TARGET = "OUTER_TARGET";

    /**
     * True only for a non-empty key present in Config.OUTER_TARGET_CLASSES. This is the same test
     * isValidTarget applies to a bean's target.
     */
    public static boolean isRegisteredTarget(String target) {
        boolean result = false;
        if (!TextUtils.isEmpty(target) && Config.OUTER_TARGET_CLASSES.containsKey(target)) {
            result = true;
        }
        return result;
    }

    public static boolean isValidTarget(OuterTarget bean) {
        boolean result = false;
        if (bean != null && !TextUtils.isEmpty(bean.target)
                && Config.OUTER_TARGET_CLASSES.containsKey(bean.target)) {
            result = true;
        }
        return result;
    }

    /**
     * Entry point for callers with no extras of their own; it hands a fresh, empty Intent to
     * dispatchOuterTarget.
     */
    public static void handleOuterTarget(Context context,
                                         OuterTarget bean,
                                         IOnHandleOuterTargetFail failListener) {
        Intent intent = new Intent();
        dispatchOuterTarget(context, intent, bean, failListener);
    }

    /**
     * The intent parameter lets a caller pre-fill extras, which are kept when the screen starts.
     * The anonymous callbacks capture intent, context, bean and failListener, which is why they
     * are final.
     */
    public static void dispatchOuterTarget(final Context context,
                                           final Intent intent,
                                           final OuterTarget bean,
                                           final IOnHandleOuterTargetFail failListener) {
        // An invalid or null bean returns here without calling the listener, so callers get no
        // callback at all in that case.
        if (!isValidTarget(bean)) {
            return;
        }
        // The parsed source URL is read only by the liquidatelist branch, for its query
        // parameters.
        Uri uri = !TextUtils.isEmpty(bean.sourceURL) ? Uri.parse(bean.sourceURL) : null;
        // When the registered class is null, the intent keeps whatever component the caller set,
        // if any.
        Class clazz = Config.OUTER_TARGET_CLASSES.get(bean.target);
        if (clazz != null) {
            intent.setClass(context, clazz);
        }
        intent.putExtra("from_outer", true);
        // The h5 and login keys are compared case-sensitively, while every later key ignores case.
        // All keys must still match a map key to pass isValidTarget.
        if (bean.target.equals("h5")) {
            String url = bean.context;
            if (TextUtils.isEmpty(url)) {
                notifyOuterTargetResult(failListener, false, null);
            } else {
                ContextUtil.startWebIntent(context, url, intent);
                notifyOuterTargetResult(failListener, true, null);
            }
        } else if (bean.target.equals("login")) {
            // A login target starts the screen only when no user is logged in, yet it reports
            // success either way. An already logged-in user therefore gets a success callback with
            // no screen shown.
            intent.putExtra("action_type", 1);
            if (!QxfApplication.isLogin()) {
                context.startActivity(intent);
            }
            notifyOuterTargetResult(failListener, true, null);
        } else {
            // This chain maps tab-style targets to a tab index. For example, "more" gives tab 4,
            // the check below then starts the activity and reports success. The fundlist target
            // only adds group_id and no tab, so it falls through to its own branch further down.
            if (bean.target.equalsIgnoreCase("home")) {
                intent.putExtra("tab", 0);
            } else if (bean.target.equalsIgnoreCase("productlist")) {
                intent.putExtra("tab", 1);
            } else if (bean.target.equalsIgnoreCase("fund_productlist")) {
                intent.putExtra("tab", 3);
            } else if (bean.target.equalsIgnoreCase("fundlist")) {
                intent.putExtra("group_id", "fund");
            } else if (bean.target.equalsIgnoreCase("assets")) {
                // An assets target with a context string is started with push extras and returns
                // without notifying the listener. Without a context, it becomes tab 4 like "more".
                if (!TextUtils.isEmpty(bean.context)) {
                    intent.putExtra("pushtarget", bean.target);
                    intent.putExtra("context", bean.context);
                    context.startActivity(intent);
                    return;
                } else {
                    intent.putExtra("tab", 4);
                }
            } else if (bean.target.equalsIgnoreCase("more")) {
                intent.putExtra("tab", 4);
            }
            // The tab extra marks that one of the tab mappings above matched. Every target without
            // a tab continues to the branches below.
            if (intent.hasExtra("tab")) {
                context.startActivity(intent);
                notifyOuterTargetResult(failListener, true, null);
                return;
            }
            if (bean.target.equalsIgnoreCase("productdetail") || bean.target.equalsIgnoreCase("buy_product")) {
                // buy_product must run on a BaseActivity, because the success callback casts the
                // context to call buyProductWithDelivery. Any other context fails at once.
                if (bean.target.equalsIgnoreCase("buy_product") && !(context instanceof BaseActivity)) {
                    notifyOuterTargetResult(failListener, false, null);
                    return;
                }
                // A missing or non-numeric plan id becomes 0 rather than failing.
                final long crowdFundPlanId = StringUtil.parseLongOrZero(bean.crowdFundPlanId);
                // The progress dialog is dismissed on every exit: success, error and the parse
                // failure caught below.
                final Dialog dialog = DialogUtil.showProgressDialog(context);
                try {
                    // A null or non-numeric context makes parseLong throw. The catch below turns
                    // that into a failure callback.
                    long productId = Long.parseLong(bean.context);
                    final String target = bean.target;
                    final Context finalContext = context;
                    ProductHttper.fetchProductById(
                            productId,
                            new QxfResponseListener<JSONObject>() {
                                @Override
                                public void onSuccess(JSONObject response) {
                                    if (dialog != null) dialog.dismiss();
                                    // A missing return_code reads as -1, so only an explicit 0
                                    // counts as success.
                                    int rc = response.optInt("return_code", -1);
                                    if (rc == 0) {
                                        // A product that deserialises to null is reported as a
                                        // failure with the server's message.
                                        Product product = GsonUtil.getGson().fromJson(
                                                response.optString("product"), Product.class);
                                        if (product == null) {
                                            notifyOuterTargetResult(failListener, false, response.optString("return_message"));
                                            return;
                                        }
                                        if (target.equalsIgnoreCase("buy_product")) {
                                            ((BaseActivity) finalContext).buyProductWithDelivery(
                                                    product.product_id, bean.prefer_amount,
                                                    crowdFundPlanId, bean.deliver_address_id,
                                                    bean.free_goods_id);
                                        } else {
                                            // The product JSON is parsed again here, so the extra
                                            // carries a separate object from the one checked
                                            // above.
                                            intent.putExtra("product", GsonUtil.getGson().fromJson(
                                                    response.optString("product"), Product.class));
                                            finalContext.startActivity(intent);
                                        }
                                        notifyOuterTargetResult(failListener, true, response.optString("return_message"));
                                    } else {
                                        notifyOuterTargetResult(failListener, false, response.optString("return_message"));
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    if (dialog != null) dialog.dismiss();
                                    notifyOuterTargetResult(failListener, false, null);
                                }
                            }
                    );
                } catch (Exception e) {
                    if (dialog != null) dialog.dismiss();
                    notifyOuterTargetResult(failListener, false, null);
                }
            } else if ("zanqianbao".equalsIgnoreCase(bean.target)) {
                try {
                    // The context must parse to a positive asset id. A parse failure is
                    // printed and reported to the listener as a failure.
                    final long assetId = Long.parseLong(bean.context);
                    // Only a positive asset id sends the request. A value of zero or less shows
                    // the network error toast and reports failure.
                    if (assetId > 0) {
                        AssetHttper.requestProductChannelAsset(assetId, "zanqianbao",
                                new QxfResponseListener<JSONObject>() {

                                    @Override
                                    public void onSuccess(JSONObject response) {
                                        int rc = response.optInt("return_code", -1);
                                        if (rc == 0) {
                                            // The raw data string and the parsed id travel as
                                            // extras to the started screen.
                                            intent.putExtra("data", response.optString("data"));
                                            intent.putExtra("asset_id", assetId);
                                            context.startActivity(intent);
                                            notifyOuterTargetResult(failListener, true, response.optString("return_message"));
                                        } else {
                                            notifyOuterTargetResult(failListener, false, response.optString("return_message"));
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        notifyOuterTargetResult(failListener, false, null);
                                    }
                                });
                    } else {
                        Toast.makeText(context,
                                context.getString(R.string.network_error), 0).show();
                        notifyOuterTargetResult(failListener, false, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyOuterTargetResult(failListener, false, null);
                }
            } else if ("service_call".equalsIgnoreCase(bean.target)) {
                // The context string is used as the phone number. An empty one reports failure
                // without dialling.
                if (TextUtils.isEmpty(bean.context)) {
                    notifyOuterTargetResult(failListener, false, null);
                } else {
                    IntentUtil.callPhone(context, bean.context);
                    notifyOuterTargetResult(failListener, true, null);
                }
            } else if ("liquidatelist".equalsIgnoreCase(bean.target)) {
                // Without a parsable source URL this target does nothing and sends no callback.
                // Otherwise the type and title come from its query string.
                if (uri == null) {
                    return;
                }
                intent.putExtra("type", uri.getQueryParameter("type"));
                intent.putExtra("liquidate_list_title", uri.getQueryParameter("title"));
                context.startActivity(intent);
            } else if ("fundlist".equalsIgnoreCase(bean.target)) {
                // This branch and fund_reassess start the screen without calling the listener.
                context.startActivity(intent);
            } else if ("fund_reassess".equalsIgnoreCase(bean.target)) {
                context.startActivity(intent);
            } else if ("fund_combination_transfer".equalsIgnoreCase(bean.target)) {
                // The context must parse to a positive number. Both null and non-numeric text
                // become 0 here and take the toast-and-fail path.
                if (StringUtil.parseLongOrZero(bean.context) <= 0) {
                    Toast.makeText(context,
                            context.getString(R.string.network_error), 0).show();
                    notifyOuterTargetResult(failListener, false, null);
                } else {
                    AssetHttper.requestAssetNormal(bean.context, new QxfResponseListener<JSONObject>() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            int rc = response.optInt("return_code", -1);
                            if (rc == 0) {
                                long ts = response.optLong("ts");
                                long preTs = SharedPrefsUtil.getLong("asset_ts");
                                // A server timestamp newer than the stored asset_ts sets
                                // refresh_asset. This branch reads asset_ts but does not write it.
                                if (ts > preTs) {
                                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                                }
                                // A missing asset_detail becomes an empty string rather than null.
                                intent.putExtra("financing_record", response.optString("asset_detail", ""));
                                context.startActivity(intent);
                                notifyOuterTargetResult(failListener, true, response.optString("return_message"));
                            } else {
                                notifyOuterTargetResult(failListener, false, response.optString("return_message"));
                            }
                        }

                        @Override
                        public void onError(VolleyError error) {
                            notifyOuterTargetResult(failListener, false, null);
                        }
                    });
                }
            } else if ("appointment".equalsIgnoreCase(bean.target)) {
                // Non-BaseActivity contexts silently do nothing here, and no callback is sent on
                // either path.
                if (context instanceof BaseActivity) {
                    ((BaseActivity) context).openAppointmentPage();
                }
            } else if ("cont_invest".equalsIgnoreCase(bean.target)) {
                intent.putExtra("pushtarget", bean.target);
                intent.putExtra("context", bean.context);
                context.startActivity(intent);
            }
        }
    }

    /**
     * A null listener is allowed and simply skipped. The message is the server's return_message
     * when there was a response, otherwise null.
     */
    private static void notifyOuterTargetResult(IOnHandleOuterTargetFail listener, boolean success, String message) {
        if (listener == null) return;
        if (success) {
            listener.onSuccess(message);
        } else {
            listener.onFail(message);
        }
    }

    /**
     * Despite the single name, it receives both outcomes: onSuccess on success and onFail on
     * failure, each with an optional message.
     */
    public interface IOnHandleOuterTargetFail {
        public void onSuccess(final String message);

        public void onFail(final String message);
    }
}
