/*
 * Drives a chat-style feedback list with three row kinds: messages the user sent, replies
 * received, and system notices. feedback_type picks the kind, which picks a layout. The
 * RecyclerView.ViewHolder subclasses are used only as tag-stored holders inside this ListView
 * adapter. Timestamps are shown only when a message is more than thirty minutes after the last
 * timestamp shown. The show/hide decision is stored on each Feedback the first time it is bound,
 * and timeStampList holds the shown timestamps in first-bind order. setFeedbacks sorts oldest
 * first before appending. A top feedback, added at most once, goes after the appended items.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.bean.Feedback;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.IntentUtil;
import com.dranevex.zhiwang.util.StringFormatUtil;
import com.dranevex.zhiwang.util.TrackingUtil;
import com.dranevex.zhiwang.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class FeedbackAdapter extends BaseAdapter {

    private static DateFormat todayFormat = new SimpleDateFormat("今天 HH:mm");
    private static DateFormat yesterdayFormat = new SimpleDateFormat("昨天 HH:mm");
    private static DateFormat otherDayFormat = new SimpleDateFormat("MM月dd日 HH:mm");
    /**
     * Always created in the constructor, so the null checks in getCount and getItem never trigger
     * here.
     */
    private ArrayList<Feedback> feedbacks;
    private Context context;
    /**
     * created_at values of messages whose timestamp was shown, in the order their rows were first
     * bound. Only the last entry is consulted.
     */
    private ArrayList<Long> timeStampList;
    private LayoutInflater inflater;
    /**
     * Set once by the first non-null value passed to addTopFeedback and never cleared afterwards.
     */
    private Feedback topFeedback = null;

    Comparator<Feedback> timeComparator = new Comparator<Feedback>() {
        @Override
        public int compare(Feedback lhs, Feedback rhs) {
            return compareByCreatedAt(lhs, rhs);
        }

        public int compareByCreatedAt(Feedback lhs, Feedback rhs) {
            // Orders by created_at ascending and returns only -1, 0 or 1, so older messages sort
            // first.
            if (lhs.created_at - rhs.created_at > 0)
                return 1;
            else if (lhs.created_at - rhs.created_at < 0)
                return -1;
            return 0;
        }
    };

    public FeedbackAdapter(Context context) {
        this.context = context;
        feedbacks = new ArrayList<Feedback>();
        timeStampList = new ArrayList<Long>();
        inflater = LayoutInflater.from(context);
    }

    public View createView(Feedback feedback, ViewGroup viewGroup) {
        View view;
        RecyclerView.ViewHolder viewHolder;
        int type = resolveViewType(feedback);
        // Each type gets its own layout and holder. The default branch is unreachable, because
        // resolveViewType only returns the three known types.
        switch (type) {
            case ItemViewType.SEND:
                view = inflater.inflate(R.layout.item_feedback_send, viewGroup, false);
                viewHolder = new SendViewHolder(view);
                break;
            case ItemViewType.SYS_NEWS:
                view = inflater.inflate(R.layout.item_feedback_sys_news, viewGroup, false);
                viewHolder = new SysNewsViewHolder(view);
                break;
            case ItemViewType.RECEIVE:
                view = inflater.inflate(R.layout.item_feedback_receive, viewGroup, false);
                viewHolder = new ReceiverViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.item_feedback_send, viewGroup, false);
                viewHolder = new SendViewHolder(view);
        }
        // getView reads the holder back from this tag when binding, including for recycled views.
        view.setTag(viewHolder);
        return view;
    }

    public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Feedback feedback) {
        if (feedback == null) {
            return;
        }
        // Dispatches on the holder's class rather than on feedback_type.
        if (viewHolder instanceof SendViewHolder) {
            bindSend(feedback, (SendViewHolder) viewHolder);
        } else if (viewHolder instanceof ReceiverViewHolder) {
            bindReceiver(feedback, (ReceiverViewHolder) viewHolder);
        } else if (viewHolder instanceof SysNewsViewHolder) {
            bindSysNews(feedback, (SysNewsViewHolder) viewHolder);
        }
    }

    private void bindReceiver(Feedback feedback, ReceiverViewHolder viewHolder) {
        // Received replies get a time and a message; the head image is left as the layout provides
        // it.
        bindTime(viewHolder.timeView, feedback);
        viewHolder.messageView.setText(feedback.feedback);
    }

    // show_time_flag: 0 未判断, 1 显示时间, 2 不显示时间
    private void bindTime(TextView timeView, Feedback feedback) {
        // The text is always set, even when the view is then hidden.
        timeView.setText(formatTime(feedback.created_at));
        // Only the first bind decides. Later binds reuse the stored flag, so scrolling back and
        // forth does not change which times are shown.
        if (feedback.show_time_flag == 0) {
            updateShowTimeFlag(feedback);
            if (feedback.show_time_flag == 1) {
                // Only shown timestamps become reference points for later messages.
                timeStampList.add(feedback.created_at);
            }
        }
        timeView.setVisibility(feedback.show_time_flag == 1 ? View.VISIBLE : View.GONE);
    }

    // 距上一次显示的时间超过半小时才显示时间
    private void updateShowTimeFlag(Feedback feedback) {
        if (feedback.show_time_flag == 0) {
            if (timeStampList.isEmpty()) {
                feedback.show_time_flag = 1;
            } else {
                long lastTimeStamp = timeStampList.get(timeStampList.size() - 1);
                // 1800000 ms is thirty minutes. For example, with the last shown time at 10:00, a
                // message at 10:20 compares 10:00 < 9:50, which is false, so the time is hidden. A
                // message at 10:31 compares 10:00 < 10:01, which is true, so the time is shown.
                if (lastTimeStamp < feedback.created_at - 1800000L) {
                    feedback.show_time_flag = 1;
                } else {
                    feedback.show_time_flag = 2;
                }
            }
        }
    }

    private void bindSysNews(final Feedback feedback, SysNewsViewHolder viewHolder) {
        // Colour tags in the text are rendered in the link colour.
        viewHolder.messageView.setText(StringFormatUtil.applyColorTags(feedback.feedback,
                context.getResources().getColor(R.color.f_link)));
        viewHolder.messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tap is tracked before the url check, so taps on notices without a url are
                // still recorded.
                TrackingUtil.onEvent(context, "Button", "Click", "意见反馈-常见问题", "意见反馈", null);
                if (TextUtils.isEmpty(feedback.url)) return;
                // matches needs the whole string to be exactly eleven digits; that dials the
                // number, and anything else is opened as a url.
                if (feedback.url.matches("[0-9]{11}")) {
                    IntentUtil.callPhone(context, feedback.url);
                } else {
                    ContextUtil.openUrl(context, feedback.url);
                }
            }
        });
    }

    private void bindSend(Feedback feedback, SendViewHolder viewHolder) {
        bindTime(viewHolder.timeView, feedback);
        viewHolder.messageView.setText(feedback.feedback);
        // Requires the adapter's context to be a BaseActivity, because of this cast.
        Util.loadUserAvatar((BaseActivity) context, viewHolder.headView);
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value in ItemViewType (0 to 2), since getItemViewType returns them
        // directly.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return resolveViewType(feedbacks.get(position));
    }

    public int resolveViewType(Feedback feedback) {
        // -100 and any unrecognised type fall back to a system notice; 0 is sent and 1 is
        // received.
        switch (feedback.feedback_type) {
            case -100:
                return ItemViewType.SYS_NEWS;
            case 0:
                return ItemViewType.SEND;
            case 1:
                return ItemViewType.RECEIVE;
            default:
                return ItemViewType.SYS_NEWS;
        }
    }

    @Override
    public int getCount() {
        return feedbacks == null ? 0 : feedbacks.size();
    }

    @Override
    public Object getItem(int position) {
        if (feedbacks == null) {
            return null;
        }

        return feedbacks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the feedback's own id.
        return feedbacks.get(position).feedback_id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Feedback feedback = feedbacks.get(position);
        if (convertView == null) {
            // convertView is only reused for rows of the same view type, so its tag already holds
            // the right holder class.
            convertView = createView(feedback, parent);
        }

        bindViewHolder((RecyclerView.ViewHolder) convertView.getTag(), feedback);
        return convertView;
    }

    private String formatTime(long time) {
        if (DateUtils.isToday(time)) {
            return todayFormat.format(new Date(time));
        }

        // Adding one day lands today only if the time was yesterday. Anything older falls through
        // to month and day.
        if (DateUtils.isToday(time + DateUtils.DAY_IN_MILLIS)) {
            return yesterdayFormat.format(new Date(time));
        }

        return otherDayFormat.format(new Date(time));
    }

    private class ReceiverViewHolder extends RecyclerView.ViewHolder {

        public TextView messageView;
        public TextView timeView;
        public ImageView headView;

        public ReceiverViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            headView = (ImageView) itemView.findViewById(R.id.iv_head);
        }
    }

    private class SysNewsViewHolder extends RecyclerView.ViewHolder {

        private TextView messageView;

        public SysNewsViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
        }
    }

    private class SendViewHolder extends RecyclerView.ViewHolder {

        public TextView messageView;
        public TextView timeView;
        public ImageView headView;

        public SendViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.tv_message);
            timeView = (TextView) itemView.findViewById(R.id.tv_time);
            headView = (ImageView) itemView.findViewById(R.id.iv_head);
        }
    }

    private class ItemViewType {
        public static final int SEND = 0;
        public static final int RECEIVE = 1;
        public static final int SYS_NEWS = 2;
    }

    /**
     * Items are appended in the given order with no sorting. The top feedback, if accepted, lands
     * after them at the end.
     */
    public void appendFeedbacks(ArrayList<Feedback> feedbacks, Feedback topFeedback) {
        this.feedbacks.addAll(feedbacks);
        addTopFeedback(topFeedback);
        notifyDataSetChanged();
    }

    public void addTopFeedback(Feedback topFeedback) {
        // Ignores null and any later top feedback once one has been stored.
        if (this.topFeedback == null && topFeedback != null) {
            this.topFeedback = topFeedback;
            this.feedbacks.add(this.topFeedback);
        }
    }

    public void setFeedbacks(ArrayList<Feedback> list) {
        feedbacks.clear();
        // Sorts the caller's list in place, oldest first.
        Collections.sort(list, timeComparator);
        // Passes null, so no top feedback is added here.
        appendFeedbacks(list, null);
    }
}
