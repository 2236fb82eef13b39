/*
 * One audio episode of a financial course: its URLs, cover, length in seconds and titles.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class AudioItem implements Serializable {
    public long financial_course_episode_id;
    public String audio_url;
    public String cover;
    public int audio_seconds;
    public String title;
    public String subtitle;
    public String resource_url;
}
