/*
 * Builds a settings-style "more" screen of tappable rows and two image links, all dispatched
 * through onClick. onCreate builds the rows from the config saved in SharedPrefsUtil, applies its
 * text and remote icons, asks the server for new feedback to show a red dot, and starts an upgrade
 * check that toggles the new-version hint. Rows that open server-provided links first refetch the
 * config in fetchConfigAndRun, which saves it and then opens the link in handleConfigClick. The
 * aboutUsUrls field is the shared state: it is loaded from prefs at start and replaced on every
 * fetch.
 */
package com.dranevex.zhiwang.activity.more;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.upgrade.UpgradeChecker;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.AboutUsUrls;
import com.dranevex.zhiwang.bean.Feedback;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.ConfigHttper;
import com.dranevex.zhiwang.http.DefaultImageListener;
import com.dranevex.zhiwang.http.FeedbackHttper;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.ActionViewWrapper;
import com.dranevex.zhiwang.util.ChannelUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.KeyValueUtil;
import com.dranevex.zhiwang.util.SNGAFeedbackWrap;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UpgradeCallbackImpl;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * initEntries dereferences the injected views right after super.onCreate, so they must already be
 * bound by then.
 */
@Layout(value = R.layout.fragment_more)
public class MoreActivity extends BaseActivity implements View.OnClickListener, UpgradeCallbackImpl.NewVersionListener {
    @InjectView(value = R.id.rl_notification)
    RelativeLayout notificationLayout;
    @InjectView(value = R.id.rl_coupon_code)
    RelativeLayout couponCodeLayout;
    @InjectView(value = R.id.rl_discount_activities)
    RelativeLayout discountActivitiesLayout;
    @InjectView(value = R.id.rl_invite)
    RelativeLayout inviteLayout;
    @InjectView(value = R.id.rl_current_version)
    RelativeLayout currentVersionLayout;
    @InjectView(value = R.id.rl_about_zhiwang)
    RelativeLayout aboutZhiwangLayout;
    @InjectView(value = R.id.rl_questionnaire_survey)
    RelativeLayout questionnaireSurveyLayout;
    @InjectView(value = R.id.rl_feedback)
    RelativeLayout feedbackLayout;
    @InjectView(value = R.id.img_dranevex)
    ImageView draneVexImage;
    @InjectView(value = R.id.img_partner)
    ImageView partnerImage;
    /**
     * Each row wrapper stores its default drawable id as its tag, which bindActionItem uses to
     * restore the built-in icon.
     */
    private ActionViewWrapper couponCodeWrapper;
    private ActionViewWrapper inviteWrapper;
    private ActionViewWrapper discountActivitiesWrapper;
    private ActionViewWrapper aboutZhiwangWrapper;
    private ActionViewWrapper currentVersionWrapper;
    /**
     * Null when nothing has been saved yet; reassigned on each fetch, including to null when
     * parsing yields nothing.
     */
    private AboutUsUrls aboutUsUrls;
    private ActionViewWrapper questionnaireSurveyWrapper;
    private ActionViewWrapper feedbackWrapper;
    private UpgradeChecker upgradeChecker;
    private ActionViewWrapper reminderWrapper;
    @InjectView(value = R.id.rl_customer_service)
    RelativeLayout customerServiceLayout;
    @InjectView(value = R.id.tv_find_new_version)
    TextView findNewVersionText;

    /**
     * Order matters: initEntries loads aboutUsUrls and creates every wrapper, and
     * applyMoreIcons reads both, so it must run after.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initEntries();
        // A freshly inflated feedback row has no tag yet, so this only acts once setRedDotVisible
        // has stored a dot on it.
        updateFeedbackRedDot();
        applyMoreIcons();
        // Runs asynchronously; the red dot may appear after the screen is already shown.
        checkNewFeedback();
        // The version literal here matches the label set on the current-version row in
        // initEntries, so change both together.
        upgradeChecker = new UpgradeChecker(this, "zhiwang", "5.8.2", 60L);
        // 设置监听
        upgradeChecker.setListener(new UpgradeCallbackImpl(this, this));
        // 设置渠道
        upgradeChecker.setChannel(ChannelUtil.getChannelName(this, "dranevex"));
        // This activity is given to UpgradeCallbackImpl as its NewVersionListener, which is how a
        // result can reach onNewVersionChecked.
        upgradeChecker.checkUpgrade();
    }

    /**
     * Applies the config text first, then chooses icons all-or-nothing: every row gets either its
     * remote bitmap or its built-in drawable from the wrapper tag.
     */
    private void applyMoreIcons() {
        if (aboutUsUrls != null) {
            applyMoreConfig(aboutUsUrls.more_icons);
        }
        KeyValue[] more_icons = null;
        Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
        int configCount = 0;
        if (aboutUsUrls != null && aboutUsUrls.more_icons != null) {
            more_icons = aboutUsUrls.more_icons;
            for (KeyValue config : more_icons) {
                if (!TextUtils.isEmpty(config.icon)) {
                    configCount += 1;
                    // With Volley's ImageLoader, the returned container already holds a bitmap
                    // only when the image is in the memory cache; otherwise the listener receives
                    // it later, so it cannot be used on this pass.
                    ImageLoader.ImageContainer bitmapContainer = RequestManager.getImageLoader().get(config.icon,
                            new DefaultImageListener());
                    if (bitmapContainer != null) {
                        Bitmap icon = bitmapContainer.getBitmap();
                        if (icon != null) {
                            // Keyed by config id, so two entries with the same id leave one map
                            // entry but count twice, and that mismatch forces the fallback below.
                            bitmapCache.put(config.id, icon);
                        }
                    }
                }
            }
        }
        // Remote icons are used only when every configured icon is already loaded
        if (bitmapCache.values().size() == 0 || bitmapCache.values().size() != configCount) {
            // For example, three configs with icon urls and only two cached bitmaps give 2 != 3,
            // so the lookups below receive null instead of the config array.
            more_icons = null;
        }
        bindActionItem(KeyValueUtil.findById(more_icons, "coupon_code"), couponCodeWrapper, bitmapCache);
        bindActionItem(KeyValueUtil.findById(more_icons, "reminder"), reminderWrapper, bitmapCache);
        bindActionItem(KeyValueUtil.findById(more_icons, "discount_activities"), discountActivitiesWrapper,
                bitmapCache);
        bindActionItem(KeyValueUtil.findById(more_icons, "invite"), inviteWrapper, bitmapCache);
        bindActionItem(KeyValueUtil.findById(more_icons, "about_zhiwang"), aboutZhiwangWrapper, bitmapCache);
        bindActionItem(KeyValueUtil.findById(more_icons, "current_version"), currentVersionWrapper, bitmapCache);
        bindActionItem(KeyValueUtil.findById(more_icons, "feedback"), feedbackWrapper, bitmapCache);
        bindActionItem(KeyValueUtil.findById(more_icons, "questionnaire_survey"), questionnaireSurveyWrapper,
                bitmapCache);
        // Customer service has no wrapper, so its icon view is set here directly using the same
        // cached-or-default rule.
        KeyValue servicePhoneConfig = KeyValueUtil.findById(more_icons, "customer_service");
        ImageView serviceImage = (ImageView) customerServiceLayout.findViewById(R.id.icon_title);
        if (servicePhoneConfig != null) {
            Bitmap serviceIcon = bitmapCache.get(servicePhoneConfig.id);
            if (serviceIcon != null) {
                serviceImage.setImageBitmap(serviceIcon);
            } else {
                serviceImage.setImageResource(R.drawable.icon_customer_service);
            }
        } else {
            serviceImage.setImageResource(R.drawable.icon_customer_service);
        }
    }

    /**
     * Uses the remote bitmap only when the config names an icon and its bitmap was cached; in
     * every other case it resets the row to the drawable id held in the wrapper tag, which
     * initEntries must have set.
     */
    private void bindActionItem(KeyValue keyValue, ActionViewWrapper actionItemWrapper,
            Map<String, Bitmap> bitmapCache) {
        // Wrappers are created in initEntries, so a null one means this ran too early and the row
        // is skipped.
        if (actionItemWrapper == null) {
            return;
        }
        if (keyValue != null && !TextUtils.isEmpty(keyValue.icon)) {
            Bitmap lineImage = bitmapCache.get(keyValue.id);
            if (lineImage != null) {
                actionItemWrapper.setLineImageBitmap(lineImage);
            } else {
                actionItemWrapper.setLineImageResource(actionItemWrapper.getTag());
            }
        } else {
            actionItemWrapper.setLineImageResource(actionItemWrapper.getTag());
        }
    }

    /**
     * Hides a red dot that was stamped for a different user, such as a dot set while user 42 was
     * logged in being hidden after logout, because 0 != 42.
     */
    private void updateFeedbackRedDot() {
        // Zero is the logged-out id, the same value setRedDotVisible stamps for a guest.
        long userId = 0L;
        if (QxfApplication.isLogin()) {
            userId = QxfApplication.getCurrentUser().user_id;
        }
        Object redDotObject = feedbackLayout.getTag();
        if (redDotObject != null && redDotObject instanceof View) {
            View redDot = (View) redDotObject;
            Object lastUserIdObject = redDot.getTag();
            if (lastUserIdObject != null && lastUserIdObject instanceof Long
                    && (((Long) lastUserIdObject) != userId)) {
                redDot.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For each row: register the click listener, create its wrapper, set its default icon, and
     * store that same drawable id as the tag for later fallback.
     */
    private void initEntries() {
        // May be null on first launch, which leaves initFeedbackEntry and applyMoreIcons on their
        // defaults.
        aboutUsUrls = SharedPrefsUtil.getAboutUsUrls();
        couponCodeLayout.setOnClickListener(this);
        couponCodeWrapper = ActionViewWrapper.create(couponCodeLayout, getResources().getString(R.string.coupon_code));
        couponCodeWrapper.setLineImageResource(R.drawable.icon_discount_welfare);
        couponCodeWrapper.setTag(R.drawable.icon_discount_welfare);
        notificationLayout.setOnClickListener(this);
        reminderWrapper = ActionViewWrapper.createWithDefaultFormat(notificationLayout,
                getString(R.string.alarm_notification));
        reminderWrapper.setLineImageResource(R.drawable.icon_remind);
        reminderWrapper.setTag(R.drawable.icon_remind);
        discountActivitiesLayout.setOnClickListener(this);
        discountActivitiesWrapper = ActionViewWrapper.create(discountActivitiesLayout,
                getResources().getString(R.string.discount_activities));
        discountActivitiesWrapper.setLineImageResource(R.drawable.icon_discount_activities);
        discountActivitiesWrapper.setTag(R.drawable.icon_discount_activities);
        inviteLayout.setOnClickListener(this);
        inviteWrapper = ActionViewWrapper.createWithDefaultFormat(inviteLayout, getString(R.string.invite_friend));
        inviteWrapper.setContent(getString(R.string.more_invite_encourage_text));
        inviteWrapper.setLineImageResource(R.drawable.icon_invite_friends);
        inviteWrapper.setTag(R.drawable.icon_invite_friends);
        aboutZhiwangLayout.setOnClickListener(this);
        aboutZhiwangWrapper = ActionViewWrapper.create(aboutZhiwangLayout, getString(R.string.about_qxf));
        aboutZhiwangWrapper.setLineImageResource(R.drawable.icon_about_zhiwang);
        aboutZhiwangWrapper.setTag(R.drawable.icon_about_zhiwang);
        currentVersionLayout.setOnClickListener(this);
        currentVersionWrapper = ActionViewWrapper.createWithDefaultFormat(currentVersionLayout,
                getString(R.string.update));
        // The version label is a literal, not read from the package.
        currentVersionWrapper.setContent("v5.8.2");
        currentVersionWrapper.setLineImageResource(R.drawable.icon_current_version);
        currentVersionWrapper.setTag(R.drawable.icon_current_version);
        // The hint starts from the saved "upgrade_flag". Later changes arrive through
        // onNewVersionChecked.
        setNewVersionHintVisible(SharedPrefsUtil.getBoolean("upgrade_flag"));
        questionnaireSurveyLayout.setOnClickListener(this);
        questionnaireSurveyWrapper = ActionViewWrapper.create(questionnaireSurveyLayout,
                getString(R.string.questionnaire_survey));
        questionnaireSurveyWrapper.setLineImageResource(R.drawable.icon_questionnaire);
        questionnaireSurveyWrapper.setTag(R.drawable.icon_questionnaire);
        feedbackLayout.setOnClickListener(this);
        feedbackWrapper = ActionViewWrapper.create(feedbackLayout, getString(R.string.feedback));
        // This may replace feedbackWrapper, so the content, icon and tag calls below must come
        // after it or they would land on the discarded wrapper.
        initFeedbackEntry();
        feedbackWrapper.setContent(getString(R.string.feedback_tip));
        feedbackWrapper.setLineImageResource(R.drawable.icon_feedback);
        feedbackWrapper.setTag(R.drawable.icon_feedback);
        // Customer service and the two images have no wrappers; they only need click handling.
        customerServiceLayout.setOnClickListener(this);
        draneVexImage.setOnClickListener(this);
        partnerImage.setOnClickListener(this);
    }

    /**
     * With no saved config, the wrapper from initEntries stays and the survey row keeps its
     * layout visibility. A non-null survey url picks createWithLayout and shows the survey row.
     * Otherwise the survey row is hidden.
     */
    private void initFeedbackEntry() {
        if (this.aboutUsUrls == null) {
            return;
        }
        if (this.aboutUsUrls.questionnaire_survey_url != null) {
            this.feedbackWrapper = ActionViewWrapper.createWithLayout(this.feedbackLayout,
                    getString(R.string.feedback));
            this.questionnaireSurveyLayout.setVisibility(View.VISIBLE);
            return;
        }
        this.feedbackWrapper = ActionViewWrapper.create(this.feedbackLayout, getString(R.string.feedback));
        this.questionnaireSurveyLayout.setVisibility(View.GONE);
    }

    /**
     * Overrides row text from the config; with a null array every row keeps the text set in
     * initEntries. A matching invite entry supplies the title and subtitle and is stored on the
     * row tag for onClick.
     */
    private void applyMoreConfig(KeyValue[] configs) {
        if (configs != null) {
            KeyValue inviteConfig = KeyValueUtil.findById(configs, "invite");
            if (inviteConfig != null) {
                // onClick reads this tag to decide between opening the config's url and the
                // built-in invite screen.
                inviteLayout.setTag(inviteConfig);
                inviteWrapper.setTitle(inviteConfig.key);
                inviteWrapper.setContent(inviteConfig.extra);
            } else {
                inviteWrapper.setTitle(getString(R.string.invite_friend));
                inviteWrapper.setContent("");
            }
            KeyValue couponConfig = KeyValueUtil.findById(configs, "coupon_code");
            if (couponConfig != null) {
                // The config's extra text is passed with a grey fallback color.
                couponCodeWrapper.setContentColor(couponConfig.extra, Util.getColorSafe(this, R.color.b_grey));
            } else {
                couponCodeWrapper.setContent("");
            }
            KeyValue discountConfig = KeyValueUtil.findById(configs, "discount_activities");
            if (discountConfig != null) {
                discountActivitiesWrapper.setContentColor(discountConfig.extra,
                        Util.getColorSafe(this, R.color.b_grey));
            } else {
                discountActivitiesWrapper.setContent("");
            }
        }
    }

    /**
     * Rows that open server links go through fetchConfigAndRun; their tracking call fires as soon
     * as the request starts, not when the link opens.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.img_partner:
            fetchConfigAndRun(R.id.img_partner);
            TrackingUtil.trackClick(this, getString(R.string.partener));
            return;
        case R.id.img_dranevex:
            fetchConfigAndRun(R.id.img_dranevex);
            TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.about_us), "", null);
            return;
        case R.id.rl_about_zhiwang:
            startActivityWithExtras(AboutUsActivity.class);
            TrackingUtil.trackClick(this, getString(R.string.about_qxf));
            return;
        case R.id.rl_coupon_code:
            fetchConfigAndRun(R.id.rl_coupon_code);
            TrackingUtil.trackClick(this, getString(R.string.coupon_code));
            return;
        case R.id.rl_current_version:
            this.upgradeChecker.checkUpgradeForced();
            TrackingUtil.trackClick(this, getString(R.string.update));
            return;
        case R.id.rl_customer_service:
        case R.id.tv_service_phone:
            IntentUtil.callPhone(this, getString(R.string.service_phone_number));
            TrackingUtil.trackClick(this, getString(R.string.service));
            return;
        case R.id.rl_discount_activities:
            fetchConfigAndRun(R.id.rl_discount_activities);
            TrackingUtil.trackClick(this, getString(R.string.discount_activities));
            return;
        case R.id.rl_feedback:
            // Hiding the dot also stamps it with the current user, so updateFeedbackRedDot will
            // not act on it for the same user.
            setRedDotVisible(this.feedbackLayout, View.GONE);
            startActivity(new Intent(this, FeedbackActivity.class));
            return;
        case R.id.rl_invite:
            // Null when no config with an invite entry has been applied, so the built-in invite
            // screen opens.
            KeyValue inviteConfig = (KeyValue) inviteLayout.getTag();
            if (inviteConfig != null && !TextUtils.isEmpty(inviteConfig.value)) {
                ContextUtil.openUrl(this, inviteConfig.value);
            } else {
                startActivityWithExtras(InviteFriendActivity.class);
            }
            TrackingUtil.trackClick(this, getString(R.string.invite_friend));
            return;
        case R.id.rl_notification:
            openNotificationSettings();
            TrackingUtil.trackClick(this, getString(R.string.alarm_notification));
            return;
        case R.id.rl_questionnaire_survey:
            fetchConfigAndRun(R.id.rl_questionnaire_survey);
            TrackingUtil.trackClick(this, getString(R.string.questionnaire_survey));
            return;
        default:
            return;
        }
    }

    /**
     * Logged-in users go straight to reminder settings; others get the login intent with extras
     * naming the reminder-setting target.
     */
    private void openNotificationSettings() {
        if (QxfApplication.isLogin()) {
            startActivity(new Intent(this, AlarmSettingActivity.class));
        } else {
            Intent intent = createLoginIntent(this);
            intent.putExtra("next_target", "go_reminder_setting");
            intent.putExtra("where_url_come_from", 1);
            startActivity(intent);
        }
    }

    /**
     * Shows a progress dialog and hands it to the response listener, then acts on the click only
     * once the server config arrives. The rows already on screen are not rebuilt here; they pick
     * up the saved config on the next onCreate.
     */
    private void fetchConfigAndRun(final int operationResId) {
        ProgressDialog progressDialog = DialogUtil.showProgressDialog(this);
        ConfigHttper.requestConfig(new CommonQxfResponseListener(this, progressDialog) {

            @Override
            public void onDataReceived(JSONObject response) {
                // Replaces the shared field before the null check, so a parse that yields null
                // also clears it.
                aboutUsUrls = GsonUtil.getGson().fromJson(response.toString(), AboutUsUrls.class);
                if (aboutUsUrls != null) {
                    SharedPrefsUtil.saveAboutUsUrls(aboutUsUrls);
                    // Runs only with a non-null config, which handleConfigClick relies on when it
                    // dereferences aboutUsUrls.
                    handleConfigClick(operationResId);
                    preloadIcons(aboutUsUrls.more_icons);
                    saveRecommendTab(aboutUsUrls.recommend_tab);
                } else {
                    saveRecommendTab(null);
                }
            }
        });
    }

    /**
     * For discount activities and coupon code, a non-empty value in the matching more_icons entry
     * wins over the dedicated url field; for example, an empty coupon value falls back to
     * coupon_code_url.
     */
    private void handleConfigClick(int operationResId) {
        KeyValue config;
        switch (operationResId) {
        case R.id.rl_questionnaire_survey:
            ContextUtil.openUrl(this, aboutUsUrls.questionnaire_survey_url);
            return;
        case R.id.rl_discount_activities:
            config = KeyValueUtil.findById(aboutUsUrls.more_icons, "discount_activities");
            if (config == null || TextUtils.isEmpty(config.value)) {
                ContextUtil.openUrl(this, aboutUsUrls.discount_activities_url);
                return;
            } else {
                ContextUtil.openUrl(this, config.value);
                return;
            }
        case R.id.rl_coupon_code:
            config = KeyValueUtil.findById(aboutUsUrls.more_icons, "coupon_code");
            if (config == null || TextUtils.isEmpty(config.value)) {
                ContextUtil.openUrl(this, aboutUsUrls.coupon_code_url);
                return;
            } else {
                ContextUtil.openUrl(this, config.value);
                return;
            }
        case R.id.img_dranevex:
            ContextUtil.openUrl(this, aboutUsUrls.about_zhiwang_url);
            return;
        case R.id.img_partner:
            ContextUtil.openUrl(this, aboutUsUrls.our_partner_url);
            return;
        default:
            return;
        }
    }

    /**
     * Feedback is stored under the user id, or "0" when logged out, and at most 50 items after the
     * last saved mark are requested.
     */
    public void checkNewFeedback() {
        final SNGAFeedbackWrap sngaFeedbackWrap = new SNGAFeedbackWrap(QxfApplication.isLogin()
                ? String.valueOf(QxfApplication.getCurrentUser().user_id) : "0");
        FeedbackHttper.requestFeedbackList(sngaFeedbackWrap.getLastSavedTime(), 50,
                new ResponseListener(this, null) {

                    @Override
                    public void onSuccess(JSONObject response) {
                        // A missing return_code reads as -1, so it is handled the same as any
                        // non-zero failure code.
                        int returnCode = response.optInt("return_code", -1);
                        if (returnCode == 0) {
                            ArrayList<Feedback> feedbackList = (ArrayList) GsonUtil.getGson().fromJson(
                                    response.optString("list"), new TypeToken<ArrayList<Feedback>>() {}.getType());
                            if (feedbackList != null && !feedbackList.isEmpty()) {
                                updateFeedbackRead(feedbackList, sngaFeedbackWrap);
                            }
                        }
                    }

                    @Override
                    public boolean interceptError(VolleyError error) {
                        // Every Volley error is intercepted here, and this background check shows
                        // nothing for it.
                        return true;
                    }
                });
    }

    /**
     * Saves the list, raises the stored mark to the largest feedback_id above it, and shows the
     * red dot. For example, stored 100 with ids 98, 105 and 103 saves 105; ids that are all at or
     * below 100 save nothing.
     */
    private void updateFeedbackRead(ArrayList<Feedback> feedbackList, SNGAFeedbackWrap sngaFeedbackWrap) {
        boolean shouldSaveTimestamp = false;
        sngaFeedbackWrap.saveFeedbacks(feedbackList);
        long timestamp = sngaFeedbackWrap.getLastSavedTime();
        for (Feedback feedback : feedbackList) {
            if (feedback.feedback_id > timestamp) {
                timestamp = feedback.feedback_id;
                shouldSaveTimestamp = true;
            }
        }
        if (shouldSaveTimestamp) {
            sngaFeedbackWrap.saveTimestamp(timestamp);
        }
        // The dot is shown for any non-empty list, even when no id raised the mark.
        setRedDotVisible(this.feedbackLayout, View.VISIBLE);
    }

    /**
     * Stamps the dot with the current user id and stores the dot on the layout's tag.
     * updateFeedbackRedDot later compares that id to hide a dot left from another user.
     */
    private void setRedDotVisible(RelativeLayout rl_feedback, int visible) {
        View redDot = rl_feedback.findViewById(R.id.v_red_dot);
        // A row with no red-dot child is left untouched, and no tag is stored on it.
        if (redDot == null) {
            return;
        }
        redDot.setVisibility(visible);
        redDot.setTag(Long.valueOf(QxfApplication.isLogin() ? QxfApplication.getCurrentUser().user_id : 0L));
        rl_feedback.setTag(redDot);
    }

    @Override
    public void onNewVersionChecked(boolean need) {
        setNewVersionHintVisible(need);
    }

    private void setNewVersionHintVisible(boolean need) {
        // Guards against the hint view not being bound, so a callback arriving then does nothing.
        if (this.findNewVersionText == null) {
            return;
        }
        if (need) {
            this.findNewVersionText.setVisibility(View.VISIBLE);
        } else {
            this.findNewVersionText.setVisibility(View.GONE);
        }
    }
}
