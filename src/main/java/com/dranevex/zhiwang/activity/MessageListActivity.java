/*
 * Shows cached notification messages in a pull-to-refresh list with an optional ad banner as its
 * header row, and routes taps by message type. On creation it stores an unread count of zero,
 * loads messages and the banner from MessagePreferenceUtil, and either binds the messages to the
 * adapter or hides the list and inflates an empty-state stub. Pulling down calls markMessagesRead,
 * whose response ends the refresh, replaces and stores the banner, and puts fetched messages at
 * the front of the list. Tapping a row marks it read, then opens a screen or link chosen by
 * message type; two types fetch asset data over HTTP first.
 */
package com.dranevex.zhiwang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dranevex.inject.Layout;
import com.dranevex.inject.InjectView;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.asset.TradeRecordActivity;
import com.dranevex.zhiwang.activity.asset.ZQBAssetDetailActivity;
import com.dranevex.zhiwang.activity.asset.fund.StockAndBondAssetDetailActivity;
import com.dranevex.zhiwang.adapter.MessageListAdapter;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Message;
import com.dranevex.zhiwang.http.AssetHttper;
import com.dranevex.zhiwang.http.CommonQxfResponseListener;
import com.dranevex.zhiwang.http.MessageHttper;
import com.dranevex.zhiwang.ui.LocalPtrRefreshLayout;
import com.dranevex.zhiwang.ui.Toast;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.DialogUtil;
import com.dranevex.zhiwang.util.GsonUtil;
import com.dranevex.zhiwang.util.MessagePreferenceUtil;
import com.dranevex.zhiwang.util.SharedPrefsUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.UrlUtil;
import com.dranevex.zhiwang.util.Util;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 消息列表
 */
@Layout(value = R.layout.activity_message_list)
public class MessageListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Inflated only when no cached messages exist, while the refresh layout is hidden.
     */
    @InjectView(value = R.id.stub_no_message)
    ViewStub noMessageStub;
    @InjectView(value = R.id.lv_message_list)
    ListView messageListView;
    @InjectView(value = R.id.ptr_layout_record)
    LocalPtrRefreshLayout ptrRefreshLayout;

    /**
     * Created only when cached messages exist, and stays null otherwise.
     */
    MessageListAdapter messageAdapter;

    /**
     * The list given to the adapter; a refresh inserts fetched items at index 0, so they appear
     * above the cached ones.
     */
    ArrayList<Message> messages;
    /**
     * Banner for the header row; null hides the header image, and each refresh response replaces
     * it.
     */
    private KeyValue headerAd;
    private ImageView headerImage;
    private long assetId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initRefreshLayout();
        // The stored unread count is set to zero every time this screen is created.
        MessagePreferenceUtil.saveUnreadCount(0);
    }

    private void initRefreshLayout() {
        Util.setupRefreshLayout(ptrRefreshLayout);
        ptrRefreshLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // The request starts 100 ms after the pull begins; the refresh only ends when
                // markMessagesRead's response calls refreshComplete.
                frame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        markMessagesRead();
                        TrackingUtil.onEvent(MessageListActivity.this, "Refresh", getToolbarTitleText().toString());
                    }
                }, 100);
            }
        });

        messages = MessagePreferenceUtil.getMessages();
        // This must run before showHeaderAd, which needs headerImage to exist.
        addHeaderImage();
        // A null list and an empty list both take the empty-state branch.
        if (messages != null && messages.size() > 0) {
            messageAdapter = new MessageListAdapter(this, messages);
            messageListView.setAdapter(messageAdapter);
            messageListView.setOnItemClickListener(this);
            messageListView.setVisibility(View.VISIBLE);
        } else {
            // With the whole refresh layout gone, pull-to-refresh cannot run in the empty state.
            ptrRefreshLayout.setVisibility(View.GONE);
            noMessageStub.inflate();
        }
        headerAd = MessagePreferenceUtil.getPensionAd();
        showHeaderAd();
    }

    /**
     * As a ListView header this view takes position 0 and shifts every message down by one; it is
     * added before setAdapter.
     */
    private void addHeaderImage() {
        headerImage = new ImageView(this);
        // List children need AbsListView.LayoutParams; FIT_XY stretches the image to the full row
        // width.
        headerImage.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        headerImage.setScaleType(ImageView.ScaleType.FIT_XY);
        messageListView.addHeaderView(headerImage);
    }

    /**
     * The header view is never removed, only hidden, so position 0 stays the header even with no
     * banner.
     */
    private void showHeaderAd() {
        if (headerAd == null) {
            headerImage.setVisibility(View.GONE);
        } else {
            headerImage.setVisibility(View.VISIBLE);
            Util.loadImage(headerImage, headerAd.icon);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (headerImage != null && position == 0) {
            ContextUtil.openUrl(this, headerAd.extra);
            TrackingUtil.onEvent(this, "Click", headerAd.value);
            return;
        }
        // 减去头部广告占用的位置
        if (headerImage != null) {
            // Example: the first message row arrives as position 1 and becomes adapter index 0.
            position--;
        }
        Message message = (Message) messageAdapter.getItem(position);
        if (message == null) {
            return;
        }
        // The row is marked read before dispatch, so it is marked even if the following navigation
        // does nothing.
        messageAdapter.markRead(position);
        TrackingUtil.trackClick(this, messages.get(position).action_text);
        // Types are compared ignoring case; an unknown type opens its link, and nothing happens
        // when the link is empty.
        if ("cont_invest".equalsIgnoreCase(message.type)) {
            handleContInvest(message);
        } else if ("zanqianbao".equalsIgnoreCase(message.type)) {
            handleZanqianbao(message);
        } else if ("order_history".equalsIgnoreCase(message.type)) {
            Intent intent = new Intent(this, TradeRecordActivity.class);
            if (!TextUtils.isEmpty(message.asset_id)) {
                // A non-empty asset_id must be numeric here, because Long.valueOf throws
                // NumberFormatException otherwise.
                intent.putExtra("asset_id", Long.valueOf(message.asset_id));
            }
            startActivity(intent);
        } else if ("fund_combination_transfer".equalsIgnoreCase(message.type)) {
            handleFundCombinationTransfer(message);
        } else if ("appointment".equalsIgnoreCase(message.type)) {
            openAppointmentPage();
        } else {
            if (!TextUtils.isEmpty(message.link)) {
                ContextUtil.openUrl(this, message.link);
            }
        }

    }

    private void handleContInvest(Message message) {
        assetId = StringUtil.parseLongOrZero(message.asset_id);
        // A non-positive id takes the generic continue-invest route instead of opening a specific
        // asset.
        if (assetId <= 0) {
            UrlUtil.continueInvest(this);
            return;
        }
        ContextUtil.openContInvest(this, assetId, null);
    }

    private void handleZanqianbao(Message message) {
        // Declared final so the anonymous listener can put it into the intent.
        final long id = StringUtil.parseLongOrZero(message.asset_id);
        if (id <= 0) {
            Toast.makeText(this, getString(R.string.network_error), 0).show();
            return;
        }
        // The progress dialog is shown before the request and handed to the listener; on success
        // the raw data string goes to ZQBAssetDetailActivity.
        AssetHttper.requestProductChannelAsset(id, "zanqianbao", new CommonQxfResponseListener(this, DialogUtil.showProgressDialog(this)) {

            @Override
            public void onDataReceived(JSONObject head) {
                Intent intent = new Intent(MessageListActivity.this, ZQBAssetDetailActivity.class);
                intent.putExtra("data", head.optString("data"));
                intent.putExtra("asset_id", id);
                MessageListActivity.this.startActivity(intent);
            }
        });
    }

    private void handleFundCombinationTransfer(Message message) {
        // The parsed value is only used for validation; the request sends the original asset_id
        // string.
        long sequence = StringUtil.parseLongOrZero(message.asset_id);
        if (sequence <= 0) {
            Toast.makeText(this, getString(R.string.network_error), 0).show();
            return;
        }
        AssetHttper.requestAssetNormal(message.asset_id, new CommonQxfResponseListener(this, null) {

            @Override
            public void onDataReceived(JSONObject head) {
                long ts = head.optLong("ts");
                // Example: ts 1500 against a stored asset_ts of 1200 sets refresh_asset to true;
                // this class never updates asset_ts itself.
                if (ts > SharedPrefsUtil.getLong("asset_ts")) {
                    SharedPrefsUtil.putBoolean("refresh_asset", true);
                }
                Intent intent = new Intent(MessageListActivity.this, StockAndBondAssetDetailActivity.class);
                // An absent asset_detail is passed on as an empty string.
                intent.putExtra("financing_record", head.optString("asset_detail", ""));
                MessageListActivity.this.startActivity(intent);
            }


        });
    }

    private void markMessagesRead() {
        // The stored notification id is sent, and the same response returns new notifications and
        // the current banner.
        MessageHttper.markMessageRead(MessagePreferenceUtil.getNotificationId(), new CommonQxfResponseListener(this, null) {
            @Override
            public void onSuccessResponse(JSONObject head) {
                super.onSuccessResponse(head);
                // This runs before the return_code check, so the refresh indicator stops even for
                // a failed result.
                ptrRefreshLayout.refreshComplete();
                // A missing return_code defaults to -1 and counts as failure.
                if (head.optInt("return_code", -1) != 0) {
                    return;
                }
                ArrayList<Message> messageList = (ArrayList<Message>) GsonUtil.fromJsonType(head.optString("notifications"), new TypeToken<ArrayList<Message>>() {
                }.getType());
                // The banner is saved and shown before the list null check, so a response with no
                // notifications still updates or clears it.
                headerAd = GsonUtil.fromJson(head.optString("pension_ad"), KeyValue.class);
                MessagePreferenceUtil.savePensionAd(headerAd);
                showHeaderAd();
                if (messageList == null) {
                    return;
                }
                // The fetched batch is stored, then inserted at the front and the adapter is
                // notified so the new rows draw.
                MessagePreferenceUtil.saveMessages(messageList);
                messages.addAll(0, messageList);
                messageAdapter.notifyDataSetChanged();
            }
        });
    }

}
