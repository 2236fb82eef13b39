/*
 * Shows a lesson web page in a WebFragment together with a course audio player. onCreate takes the
 * title, URL source and URL from the launching intent, builds the fragment, and binds the player.
 * Whenever the player prepares an item, the source is switched to 2 and that item's resource URL
 * is loaded into the same fragment. initWebView ties the player's visibility to scrolling of the
 * page. onDestroy unbinds the player before the base class tears down.
 */
package com.dranevex.zhiwang.activity.lesson;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.dranevex.inject.InjectView;
import com.dranevex.inject.Layout;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseWebActivity;
import com.dranevex.zhiwang.fragment.WebFragment;
import com.dranevex.zhiwang.ui.ViewScrollObserver;
import com.dranevex.zhiwang.ui.audio.AudioPlayerManager;
import com.dranevex.zhiwang.ui.audio.CourseAudioPlayer;
import com.dranevex.zhiwang.ui.audio.IllegalPlayerOperationException;
import com.dranevex.zhiwang.util.PlayerVisibilityUtil;

/**
 * 课堂webActivity
 */
@Layout(R.layout.activity_lesson_web)
public class LessonWebActivity extends BaseWebActivity {

    private WebFragment webFragment;
    @InjectView(R.id.course_audio_player)
    private CourseAudioPlayer courseAudioPlayer;

    private PlayerVisibilityUtil playerVisibilityUtil;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The title is replaced only when the extra is non-empty; otherwise the activity keeps its
        // default title.
        if (!TextUtils.isEmpty(intent.getStringExtra("activity_title"))) {
            setTitle(getIntent().getStringExtra("activity_title"));
        }

        // If the intent carries no source, -1 is passed.
        setUrlSource(intent.getIntExtra("where_url_come_from", -1));

        webFragment = WebFragment.newInstance(resolveUrl(intent.getStringExtra("url")));
        try {
            // A failed bind is only logged, so onCreate still sets the prepare listener and builds
            // the visibility helper.
            courseAudioPlayer.bind();
        } catch (IllegalPlayerOperationException e) {
            e.printStackTrace();
        }

        // Every prepared audio item replaces the page in the existing fragment rather than opening
        // a new screen.
        courseAudioPlayer.setOnPrepareListener(audioItem -> {
            setUrlSource(2);
            String url = resolveUrl(audioItem.resource_url);
            webFragment.loadUrl(url);
        });

        playerVisibilityUtil = new PlayerVisibilityUtil(this, courseAudioPlayer);
    }

    @Override
    protected WebFragment getWebFragment() {

        return webFragment;
    }

    @Override
    protected int getWebContainerId() {

        return R.id.web_container;
    }

    @Override
    public void initWebView(WebView webView) {
        super.initWebView(webView);

        final ViewScrollObserver viewScrollObserver = new ViewScrollObserver(this, webView);
        viewScrollObserver.setOnScrollListener(new ViewScrollObserver.OnScrollListener() {
            @Override
            public void onStateChanged(View view, int scrollState) {
                // The player is shown again only in scroll state 0, only if the manager has queued
                // items, and only if it is currently hidden.
                if (scrollState == 0) {
                    if (AudioPlayerManager.getInstance().hasItems() && playerVisibilityUtil.isHidden()) {
                        playerVisibilityUtil.show();
                    }
                }
            }

            @Override
            public void onDrag(View view, int position) {

                // Returning early on an already hidden player skips repeated hide calls while a
                // drag continues.
                if (playerVisibilityUtil.isHidden()) {
                    return;
                }

                if (AudioPlayerManager.getInstance().hasItems()) {
                    playerVisibilityUtil.hide();
                }
            }
        });
        // Observation starts only after the listener is attached.
        viewScrollObserver.startObserving();
    }

    @Override
    protected void onDestroy() {
        try {
            // Unbinding happens before super.onDestroy; like bind, a failure is only logged.
            courseAudioPlayer.unbind();
        } catch (IllegalPlayerOperationException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
