/*
 * Shows the "about" rows, each opening a page whose URL comes from a server config. Rows are
 * styled in onCreate from URLs cached in preferences. Every click first fetches the config again
 * through ConfigHttper, parses it with Gson into AboutUsUrls, and rebuilds the watch-us row. When
 * parsing gives a value, the click then caches it, opens the link for the clicked view, preloads
 * icons and saves the recommend tab. The aboutUsUrls field is shared: the cached copy sets the
 * first layout, and each fetch replaces it.
 */
package com.dranevex.zhiwang.activity.more;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ConfigHttper;
import com.dranevex.zhiwang.ui.ActionViewWrapper;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.google.gson.Gson;

import org.json.JSONObject;

@Layout(R.layout.activity_about_us)
public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    // 关于我们
    @InjectView(R.id.rl_about_us)
    RelativeLayout aboutUsLayout;
    private ActionViewWrapper aboutUs;
    // 数字金融服务
    @InjectView(R.id.rl_digital_dranevex)
    RelativeLayout digitalDranevexLayout;
    private ActionViewWrapper digitalDranevex;
    // 常见问题
    @InjectView(R.id.tv_requently_asked_question)
    TextView faqText;
    // 企业荣誉
    @InjectView(R.id.rl_enterprise_honor)
    RelativeLayout enterpriseHonorLayout;
    private ActionViewWrapper enterpriseHonor;

    // 合作伙伴
    @InjectView(R.id.rl_partener)
    RelativeLayout partenerLayout;
    private ActionViewWrapper partener;

    // 关注我们
    @InjectView(R.id.rl_watch_us)
    RelativeLayout watchUsLayout;
    private ActionViewWrapper watchUs;

    // 赞一下
    @InjectView(R.id.rl_praise_us)
    RelativeLayout praiseUsLayout;
    private ActionViewWrapper praiseUs;

    // 服务协议
    @InjectView(R.id.tv_user_agreement)
    TextView userAgreementText;

    /**
     * May be null when nothing is cached. refreshWatchUsView then returns early, leaving watchUs
     * unset and the praise row's visibility unchanged.
     */
    AboutUsUrls aboutUsUrls;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        aboutUsUrls = SharedPrefsUtil.getAboutUsUrls();

        initViews();
    }

    /**
     * Each row gets a wrapper with its title and margin_10. The factory chosen sets the row's
     * style, and the about-us and praise rows also get coloured content text.
     */
    private void initViews() {
        aboutUsLayout.setOnClickListener(this);
        aboutUs = ActionViewWrapper.createWithLayoutStyle(aboutUsLayout,
                getString(R.string.about_us), R.dimen.margin_10);
        aboutUs.setContentColor(getString(R.string.dranevex_group),
                getResources().getColor(R.color.g_red));

        digitalDranevexLayout.setOnClickListener(this);
        digitalDranevex = ActionViewWrapper.createWithFormat(digitalDranevexLayout, getString(R.string.digital_dranevex),
                R.dimen.margin_10);

        enterpriseHonorLayout.setOnClickListener(this);
        enterpriseHonor = ActionViewWrapper.createWithFormat(enterpriseHonorLayout, getString(R.string.enterprise_honor),
                R.dimen.margin_10);

        partenerLayout.setOnClickListener(this);
        partener = ActionViewWrapper.createWithAlternateStyle(partenerLayout, getString(R.string.partener),
                R.dimen.margin_10);

        // The watch-us wrapper is built in refreshWatchUsView because its style depends on whether
        // a praise URL exists.
        refreshWatchUsView();
        watchUsLayout.setOnClickListener(this);
        praiseUsLayout.setOnClickListener(this);
        praiseUs = ActionViewWrapper.createWithAlternateStyle(praiseUsLayout, getString(R.string.praise_us),
                R.dimen.margin_10);
        praiseUs.setContentColor(getString(R.string.give_good_review), getResources().getColor(R.color.b_grey));

        faqText.setOnClickListener(this);
        userAgreementText.setOnClickListener(this);
    }

    // The praise row is only shown when a praise url is configured
    private void refreshWatchUsView() {
        if (aboutUsUrls == null) {
            return;
        }
        if (TextUtils.isEmpty(aboutUsUrls.praise_us_url)) {
            // With no praise URL the watch-us row uses createWithStyle. When praise is present it
            // uses createWithLayoutStyle instead.
            watchUs = ActionViewWrapper.createWithStyle(watchUsLayout, getString(R.string.watch_us), R.dimen.margin_10);
            praiseUsLayout.setVisibility(View.GONE);
        } else {
            watchUs = ActionViewWrapper.createWithLayoutStyle(watchUsLayout, getString(R.string.watch_us), R.dimen.margin_10);
            praiseUsLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        // Every row, the FAQ and the agreement link all go through a fresh config fetch. Cached
        // URLs are never opened directly.
        loadConfigAndOpen(view.getId());
    }

    private void loadConfigAndOpen(final int viewId) {
        ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        ConfigHttper.requestConfig(new CommonQxfResponseListener(this, progressDialog) {
            @Override
            public void onDataReceived(JSONObject data) {

                // The parsed config replaces the field before the null check. refreshWatchUsView
                // runs first and returns early itself when the result is null.
                aboutUsUrls = new Gson().fromJson(data.toString(), AboutUsUrls.class);
                refreshWatchUsView();

                if (aboutUsUrls != null) {
                    SharedPrefsUtil.saveAboutUsUrls(aboutUsUrls);
                    // openLink reads aboutUsUrls fields, so it runs only on the non-null branch.
                    // If parsing gives null, the click opens nothing.
                    openLink(viewId);
                    preloadIcons(aboutUsUrls.more_icons);
                    saveRecommendTab(aboutUsUrls.recommend_tab);
                } else {
                    // A null config still clears the recommend tab by saving null.
                    saveRecommendTab(null);
                }
            }
        });
    }

    private void openLink(int viewId) {
        // Starts as an empty string, so an unmatched view id passes "" to ContextUtil.openUrl.
        String url = "";
        switch (viewId) {
            case R.id.rl_about_us:
                url = aboutUsUrls.about_zhiwang_url;
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.about_us), getTitle().toString(), null);
                break;
            case R.id.rl_digital_dranevex:
                url = aboutUsUrls.digital_dranevex_url;
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.digital_dranevex), getTitle().toString(), null);
                break;
            case R.id.tv_requently_asked_question:
                url = aboutUsUrls.faq_url;
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.common_qa), getTitle().toString(), null);
                break;
            case R.id.rl_enterprise_honor:
                url = aboutUsUrls.enterprise_honor_url;
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.enterprise_honor), getTitle().toString(), null);
                break;
            case R.id.rl_partener:
                url = aboutUsUrls.our_partner_url;
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.partener), getTitle().toString(), null);
                break;
            case R.id.rl_praise_us:
                url = aboutUsUrls.praise_us_url;
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.praise_us), getTitle().toString(), null);
                break;
            case R.id.rl_watch_us:
                startActivityWithExtras(EyeOnUsActivity.class);
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.watch_us), getTitle().toString(), null);
                // Watch-us opens an activity, not a URL, so it returns before openUrl.
                return;
            case R.id.tv_user_agreement:
                url = aboutUsUrls.user_protocol_url;
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.user_agreement), getTitle().toString(), null);
                break;
            default:
                break;
        }
        ContextUtil.openUrl(this, url);
    }
}
