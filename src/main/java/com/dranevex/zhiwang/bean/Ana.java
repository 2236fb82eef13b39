/*
 * Serializable record holding an id and three text fields: author, connection and words.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class Ana implements Serializable {
    public long ana_id;
    public String author;
    public String connection;
    public String words;
}
