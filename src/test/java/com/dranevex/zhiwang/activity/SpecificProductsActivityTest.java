package com.dranevex.zhiwang.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dranevex.zhiwang.AppDriver;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.bean.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * P6: the product group list, opened from its group's row on the product tab, shows the products of that group,
 * out of the server's product list,
 * under the group's name; a group the server does not list shows the "no products" text.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecificProductsActivityTest {

    @Test
    public void listsTheProductsOfOneGroup() {
        AppDriver.freshStart();
        Intent groupIntent = AppDriver.openFromProductTab(1, row -> row.isGroupPlaceHolder && "normal".equals(row.group_id));
        assertEquals(SpecificProductsActivity.class.getName(), groupIntent.getComponent().getClassName());
        SpecificProductsActivity group = (SpecificProductsActivity) AppDriver.start(groupIntent);
        ListView list = group.findViewById(R.id.grouped_product_listview);
        AppDriver.runUntil(() -> list.getAdapter().getCount() > 0);
        // the normal group's products in the server's order, and no product of another group (the funds)
        List<String> shown = names(list);
        assertEquals(Arrays.asList("稳盈30天", "稳盈90天", "稳盈180天"), shown.subList(0, 3));
        assertTrue(shown.toString(), shown.contains("稳盈365天") && !shown.contains("货币基金A"));
        assertEquals(View.GONE, group.findViewById(R.id.pdt_no_result_layout).getVisibility());

        // P3: a sold-out product opens its detail, whose buy tap tells why it can't be bought
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Product) list.getAdapter().getItem(i)).product_id == 103) {
                list.performItemClick(list, i, list.getAdapter().getItemId(i));
            }
        }
        Activity soldOut = AppDriver.start(AppDriver.nextStarted());
        // its detail shows what its channel's parts read: the rate's name, the interest estimate, the contract
        String detail = AppDriver.textOf(soldOut.getWindow().getDecorView());
        assertTrue(detail, detail.contains("预期年化利率") && detail.contains("出借1000.00元，预计收益28.60元") && detail.contains("产品合同"));
        AppDriver.click(soldOut, R.id.bt_buy);
        assertTrue(AppDriver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals("本期已售罄，下期额度明日10:00开放",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        SpecificProductsActivity none = (SpecificProductsActivity) AppDriver.start(open("黄金", "gold", 9));
        AppDriver.runUntil(() -> none.findViewById(R.id.pdt_no_result_layout).getVisibility() == View.VISIBLE);
        assertEquals("没有黄金产品", ((TextView) none.findViewById(R.id.pdt_no_result_text)).getText().toString());
    }

    /** P3: a product of each other channel opens its detail with the section only its channel's fields fill. */
    @Test
    public void detailsShowTheSectionsOfTheirChannel() {
        AppDriver.freshStart();
        BaseActivity from = (BaseActivity) AppDriver.start(open("定期理财", "normal", 1));
        // zanqianbao: the plan's grid; suixinbao: how it earns; fund: the net value; insurance: the insurer;
        // fund combination: the funds it holds and its net value's date; crowd funding and the chosen due date (the
        // fixed-term parts): the rate's name, the interest estimate over the shortest rate layer (90 days at 4.50%)
        String[][] sections = {{"302", "每月起存"}, {"1040", "每万元日收益1.00元"}, {"921", "最新净值"},
                {"980", "示例财产保险股份有限公司"}, {"1020", "稳健债券A60%，成长股票A40%", "净值日期"},
                {"941", "预期年化利率"}, {"301", "出借1000.00元，预计收益11.10元"}};
        for (String[] section : sections) {
            from.openProductDetailById(Long.parseLong(section[0]));
            String detail = AppDriver.textOf(AppDriver.start(AppDriver.nextStarted()).getWindow().getDecorView());
            for (int i = 1; i < section.length; i++) {
                assertTrue(section[0] + ": " + detail, detail.contains(section[i]));
            }
        }
    }

    private static Intent open(String name, String id, int uniqueId) {
        return new Intent(RuntimeEnvironment.getApplication(), SpecificProductsActivity.class)
                .putExtra("group_name", name).putExtra("group_id", id).putExtra("unique_id", uniqueId);
    }

    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView name = adapter.getView(i, null, list).findViewById(R.id.tv_name);
            if (name != null && name.getVisibility() == View.VISIBLE && name.getText().length() > 0) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }
}
