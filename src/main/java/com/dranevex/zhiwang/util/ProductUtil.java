/*
 * Shapes server product groups into one flat list for display and handles taps on its items.
 * Groups are flattened with a placeholder header row and first/last flags; banner groups become
 * one synthetic product per banner entry. Fund-subject and privilege items can then be folded into
 * single container rows in place. The file also picks tiered fares and bank rates for a purchase.
 */
package com.dranevex.zhiwang.util;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.activity.ClassifiedFundListActivity;
import com.dranevex.zhiwang.activity.FundTopicActivity;
import com.dranevex.zhiwang.activity.LiquidateListActivity;
import com.dranevex.zhiwang.activity.SpecificProductsActivity;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.BankRateBean;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.LayerFareBean;
import com.dranevex.zhiwang.bean.LayerFareInfoBean;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.ProductGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProductUtil {

    /**
     * 平铺每个group的产品列表
     *
     * @param groups 原始的分组产品
     * @return 扁平的产品列表
     */
    public static List<Product> flattenProductGroups(List<ProductGroup> groups) {
        // A null group list yields an empty list, never null.
        final List<Product> result = new ArrayList<>();

        if (groups != null) {
            for (ProductGroup group : groups) {
                // The normal group and unnamed other groups are expanded identically. Only banner
                // groups, matched ignoring case, are handled differently.
                if ("normal".equals(group.group_id)) {
                    List<Product> list = expandGroupProducts(group);
                    if(list != null && list.size() > 0) {
                        result.addAll(list);
                    }
                } else if ("banner".equalsIgnoreCase(group.group_id)) {
                    if(group.info == null) {
                        continue;
                    }
                    for (int i = 0; i < group.info.length; i++) {
                        KeyValue keyValue = group.info[i];
                        // Each info entry whose id is "banner" becomes its own synthetic row
                        // carrying that entry. A banner group with null info adds nothing.
                        if("banner".equalsIgnoreCase(keyValue.id)) {
                            Product product = new Product();
                            product.isBanner = true;
                            product.group_id = group.group_id;
                            product.groupName = group.group_name;
                            product.groupDesc = group.group_desc;
                            product.groupSubName = group.group_sub_name;
                            product.unique_id = group.unique_id;
                            product.banner = keyValue;
                            result.add(product);
                        }
                    }
                } else {
                    List<Product> list = expandGroupProducts(group);
                    if(list != null && list.size() > 0) {
                        result.addAll(list);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 在需要的位置添加group item
     */
    private static List<Product> expandGroupProducts(ProductGroup group) {
        // Returns null for a missing group or product list. An empty product list yields an empty
        // list with no placeholder, because the placeholder is added inside the loop at index 0.
        if (group == null || group.products == null) {
            return null;
        }

        List<Product> resultList = new ArrayList<>();
        for (int i = 0; i < group.products.size(); i++) {
            Product o = group.products.get(i);
            if (i == 0) {
                // add group item placeholder
                Product groupItem = new Product();
                groupItem.isGroupPlaceHolder = true;
                groupItem.group_id = group.group_id;
                groupItem.groupName = group.group_name;
                groupItem.groupDesc = group.group_desc;
                groupItem.groupSubName = group.group_sub_name;
                groupItem.unique_id = group.unique_id;
                groupItem.info = group.info;
                groupItem.should_display = true;
                resultList.add(groupItem);
            }

            // and product item
            o.group_id = group.group_id;
            o.groupName = group.group_name;
            o.groupDesc = group.group_desc;
            o.groupSubName = group.group_sub_name;
            o.unique_id = group.unique_id;
            resultList.add(o);
        }
        // Hidden rows are removed before the first/last flags are set, so the flags land on
        // visible rows. For example, [A shown, B hidden] becomes [header, A, B], then [header, A];
        // the header gets isGroupFirst and A gets isGroupLast. The header has should_display set,
        // so it always survives.
        removeHiddenProducts(resultList);
        for (int i = 0; i < resultList.size(); i++) {
            if (i == 0) {
                // These flags are only ever set to true here. A list with one row gives that row
                // both flags.
                resultList.get(i).isGroupFirst = true;
            }
            if (i == (resultList.size() - 1)) {
                resultList.get(i).isGroupLast = true;
            }
        }
        return resultList;
    }

    private static void removeHiddenProducts(List<Product> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        // The iterator's remove is used because removing through the list during a for-each would
        // throw ConcurrentModificationException.
        Iterator<Product> itr = list.iterator();
        while (itr.hasNext()) {
            Product p = itr.next();
            if (!p.should_display) {
                itr.remove();
            }
        }
    }

    /**
     * 把精选基金相关的产品合并到一个Product中
     */
    public static void groupFundSubjects(List<Product> products) {
        // Mutates the list in place and expects it to be non-null. Group header rows are left
        // where they are.
        Iterator<Product> itr = products.iterator();
        int insertPos = -1;
        List<Product> subjectProducts = new ArrayList<>();
        while (itr.hasNext()) {
            Product product = itr.next();
            if (product.isGroupPlaceHolder || !"fund_subject".equalsIgnoreCase(product.group_id)) {
                continue;
            }

            subjectProducts.add(product);

            if (insertPos < 0) {
                // The index is taken before the first match is removed, so the container takes
                // that slot. For example, [h, a, s1, s2, b] gives insertPos 2, shrinks to [h, a,
                // b] and becomes [h, a, X, b].
                insertPos = products.indexOf(product);
            }

            itr.remove();
        }

        if (insertPos >= 0 && subjectProducts.size() > 0) {
            Product product = new Product();
            product.fund_subjects = subjectProducts;
            product.isFundSubjectList = true;
            products.add(insertPos, product);
        }
    }

    /**
     * 把特权相关的产品放在一个Product中
     */
    public static void groupPrivileges(List<Product> products) {
        // Works the same way as groupFundSubjects, but selects rows whose isGroupPrivilege() is
        // true.
        Iterator<Product> itr = products.iterator();
        int insertPos = -1;
        List<Product> privilegeProducts = new ArrayList<>();
        while (itr.hasNext()) {
            Product product = itr.next();
            if (product.isGroupPlaceHolder || !product.isGroupPrivilege()) {
                continue;
            }

            privilegeProducts.add(product);

            if (insertPos < 0) {
                insertPos = products.indexOf(product);
            }

            itr.remove();
        }

        if (insertPos >= 0 && privilegeProducts.size() > 0) {
            Product product = new Product();
            product.privilege_products = privilegeProducts;
            product.isPrivilege = true;
            products.add(insertPos, product);
        }
    }

    /**
     * 满足打开产品详情页需求
     */
    public static boolean onProductClicked(Context context,
                                           Product product) {
        // The detail and banner paths cast context to BaseActivity, so callers must pass one. The
        // result is true only when intro_url is opened or the final product-detail path runs. Null
        // input, headers, banners and fund topics all return false.
        if (product == null) {
            return false;
        }
        // A header row opens a "more" list. It is skipped when it has no groupDesc, unless its
        // group is liquidate.
        if (product.isGroupPlaceHolder) {
            // 无显示内容且不是变现转让分组，直接返回
            if (TextUtils.isEmpty(product.groupDesc)
                    && !"liquidate".equalsIgnoreCase(product.group_id)) {
                return false;
            }

            // 更多
            TrackingUtil.trackClick(context, product.groupName + "-更多");
            if (product.isGroupLiquidate()) {
                TrackingUtil.trackClick(context, "变现转让数字区");
                Intent intent = new Intent(context, LiquidateListActivity.class);
                intent.putExtra("liquidate_list_title", product.groupName);
                context.startActivity(intent);
            } else if (product.isGroupFund() || product.isGroupAutoInvest()){
                context.startActivity(ClassifiedFundListActivity.createIntent(
                        context, product.group_id));
            } else {
                Intent intent = new Intent(context, SpecificProductsActivity.class);
                intent.putExtra("group_name", product.groupName);
                intent.putExtra("group_id", product.group_id);
                intent.putExtra("unique_id", product.unique_id);
                context.startActivity(intent);
            }
            return false;
        }

        // A non-empty intro_url takes priority over the banner, topic and detail handling below.
        if (!TextUtils.isEmpty(product.intro_url)) {
            if (product.isFundSubject() || product.isFundCombination()) {
                Map<String, String> trackEventParams = TrackingUtil.productParams(product);
                trackEventParams.put("target_url", product.intro_url);
                TrackingUtil.onEvent(context,
                        "Click",
                        "精选基金banner",
                        trackEventParams);
            }
            // 打开指定链接的页面
            ContextUtil.openUrl(context, product.intro_url);
        } else {
            if (product.isBanner) {
                if (product.banner != null) {

                    Map<String, String> trackEventParams = TrackingUtil.productParams(product);
                    final String category = product.isFund()
                            || product.isFundCombination()
                            || product.isFundSubject() ?
                            "精选基金banner" : "固定收益banner";
                    TrackingUtil.onEvent(context, "Click",
                            category, trackEventParams);

                    // A banner whose value is all digits is taken as a product id, which is
                    // written into this product before opening detail. An http URL opens as a
                    // page; any other value does nothing.
                    if (StringUtil.isDigitsOnly(product.banner.value)) {
                        product.product_id = StringUtil.parseLongOrZero(product.banner.value);
                        ((BaseActivity) context).openProductDetailById(product.product_id);
                    } else if (StringUtil.isHttpUrl(product.banner.value)) {
                        trackEventParams.put("target_url", product.banner.value);
                        TrackingUtil.trackClick(context, product.banner.value + "-图片banner");
                        // 打开指定链接的页面
                        ContextUtil.openUrl(context, product.banner.value);
                    }
                }
                return false;
            }
            // A fund subject in the fund-subject group opens its topic page, using product_id as
            // the subject id.
            if (product.isGroupFundSubject() && product.isFundSubject()) {
                TrackingUtil.trackClick(context, product.name);
                Intent intent = new Intent(context, FundTopicActivity.class);
                intent.putExtra("subject_id", product.product_id);
                context.startActivity(intent);
                return false;
            }
            // 打开产品详情页
            ((BaseActivity) context).openProductDetailById(product.product_id);
        }
        return true;
    }

    /**
     *
     * Find the LayerFareBean matching specific purchase amount. The ceiling amount of returned layer fare
     * must be the smallest to the given purchase amount
     *
     * @param purchaseAmount | String
     * @return LayerFareBean | null if no complete layer fare info, or no matched layer fare is found
     */
    public static LayerFareBean findLayerFare(LayerFareInfoBean configuration, String purchaseAmount) {

        // Returns null when the configuration or its fare list is missing, or when no fare's
        // ceiling exceeds the amount.
        if (configuration == null || configuration.layer_fares == null)
            return null;

        LayerFareBean currentFare = null;

        if (TextUtils.isEmpty(purchaseAmount))
            purchaseAmount = "0.0";

        // The amount is converted to fen by multiplying by 100 and truncating to int. An empty
        // amount counts as 0.
        int amountInFen = (int) (StringUtil.parseDoubleOrZero(purchaseAmount) * 100);
        int minimumCeiling = 0;
        boolean setMin = true;
        for (int i = 0; i < configuration.layer_fares.size(); i++) {

            LayerFareBean fare = configuration.layer_fares.get(i);

            // Keeps the fare with the smallest ceiling strictly above the amount. For example,
            // "12.5" gives 1250; with ceilings 1000, 5000 and 2000, the last two qualify and 2000
            // is chosen. On equal ceilings the first is kept.
            if (amountInFen < fare.ceiling_amount) {

                if (setMin) {
                    minimumCeiling = fare.ceiling_amount;
                    currentFare = fare;
                    setMin = false;
                }

                if (minimumCeiling > fare.ceiling_amount) {
                    minimumCeiling = fare.ceiling_amount;
                    currentFare = fare;
                }
            }
        }

        return currentFare;

    }

    /**
     *
     * Find the bank rate. If no rate specific for bank card is found, return default rate
     *
     * @param currentFare   | LayerFareBean
     * @param bankCard      | BankCard
     * @return BankRateBean | null if no bank rate is found
     *
     */
    public static BankRateBean findBankRate(LayerFareBean currentFare, BankCard bankCard) {

        BankRateBean result = null;

        BankRateBean defaultRate = null;

        // currentFare and its bank_rates must be non-null. When several entries share an id, the
        // last one wins, both for the card's bank and for the default, bank_id 0.
        for (BankRateBean bankRate : currentFare.bank_rates) {

            if (bankRate.bank_id == 0) {
                defaultRate = bankRate;
            }

            if (bankCard != null && bankRate.bank_id == bankCard.bank_id) {
                result = bankRate;
            }
        }

        // A rate for the card's bank beats the default. A null card gets the default, or null when
        // there is none.
        if (result != null)
            return result;

        if (defaultRate != null)
            return defaultRate;

        return null;

    }

}
