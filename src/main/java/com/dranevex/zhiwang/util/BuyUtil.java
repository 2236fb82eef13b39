/*
 * Supports a purchase flow with static helpers that check and parse amount text, choose a default
 * bank card and find its position, add up coupon and bonus discounts, detect coupon changes that
 * affect interest, ask for bank card identification while a card number is typed, and pick tiered
 * entries from tables by amount. isNumeric gates parseAmount, which feeds isCouponApplicable and,
 * through it, totalDiscount. The bank card helpers read the current user from QxfApplication. The
 * tier lookups share one pattern: they scale the entered amount by 100 and choose the entry with
 * the largest threshold not above it.
 */
package com.dranevex.zhiwang.util;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.URLConfig;
import com.dranevex.zhiwang.bean.BankCard;
import com.dranevex.zhiwang.bean.Bonus;
import com.dranevex.zhiwang.bean.Coupon;
import com.dranevex.zhiwang.bean.InterestStep;
import com.dranevex.zhiwang.bean.KeyValue;
import com.dranevex.zhiwang.bean.Product;
import com.dranevex.zhiwang.bean.User;
import com.dranevex.zhiwang.http.ProductHttper;
import com.dranevex.zhiwang.http.QxfResponseListener;

import java.util.HashMap;
import java.util.Map;

public class BuyUtil {

    /**
     * Accepts whatever Double.valueOf parses, so besides plain decimals it also passes forms such
     * as "1e3", "NaN" and "Infinity", and text with leading or trailing whitespace. Null and empty
     * text return false without any parse attempt.
     */
    public static boolean isNumeric(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        try {
            Double.valueOf(str);
            return true;
        } catch (NumberFormatException e) {
        }
        return false;
    }

    /**
     * Replaces the text and places the cursor at its end. A null view or null text leaves
     * everything unchanged.
     */
    public static void setEditTextAndCursor(EditText editText, String amount) {
        if (editText == null || amount == null)
            return;
        editText.setText(amount);
        editText.setSelection(amount.length());
    }

    /**
     * Only minus and fanxian coupons carry a minimum purchase, so a null coupon or any other type
     * counts as applicable. For those two types, limit_amount is compared with parseAmount of the
     * text. Non-numeric text therefore counts as 0 and meets only a limit of 0 or below.
     */
    public static boolean isCouponApplicable(Coupon selectedCoupon, String amount) {
        if (selectedCoupon == null || (selectedCoupon.coupon_type != Coupon.COUPON_TYPE_MINUS && selectedCoupon.coupon_type != Coupon.COUPON_TYPE_FANXIAN)) {
            return true;
        }

        if (selectedCoupon.limit_amount <= parseAmount(amount)) {
            return true;
        }

        return false;
    }

    /**
     * Returns the DecimalUtil.parseCents result for numeric text and 0 otherwise. A parse
     * exception is printed and also yields 0, so callers can't tell bad input from a real zero.
     */
    public static long parseAmount(String amount) {
        try {
            return isNumeric(amount) ? DecimalUtil.parseCents(amount) : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Works by priority. The first card with is_bound_to_asset is returned at once, even when it
     * comes after other matches. Otherwise, when hasFundAccount is true, the first card with an
     * open fund account is chosen, and failing that the first available card. Returns null when
     * there is no user, no cards, or no card matches. Example: cards [available, fund-open, bound]
     * give the third; [available, fund-open] give the second when hasFundAccount is true and the
     * first when it is false.
     */
    public static BankCard pickDefaultBankCard(boolean hasFundAccount) {
        User user = QxfApplication.getCurrentUser();

        if (user == null)
            return null;

        if (user.success_pay_bank_cards != null && user.success_pay_bank_cards.length > 0) {
            // Positions of the first matching cards, -1 while none has been seen.
            int hasOpenFundAccoIdentify = -1;
            int isAvailableIdentify = -1;
            for (int index = 0; index < user.success_pay_bank_cards.length; index++) {
                BankCard bankCard = user.success_pay_bank_cards[index];
                if (bankCard.is_bound_to_asset)
                    return bankCard;
                if (hasFundAccount && bankCard.has_open_fund_acco && hasOpenFundAccoIdentify < 0)
                    hasOpenFundAccoIdentify = index;
                if (isAvailableIdentify < 0 && bankCard.is_available)
                    isAvailableIdentify = index;
            }
            if (hasOpenFundAccoIdentify >= 0)
                return user.success_pay_bank_cards[hasOpenFundAccoIdentify];
            if (isAvailableIdentify >= 0)
                return user.success_pay_bank_cards[isAvailableIdentify];
        }

        return null;
    }

    /**
     * Matches user_bank_account_id against the current user's success_pay_bank_cards. A null card
     * or no match yields 0, the same as a match at the front. wrapAll adds one after the search,
     * so a match at 2 gives 3 and no match gives 1, while a null card still gives 0.
     */
    public static int indexOfBankCard(BankCard bankCard, boolean wrapAll) {

        if (bankCard == null)
            return 0;

        long userBankAccountId = bankCard.user_bank_account_id;
        int index = 0;

        User user = QxfApplication.getCurrentUser();

        BankCard[] bankCards = user.success_pay_bank_cards;

        if (bankCards != null) {
            for (int i = 0; i < bankCards.length; i++) {
                if (bankCards[i].user_bank_account_id == userBankAccountId) {
                    index = i;
                    break;
                }
            }
        }

        if (wrapAll) {
            return index + 1;
        }

        return index;
    }

    /**
     * Looks up the virtual_account and mode entries in the product's pay_account list by id.
     */
    public static KeyValue getVirtualAccount(Product product) {
        if (product == null)
            return null;
        KeyValue virtual_account = KeyValueUtil.findById(product.pay_account, "virtual_account");

        KeyValue mode = KeyValueUtil.findById(product.pay_account, "mode");

        // No virtual account unless a mode other than "0" is given
        if (mode == null || "0".equalsIgnoreCase(mode.value)) {
            virtual_account = null;
        }

        return virtual_account;
    }

    /**
     * Adds the coupon amount when isCouponApplicable allows it, and the bonus's getActualUseAmount
     * when the text is numeric. Coupons other than minus and fanxian always pass that check, so
     * their amount is added too. With no coupon and no bonus the result is 0.
     */
    public static long totalDiscount(Coupon coupon, String amount, Bonus bonus) {
        long discount = 0;
        if (coupon != null) {
            if (isCouponApplicable(coupon, amount)) {
                discount += coupon.amount;
            }
        }

        if (bonus != null && isNumeric(amount)) {
            discount += bonus.getActualUseAmount(amount);
        }

        return discount;
    }

    /**
     * Returns true only for changes that involve an add-interest or multiple coupon: a switch to
     * or from one of those types, including from or to null, or the same one of those types with a
     * different unit_interest. Changes among other types, such as a minus coupon replaced by null
     * or by a fanxian coupon, return false.
     */
    public static boolean isCouponChanged(Coupon previous, Coupon current) {
        boolean isCouponChanged = false;
        if (previous == null) {
            if (current != null && (current.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST || current.coupon_type == Coupon.COUPON_TYPE_MULTIPLE)) {
                isCouponChanged = true;
            }
        } else if (previous.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST) {
            if (current == null) {
                isCouponChanged = true;
            } else if (current.coupon_type != Coupon.COUPON_TYPE_ADD_INTEREST) {
                isCouponChanged = true;
            } else if (previous.unit_interest != current.unit_interest) {
                isCouponChanged = true;
            }
        } else if (previous.coupon_type == Coupon.COUPON_TYPE_MULTIPLE) {
            if (current == null) {
                isCouponChanged = true;
            } else if (current.coupon_type != Coupon.COUPON_TYPE_MULTIPLE) {
                isCouponChanged = true;
            } else if (previous.unit_interest != current.unit_interest) {
                isCouponChanged = true;
            }
        } else {
            if (current != null && (current.coupon_type == Coupon.COUPON_TYPE_ADD_INTEREST || current.coupon_type == Coupon.COUPON_TYPE_MULTIPLE)) {
                isCouponChanged = true;
            }
        }
        return isCouponChanged;
    }

    /**
     * The returned watcher keeps lastBin, the first six digits at the last request. It sends the
     * space-free number and the product id to the card-identify URL through ProductHttper, which
     * reports to the given listener.
     */
    public static TextWatcher createBankCardWatcher(final long productId, final QxfResponseListener listener) {
        return new TextWatcher() {
            private String lastBin;

            @Override
            public void afterTextChanged(Editable s) {
                String currentBin = null;
                // The length test counts the raw text, spaces included. After the spaces are
                // stripped, the first six digits form the bin, or the bin is null when fewer than
                // six remain.
                if (s.length() > 6) {
                    currentBin = s.toString().replaceAll(" ", "");
                    currentBin = currentBin.length() >= 6 ? currentBin.substring(0, 6) : null;
                }
                // A request is sent whenever the raw text is exactly 7 characters, even if the bin
                // is unchanged; otherwise only when the bin differs from the last one sent.
                // Example: typing "6222 02" sends "622202"; "6222 021" keeps bin "622202" and
                // sends nothing; changing an early digit sends again. Text of 6 characters or
                // fewer sends nothing and keeps lastBin.
                if (s.length() == 7 || (!TextUtils.isEmpty(currentBin) && !currentBin.equalsIgnoreCase(lastBin))) {
                    lastBin = currentBin;

                    Map<String, String> params = new HashMap<>();
                    params.put("bank_card_number", s.toString().replaceAll(" ", ""));
                    params.put("product_id", StringUtil.longToString(productId));
                    ProductHttper.requestWithParams(URLConfig.bankCardIdentifyUrl, params, listener);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        };
    }

    /**
     * Picks the step whose amount is the largest not above the entered amount times 100; on equal
     * amounts the later entry wins. Because max starts at 0, steps with negative amounts are never
     * chosen. Example: "1500" becomes 150000.0, and with steps 0, 100000 and 200000 the 100000
     * step is returned. An amount below every step gives null.
     */
    public static InterestStep findInterestStep(String amountString, Product product) {
        if (product == null || product.unit_interest_steps == null) {
            return null;
        }

        double amount = DecimalUtil.toBigDecimal(StringUtil.parseDoubleOrZero(amountString)).multiply(DecimalUtil.toBigDecimal(100.0)).doubleValue();

        int targetIndex = -1;
        double max = 0d;

        for (int i = 0; i < product.unit_interest_steps.length; i++) {
            InterestStep step = product.unit_interest_steps[i];
            if (step != null && step.amount <= amount && step.amount >= max) {
                targetIndex = i;
                max = step.amount;
            }
        }

        return targetIndex >= 0 ? product.unit_interest_steps[targetIndex] : null;
    }

    /**
     * Picks the step with the smallest amount and skips null entries; on equal amounts the later
     * one wins. Returns null when no entry is non-null.
     */
    public static InterestStep findMinInterestStep(Product product) {
        if (product == null || product.unit_interest_steps == null) {
            return null;
        }

        int targetIndex = -1;
        double min = 0d;

        for (int i = 0; i < product.unit_interest_steps.length; i++) {
            InterestStep step = product.unit_interest_steps[i];
            if (step != null) {
                if (targetIndex < 0) {
                    min = step.amount;
                    targetIndex = i;
                } else if (step.amount <= min) {
                    min = step.amount;
                    targetIndex = i;
                }
            }
        }

        return targetIndex >= 0 ? product.unit_interest_steps[targetIndex] : null;
    }

    /**
     * Uses the same rule as findInterestStep, but each threshold is the entry's key read with
     * StringUtil.parseDoubleOrZero. Example: keys "0", "5000" and "10000" with amount "80"
     * (8000.0) select the "5000" entry.
     */
    public static KeyValue findKeyValueByAmount(String amountString, KeyValue[] table) {
        if (table == null) {
            return null;
        }

        double amount = DecimalUtil.toBigDecimal(StringUtil.parseDoubleOrZero(amountString)).multiply(DecimalUtil.toBigDecimal(100.0)).doubleValue();

        int targetIndex = -1;
        double max = 0d;

        for (int i = 0; i < table.length; i++) {
            KeyValue kv = table[i];
            if (kv != null) {
                double key = StringUtil.parseDoubleOrZero(kv.key);
                if (key <= amount && key >= max) {
                    targetIndex = i;
                    max = key;
                }
            }
        }

        return targetIndex >= 0 ? table[targetIndex] : null;
    }

    /**
     * The smallest parsed key wins, with later entries winning ties, and null entries are skipped.
     */
    public static KeyValue findMinKeyValue(KeyValue[] table) {
        if (table == null) {
            return null;
        }

        int targetIndex = -1;
        double min = 0d;

        for (int i = 0; i < table.length; i++) {
            KeyValue kv = table[i];
            if (kv != null) {
                double key = StringUtil.parseDoubleOrZero(kv.key);
                if (targetIndex < 0) {
                    min = key;
                    targetIndex = i;
                } else if (key <= min) {
                    min = key;
                    targetIndex = i;
                }
            }
        }

        return targetIndex >= 0 ? table[targetIndex] : null;
    }

    /**
     * Uses the same rule as findInterestStep over coupon add-interest steps. An empty table
     * returns null at once.
     */
    public static Coupon.AddUnitInterestStep findAddInterestStep(String amountString, Coupon.AddUnitInterestStep[] table) {
        if (table == null || table.length == 0) {
            return null;
        }

        double amount = DecimalUtil.toBigDecimal(StringUtil.parseDoubleOrZero(amountString)).multiply(DecimalUtil.toBigDecimal(100.0)).doubleValue();

        int targetIndex = -1;
        double max = 0d;

        for (int i = 0; i < table.length; i++) {
            Coupon.AddUnitInterestStep step = table[i];
            if (step != null && step.amount <= amount && step.amount >= max) {
                targetIndex = i;
                max = step.amount;
            }
        }

        return targetIndex >= 0 ? table[targetIndex] : null;
    }

}
