/*
 * Request parameters gathered in one object. The private constructor means callers must use the
 * nested Builder, which creates a single bean, writes each setter's value straight into it and
 * returns itself so calls chain. build() then hands that bean out, and the getters read the fields
 * back. Fields that are never set keep their defaults: empty strings, "0" for amount, 0 for
 * numbers, and null for layerFareType.
 */
package com.dranevex.zhiwang.bean;

public class CreateFundAccountBean {
    private long productId;// 产品ID
    /**
     * Starts as "0" rather than empty, so a bean built without amount() still carries a numeric
     * string.
     */
    private String amount = "0";// 金额
    /**
     * The string fields from here to phone default to "" so their getters return an empty string,
     * not null, unless a setter is given null.
     */
    private String cardNum = "";// 卡号
    private String userBankAccountId = "";// 卡ID
    private String bankId = "";// 银行ID
    private String province = "";// 省份
    private String city = "";// 城市
    private String branchBankId = "";// 支行
    private String phone = "";// 电话

    /**
     * Stays 0 when couponId() is never called.
     */
    private long couponId;//优惠券id

    private int couponType;

    private int bonusId;

    /**
     * Unlike the other strings this has no default, so getLayerFareType() returns null until it is
     * set.
     */
    private String layerFareType;

    private long portfolioPensionId;
    private long portfolioHouseId;
    /**动作上下文*/
    private int action_context;

    /**
     * Private, so instances come only from Builder. Builder can still write the private fields
     * because it is a nested class.
     */
    private CreateFundAccountBean() {
    }

    public long getProductId() {
        return productId;
    }

    public String getAmount() {
        return amount;
    }

    public String getCardNum() {
        return cardNum;
    }

    public String getUserBankAccountId() {
        return userBankAccountId;
    }

    public String getBankId() {
        return bankId;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getBranchBankId() {
        return branchBankId;
    }

    public String getPhone() {
        return phone;
    }


    public long getCouponId() {
        return couponId;
    }

    public int getCouponType () {
        return couponType;
    }

    public int getBonusId() {
        return bonusId;
    }

    public String getLayerFareType() {
        return layerFareType;
    }

    public long getPortfolioPensionId() {
        return portfolioPensionId;
    }

    public long getPortfolioHouseId() {
        return portfolioHouseId;
    }

    public int getActionContext() {
        return action_context;
    }

    /**
     * Every setter writes directly into the one bean created here and returns this. For example,
     * new Builder().productId(5).amount("100").build() yields a bean with productId 5 and amount
     * "100", with all else at defaults.
     */
    public static class Builder {
        private CreateFundAccountBean bean = new CreateFundAccountBean();

        public Builder productId(long productId) {
            bean.productId = productId;
            return this;
        }

        /**
         * No values are checked: amount(null) stores null and replaces the "0" default, and the
         * other setters behave the same way.
         */
        public Builder amount(String amount) {
            bean.amount = amount;
            return this;
        }

        public Builder cardNum(String cardNum) {
            bean.cardNum = cardNum;
            return this;
        }

        public Builder userBankAccountId(String userBankAccountId) {
            bean.userBankAccountId = userBankAccountId;
            return this;
        }

        public Builder bankId(String bankId) {
            bean.bankId = bankId;
            return this;
        }

        public Builder province(String province) {
            bean.province = province;
            return this;
        }

        public Builder city(String city) {
            bean.city = city;
            return this;
        }

        public Builder branchBankId(String branchBankId) {
            bean.branchBankId = branchBankId;
            return this;
        }

        public Builder phone(String phone) {
            bean.phone = phone;
            return this;
        }

        public Builder couponId(long couponId) {
            bean.couponId = couponId;
            return this;
        }

        public Builder couponType(int couponType) {
            bean.couponType = couponType;
            return this;
        }

        public Builder bonusId(int bonusId) {
            bean.bonusId = bonusId;
            return this;
        }

        public Builder layerFareType(String layerFareType) {
            bean.layerFareType = layerFareType;
            return this;
        }

        public Builder portfolioPensionId(long portfolioPensionId) {
            bean.portfolioPensionId = portfolioPensionId;
            return this;
        }

        public Builder portfolioHouseId(long portfolioHouseId) {
            bean.portfolioHouseId = portfolioHouseId;
            return this;
        }

        public Builder actionContext(int actionContext) {
            bean.action_context = actionContext;
            return this;
        }

        /**
         * Returns the same instance the builder has been filling, not a copy. Calling build()
         * twice gives one object, and setters called afterwards change the bean already handed
         * out.
         */
        public CreateFundAccountBean build() {
            return bean;
        }
    }

}
