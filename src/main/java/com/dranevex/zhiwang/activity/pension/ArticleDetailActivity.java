/*
 * Shows one pension-plan article, fetched by the "article_id" intent extra, and renders its
 * ordered content blocks. Cover and title blocks go into the header views; other blocks are added
 * as views to a LinearLayout inside a pull-to-refresh ScrollView. articleDetail is the shared
 * state. It is replaced on each successful load and read at click time by the like, share, action
 * and refresh handlers. Pulling to refresh loads the next article by rewriting the intent extra
 * and calling loadArticle again. A load/error panel shows progress, and a tap on it retries the
 * load.
 */
package com.dranevex.zhiwang.activity.pension;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.activity.BaseShareActivity;
import com.dranevex.zhiwang.bean.ArticleDetail;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.dialog.ShareDialog;
import com.dranevex.zhiwang.http.RequestManager;
import com.dranevex.zhiwang.http.ResponseListener;
import com.dranevex.zhiwang.ui.LoadingDotView;
import com.dranevex.zhiwang.ui.PullToRefreshScrollView;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ArticleDetailActivity extends BaseShareActivity {
    private PullToRefreshScrollView refreshLayout;
    private ImageView shareButton;
    private TextView favorText;
    private TextView startInvestText;
    private TextView indexText;
    private TextView titleText;
    private LinearLayout contentLayout;
    private ImageView titleBackground;
    private ScrollView scrollView;
    private ViewGroup loadErrorView;

    /**
     * Null until the first successful load. Every renderer and click handler reads it, and each
     * later load replaces it.
     */
    private ArticleDetail articleDetail;

    /**
     * These final Strings have literal initializers, so they are constant variables, which is what
     * allows them as case labels in renderContent.
     */
    private final String coverStyle = "cover";
    private final String titleStyle = "title";
    private final String h1Style = "h1";
    private final String h2Style = "h2";
    private final String paragraphStyle = "paragraph";
    private final String imageStyle = "image";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);
        // Order matters. findViews runs after setupRefresh, so views in the inflated article
        // content are already in the hierarchy. initLoadErrorView and loadArticle both need
        // loadErrorView, which findViews assigns.
        setupRefresh();
        findViews();
        initLoadErrorView();
        loadArticle();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Both up navigation and back press set RESULT_OK for the caller.
            setResult(RESULT_OK);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupRefresh() {
        refreshLayout = (PullToRefreshScrollView) findViewById(R.id.ptr_layout);
        scrollView = (ScrollView) refreshLayout.getRefreshableView();
        // Article body layout is inflated without a parent and added as the scroll view's single
        // child.
        View contentView = LayoutInflater.from(this).inflate(R.layout.article_content, null);
        scrollView.addView(contentView);
        refreshLayout.setOnRefreshListener(() -> {
            // A next_article_id of -1 means there is no further article. Before the first load
            // finishes, articleDetail is null, and pulling then also ends with the no-articles
            // toast.
            if (articleDetail != null && articleDetail.next_article_id != -1) {
                loadNextArticle();
                TrackingUtil.onEvent(ArticleDetailActivity.this, null, "Click", getString(R.string.go_to_next_article),
                        StringUtil.concatNonEmpty(getString(R.string.article_detail), "-", titleText.getText().toString()), null);
            } else {
                refreshLayout.onRefreshComplete();
                Toast.makeText(ArticleDetailActivity.this, R.string.toast_no_articles, 0).show();
            }
        });
    }

    private void initLoadErrorView() {
        LoadingDotView loadingDotView = (LoadingDotView) loadErrorView.findViewById(R.id.ld_loading);
        // Animation duration scales with the panel's child count; for example, 3 children give 900
        // ms.
        loadingDotView.setDuration(loadErrorView.getChildCount() * 300);
        // A tap on the loading/error panel retries the same article id.
        loadErrorView.setOnClickListener(v -> {
            loadArticle();
        });
    }

    private void findViews() {
        contentLayout = (LinearLayout) findViewById(R.id.article_content);
        shareButton = (ImageView) findViewById(R.id.share);
        favorText = (TextView) findViewById(R.id.favor);
        indexText = (TextView) findViewById(R.id.article_index);
        titleText = (TextView) findViewById(R.id.article_title);
        titleBackground = (ImageView) findViewById(R.id.bg_title);
        loadErrorView = (ViewGroup) findViewById(R.id.ll_load_error);
        startInvestText = (TextView) findViewById(R.id.start_invest);
    }

    private void loadArticle() {
        showLoadState(true);
        // Read from the extras on every call, so a retry or next-article load uses whatever id
        // loadNextArticle last stored.
        long articleId = getIntent().getExtras().getLong("article_id");
        Map<String, String> parameters = RequestManager.getCommonParams();
        parameters.put("article_id", StringUtil.longToString(articleId));
        User user = QxfApplication.getCurrentUser();
        // Without a logged-in user, user_id is sent as 0.
        parameters.put("user_id", StringUtil.longToString(user == null ? 0L : user.user_id));
        RequestManager.request(Request.Method.GET, URLConfig.pensionPlanArticleUrl, parameters, new ResponseListener(this, null) {
            @Override
            protected void onSuccess(JSONObject response) {
                // A missing return_code defaults to -1 and is handled as an error, the same as a
                // network failure: the panel shows the error state.
                if (response.optInt("return_code", -1) == 0) {
                    loadErrorView.setVisibility(View.GONE);
                    refreshLayout.onRefreshComplete();
                    // The scroll to top is posted before renderArticle runs, and the 200 ms delay
                    // lets it happen after the new views are in place.
                    handler.postDelayed(() -> scrollView.smoothScrollTo(0, 0), 200);
                    // The whole response object is parsed into ArticleDetail.
                    articleDetail = GsonUtil.fromJson(response.toString(), ArticleDetail.class);
                    renderArticle();
                } else {
                    refreshLayout.onRefreshComplete();
                    loadErrorView.setVisibility(View.VISIBLE);
                    showLoadState(false);
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                refreshLayout.onRefreshComplete();
                loadErrorView.setVisibility(View.VISIBLE);
                showLoadState(false);
                return false;
            }
        });
    }

    private void showLoadState(boolean isLoading) {
        // Panel children are looked up on each call. Loading hides the error icon and starts the
        // dot animation after 200 ms; the error state reverses both.
        TextView loadHint = (TextView) loadErrorView.findViewById(R.id.tv_load_tip);
        ImageView errorIcon = (ImageView) loadErrorView.findViewById(R.id.iv_icon);
        LoadingDotView loadingView = (LoadingDotView) loadErrorView.findViewById(R.id.ld_loading);

        if (isLoading) {
            loadHint.setText(R.string.loading_hint);
            errorIcon.setVisibility(View.GONE);
            loadingView.startWithDelay(200L);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            loadHint.setText(R.string.load_error_hint);
            errorIcon.setVisibility(View.VISIBLE);
            loadingView.stopAnimation();
            loadingView.setVisibility(View.GONE);
        }
    }

    private void renderArticle() {
        // Body blocks first, then the optional next-article tip at the end, then the header and
        // footer controls.
        renderContent();
        addBottomTip();
        bindActions();
    }

    private void renderContent() {
        // With no content array, or an empty one, the previous article's views are left in place;
        // otherwise they are cleared first so articles do not pile up.
        if (articleDetail == null || articleDetail.article_content == null || articleDetail.article_content.length == 0) {
            return;
        }
        contentLayout.removeAllViews();
        final int length = articleDetail.article_content.length;
        for (int i = 0; i < length; i++) {
            ArticleDetail.Content content = articleDetail.article_content[i];
            // Blocks are handled in array order, and a style not listed here is skipped. Only h1,
            // h2, paragraph and image add views to contentLayout.
            switch (content.style) {
                case coverStyle:
                    Util.loadImage(titleBackground, content.value);
                    break;
                case titleStyle:
                    titleText.setText(content.value);
                    // Page tracking is keyed as the article-detail label, "-", then the title.
                    TrackingUtil.trackPageStart(this, StringUtil.concatNonEmpty(getString(R.string.article_detail), "-", content.value));
                    break;
                case h1Style:
                    addH1Title(content.value);
                    break;
                case h2Style:
                    addH2Title(content.value);
                    break;
                case paragraphStyle:
                    addParagraph(content.value, content.links);
                    break;
                case imageStyle:
                    addImage(content.value);
                    break;
            }
        }
    }

    private void addBottomTip() {
        if (articleDetail == null) return;
        // The tip appears only when a next article exists, matching the pull-to-refresh check.
        if (articleDetail.next_article_id != -1) {
            View bottomTip = LayoutInflater.from(this).inflate(R.layout.article_bottom_tip, null, false);
            ((TextView) bottomTip.findViewById(R.id.bottom_tip_tv)).setText(articleDetail.article_bottom_tip);
            contentLayout.addView(bottomTip);
        }
    }

    private void bindActions() {
        if (articleDetail == null) return;
        // The action button is shown only when action has a non-empty key. The key is its label
        // and action.value is the URL opened on tap.
        if (articleDetail.action == null || TextUtils.isEmpty(articleDetail.action.key)) {
            startInvestText.setVisibility(View.GONE);
        } else {
            startInvestText.setVisibility(View.VISIBLE);
            startInvestText.setText(articleDetail.action.key);
            // Listeners are re-set on every load. They read articleDetail when clicked, so they
            // act on the article currently shown.
            startInvestText.setOnClickListener(v -> {
                UrlUtil.handleUrlOrOpenExternal(ArticleDetailActivity.this, articleDetail.action.value, true);
                TrackingUtil.onEvent(ArticleDetailActivity.this, null, "Click", articleDetail.action.key,
                        StringUtil.concatNonEmpty(getString(R.string.article_detail), "-", titleText.getText().toString()), null);
            });
        }
        indexText.setText(StringUtil.intToString(articleDetail.article_index));
        favorText.setOnClickListener(v -> toggleLike());
        updateLikeState();
        shareButton.setOnClickListener(v -> {
            ShareDialog dialog = new ShareDialog(this);
            // The chosen share target index and the article's share_context are passed to
            // shareContent.
            dialog.setOnShareListener((dialog1, which) -> {
                shareContent(which, articleDetail.share_context);
                TrackingUtil.onEvent(ArticleDetailActivity.this, null, "Click", getString(R.string.share_to),
                        StringUtil.concatNonEmpty(getString(R.string.article_detail), "-", titleText.getText().toString()), null);
            });
            dialog.show();
        });
    }

    private void updateLikeState() {
        // A like count of 0 shows no number, only the icon.
        if (articleDetail.like_num != 0) {
            favorText.setText(StringUtil.intToString(articleDetail.like_num));
        } else {
            favorText.setText("");
        }
        final int favorIconWidthHeight = getResources().getDimensionPixelSize(R.dimen.margin_20);
        Drawable favorDrawable;
        // user_like == 1 means the user has liked it (red icon); any other value shows the normal
        // icon.
        if (articleDetail.user_like == 1) {
            favorDrawable = ContextCompat.getDrawable(this, R.drawable.ic_article_like_red);
        } else {
            favorDrawable = ContextCompat.getDrawable(this, R.drawable.ic_article_like_enable);
        }
        // setCompoundDrawables uses the drawable's bounds as they are, so they are set to a
        // margin_20 square first; without this the icon would not appear at the intended size.
        favorDrawable.setBounds(0, 0, favorIconWidthHeight, favorIconWidthHeight);
        favorText.setCompoundDrawables(favorDrawable, null, null, null);
    }

    private void addH1Title(String title) {
        View h1TitleView = LayoutInflater.from(this).inflate(R.layout.article_title_h1, null, false);
        TextView h1Title = (TextView) h1TitleView.findViewById(R.id.tv_h1);
        h1Title.setText(title);
        contentLayout.addView(h1TitleView);
    }

    private void addParagraph(String value, String[] links) {
        TextView paragraph = new TextView(this);
        // Each paragraph is as wide as the screen in pixels, with 25/10 dimension padding inside.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels, LinearLayout.LayoutParams.WRAP_CONTENT);
        paragraph.setLayoutParams(params);
        paragraph.setPadding(getResources().getDimensionPixelSize(R.dimen.margin_25), getResources().getDimensionPixelSize(R.dimen.margin_10),
                getResources().getDimensionPixelSize(R.dimen.margin_25), getResources().getDimensionPixelSize(R.dimen.margin_10));
        paragraph.setTextColor(ContextCompat.getColor(this, R.color.color_363636));
        paragraph.setTextSize(15f);
        paragraph.setText(value);
        paragraph.setLineSpacing(getResources().getDimensionPixelSize(R.dimen.margin_5), 1f);
        // The plain text is replaced by a linkified version built from links and drawn in the link
        // color. Each link tap is tracked with its URL, read from the view tag under
        // R.id.sLinkUrl.
        paragraph.setText(StringFormatUtil.linkifyWithUrls(paragraph, value, links,
                true, R.color.color_2798fd, this, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String articleContentLinkUrl = (String) v.getTag(R.id.sLinkUrl);
                        Map<String, String> map = new HashMap<>();
                        map.put("page", StringUtil.concatNonEmpty(getString(R.string.article_detail), "-", titleText.getText().toString()));
                        TrackingUtil.onEvent(ArticleDetailActivity.this, "Click", articleContentLinkUrl, map);
                    }
                }));
        contentLayout.addView(paragraph);
    }

    private void addH2Title(String title) {
        TextView h2Title = new TextView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // H2 headings get left, top and right margins but no bottom margin, so the following block
        // sits directly below.
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_25), getResources().getDimensionPixelSize(R.dimen.margin_10),
                getResources().getDimensionPixelSize(R.dimen.margin_25), 0);
        h2Title.setLayoutParams(params);
        h2Title.setTextColor(ContextCompat.getColor(this, R.color.color_363636));
        h2Title.setTextSize(15f);
        h2Title.setText(title);
        contentLayout.addView(h2Title);
    }

    private void addImage(String imageUrl) {
        ImageView productRemoveImage = new ImageView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(getResources().getDimensionPixelSize(R.dimen.margin_25), getResources().getDimensionPixelSize(R.dimen.margin_10),
                getResources().getDimensionPixelSize(R.dimen.margin_25), getResources().getDimensionPixelSize(R.dimen.margin_10));
        // Images are centered horizontally within the body column.
        params.gravity = Gravity.CENTER_HORIZONTAL;
        productRemoveImage.setLayoutParams(params);
        Util.loadScaledBitmap(productRemoveImage, imageUrl, getResources().getDimensionPixelSize(R.dimen.margin_25), true);
        contentLayout.addView(productRemoveImage);
    }

    private void toggleLike() {
        if (articleDetail == null) return;
        // The cancel endpoint is used when already liked, the like endpoint otherwise. Local state
        // changes only after the server accepts.
        String action = articleDetail.user_like == 1 ? URLConfig.pensionPlanArticleLikeCancelUrl : URLConfig.pensionPlanArticleLikeUrl;
        Map<String, String> parameters = RequestManager.getCommonParams();
        parameters.put("article_id", StringUtil.longToString(articleDetail.article_id));
        User user = QxfApplication.getCurrentUser();
        parameters.put("user_id", StringUtil.longToString(user == null ? 0L : user.user_id));
        RequestManager.request(Request.Method.GET, action, parameters, new ResponseListener(this, null) {
            @Override
            protected void onSuccess(JSONObject response) {
                if (response.optInt("return_code", -1) == 0) {
                    // On success user_like is flipped and the matching event is tracked. On
                    // failure or error nothing changes.
                    if (articleDetail.user_like == 1) {
                        articleDetail.user_like = 0;
                        TrackingUtil.onEvent(ArticleDetailActivity.this, null, "Click", getString(R.string.cancel_like),
                                StringUtil.concatNonEmpty(getString(R.string.article_detail), "-", titleText.getText().toString()), null);
                    } else {
                        articleDetail.user_like = 1;
                        TrackingUtil.onEvent(ArticleDetailActivity.this, null, "Click", getString(R.string.like),
                                StringUtil.concatNonEmpty(getString(R.string.article_detail), "-", titleText.getText().toString()), null);
                    }
                    // The count comes from the server reply; a missing like_num becomes 0 and
                    // hides the number.
                    articleDetail.like_num = response.optInt("like_num");
                    updateLikeState();
                }
            }

            @Override
            protected boolean interceptError(VolleyError error) {
                return false;
            }
        });
    }

    private void loadNextArticle() {
        // Storing the next id in the activity's own intent means later retries through the error
        // panel fetch this new article, not the original one.
        if (articleDetail.next_article_id != -1) {
            getIntent().putExtra("article_id", articleDetail.next_article_id);
            loadArticle();
        }
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
