/*
 * Static helpers shared across screens: network-type checks, URL and text helpers, password and
 * email checks, image loading, push-registration bookkeeping, refresh-layout setup, colour lookup
 * and card theming. Images take two routes: Glide for direct view loads and GIFs, and Volley's
 * ImageLoader through fetchImage for callbacks that resize or wrap the bitmap before showing it.
 * Shared state lives in SharedPreferences through SharedPrefsUtil (the push upload flag, the saved
 * avatar, and a per-user asset record keyed by md5WithUserId) and in QxfApplication (the logged-in
 * user, the host and the cached avatar). validatePassword also writes the static passwordError.
 * isOwnHostUrl gates appendUrlParam, so parameters are added only to the app's own domains.
 */
package com.dranevex.zhiwang.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import in.srain.cube.views.ptr.indicator.PtrIndicator;
import android.support.v4.view.ViewCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.request.RequestOptions;
import com.dranevex.zhiwang.GlideApp;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.SplashActivity;
import com.dranevex.zhiwang.bean.AssetsRecord;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.SpecialTabAlertDialog;
import com.dranevex.zhiwang.http.BaseImageListener;
import com.dranevex.zhiwang.http.CommonHttper;
import com.dranevex.zhiwang.http.DefaultImageListener;
import com.dranevex.zhiwang.http.PushHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.listener.EdgeAdsListener;
import com.dranevex.zhiwang.ui.BankCardTextWatcher;
import com.dranevex.zhiwang.ui.CountdownView;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.QxfClickableSpan;
import com.dranevex.zhiwang.ui.ZwScrollView;
import com.tendcloud.tenddata.TCAgent;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Util {
    /**
     * Message set by the latest failing validatePassword call and shared by all callers; read it
     * only right after a false result, because a passing call does not write it.
     */
    public static String passwordError = "";

    private Util() {
    }

    /**
     * Reads the WebView's current user agent and appends a fixed app token; each call appends
     * again, so calling twice on one view repeats the token.
     */
    public static void appendUserAgent(WebView view) {
        String userAgent = view.getSettings().getUserAgentString() + " Android ZW/5.8.2";
        Log.debug("user_agent " + userAgent);
        view.getSettings().setUserAgentString(userAgent);
    }


    /**
     * 手机号中间四位打码，不是合法手机号时返回""
     */
    public static String maskPhoneNumber(String phone) {
        // substring(7, 11) needs at least 11 characters, so this relies on isValidPhone rejecting
        // shorter input. Example: "13812345678" becomes "138****5678".
        if (!RuleUtil.isValidPhone(phone)) {
            return "";
        }
        return phone.substring(0, 3) + "****" + phone.substring(7, 11);
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo activeInfo = connMgr == null ? null : connMgr.getActiveNetworkInfo();
        return activeInfo != null && activeInfo.isConnected();
    }

    /**
     * wifi是否连接
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null)
            return false;
        // 当前网络连接类型
        int nType = activeInfo.getType();
        // Only the type of the active network is tested, not its state, while the two mobile
        // checks below also require CONNECTED or CONNECTING.
        return ConnectivityManager.TYPE_WIFI == nType;
    }

    /**
     * 判断是否是4g网络
     */
    public static boolean isLteConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        // Only the active network is examined, so an active Wi-Fi network returns false even when
        // a mobile connection also exists.
        if (activeInfo == null || activeInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        NetworkInfo.State state = activeInfo.getState();
        // A network that is still CONNECTING already counts, so the result can be true before data
        // flows.
        if (state != null
                && (state == NetworkInfo.State.CONNECTED ||
                state == NetworkInfo.State.CONNECTING)) {
            // Only the LTE subtype qualifies; other mobile generations return false here, and
            // is3GConnected handles those.
            return activeInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE;
        } else {
            return false;
        }
    }

    /**
     * 是否3g网络
     */
    public static boolean is3GConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr == null)
            return false;
        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
        if (activeInfo == null || activeInfo.getType() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        NetworkInfo.State state = activeInfo.getState();
        if (state != null
                && (state == NetworkInfo.State.CONNECTED ||
                state == NetworkInfo.State.CONNECTING)) {
            // The subtypes listed here are the 3G-family radio technologies; 2G types, LTE and
            // unknown subtypes fall to default and return false.
            switch (activeInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }


    /**
     * The image config is loaded again at each start on a fast network, Wi-Fi (needsReload), 4G (needsRefresh) or
     * 3G (needsUpdate); on others at most every 12 hours (ContextUtil.loadImageConfig).
     */
    public static boolean needsReload(Context context) {
        return isWifiConnected(context);
    }

    public static boolean needsRefresh(Context context) {
        return isLteConnected(context);
    }

    public static boolean needsUpdate(Context context) {
        return is3GConnected(context);
    }

    /** True for an address whose path ends in ".apk", the files a web page may download. */
    public static boolean isApkUrl(String url) {
        // Only the path is tested, so a query or fragment after ".apk" does not hide it; the
        // comparison ignores case, so ".APK" also matches.
        String path = Uri.parse(url).getPath();
        return path != null && path.toLowerCase().endsWith(".apk");
    }

    public static void setServicePhone(Context context, TextView text_view) {
        // Fills the service_phone format string with the shared service number resource;
        // setP2pServicePhone below does the same with its own wording.
        text_view.setText(
                context.getString(R.string.service_phone,
                        context.getString(R.string.service_phone_number)
                ));
    }

    public static void setP2pServicePhone(Context context, TextView text_view) {
        text_view.setText(
                context.getString(R.string.p2p_service_phone,
                        context.getString(R.string.service_phone_number)
                ));
    }

    public static void setClickableText(String clickText, final String url, String text, TextView view, Context context) {
        // Both steps are needed: without LinkMovementMethod the span is drawn, but taps on it do
        // nothing.
        view.setText(highlightClickableText(context, text, clickText, url));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static CharSequence highlightClickableText(final Context context, final CharSequence text, final String keyword, final String url) {
        // NOTE LinkMovementMethod must be set on the TextView as well.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(keyword) || TextUtils.isEmpty(url)) {
            // If any of the three inputs is empty, the text comes back unchanged with no span.
            return text;
        }

        Spannable result = null;

        // find the start & end positions
        int start = text.toString().indexOf(keyword.toString());
        int end = start + keyword.length();
        // Only the first occurrence is marked. For example, the text "see terms and terms" with
        // the keyword "terms" gives start 4 and end 9. If the keyword is absent, start is -1 and
        // the text comes back plain.
        if (start < 0) {
            return text;
        }

        result = new SpannableString(text);

        // set the span
        result.setSpan(new QxfClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Tapping the keyword opens url through ContextUtil.openUrl, using the context
                // captured by this method.
                ContextUtil.openUrl(context, url);
            }
        }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The colour span covers the same range, so the tappable part shows in the f_link colour;
        // getColorSafe keeps a missing colour from throwing.
        result.setSpan(new ForegroundColorSpan(getColorSafe(context, R.color.f_link)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return result;
    }

    public static void setupBankCardInput(EditText editText) {
        // Sets a number-only keyboard, and BankCardTextWatcher receives the same EditText so it
        // can act on its text as the text changes.
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.addTextChangedListener(new BankCardTextWatcher(editText));
        // The length filter caps the field at 27 characters in total.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(27)});
    }

    public static boolean validatePassword(String pwd) {
        // Starts as true and turns false at the first character that differs from the first one,
        // so after the loop it tells whether all characters are equal.
        boolean characterSame = true;
        for (int i = 0; i < pwd.length(); i++) {
            char ch = pwd.charAt(i);
            if (ch != pwd.charAt(0)) {
                characterSame = false;
            }
            // An invalid character returns false at once with the format message, even if every
            // character is the same. For example, "ab cd" fails on the space.
            if (!isValidPasswordChar(ch)) {
                passwordError = "您的密码格式不正确";
                return false;
            }
        }
        // This is reached only when every character is allowed. "aaaa" fails with the
        // same-character message and "ab12" passes. An empty password also lands here, because the
        // loop never runs and characterSame stays true.
        if (characterSame) {
            passwordError = "请不要使用字符都相同的密码";
        }
        return !characterSame;
    }

    private static boolean isValidPasswordChar(char ch) {
        // Accepts any Unicode digit or letter, not only ASCII ones, plus the listed punctuation
        // and currency symbols; spaces and all other characters are rejected.
        return Character.isDigit(ch) || Character.isLetter(ch) || "-/:;()$&@\".,?!'[]{}#%^*+=_\\|~<>€£￥".indexOf(ch) != -1;
    }

    public static String md5WithUserId(String prefix) {
        // When logged out the suffix stays empty and the hash depends only on prefix. When logged
        // in, the user id and phone are appended so each user gets a distinct key, as the cached
        // asset record lookups below rely on.
        String user_id_str = "";
        if (QxfApplication.isLogin()) {
            User cUser = QxfApplication.getCurrentUser();
            user_id_str = cUser.user_id + cUser.mobile_phone;
        }
        return Md5Util.md5(prefix + user_id_str);
    }

    public static boolean isOwnHostUrl(String url) {
        String host = QxfApplication.host;
        // The configured host may carry a port; everything from the first colon onward is cut so
        // it compares as a bare host name.
        if (host.contains(":")) {
            host = host.substring(0, host.indexOf(":"));
        }
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String urlHost = Uri.parse(url.trim()).getHost();
        if (TextUtils.isEmpty(urlHost)) {
            return false;
        }
        // The URL host is lower-cased once here, and isHostOrSubdomain lower-cases each domain,
        // which makes the whole check case-insensitive.
        urlHost = urlHost.toLowerCase(Locale.US);
        // True when the URL host equals the app's own host or one of the fixed domains, or is a
        // subdomain of one of them.
        return isHostOrSubdomain(urlHost, host) || isHostOrSubdomain(urlHost, "lending-app.example")
                || isHostOrSubdomain(urlHost, "group-site.example")
                || isHostOrSubdomain(urlHost, "group-app.example") || isHostOrSubdomain(urlHost, "app.fund-portal.example");

    }

    private static boolean isHostOrSubdomain(String urlHost, String domain) {
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        String d = domain.toLowerCase(Locale.US);
        // The dot before the domain keeps look-alike hosts out: for a domain d, the host "m." + d
        // matches but "x" + d does not.
        return urlHost.equals(d) || urlHost.endsWith("." + d);
    }


    public static String appendUrlParam(String url, String param, String value) {

        try {
            // Only URLs on the app's own domains get the parameter; any other URL, or an empty
            // one, is returned as given.
            if (TextUtils.isEmpty(url) || !isOwnHostUrl(url)) {
                return url;
            }
            if (TextUtils.isEmpty(param)) {
                return url;
            }
            // A MalformedURLException here skips every rebuild step, so after the catch below the
            // input is returned unchanged.
            URL url_ = new URL(url);
            String query = url_.getQuery();
            String ref = url_.getRef();
            String host = url_.getHost();
            String path = url_.getPath();
            int port = url_.getPort();
            String protocol = url_.getProtocol();

            // When the query is empty it becomes just the new pair, which the contains check below
            // then finds, so the pair is not added twice.
            if (TextUtils.isEmpty(query)) {
                query = param + "=" + value;
            }
            // The test is a plain substring search over the whole query, so query text that
            // already contains the parameter name stays as it is. For example, the query "a=1"
            // with param "b" and value "2" becomes "a=1&b=2".
            if (!query.contains(param)) {
                query += "&" + param + "=" + value;
            }
            // URL.getPort returns -1 when the address has no explicit port, and in that case the
            // port part is left out.
            if (port <= 0) {
                url = protocol + "://" + host + path + "?" + query;
            } else {
                url = protocol + "://" + host + ":" + port + path + "?" + query;
            }
            // The fragment is kept and placed after the query. For example, path /p with fragment
            // top and no query, given param "a" and value "1", becomes /p?a=1#top.
            if (!TextUtils.isEmpty(ref)) {
                url += "#" + ref;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return url;
    }

    /**
     * 创建桌面快捷方式
     */
    public static void addDesktopShortcut(Context context) {
        // Uses the launcher's install-shortcut broadcast; the launcher reads the name, the icon
        // and the launch intent from these extras.
        Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getResources().getString(R.string.app_name));
        // Setting "duplicate" to false asks the launcher not to add a second icon with the same
        // name.
        intent.putExtra("duplicate", false);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context,
                        R.mipmap.ic_launcher));

        // The shortcut starts SplashActivity as an ordinary launcher entry point.
        Intent newIntent = new Intent(Intent.ACTION_MAIN);
        newIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        newIntent.setClass(context, SplashActivity.class);
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, newIntent);

        context.sendBroadcast(intent);
    }

    /**
     * 推送ID是否已上传
     */
    public static boolean isPushIdUploaded(Context context) {
        // Reads the flag written by uploadPushId and resumePush; it is false when the flag was
        // never written.
        return SharedPrefsUtil.getBooleanOrDefault("push_id_upload_flag", false);
    }

    public static void uploadPushId(final Context context) {
        String registrationId = JPushInterface.getRegistrationID(context);
        // With no registration ID yet there is nothing to send, and the stored flag stays as it
        // was.
        if (TextUtils.isEmpty(registrationId)) {
            return;
        }

        PushHttper.registerPushToken(registrationId, new QxfResponseListener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                // optInt defaults to -1, so a missing return_code counts as a failure and changes
                // nothing.
                if (response.optInt("return_code", -1) == 0) {
                    // The old flag must be read before it is overwritten; otherwise the
                    // first-upload analytics event below would never fire.
                    boolean uploadedBefore = isPushIdUploaded(context);
                    SharedPrefsUtil.putBoolean("push_id_upload_flag", true);

                    if (!uploadedBefore) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("device_guid", QxfApplication.deviceGuid);
                        map.put("ro.product.model", Build.MODEL);
                        TCAgent.onEvent(context, "极光推送", "push_id_upload_flag", map);
                    }
                }
            }

            @Override
            public void onError(VolleyError e) {
                // A failed request clears the flag, so isPushIdUploaded reports false afterwards.
                SharedPrefsUtil.putBoolean("push_id_upload_flag", false);
            }
        });
    }

    public static void resumePush(Context context) {
        JPushInterface.resumePush(context);
        // Marks the push ID as uploaded without sending any request to the server.
        SharedPrefsUtil.putBoolean("push_id_upload_flag", true);
    }

    /**
     * 绑定设置公共有下拉刷新属性
     */
    public static void setupRefreshLayout(LocalPtrRefreshLayout refreshLayout) {
        // Applies the app-wide pull-to-refresh settings, with durations in milliseconds; every
        // layout passed in gets the same values.
        refreshLayout.setAboutUsUrls(SharedPrefsUtil.getAboutUsUrls());
        refreshLayout.setResistance(2.5F);
        refreshLayout.setDurationToClose(300);
        refreshLayout.setDurationToCloseHeader(1000);
        refreshLayout.setRatioOfHeaderHeightToRefresh(1f);
        refreshLayout.setPullToRefresh(false);
        refreshLayout.setKeepHeaderWhenRefresh(true);
        refreshLayout.setHeaderAlwaysVisible(true);
    }

    /**
     * 绑定设置二级刷新属性
     */
    public static void setupTwoLevelRefreshLayout(LocalPtrRefreshLayout twoRefreshLayout) {
        // Ratios are relative to the header height: 1 for a normal refresh and 1.8 for the second
        // level.
        twoRefreshLayout.setPullToTwoLevelRefresh(false);
        twoRefreshLayout.setPullToImageDown(false);
        twoRefreshLayout.setResistance(1.5f);
        twoRefreshLayout.setDurationToSecondFloor(500);
        twoRefreshLayout.setRatioOfHeaderHeightToRefresh(1f);
        twoRefreshLayout.setRatioOfHeaderHeightToTwoLevelRefresh(1.8f);
    }

    public static int getColorSafe(Context context, int colorResId) {
        int color;
        try {
            // ContextCompat.getColor throws for an unknown resource id, and the catch turns that
            // into a fixed opaque dark colour instead of a crash.
            color = ContextCompat.getColor(context, colorResId);
        } catch (Exception e) {
            e.printStackTrace();
            color = 0xff212121;
        }
        return color;
    }

    public static int getTrendColor(Context context, String risk) {
        return getTrendColorOrDefault(context, risk, R.color.b_grey);
    }

    public static int getTrendColorOrDefault(Context context, String risk, int defaultColorId) {
        int color = getColorSafe(context, defaultColorId);
        // Only the first character decides: "+1.2%" gives g_red, "-0.5%" gives i_green, and
        // anything else gives the default colour. risk must not be null.
        if (risk.startsWith("+")) {
            color = getColorSafe(context, R.color.g_red);
        }
        if (risk.startsWith("-")) {
            color = getColorSafe(context, R.color.i_green);
        }
        return color;
    }

    public static int getNamedColor(Context context, String letter) {
        // Letters match without regard to case; null or any unlisted letter keeps the b_grey
        // fallback.
        int color = getColorSafe(context, R.color.b_grey);
        if ("g".equalsIgnoreCase(letter)) {
            color = getColorSafe(context, R.color.g_red);
        } else if ("i".equalsIgnoreCase(letter)) {
            color = getColorSafe(context, R.color.i_green);
        } else if ("j".equalsIgnoreCase(letter)) {
            color = getColorSafe(context, R.color.j_yellow);
        } else if ("b".equalsIgnoreCase(letter)) {
            color = getColorSafe(context, R.color.b_grey);
        } else if ("f".equalsIgnoreCase(letter)) {
            color = getColorSafe(context, R.color.f_link);
        } else if ("e".equalsIgnoreCase(letter)) {
            color = getColorSafe(context, R.color.e_hint);
        } else if ("a".equalsIgnoreCase(letter)) {
            color = getColorSafe(context, R.color.a_black);
        }
        return color;
    }

    public static int parseHexColor(String colorStr) {
        // Expects hex digits without a leading '#', so "ff6600" becomes "#ff6600". Empty input, or
        // input that already starts with '#', gets the fixed fallback colour. Other malformed text
        // makes Color.parseColor throw IllegalArgumentException.
        if (!TextUtils.isEmpty(colorStr) && !colorStr.startsWith("#")) {
            return Color.parseColor("#" + colorStr);
        }
        return Color.parseColor("#646466");
    }

    public static Drawable getDrawableCompat(Context context, int id) {
        return ContextCompat.getDrawable(context, id);
    }

    public static void loadScaledBitmap(final ImageView imageView, final String url,
                                        final int expectedLength, final boolean lengthIsWidth) {
        if (imageView == null) {
            return;
        }
        fetchImage(url, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                // A null bitmap is ignored and leaves the view as it was.
                if (bitmap == null) {
                    return;
                }
                // The scale fits the chosen side to expectedLength and the other side follows,
                // which keeps the aspect ratio. For example, a 400x200 bitmap with expectedLength
                // 100 and lengthIsWidth gives scale 0.25 and a 100x50 bitmap. A side of zero
                // length leaves the scale at 1.
                float scale = 1f;
                if (lengthIsWidth) {
                    if (bitmap.getWidth() > 0) {
                        scale = expectedLength * 1f / bitmap.getWidth();
                    }
                } else {
                    if (bitmap.getHeight() > 0) {
                        scale = expectedLength * 1f / bitmap.getHeight();
                    }
                }
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bitmap.getWidth() * scale),
                        (int) (bitmap.getHeight() * scale), true);
                imageView.setImageBitmap(newBitmap);
            }

            @Override
            protected void onImageFailed() {

            }
        });
    }

    public static void loadDrawable(final ImageView imageView, final String url) {
        if (imageView == null || TextUtils.isEmpty(url)) {
            return;
        }

        // A custom target is used so the decoded GIF can be set to play once before it starts;
        // clearing and failures leave the view as it is.
        Glide.with(imageView.getContext())
                .asGif()
                .load(url)
                .into(new CustomViewTarget<ImageView, GifDrawable>(imageView) {
                    @Override
                    public void onResourceReady(GifDrawable resource,
                                         Transition<? super GifDrawable> transition) {
                        // play the animation only once
                        resource.setLoopCount(1);
                        imageView.setImageDrawable(resource);
                        // The animation is started here because this target sets the drawable
                        // itself rather than through Glide's own view binding.
                        resource.start();
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                    }
                });
    }

    public static void loadGif(ImageView iv, String url) {
        if (iv == null || TextUtils.isEmpty(url)) {
            return;
        }
        // asGif decodes the URL as an animated GIF, and Glide binds it to the view.
        GlideApp.with(iv.getContext()).asGif().load(url).into(iv);
    }

    public static void loadImage(ImageView iv, String url) {
        if (iv == null || TextUtils.isEmpty(url)) {
            return;
        }

        // Only a URL that ends exactly in ".gif" (in any case) goes to loadGif; a query string
        // after the extension sends it down the static-image path.
        if (url.toLowerCase().endsWith(".gif")) {
            loadGif(iv, url);
        } else {
            GlideApp.with(iv.getContext()).load(url).into(iv);
        }
    }

    public static void loadRoundedImage(ImageView imageView, String url, int radius) {
        if (imageView == null || TextUtils.isEmpty(url)) {
            return;
        }

        // RoundedCorners takes radius in pixels.
        GlideApp.with(imageView.getContext()).load(url).transform(new RoundedCorners(radius)).into(imageView);
    }

    public static void loadImageScaledToScreen(final ImageView iv, String url) {
        if (iv == null || TextUtils.isEmpty(url)) {
            return;
        }

        // Integer.MIN_VALUE keeps the original size
        RequestOptions options = new RequestOptions().override(Integer.MIN_VALUE);
        GlideApp.with(iv.getContext()).asGif().load(url).apply(options)
                .into(new CustomViewTarget<ImageView, GifDrawable>(iv) {
                    @Override
                    public void onResourceReady(GifDrawable resource,
                                         Transition<? super GifDrawable> transition) {
                        int h = resource.getIntrinsicHeight();
                        int w = resource.getIntrinsicWidth();
                        // Sizes are set relative to a reference screen 1080 pixels wide. On a
                        // screen 720 pixels wide the factor is 0.667, so a 300x150 GIF gets a
                        // 200x100 view. The view must already have layout params.
                        float scaleScreenScale = (1.0f * iv.getContext().getResources().getDisplayMetrics().widthPixels) / 1080;
                        ViewGroup.LayoutParams lp = iv.getLayoutParams();
                        lp.height = (int) (h * scaleScreenScale);
                        lp.width = (int) (w * scaleScreenScale);
                        iv.setLayoutParams(lp);
                        iv.setImageDrawable(resource);
                        resource.start();
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                    }
                });
    }

    public static void loadBitmapFitted(final ImageView iv, String url) {
        if (iv == null || TextUtils.isEmpty(url)) {
            return;
        }

        // GIF URLs go to loadImageScaledToScreen and return here; other images load as a bitmap at
        // their original size.
        if (url.toLowerCase().endsWith(".gif")) {
            loadImageScaledToScreen(iv, url);
            return;
        }
        // Integer.MIN_VALUE keeps the original size
        RequestOptions options = new RequestOptions().override(Integer.MIN_VALUE);
        GlideApp.with(iv.getContext()).asBitmap().load(url).apply(options)
                .into(new CustomViewTarget<ImageView, Bitmap>(iv) {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        ViewGroup.LayoutParams lp = iv.getLayoutParams();
                        // Wrap-content lets the view take on the size of the resized bitmap.
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        iv.setLayoutParams(lp);

                        iv.setImageBitmap(BitmapResizeUtil.resizeToFullHd(iv.getContext(), bitmap));
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                    }
                });
    }


    public static void loadBitmap(final ImageView imageView, String url) {
        if (imageView == null) {
            return;
        }
        fetchImage(url, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                // The bitmap is shown as delivered, with no resizing.
                imageView.setImageBitmap(bitmap);
            }

            @Override
            protected void onImageFailed() {
            }
        });
    }

    public static void loadResizedBitmap(final ImageView imageView, String url) {
        if (imageView == null || TextUtils.isEmpty(url)) {
            return;
        }
        fetchImage(url, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                imageView.setImageBitmap(BitmapResizeUtil.resizeToFullHd(imageView.getContext(), bitmap));
            }

            @Override
            protected void onImageFailed() {
            }
        });
    }

    public static void loadBitmapDefault(ImageView iv, String url) {
        loadBitmapScaled(iv, url, 0);
    }

    public static void loadBitmapScaled(final ImageView iv, String url, final int screenAspectRatio) {
        if (iv == null) {
            return;
        }
        fetchImage(url, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                iv.setImageBitmap(BitmapResizeUtil.scaleByScreenWidth(iv.getContext(), bitmap, screenAspectRatio));
            }

            @Override
            protected void onImageFailed() {
            }
        });
    }

    public static void preloadImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // The image is requested only to fill the ImageLoader's cache, and DefaultImageListener
        // receives the result.
        RequestManager.getImageLoader().get(url, new DefaultImageListener());
    }

    public static void fetchImage(String url, ImageLoader.ImageListener imageListener) {
        if (TextUtils.isEmpty(url)) {
            // An empty URL never reaches the loader: the listener gets onErrorResponse(null) at
            // once on the calling thread, and a null listener is skipped.
            if (imageListener != null) {
                imageListener.onErrorResponse(null);
            }
            return;
        }
        RequestManager.getImageLoader().get(url, imageListener);
    }

    public static void showAlertImageDialog(final BaseActivity activity,
                                            final String imageUrl,
                                            final String openUrl,
                                            final String title,
                                            final String shareUrl,
                                            final int shareId,
                                            final KeyValue shareText,
                                            final KeyValue shareImage) {
        // The dialog is created only after the image has loaded, so an empty or failing imageUrl
        // shows nothing.
        fetchImage(imageUrl, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                SpecialTabAlertDialog dialog = new SpecialTabAlertDialog(activity);
                // The first handler opens the full web page and logs a click tagged with imageUrl
                // plus the confirm suffix; the second handler only logs the close click.
                dialog.show(bitmap,
                        view -> {
                            ContextUtil.openWebFull(activity, openUrl, title, shareUrl, shareId, shareText, shareImage);
                            TrackingUtil.trackClick(activity, imageUrl + "-确定");
                        },
                        view -> {
                            TrackingUtil.trackClick(activity, imageUrl + "-关闭");
                        }
                );
                dialog.show();
                // A Show event tagged with imageUrl is logged after the dialog is shown.
                TrackingUtil.onEvent(activity, "Show", imageUrl);
            }

            @Override
            protected void onImageFailed() {
            }
        });
    }

    public static int[] randomDigits(int n) {
        int[] result = new int[n];
        int[] raw = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // n above 10 returns null, because only ten digits exist.
        if (n > 10 || n < 0) {
            return null;
        }
        // The generator is seeded from the clock, so calls in the same millisecond produce the
        // same order.
        Random random = new Random(System.currentTimeMillis());
        for (int i = 0; i < 5; i++) {
            int j = random.nextInt(9);
            // The XOR swap needs i != j, because swapping a slot with itself this way would zero
            // it. Values are only exchanged, so the result never repeats a digit.
            if (i != j) {
                raw[i] = raw[i] ^ raw[j];
                raw[j] = raw[i] ^ raw[j];
                raw[i] = raw[i] ^ raw[j];
            }
        }
        // The first n slots of the shuffled digits form the result.
        System.arraycopy(raw, 0, result, 0, n);
        return result;
    }

    /**
     * 公司名称链接到公司网址
     */
    public static void setCompanyLinkText(String text, TextView view, Context context) {
        // Makes the fixed company name inside text tappable so that it opens the company's site;
        // text without that name is shown plain.
        setClickableText("示例基金", "http://www.fund-portal.example", text, view, context);

    }

    public static boolean isEmailValid(String email) {
        boolean isValid = false;

        String expression = "^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$";
        CharSequence inputStr = email;

        Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(inputStr);
        if (matcher.find()) {
            isValid = true;
        }


        return isValid;
    }

    /**
     * 判断API版本
     */
    public static boolean isSdkAtLeast(final int apiVersion) {
        return Build.VERSION.SDK_INT >= apiVersion;
    }

    public static boolean hasPermission(Context context, String perm) {
        return (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED);
    }


    public static int getDimensionPixels(int dimenResId) {
        // Reads application-level resources, so no context is needed; getDimensionPixelOffset
        // truncates the scaled value to whole pixels.
        return QxfApplication.getInstance().getResources().getDimensionPixelOffset(dimenResId);
    }

    public static boolean copyToClipboard(Context context, String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            ClipboardManager cm =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clip's label is the app name.
            ClipData clip = ClipData.newPlainText(context.getString(R.string.app_name), text);
            // Returns false when the clipboard service is missing or when any step throws.
            if (cm != null) {
                cm.setPrimaryClip(clip);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 设置状态栏颜色
     */
    public static void setStatusBarColor(Activity activity, int color) {
        // Below API 21 nothing changes.
        if (isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            Window window = activity.getWindow();
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS lets the window paint the status bar itself, and
            // the translucent-status flag is cleared because it would override the colour.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(color);
        }
    }

    public static void setChildTextColors(ViewGroup group, int color) {
        // The parameter is already a ViewGroup, so instanceof is false only for null, and this
        // returns early on a null group.
        if (!(group instanceof ViewGroup)) {
            return;
        }
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            // Walks depth-first: TextViews, including subclasses such as Button and EditText, take
            // the colour; nested groups are walked recursively; other views are skipped.
            if (view instanceof TextView) {
                ((TextView) view).setTextColor(color);
            } else if (view instanceof ViewGroup) {
                setChildTextColors((ViewGroup) view, color);
            }
        }
    }

    /**
     * 加载提示语，没有提示时隐藏
     */
    public static void loadTipText(final BaseActivity activity, long productId, String place, final TextView view) {
        HashMap<String, String> map = new HashMap<>();
        map.put("request_place", place);
        // product_id is sent only for positive ids; otherwise the request carries only the place.
        if (productId > 0) {
            map.put("product_id", StringUtil.longToString(productId));
        }
        // The ResponseListener receives the dialog from DialogUtil.showProgressDialog, which is
        // created before the request starts.
        CommonHttper.requestWithParams(URLConfig.tasklistUrl, map, new ResponseListener(activity, DialogUtil.showProgressDialog(activity)) {
            @Override
            protected void onSuccess(JSONObject response) {
                int return_code = response.optInt("return_code");
                // A non-zero return code hides the view.
                if (return_code != 0) {
                    view.setVisibility(View.GONE);
                    return;
                }
                String tip = response.optString("tip");
                // The "tip" field is a JSON string parsed into a KeyValue: key holds the text to
                // show, and extra, when present, is what a tap opens. A missing or empty key hides
                // the view.
                final KeyValue tip_object = GsonUtil.fromJson(tip, KeyValue.class);
                if (tip_object != null && !TextUtils.isEmpty(tip_object.key)) {
                    view.setVisibility(View.VISIBLE);
                    view.setText(tip_object.key);
                    if (tip_object.extra != null) {
                        view.setOnClickListener(view1 -> ContextUtil.openAssetDetail((BaseActivity) activity, tip_object.extra));
                    }
                } else {
                    view.setVisibility(View.GONE);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    public static void loadUserAvatar(BaseActivity activity, ImageView avatar) {
        User cUser = QxfApplication.getCurrentUser();
        if (cUser == null) {
            avatar.setImageResource(R.drawable.icon_avatar_placeholder);
            return;
        }
        //本地的临时头像的时间戳
        long local_updated_at = SharedPrefsUtil.getLong("updated_at" + cUser.user_id);
        // A server timestamp newer than the local one means the saved avatar is stale, so it is
        // fetched again through ContextUtil.loadAvatar; for example, server 200 against local 100
        // reloads it.
        if (cUser.updated_at > local_updated_at) {
            ContextUtil.loadAvatar(activity, avatar);
        } else {
            //本地直接加载
            Bitmap bitmap = QxfApplication.getAvatar();
            if (bitmap == null) {
                String avatar_string = SharedPrefsUtil.getString("avatar_in_string" + cUser.user_id);
                if (TextUtils.isEmpty(avatar_string)) {
                    avatar.setImageResource(R.drawable.icon_avatar_placeholder);
                    return;
                }

                try {
                    // The saved string must use the URL-safe Base64 alphabet. The decoded bitmap
                    // is cached in QxfApplication so later calls skip this step, and undecodable
                    // data leaves bitmap null, which falls through to the placeholder.
                    byte[] bytes = Base64.decode(avatar_string, Base64.URL_SAFE);
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    QxfApplication.setAvatar(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (bitmap != null) {
                // circleCrop draws the avatar as a circle.
                GlideApp.with(activity).load(bitmap).circleCrop().into(avatar);
            } else {
                avatar.setImageResource(R.drawable.icon_avatar_placeholder);
            }
        }
    }

    /**
     * 监听ZwScrollView的滑动，通知ads视图刷新
     */
    public static void bindEdgeAds(ImageView image, ZwScrollView scrollView, LocalPtrRefreshLayout refreshLayout, EdgeFloatIconCallBack callBack) {

        // One EdgeAdsListener receives both the scroll events and the refresh-driven stop calls
        // below.
        EdgeAdsListener adsListener = new EdgeAdsListener(image);

        scrollView.addOnScrollChangeListener(adsListener);
        refreshLayout.setPtrIndicator(new PtrIndicator() {
            // The task is posted 300 ms after a release or a finished refresh. While a refresh is
            // still running it only removes its own pending copies and does nothing else;
            // onUIRefreshComplete then posts it again.
            private Runnable autoHideTask = new Runnable() {
                @Override
                public void run() {
                    if (refreshLayout.isRefreshing()) {
                        scrollView.removeCallbacks(this);
                    } else {
                        adsListener.onScrollStopped();
                    }
                }
            };

            @Override
            protected void onUpdatePos(int pos, int change) {
                super.onUpdatePos(pos, change);
                // Every header position change is passed to the optional callback, together with
                // this indicator.
                if (callBack != null) {
                    callBack.onEdgeFloat(this);
                }
            }

            @Override
            public void onPressDown(float currentPercentOfHeader, float offsetY) {
                super.onPressDown(currentPercentOfHeader, offsetY);
                // A new touch cancels any pending auto-hide task and reports a scroll change to
                // the scroll view.
                scrollView.removeCallbacks(autoHideTask);
                scrollView.notifyScrollChanged();
            }

            @Override
            public void onRelease() {
                super.onRelease();
                // When the scroll view sits at or above its top position and isScrolled() is
                // false, the stop is reported at once; when it sits below, the delayed task
                // handles it.
                if (scrollView.getY() <= 0) {
                    if (!scrollView.isScrolled()) {
                        adsListener.onScrollStopped();
                    }
                } else {
                    scrollView.postDelayed(autoHideTask, 300);
                }
            }

            @Override
            public void onUIRefreshComplete() {
                super.onUIRefreshComplete();
                scrollView.postDelayed(autoHideTask, 300);
            }
        });
    }

    public static String getAssetCategoryTotal(String categoryName) {
        if (TextUtils.isEmpty(categoryName)) {
            return "";
        }
        // The cached record is stored per user under md5WithUserId, so this reads only the current
        // user's record.
        AssetsRecord cRecord = SharedPrefsUtil.getObject(Util.md5WithUserId("asserts_record"), AssetsRecord.class);
        AssetsRecord.CategoryItems categoryItems = null;
        if (cRecord == null || cRecord.asset_categories == null) {
            return "";
        }
        for (AssetsRecord.CategoryItems asset_category : cRecord.asset_categories) {
            KeyValue keyValue = KeyValueUtil.findById(asset_category.category_items, "category");
            // The first category whose "category" entry has the given name as its key wins.
            if (keyValue != null && TextUtils.equals(keyValue.key, categoryName)) {
                categoryItems = asset_category;
                break;
            }
        }
        if (categoryItems != null) {
            // That category's "total_amount" entry holds the total in its key; a missing entry
            // gives "".
            KeyValue categoryTotal = KeyValueUtil.findById(categoryItems.category_items, "total_amount");
            if (categoryTotal != null) {
                return categoryTotal.key;
            }
        }
        return "";
    }

    /**
     * The name (key) of the cached asset category whose "category" entry has the given id (value);
     * "" when there is none.
     */
    public static String getCategoryName(String category) {
        // Reads the same per-user record as above, but matches here on the id (value) rather than
        // on the name.
        AssetsRecord cRecord = SharedPrefsUtil.getObject(Util.md5WithUserId("asserts_record"), AssetsRecord.class);
        if (TextUtils.isEmpty(category) || cRecord == null || cRecord.asset_categories == null) {
            return "";
        }
        for (AssetsRecord.CategoryItems asset_category : cRecord.asset_categories) {
            KeyValue keyValue = KeyValueUtil.findById(asset_category.category_items, "category");
            if (keyValue != null && TextUtils.equals(keyValue.value, category)) {
                return keyValue.key;
            }
        }
        return "";
    }

    public static boolean isActivityDestroyed(Activity activity) {
        // isDestroyed exists only from API 17, so older devices always count as not destroyed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return activity.isDestroyed();
        } else {
            return false;
        }
    }

    public static void loadCompoundDrawable(Context context, TextView view, String url) {
        fetchImage(url, new BaseImageListener() {
            @Override
            protected void onImageLoaded(Bitmap bitmap) {
                // The image is resized with resizeToFullHd and placed as the left compound
                // drawable at its intrinsic size, with 10 dp of padding to the text; a failed or
                // empty URL leaves the TextView unchanged.
                Drawable drawable = new BitmapDrawable(context.getResources(), BitmapResizeUtil.resizeToFullHd(context, bitmap));

                view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
                view.setGravity(Gravity.CENTER);
                view.setCompoundDrawablePadding(Util.getDimensionPixels(R.dimen.dp_10));
            }

            @Override
            protected void onImageFailed() {
            }
        });

    }


    public static void applyCardTheme(boolean is_vip,
                                      Context context,
                                      TextView asset_name,
                                      TextView year_income_title,
                                      TextView yield_rate,
                                      TextView min_sub_amount,
                                      View middle_divider,
                                      View purchase_now,
                                      CountdownView countdownView) {
        int asset_name_color;
        int income_color;
        int purchase_color;
        int purchase_divider_color;
        Drawable mRecommendDrawable;
        Drawable mButtonDrawable;
        // The VIP and normal branches pick matching sets of colours and drawables. countdownView
        // is used without a null check, so it must not be null; every other view may be null and
        // is then skipped.
        if (is_vip) {
            asset_name_color = Util.getColorSafe(context, R.color.color_d3ab6a);
            income_color = Util.getColorSafe(context, R.color.color_ffefc5);
            purchase_color = Util.getColorSafe(context, R.color.color_363636);
            purchase_divider_color = Util.getColorSafe(context, R.color.color_363636);
            mRecommendDrawable = Util.getDrawableCompat(context, R.drawable.bg_recommend_tag_vip);
            mButtonDrawable = Util.getDrawableCompat(context, R.drawable.selector_vip_card_button);
            countdownView.setVipCardCountdownViewColor();
        } else {
            asset_name_color = Util.getColorSafe(context, R.color.g_red);
            income_color = Util.getColorSafe(context, R.color.white);
            purchase_color = Util.getColorSafe(context, R.color.white);
            purchase_divider_color = Util.getColorSafe(context, R.color.v_divider);
            mRecommendDrawable = Util.getDrawableCompat(context, R.drawable.bg_recommend_tag);
            mButtonDrawable = Util.getDrawableCompat(context, R.drawable.selector_main_button);
            countdownView.setNormalCardCountdownViewColor();
        }

        if (asset_name != null) {
            asset_name.setTextColor(asset_name_color);
        }

        if (year_income_title != null) {
            // The yield title shares the asset-name colour.
            year_income_title.setTextColor(asset_name_color);
        }

        if (yield_rate != null) {
            yield_rate.setTextColor(income_color);
        }

        if (min_sub_amount != null) {
            min_sub_amount.setTextColor(purchase_color);
        }

        if (middle_divider != null) {
            middle_divider.setBackgroundColor(purchase_divider_color);
        }

        if (yield_rate != null) {
            // yield_rate gets the tag background in addition to its text colour.
            ViewCompat.setBackground(yield_rate, mRecommendDrawable);
        }

        if (purchase_now != null) {
            ViewCompat.setBackground(purchase_now, mButtonDrawable);
        }
    }

    /**
     * Receives the refresh header's indicator on every position update from bindEdgeAds.
     */
    public interface EdgeFloatIconCallBack {
        void onEdgeFloat(PtrIndicator indicator);
    }


}
