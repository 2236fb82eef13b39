/*
 * Feeds a list of course episodes using two row layouts: a course whose is_online is 1 gets the
 * full layout with play state, duration, likes, plays and listening progress, and any other value
 * gets a reduced layout with a hint line. getItemViewType chooses the layout, and getView inflates
 * or reuses the matching holder before passing the course to that layout's bind method. Both bind
 * methods ask AudioPlayerUtil whether the row's episode is the current one. They also share a
 * single click listener that opens the URL stored in the answer button's tag. setCourses does not
 * call notifyDataSetChanged, so callers must do that after replacing the data.
 */
package com.dranevex.zhiwang.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.FinancialCourse;
import com.dranevex.zhiwang.ui.audio.AudioPlayerManager;
import com.dranevex.zhiwang.util.AudioPlayerUtil;
import com.dranevex.zhiwang.util.ContextUtil;
import com.dranevex.zhiwang.util.StringUtil;
import com.dranevex.zhiwang.util.Util;

import java.util.ArrayList;
import java.util.List;

public class FinancialCourseAdapter extends BaseAdapter {
    private Context context;
    /**
     * The adapter owns this list and setCourses copies entries into it, so adding to or removing
     * from the caller's list later does not change the rows.
     */
    private List<FinancialCourse.Course> courses = new ArrayList<>();
    /**
     * One instance serves every answer button, and the URL travels in the button's tag, which each
     * bind call sets. A recycled button therefore opens the URL of the course it shows now. A null
     * or empty tag makes the click do nothing.
     */
    private View.OnClickListener questionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String url = (String) v.getTag();
            if (TextUtils.isEmpty(url)) return;
            ContextUtil.openUrlOrLesson(context, url, true);
        }
    };

    public FinancialCourseAdapter(Context context, List<FinancialCourse.Course> courses) {
        this.context = context;
        setCourses(courses);
    }

    /**
     * The list is cleared before anything is added, so a null or empty argument leaves no rows
     * instead of keeping the old ones.
     */
    public void setCourses(List<FinancialCourse.Course> courses) {
        this.courses.clear();
        if (courses != null && courses.size() > 0) {
            this.courses.addAll(courses);
        }
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns only 0 and 1, so it needs exactly two types. ListView requires
        // every type to fall in the range 0 to this count minus 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // 0 selects the online layout and 1 the offline layout. Any is_online other than 1, for
        // example 0 or 2, falls to offline.
        return getCourse(position).is_online == 1 ? 0 : 1;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    public FinancialCourse.Course getCourse(int position) {
        // An out-of-range position throws IndexOutOfBoundsException, because the list is read
        // without a bounds check.
        return courses.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getCourse(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        if (type == 0) {
            OnlineViewHolder holder;
            // ListView recycles views per type, so a convertView arriving in this branch was built
            // by this branch and its tag is an OnlineViewHolder.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_financial_course, parent, false);
                holder = new OnlineViewHolder();
                holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_state);
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_lesson_title);
                holder.answerText = (TextView) convertView.findViewById(R.id.tv_answer);
                holder.secondsText = (TextView) convertView.findViewById(R.id.tv_audio_seconds);
                holder.likesText = (TextView) convertView.findViewById(R.id.tv_likes);
                holder.playsText = (TextView) convertView.findViewById(R.id.tv_plays);
                holder.progressText = (TextView) convertView.findViewById(R.id.tv_progress);
                convertView.setTag(holder);
            } else {
                holder = (OnlineViewHolder) convertView.getTag();
            }
            bindOnlineHolder(holder, getCourse(position));
        } else {
            OfflineViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_financial_course_offline, parent, false);
                holder = new OfflineViewHolder();
                holder.stateIcon = (ImageView) convertView.findViewById(R.id.iv_state);
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_lesson_title);
                holder.answerText = (TextView) convertView.findViewById(R.id.tv_answer);
                holder.hintText = (TextView) convertView.findViewById(R.id.tv_offline_hint);
                convertView.setTag(holder);
            } else {
                holder =(OfflineViewHolder) convertView.getTag();
            }
            bindOfflineHolder(holder, getCourse(position));
        }
        return convertView;
    }

    /**
     * Every branch sets both the icon and the title colour, so a recycled row never keeps the
     * previous course's playing state. For the current episode, the icon shows the animated GIF
     * while the player runs and the pause icon otherwise.
     */
    private void bindOnlineHolder(OnlineViewHolder holder, FinancialCourse.Course course) {
        if (holder == null) return;
        if (AudioPlayerUtil.isCurrentCourse(course.financial_course_episode_id)) {
            if (AudioPlayerManager.getInstance().isPlaying()) {
                Util.loadGif(holder.stateIcon, "file:///android_asset/audio_playing.gif"); // 正在播放课程
            } else {
                holder.stateIcon.setImageResource(R.drawable.ic_audio_pause); // 该课程已暂停
            }
            holder.titleText.setTextColor(Util.getColorSafe(context, R.color.color_ff333e)); // 当前课程，标题变红
        } else {
            holder.stateIcon.setImageResource(R.drawable.ic_list_pause); // 课程列表图标
            holder.titleText.setTextColor(Util.getColorSafe(context, R.color.color_363636));
        }

        holder.titleText.setText(course.title);
        if (!TextUtils.isEmpty(course.button_content)) {
            holder.answerText.setVisibility(View.VISIBLE);
            holder.answerText.setText(course.button_content);
        } else {
            holder.answerText.setVisibility(View.GONE);
        }
        // The URL tag is set even when the button is hidden, which keeps the shared listener's
        // data in step with the row.
        holder.answerText.setTag(course.question_url);
        holder.answerText.setOnClickListener(questionClickListener);

        // audio_seconds is multiplied by 1000 because formatTime takes milliseconds; for example,
        // 90 seconds becomes 90000.
        holder.secondsText.setText(AudioPlayerUtil.formatTime(course.audio_seconds * 1000));
        holder.likesText.setText(StringUtil.longToString(course.like));
        holder.playsText.setText(StringUtil.longToString(course.play));
        // A finished course shows fixed grey text; otherwise the orange text carries the
        // percentage from getProgressText.
        if (course.isCourseFinished()) {
            holder.progressText.setTextColor(Util.getColorSafe(context, R.color.color_dbdbdb));
            holder.progressText.setText("已听完");
        } else {
            holder.progressText.setTextColor(Util.getColorSafe(context, R.color.color_ff7800));
            holder.progressText.setText(getProgressText(course));
        }
    }

    /**
     * No playing check is made here, so the current episode in an offline row always shows the
     * pause icon, never the GIF, and the title colour is left as the layout sets it.
     */
    private void bindOfflineHolder(OfflineViewHolder holder, FinancialCourse.Course course) {
        if (holder == null) return;
        if (AudioPlayerUtil.isCurrentCourse(course.financial_course_episode_id)) {
            holder.stateIcon.setImageResource(R.drawable.ic_audio_pause); // 该课程已暂停
        } else {
            holder.stateIcon.setImageResource(R.drawable.ic_list_pause); // 课程列表图标
        }

        holder.titleText.setText(course.title);
        if (!TextUtils.isEmpty(course.button_content)) {
            holder.answerText.setVisibility(View.VISIBLE);
            holder.answerText.setText(course.button_content);
        } else {
            holder.answerText.setVisibility(View.GONE);
        }
        holder.answerText.setTag(course.question_url);
        holder.answerText.setOnClickListener(questionClickListener);
        holder.hintText.setText(course.tags_content);
    }

    private String getProgressText(FinancialCourse.Course course) {
        // Returning early for a zero or negative duration also keeps the division below from
        // dividing by zero.
        if (course == null || course.audio_seconds <= 0) {
            return "";
        }

        long progress;
        if (AudioPlayerUtil.isCurrentCourse(course.financial_course_episode_id)) {
            // For the episode now loaded in the player, the larger of the live position and the
            // saved progress is used, so the percentage does not drop below what was stored. Both
            // values are treated as milliseconds.
            progress = Math.max(AudioPlayerManager.getInstance().getPosition(), AudioPlayerUtil.getCourseProgress(course.financial_course_episode_id));
        } else {
            progress = AudioPlayerUtil.getCourseProgress(course.financial_course_episode_id);
        }
        // Integer division truncates. Example: progress 45000 ms with audio_seconds 150 gives
        // 45000 * 100 / 150000 = 30, shown as "已听30%".
        long percent = progress * 100 / (course.audio_seconds * 1000);
        return "已听" + percent + "%";
    }

    /**
     * Each instance is stored in its row view's tag, so the view lookups run only once per
     * inflated row.
     */
    private static class OnlineViewHolder {
        ImageView stateIcon; // 正在播放、暂停图标
        TextView titleText; // 标题
        TextView answerText; // 解答按钮
        TextView secondsText; // 音频长度
        TextView likesText; // 点赞数
        TextView playsText; // 播放数量
        TextView progressText; // 进度，eg：已听完、已听29%
    }

    private static class OfflineViewHolder {
        ImageView stateIcon;
        TextView titleText; // 标题
        TextView answerText; // 答案按钮
        TextView hintText; // 提示
    }
}
