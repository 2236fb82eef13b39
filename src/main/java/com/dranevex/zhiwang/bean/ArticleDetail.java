package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * Serializable article page: its counts, the id of the next article, an action, share content and
 * a body made of Content blocks, each with a style, a value and optional links.
 */
public class ArticleDetail implements Serializable {
    public long article_id;
    public long next_article_id;
    public int article_index;
    public int like_num;
    public int read_num;
    public int user_like;
    public String article_bottom_tip;

    public KeyValue action;
    public ShareContent share_context;
    public Content[] article_content;

    /**
     * Content is Serializable, like the enclosing class.
     */
    public static class Content implements Serializable {
        public String style;
        public String value;
        public String[] links;
    }
}
