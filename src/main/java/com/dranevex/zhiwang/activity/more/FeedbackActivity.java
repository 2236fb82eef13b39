/*
 * Shows a chat-like feedback thread that polls the server while the screen is visible and lets the
 * user post new messages. onCreate loads locally stored entries for the current user, onResume
 * starts polling at once, and each handled poll result queues the next poll 20 seconds later until
 * onPause sets isPaused. Both polled and sent entries pass through showFeedbacks, which advances
 * and persists lastFeedbackId and stores the new entries. A text watcher toggles the send button,
 * and clearing wipes stored entries before fetching again.
 */
package com.dranevex.zhiwang.activity.more;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.dranevex.tracking.annotation.Column;
import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.adapter.FeedbackAdapter;
import com.dranevex.zhiwang.bean.Feedback;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.FeedbackHttper;
import com.dranevex.zhiwang.ui.ClearableEditText;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.SNGAFeedbackWrap;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import org.json.JSONObject;

@Layout(R.layout.activity_feedback)
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(R.id.bt_send)
    @Column(name = "发送")
    private Button sendButton;

    @InjectView(R.id.cet_message)
    private ClearableEditText messageEditText;

    @InjectView(R.id.lv_online_messages)
    private ListView listView;

    private FeedbackAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When nobody is logged in the key is "0" (0 + ""), so every logged-out session uses the
        // same key.
        feedbackWrap = new SNGAFeedbackWrap(QxfApplication.isLogin() ? String.valueOf(QxfApplication.getCurrentUser().user_id) : 0 + "");
        lastFeedbackId = feedbackWrap.getLastSavedTime();
        initFeedbackViews();

        // Must follow initFeedbackViews, which creates the adapter.
        adapter.setFeedbacks(feedbackWrap.getFeedbacks());
    }

    private boolean isPaused;
    /**
     * Highest feedback_id seen so far; it is the starting point of each list request and is
     * persisted through saveTimestamp.
     */
    private long lastFeedbackId;
    /**
     * 20 000 ms between polls.
     */
    private final long pollInterval = 20 * 1000L;
    private SNGAFeedbackWrap feedbackWrap;

    @Override
    protected void onResume() {
        super.onResume();

        isPaused = false;
        // A delay of 0 fetches immediately on every resume.
        schedulePoll(0L);
    }

    private void schedulePoll(long delay) {
        // Nothing is queued while paused; a runnable already in the queue reaches fetchFeedbacks,
        // which also checks isPaused and does nothing.
        if (isPaused) {
            return;
        }

        // Removing first keeps at most one pollRunnable queued, so a resume while a poll is
        // pending does not double the polling rate.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, delay);
    }

    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            fetchFeedbacks();
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_feedback_clear, menu);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    private void initFeedbackViews() {
        adapter = new FeedbackAdapter(this);
        listView.setAdapter(adapter);
        sendButton.setOnClickListener(this);

        messageEditText.addTextChangedListener(new MessageTextWatcher());
        // The field starts empty, so sending starts disabled.
        setSendEnabled(false);
    }

    private class MessageTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing to do here
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing to do here
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Whitespace-only text such as "   " trims to empty and keeps the button disabled.
            setSendEnabled(!TextUtils.isEmpty(s.toString().trim()));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_send:
                sendFeedback();
                TrackingUtil.onEvent(this, "Button", "Click", getString(R.string.send), getTitle().toString(), null);
                break;
            default:
                break;
        }
    }

    private void fetchFeedbacks() {
        if (isPaused) {
            return;
        }

        // Asks for up to 50 entries starting from lastFeedbackId.
        FeedbackHttper.requestFeedbackList(lastFeedbackId, 50, new BaseQxfResponseListener(this, null) {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The error is only reported while visible, but the next poll is still requested;
                // schedulePoll drops it if paused.
                if (!isPaused) {
                    super.onErrorResponse(error);
                }
                schedulePoll(pollInterval);
            }

            @Override
            public void onResponse(JSONObject response) {
                // A late response after onPause ends the chain without rescheduling; the next
                // onResume restarts it.
                if (isPaused) {
                    return;
                }

                super.onResponse(response);

                int returnCode = response.optInt("return_code", -1);
                // Any non-zero code, or a missing one (defaulting to -1), skips this round and
                // simply waits for the next poll.
                if (returnCode != 0) {
                    schedulePoll(pollInterval);
                    return;
                }

                Gson gson = new Gson();
                ArrayList<Feedback> feedbacks = gson.fromJson(response.optString("list"), new TypeToken<ArrayList<Feedback>>() {
                }.getType());
                Feedback autoFeedback = null;
                if (!response.isNull("tip")) {
                    JSONObject jsonTip = response.optJSONObject("tip");
                    // the tip is shown as a feedback entry of its own type
                    autoFeedback = new Feedback();
                    autoFeedback.feedback_type = -100;
                    autoFeedback.feedback = jsonTip.optString("message");
                    autoFeedback.url = jsonTip.optString("url");
                }

                showFeedbacks(feedbacks, autoFeedback);

                schedulePoll(pollInterval);
            }
        });
    }

    private void showFeedbacks(ArrayList<Feedback> feedbacks, Feedback autoFeedback) {
        // With no entries, only the tip (possibly null) is added at the top; lastFeedbackId and
        // the stored entries stay unchanged.
        if (feedbacks == null || feedbacks.isEmpty()) {
            adapter.addTopFeedback(autoFeedback);
            listView.setSelection(adapter.getCount() - 1);
            return;
        }

        boolean needStore = false;
        // Keeps the maximum id, e.g. lastFeedbackId 10 and ids 11, 14, 12 give 14, which is then
        // saved once.
        for (Feedback feedback : feedbacks) {
            if (feedback.feedback_id > lastFeedbackId) {
                lastFeedbackId = feedback.feedback_id;
                needStore = true;
            }
        }

        if (needStore) {
            feedbackWrap.saveTimestamp(lastFeedbackId);
        }

        // Scrolling to the last row keeps the newest entry in view.
        adapter.appendFeedbacks(feedbacks, autoFeedback);
        listView.setSelection(adapter.getCount() - 1);

        // Only this batch is handed to saveFeedbacks, not the whole adapter contents.
        feedbackWrap.saveFeedbacks(feedbacks);
    }

    private void sendFeedback() {
        String feedback = messageEditText.getText().toString();
        FeedbackHttper.submitFeedback(feedback, new BaseQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {

            @Override
            public void onResponse(JSONObject response) {
                super.onResponse(response);

                int returnCode = response.optInt("return_code", -1);
                // On failure the typed text is kept, because the setText("") below is not reached.
                if (returnCode != 0) {
                    showToast("发送失败，请稍后重试", Toast.LENGTH_SHORT);
                    return;
                }

                Gson gson = new Gson();
                // A missing key gives "" from optString, and Gson returns null for empty input,
                // which the null checks below skip.
                Feedback feedback = gson.fromJson(response.optString("feedback"), Feedback.class);
                Feedback autoFeedback = gson.fromJson(response.optString("auto_feedback"), Feedback.class);

                ArrayList<Feedback> feedbacks = new ArrayList<>();
                if (feedback != null) {
                    feedbacks.add(feedback);
                }

                if (autoFeedback != null) {
                    feedbacks.add(autoFeedback);
                }

                if (!feedbacks.isEmpty()) {
                    // Routing through showFeedbacks raises lastFeedbackId past the sent entries as
                    // well; no tip is passed here.
                    showFeedbacks(feedbacks, null);
                }

                // Clearing the text fires MessageTextWatcher, which disables the send button
                // again.
                messageEditText.setText("");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                super.onErrorResponse(error);
            }
        });
    }

    public void onClearMenuClick(MenuItem menuItem) {
        // Clearing only happens after confirmation; the cancel button has no listener and just
        // closes the dialog.
        showManagedDialog(DialogUtil.createAlertBuilder(this).setMessage("确认清空消息？").
                setPositiveButton(R.string.bt_confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearMessages();
                    }
                }).
                setNegativeButton(R.string.bt_cancel, null).create());
    }

    private void clearMessages() {
        TrackingUtil.onEvent(this, "Button", "Click", "清空", getTitle().toString(), null);

        // Local copies are deleted first, then the list is emptied and refilled by an immediate
        // fetch that still uses the current lastFeedbackId.
        feedbackWrap.clearFeedbacks();

        adapter.setFeedbacks(new ArrayList<Feedback>());
        fetchFeedbacks();
    }

    private void setSendEnabled(boolean enabled) {
        // Only clickability changes; the disabled look comes from the drawable and text color
        // chosen below.
        sendButton.setClickable(enabled);

        final int drawable = enabled ? R.drawable.selector_sms_code : R.drawable.light_grey_round_corner;
        // Below API 16 only setBackgroundDrawable exists, and from API 21 getDrawable takes a
        // theme, here null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            sendButton.setBackgroundDrawable(getResources().getDrawable(drawable));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sendButton.setBackground(getResources().getDrawable(drawable));
        } else {
            sendButton.setBackground(getResources().getDrawable(drawable, null));
        }

        sendButton.setTextColor(Util.getColorSafe(this, enabled ? R.color.white : R.color.b_grey));
    }
}
