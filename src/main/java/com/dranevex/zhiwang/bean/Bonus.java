package com.dranevex.zhiwang.bean;

import com.dranevex.zhiwang.util.StringUtil;

import java.io.Serializable;

/**
 * A bonus balance used to offset an investment. The helpers turn a yuan string into cents and
 * divide by deduct_rate.
 */
public class Bonus implements Serializable {
    public int bonus_id;
    public long amount;
    public String expire_at;
    public long deduct_rate;  // 抵扣比例：1元=60分; 60;
    public KeyValue info;

    public boolean isBonusEnough(String investAmount) {
        // e.g. "12.00" becomes 1200 cents, and 1200 / 60 = 20, so the bonus is enough if amount is
        // at least 20. A deduct_rate of 0 throws ArithmeticException.
        return (long) (StringUtil.parseDoubleOrZero(investAmount) * 100) / deduct_rate <= amount;
    }

    public long getActualUseAmount(String investAmount) {
        long useAmount = (long) (StringUtil.parseDoubleOrZero(investAmount) * 100) / deduct_rate;
        // The same division, capped at amount so no more than the bonus holds is used.
        return useAmount > amount ? amount : useAmount;
    }
}
