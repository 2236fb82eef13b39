/*
 * Serializable activity description with URLs, dates kept as strings, a numeric id and a default
 * flag. Its String fields start empty.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ProductActivity implements Serializable {

    public String activity_url = "";

    public String description = "";

    public String created_at = "";

    public String end_date = "";

    public long activity_id;

    public String start_date = "";

    public String updated_at = "";

    public String icon_url = "";

    public boolean is_default;

}
