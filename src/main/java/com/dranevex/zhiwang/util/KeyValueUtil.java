/*
 * Lookup and display helpers over arrays of KeyValue entries, matched by their id field. findById
 * returns the first entry whose id equals the given one ignoring case, and it backs getValueByType
 * and containsId. filter applies a caller-supplied condition; filterById compares ids exactly,
 * while filterByIdIgnoreCase ignores case. findById, filterByIdIgnoreCase, bindTextViews and
 * filter (when given a condition) all skip null entries in the array.
 */
package com.dranevex.zhiwang.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.TextView;

import com.dranevex.zhiwang.bean.KeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KeyValueUtil {


    /**
     * Returns an empty string when no entry matches or typeEnum is null; otherwise it returns the
     * chosen field, which may itself be null.
     */
    public static String getValueByType(KeyValue[] values, String id, TypeEnum typeEnum) {
        String result ="";
        KeyValue keyValue = findById(values, id);
        if(keyValue == null){
            return result;
        }
        if(typeEnum == TypeEnum.EXTRA){
            result = keyValue.extra;
        } else if(typeEnum == TypeEnum.VALUE){
            result = keyValue.value;
        } else if(typeEnum == TypeEnum.KEY){
            result = keyValue.key;
        }
        return result;
    }


    public static List<KeyValue> filterById(KeyValue[] keyValues, String id) {
        return filter(keyValues, new FilterCondition() {
            @Override
            public boolean matches(KeyValue keyValue) {
                // This is an exact, case-sensitive match through TextUtils.equals, which also
                // treats two nulls as equal, unlike the equalsIgnoreCase used by findById.
                return TextUtils.equals(id, keyValue.id);
            }
        });
    }

    public static List<KeyValue> filter(KeyValue[] keyValues, @Nullable FilterCondition condition) {
        if (keyValues == null) {
            return null;
        }

        if (condition == null) {
            // Without a condition the array is wrapped as it is: the list is fixed-size, backed by
            // the array, and still holds any null entries.
            return Arrays.asList(keyValues);
        }

        List<KeyValue> result = new ArrayList<>();
        for (KeyValue keyValue : keyValues) {
            if (keyValue == null) {
                continue;
            }
            if (condition.matches(keyValue)) {
                result.add(keyValue);
            }
        }

        return result;
    }

    /**
     * Uses the same case-insensitive matching as findById and is true when at least one entry
     * matches.
     */
    public static boolean containsId(@NonNull KeyValue[] keyValues, @NonNull String id) {
        return findById(keyValues, id) != null;
    }

    public static KeyValue findById(KeyValue[] keyValues, @NonNull String id) {
        if (keyValues == null) {
            return null;
        }
        for (KeyValue keyValue : keyValues) {
            if (keyValue == null) {
                continue;
            }
            // Only the first match is returned, so entries with a duplicate id are not reachable
            // here; filterByIdIgnoreCase returns all of them.
            if (keyValue.id.equalsIgnoreCase(id)) {
                return keyValue;
            }
        }
        return null;
    }

    public static List<KeyValue> filterByIdIgnoreCase(KeyValue[] keyValues, @NonNull String id) {
        if (keyValues == null) {
            return null;
        }

        List<KeyValue> result = new ArrayList<>();
        for (KeyValue keyValue : keyValues) {
            if (keyValue == null) {
                continue;
            }
            if (keyValue.id.equalsIgnoreCase(id)) {
                result.add(keyValue);
            }
        }
        return result;
    }

    /**
     * Fills the views in pairs: views[2i] gets keyValues[i].key and views[2i + 1] its value, as
     * far as both arrays reach. Null entries leave their pair unchanged.
     */
    public static void bindTextViews(KeyValue[] keyValues, TextView[] views) {
        if (keyValues == null || views == null) {
            return;
        }
        // The loop stops when either array runs out. E.g. with 3 entries and 5 views, views 0 to 3
        // get the first two pairs and view 4 gets only the third key.
        for (int i = 0; i < keyValues.length && 2 * i < views.length; i++) {
            if (keyValues[i] == null) {
                continue;
            }
            views[2 * i].setText(keyValues[i].key);
            if (2 * i + 1 < views.length) {
                views[2 * i + 1].setText(keyValues[i].value);
            }
        }
    }

    /**
     * Selects which KeyValue field getValueByType returns.
     */
    public enum TypeEnum{
        KEY,
        VALUE,
        EXTRA;
    }

    /**
     * The predicate that filter calls, only ever for non-null entries.
     */
    public interface FilterCondition {
        boolean matches(KeyValue keyValue);
    }

    public static class Fund {
    }

    public static class Appointment {
    }

    public static class EasePayIDS {
    }

    public static class SuiXinBao {
    }

    /** KeyValue ids read from the server's tip lists. */
    public static class Keys {
        public static final String BALANCE = "balance";
        public static final String BANK_ACCOUNT = "bank_account";
        public static final String DUE_DATE = "due_date";
        public static final String PRIMARY = "primary";
        public static final String PUT_IN = "put_in";
        public static final String REDEEM = "redeem";
        public static final String REDEEM_INFO = "redeem_info";
        public static final String REDEEM_STEP = "redeem_step";
        public static final String REDEEM_TIP = "redeem_tip";
        public static final String RESULT_AMOUNT = "result_amount";
        public static final String ROW1_LEFT = "row1_left";
        public static final String ROW1_RIGHT = "row1_right";
        public static final String ROW2_LEFT = "row2_left";
        public static final String ROW2_RIGHT = "row2_right";
        public static final String ROW3_LEFT = "row3_left";
        public static final String ROW3_RIGHT = "row3_right";
        public static final String START_TIME = "start_time";
        public static final String TOP_TIP = "top_tip";
        public static final String a = "a";
        public static final String c = "c";
        public static final String d = "d";
        public static final String e = "e";
        public static final String f = "f";
        public static final String r = "r";
    }

    public static class IDs {
    }

    public static class LiquidateIDs {
    }

    public static class VirtualAccountIDs {
    }

    public static class YueXiTong {
    }

    public static class AssetIDs {
    }
}
