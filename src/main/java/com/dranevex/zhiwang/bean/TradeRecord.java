/*
 * Holds one trade record's public fields and turns its numeric status and its order_type string
 * into display values: color resource ids and a sign prefix for the amount. getColor and getSymbol
 * switch over the same fifteen status codes, and fall back to grey and an empty sign for any other
 * code. getProductTypeColor and getDescriptionColor switch on order_type instead, the latter also
 * checking status. Nothing is cached, so each getter reads the current field values on every call.
 */
package com.dranevex.zhiwang.bean;

import com.dranevex.zhiwang.R;

import java.io.Serializable;

public class TradeRecord implements Serializable {


    /**
     * Color resource ids returned by the getters; they are instance fields, yet each record holds
     * the same values.
     */
    private final int RED_COLOR = R.color.g_red;
    private final int GREEN_COLOR = R.color.green_hint;
    private final int GREY_COLOR = R.color.b_grey;
    private final int YELLOW_COLOR = R.color.j_yellow;

    //关于新的样式添加的颜色
    private final int LRED_COLOR = R.color.color_ff333e;
    /**
     * Colors used only by getProductTypeColor.
     */
    private final int BLUE_COLOR = R.color.color_2798fd;
    private final int ORANGE_COLOR = R.color.color_ff9000;

    /**
     * Status codes in the 2xx block; getColor and getSymbol give each its own color and sign.
     */
    public static final int ORDER_SUCCESS = 200;
    public static final int PAY_SUCCESS = 210;
    public static final int FUND_REDEEM_CONFIRM = 220;
    public static final int FUND_PURCHASE_CONFIRM = 221;
    public static final int PAYBACK_ORDER_SUCCESS = 230;

    /**
     * Codes in the 5xx and 6xx block.
     */
    public static final int PAY_WAIT = 510;
    public static final int PAY_SUCCESS_ORDER_FAIL = 610;
    public static final int FUND_PURCHASE_WAIT = 521;
    public static final int FUND_PURCHASE_PAY_SUCCESS = 621;


    /**
     * Codes in the 4xx block; getSymbol returns no sign for every one of them and getColor returns
     * grey.
     */
    public static final int PAY_FAIL = 410;
    public static final int FUND_REDEEM_FAIL = 420;
    public static final int FUND_PURCHASE_FAIL = 421;
    public static final int PAYBACK_ORDER_FAIL = 430;


    /**
     * Codes in the 1xx block, plus 270, listed with them.
     */
    public static final int FUND_REDEEM_START = 120;
    public static final int FUND_PURCHASE_START = 121;
    public static final int PAYBACK_ORDER_START = 130;
    public static final int DRAWBACK_PAY_START = 170;
    public static final int DRAWBACK_PAY_SUCCESS = 270;


    /**
     * Sign prefixes returned by getSymbol; SYMBOL_NO is the empty string, so no sign is shown.
     */
    private final String SYMBOL_ADD = "+";
    private final String SYMBOL_MINUS = "-";
    private final String SYMBOL_NO = "";

    public long amount;//交易金额
    public String amount_description;//金额描述
    public int status;//交易状态
    public String description;//状态描述
    public String order_type;//order类型，portfolio_purchase, portfolio_redeem, portfolio_dividend, portfolio_transfer, portfolio_auto_invest
    public String create_at;//交易时间
    public String product_name;//产品名称
    public long order_id;
    public String user_bank_account_code;//用户银行卡账号尾号
    public String order_channel;//交易渠道
    public String amount_unit;//万元 元
    public String order_description;


    public String bank_name;

    public String detail_url;

    /**
     * Values matched against order_type; only the dividend and transfer values are public.
     */
    private static final String PRODUCT_TYPE_PURCHASE = "portfolio_purchase";

    private static final String PRODUCT_TYPE_REDEEM = "portfolio_redeem";


    private static final String PRODUCT_TYPE_AUTO_INVEST = "portfolio_auto_invest";
    public static final String PRODUCT_TYPE_DIVIDEND = "portfolio_dividend";
    public static final String PRODUCT_TYPE_TRANSFER = "portfolio_transfer";

    /**
     * Returns the bank name followed by the card tail, e.g. bank_name "X" and code "1234" give
     * "X(尾号1234)"; a null bank_name gives "", and a null code is still concatenated as the text
     * null.
     */
    public String getBankInfo() {
        if (bank_name != null) {
            return bank_name + "(尾号" + user_bank_account_code + ")";
        }
        return "";
    }

    /**
     * Maps status to a color id, e.g. 220 gives green and 221 gives red; a code outside the list,
     * such as 999, drops out of the switch.
     */
    public int getColor() {
        switch (status) {
            case ORDER_SUCCESS:
                return RED_COLOR;
            case PAY_SUCCESS:
                return RED_COLOR;
            case FUND_REDEEM_CONFIRM:
                return GREEN_COLOR;
            case FUND_PURCHASE_CONFIRM:
                return RED_COLOR;
            case PAYBACK_ORDER_SUCCESS:
                return GREEN_COLOR;

            case PAY_WAIT:
                return GREY_COLOR;
            case FUND_PURCHASE_WAIT:
                return YELLOW_COLOR;
            case PAY_SUCCESS_ORDER_FAIL:
                return RED_COLOR;
            case FUND_PURCHASE_PAY_SUCCESS:
                return YELLOW_COLOR;

            case PAY_FAIL:
                return GREY_COLOR;
            case FUND_REDEEM_FAIL:
                return GREY_COLOR;
            case FUND_PURCHASE_FAIL:
                return GREY_COLOR;
            case PAYBACK_ORDER_FAIL:
                return GREY_COLOR;

            case FUND_REDEEM_START:
                return YELLOW_COLOR;
            case FUND_PURCHASE_START:
                return YELLOW_COLOR;
            case PAYBACK_ORDER_START:
                return GREY_COLOR;
            case DRAWBACK_PAY_START:
                return GREY_COLOR;
            case DRAWBACK_PAY_SUCCESS:
                return GREEN_COLOR;
        }
        // Fallback for any status not listed above.
        return GREY_COLOR;
    }

    /**
     * Maps status to the amount's sign: 220 gives "-" and 221 gives "+", matching the green and
     * red of getColor for those codes.
     */
    public String getSymbol() {
        switch (status) {
            case ORDER_SUCCESS:
                return SYMBOL_ADD;
            case PAY_SUCCESS:
                return SYMBOL_ADD;
            case FUND_REDEEM_CONFIRM:
                return SYMBOL_MINUS;
            case FUND_PURCHASE_CONFIRM:
                return SYMBOL_ADD;
            case PAYBACK_ORDER_SUCCESS:
                return SYMBOL_MINUS;

            case PAY_WAIT:
                return SYMBOL_NO;
            case FUND_PURCHASE_WAIT:
                return SYMBOL_ADD;
            case PAY_SUCCESS_ORDER_FAIL:
                return SYMBOL_ADD;
            case FUND_PURCHASE_PAY_SUCCESS:
                return SYMBOL_ADD;

            case PAY_FAIL:
                return SYMBOL_NO;
            case FUND_REDEEM_FAIL:
                return SYMBOL_NO;
            case FUND_PURCHASE_FAIL:
                return SYMBOL_NO;
            case PAYBACK_ORDER_FAIL:
                return SYMBOL_NO;

            case FUND_REDEEM_START:
                return SYMBOL_MINUS;
            case FUND_PURCHASE_START:
                return SYMBOL_ADD;
            case PAYBACK_ORDER_START:
                return SYMBOL_NO;
            case DRAWBACK_PAY_START:
                return SYMBOL_NO;
            case DRAWBACK_PAY_SUCCESS:
                return SYMBOL_MINUS;
        }
        // Unlisted codes show no sign.
        return SYMBOL_NO;
    }

    /**
     * order_type must be non-null, since a switch on a null String throws NullPointerException;
     * purchase and auto-invest share one color, as do dividend and transfer.
     */
    public int getProductTypeColor() {
        switch (this.order_type) {
            case PRODUCT_TYPE_AUTO_INVEST:
                return LRED_COLOR;
            case PRODUCT_TYPE_PURCHASE:
                return LRED_COLOR;
            case PRODUCT_TYPE_REDEEM:
                return BLUE_COLOR;
            case PRODUCT_TYPE_DIVIDEND:
                return ORANGE_COLOR;
            case PRODUCT_TYPE_TRANSFER:
                return ORANGE_COLOR;
            // Any other order type, including an empty string, is grey.
            default:
                return GREY_COLOR;
        }
    }

    //获取描述的颜色
    public int getDescriptionColor() {
        // As in getProductTypeColor, a null order_type throws here.
        String productType = this.order_type;
        switch (productType) {
            case PRODUCT_TYPE_AUTO_INVEST:
            case PRODUCT_TYPE_PURCHASE:
                // Compares status with the small values 2, 4 and 5, not with the 3-digit codes
                // above; e.g. a purchase with status 4 is red and one with status 3 is grey.
                if (this.status == 2 || this.status == 4 || this.status == 5) {
                    return RED_COLOR;
                } else {
                    return GREY_COLOR;
                }
            case PRODUCT_TYPE_REDEEM:
                // Redeem orders turn green only for status 2 or 4; status 5 is grey here, unlike
                // purchases.
                if (this.status == 2 || this.status == 4) {
                    return GREEN_COLOR;
                } else {
                    return GREY_COLOR;
                }
            default:
                return GREY_COLOR;
        }
    }

}
