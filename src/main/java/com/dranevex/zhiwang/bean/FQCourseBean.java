/*
 * Serializable course page model. It holds banners, a title, two course sections that list Content
 * entries, a daily award block and a quit alert, along with small nested types for sort rules.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class FQCourseBean implements Serializable {

    public Banner[] banner_items;
    public String title;
    public WangCourse wang_courses;
    public FinancialCourse financial_courses;
    public DailyAward daily_award;
    public MsgAlert quit_alert;

    /**
     * course_items holds key-value entries alongside the contents array.
     */
    public static class WangCourse implements Serializable {

        public Content[] contents;
        public KeyValue[] course_items;
    }

    public static class DailyAward implements Serializable {

        public int status;
        public String title;
        public String content;
        public String go_on;
        public String go_on_hint;
        public String already_received;
        public String receive_award;

        /**
         * Only status 1 counts as sent; the default 0 and any other value read as not sent.
         */
        public boolean isAwardSent() {
            return status == 1;
        }
    }

    /**
     * Both WangCourse and FinancialCourse use this Content type, so changing it affects both
     * sections.
     */
    public static class Content implements Serializable {

        public int status;
        public long financial_course_episode_id;
        public String resource_type;
        public String resource_url;
        public String image_url;
        public String title;
        public String subtitle;
        public String[] tags;
        public String participant_total;
        public String update_tip;
        public int update_status;
        public SortRule sort_rule;
        public long id;
        public int audio_seconds;
        public long financial_course_id;
    }

    public static class SortRule implements Serializable {

        public Rule serial_num;
    }

    /**
     * ASC and DESC are plain int fields, and nothing in this file reads them.
     */
    public static class Rule implements Serializable {
        public int ASC;
        public int DESC;
    }

    /**
     * This nested FinancialCourse is separate from the top-level FinancialCourse bean; inside this
     * file the simple name refers to the nested one.
     */
    public static class FinancialCourse implements Serializable {

        public String title;
        public Content[] contents;
    }

}
