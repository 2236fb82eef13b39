/*
 * Article list page: a title, summary pairs and the categories from ArticleCategory.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ArticleListBean implements Serializable {
    public String title;
    public KeyValue[] summary;
    public ArticleCategory[] content;
}
