package com.dranevex.zhiwang.bean;

import java.io.Serializable;

/**
 * A themed group of articles, each with ids, like and read counts and the user's like value, all
 * Serializable.
 */
public class ArticleCategory implements Serializable {
    public String theme;

    public Article[] articles;

    public static class Article implements Serializable {
        public long article_id;
        public String title;
        public String cover;
        public int article_index;
        public int like_num;
        public int read_num;
        public int user_like;
    }
}
