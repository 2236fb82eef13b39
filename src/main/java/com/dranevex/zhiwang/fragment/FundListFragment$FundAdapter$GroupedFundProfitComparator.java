/*
 * Orders fund rows by the number in their second item row at the adapter's selectedIndex, largest
 * first, so changing selectedIndex changes the sort key. Pairs it cannot compare are reported
 * equal.
 */
package com.dranevex.zhiwang.fragment;

import com.dranevex.zhiwang.bean.GroupedFundProfitBean;
import com.dranevex.zhiwang.bean.KeyValue;

import java.util.Comparator;

class FundListFragment$FundAdapter$GroupedFundProfitComparator implements Comparator {

    final FundListFragment$FundAdapter adapter;

    FundListFragment$FundAdapter$GroupedFundProfitComparator(FundListFragment$FundAdapter adapter) {
        this.adapter = adapter;
    }


    public int compareProfit(GroupedFundProfitBean one, GroupedFundProfitBean two) {
        int ret = 0;
        // Both rows need at least two item rows and the same row count. Otherwise the result is 0,
        // and Collections.sort, being stable, keeps their order.
        if (one != null && two != null && one.items != null && two.items != null && one
                .items.size() >= 2 && one.items.size() == two.items.size()) {

            if (adapter.selectedIndex >= 0 && adapter.selectedIndex < one.items.get(1).size () &&
                    adapter.selectedIndex < two.items.get(1).size()) {
                KeyValue kv1 = one.items.get(1).get(adapter.selectedIndex);
                KeyValue kv2 = two.items.get(1).get(adapter.selectedIndex);
                double d1 = 0, d2 = 0;
                // A value that is not a number ranks below every number.
                try {
                    d1 = Double.parseDouble(kv1.value);
                } catch (NumberFormatException e) {
                    d1 = Double.NEGATIVE_INFINITY;
                }
                try {
                    d2 = Double.parseDouble(kv2.value);
                } catch (NumberFormatException e) {
                    d2 = Double.NEGATIVE_INFINITY;
                }
                // Values 3.5 and 1.2 give a diff of 2.3, so -1 puts the first row ahead. A value
                // that fails to parse sinks below every number. Two such values give NaN, and both
                // tests fail, so they compare equal.
                double diff = d1 - d2;
                ret = diff > 0 ? -1 : (diff < 0 ? 1 : 0); // 从大到小排列
            }

        }
        return ret;
    }

    @Override
    public int compare(Object p1, Object p2) {
        return compareProfit((GroupedFundProfitBean) p1, (GroupedFundProfitBean) p2);
    }
}
