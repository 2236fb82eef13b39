/*
 * One continuous-investment type choice: id, key, name, description, amount, interest amounts and
 * take-back text.
 */
package com.dranevex.zhiwang.bean;

import java.io.Serializable;

public class ReinvestType implements Serializable {
    public long type_id;
    public String type_key;
    public String type_name = "";
    public String type_desc = "";
    public long amount;
    public long due_interests[];
    public String takeback_desc = "";
}
