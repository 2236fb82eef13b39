/*
 * Serializable investment plan page with a course section of Content cards, banners, a bonus item,
 * an education url, planning type names and consult entries.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class InvestmentPlanBean implements Serializable {
    public Courses courses;
    public Banner[] banner_items;
    public KeyValue bonus_info_item;
    public String education_url;
    public String[] planning_types;
    public KeyValue[] portfolio_plan_consult;

    public static class Courses implements Serializable {
        public String title;
        public Content[] contents;
    }

    /**
     * This nested Content is distinct from FQCourseBean.Content: it has resource_total and
     * financial_course_id but no status or episode fields.
     */
    public static class Content implements Serializable {
        public String title;
        public String subtitle;
        public String image_url;
        public String resource_type;
        public String resource_url;
        public String resource_total;
        public long financial_course_id;
    }

}
