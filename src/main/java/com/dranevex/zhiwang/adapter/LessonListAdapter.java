/*
 * Backs a ListView of course episodes built from FQCourseBean.Content items. It highlights the
 * episode that AudioPlayerUtil reports as current and can show each episode's listening progress.
 * setContents replaces the internal list with a copy of the given collection. getView reuses rows
 * through a ViewHolder kept in the view tag, and chooses the icon, title colour and progress text
 * from the shared AudioPlayerManager state. The progress line stays hidden until
 * setShowListenStatus(true) is called.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.FQCourseBean;
import com.dranevex.zhiwang.ui.audio.AudioPlayerManager;
import com.dranevex.zhiwang.util.AudioPlayerUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LessonListAdapter extends BaseAdapter {
    private Context context;
    /**
     * The adapter owns this list: setContents clears and refills it, so later changes to the
     * caller's collection do not reach the adapter.
     */
    private List<FQCourseBean.Content> contents = new ArrayList<>();
    private boolean showListenStatus;

    public LessonListAdapter(Context context, Collection<FQCourseBean.Content> contents) {
        this.context = context;
        setContents(contents);
        setShowListenStatus(false);
    }

    public void setContents(Collection<FQCourseBean.Content> newContents) {
        contents.clear();
        contents.addAll(newContents);
    }

    public void setShowListenStatus(boolean showListenStatus) {
        this.showListenStatus = showListenStatus;
    }

    @Override
    public int getCount() {
        return contents.size();
    }

    @Override
    public Object getItem(int position) {
        return getContent(position);
    }

    /**
     * Out-of-range positions, including negative ones, return null instead of throwing.
     */
    public FQCourseBean.Content getContent(int position) {
        if (position >= 0 && position < contents.size()) {
            return contents.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A fresh row inflates the layout and caches its child views in the tag, so reused rows
        // skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_fqlesson_courselist, parent, false);
            holder = new ViewHolder();

            holder.titleView = (TextView) convertView.findViewById(R.id.tv_course_id_title);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.ic_audio_status);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_course_time);
            holder.dateView = (TextView) convertView.findViewById(R.id.tv_course_date);
            holder.progressView = (TextView) convertView.findViewById(R.id.tv_progress);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        FQCourseBean.Content content = contents.get(position);
        holder.titleView.setText(content.title);

        // The current episode gets an animated gif while the shared player is playing and a pause
        // icon otherwise, with its own title colour. Every other episode gets the list icon and
        // the default title colour, which also resets recycled rows.
        if (AudioPlayerUtil.isCurrentCourse(content.financial_course_episode_id)) {
            if (AudioPlayerManager.getInstance().isPlaying()) {
                Util.loadImage(holder.statusIcon, "file:///android_asset/audio_playing.gif");
            } else {
                holder.statusIcon.setImageResource(R.drawable.ic_audio_pause);
            }
            holder.titleView.setTextColor(Util.getColorSafe(context, R.color.color_ff333e));
        } else {
            holder.statusIcon.setImageResource(R.drawable.ic_list_pause);
            holder.titleView.setTextColor(Util.getColorSafe(context, R.color.color_363636));
        }

        // This assumes tags holds at least two entries, shown as the time text and the date text.
        holder.timeView.setText(content.tags[0]);
        holder.dateView.setText(content.tags[1]);

        if (showListenStatus) {
            holder.progressView.setVisibility(View.VISIBLE);
            // A status of exactly 2 shows the fixed finished label; any other status shows a
            // percentage in a different colour.
            if (isListened(content)) {
                holder.progressView.setTextColor(Util.getColorSafe(context, R.color.color_dbdbdb));
                holder.progressView.setText("已听完");
            } else {
                holder.progressView.setTextColor(Util.getColorSafe(context, R.color.color_ff7800));
                holder.progressView.setText(formatListenProgress(content));
            }
        } else {
            holder.progressView.setVisibility(View.GONE);
        }

        return convertView;
    }

    private boolean isListened(FQCourseBean.Content content) {
        return content.status == 2;
    }

    private String formatListenProgress(FQCourseBean.Content content) {
        if (content != null && content.audio_seconds > 0) {
            // For the current episode, the larger of the live player position and the saved
            // progress is used, so the percentage does not drop below the stored value.
            int progress = AudioPlayerUtil.isCurrentCourse(content.financial_course_episode_id) ?
                    Math.max(AudioPlayerManager.getInstance().getPosition(), AudioPlayerUtil.getCourseProgress(content.financial_course_episode_id)) :
                    AudioPlayerUtil.getCourseProgress(content.financial_course_episode_id);
            // audio_seconds is multiplied by 1000, so progress is compared in thousandths of a
            // second, and integer division truncates: 45500 into a 60-second episode gives 4550000
            // / 60000 = 75 percent.
            return "已听" + progress * 100 / (content.audio_seconds * 1000) + "%";
        } else {
            // Null content or a non-positive length gives empty text, which also avoids dividing
            // by zero.
            return "";
        }

    }

    private class ViewHolder {
        TextView titleView;
        TextView timeView;
        TextView dateView;
        ImageView statusIcon;
        TextView progressView;
    }
}
