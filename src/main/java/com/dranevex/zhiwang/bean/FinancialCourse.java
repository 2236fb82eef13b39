/*
 * Serializable course model with a title, cover, name and description, a Progress pair of
 * counters, and a list of Course episodes. Each episode has helpers that interpret its int status
 * fields.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;
import java.util.List;

public class FinancialCourse implements Serializable {

    public String title;
    public String cover;
    public String name;
    public String description;
    public String total_participant;
    public Progress progress;
    public List<Course> financial_course_episodes;

    public static class Progress implements Serializable {

        public String title;
        public String button_content;
        /**
         * total and current are stored separately, and nothing here checks that current stays at
         * or below total, or that total is non-zero.
         */
        public int total;
        public int current;
    }

    public static class Course implements Serializable {

        public String title;
        public long financial_course_episode_id;
        public int status;
        public int audio_seconds;

        public String tags_content;
        public String button_content;

        public String question_url;
        public String resource_url;

        public int is_online;  // 1-是，0-否
        public int like;
        public int play;

        /**
         * Only 1 counts as online; the default 0 and any other value read as offline.
         */
        public boolean isOnline() {
            return is_online == 1;
        }

        /**
         * Only status 2 counts as finished; every other status value reads as not finished.
         */
        public boolean isCourseFinished() {
            return status == 2;
        }
    }
}
