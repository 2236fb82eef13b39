package com.dranevex.zhiwang.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The input rules that enable the account and buy buttons, and the yuan/cent amount conversions.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleUtilTest {

    @Test
    public void amountIdentityAndPhoneRules() {
        assertTrue(RuleUtil.matchRule("string", "100"));
        assertFalse(RuleUtil.matchRule("string", ""));
        assertFalse(RuleUtil.matchRule("string", null));
        assertFalse(RuleUtil.matchRule("no_such_rule", "100"));

        assertTrue(RuleUtil.matchRule("identity_id", "110101900101123"));
        assertTrue(RuleUtil.matchRule("identity_id", "11010119900101123X"));
        assertFalse(RuleUtil.matchRule("identity_id", "1101011990010112"));

        assertTrue(RuleUtil.isValidPhone("138 0000 0000"));
        assertFalse(RuleUtil.isValidPhone("23800000000"));
        assertFalse(RuleUtil.isValidPhone("1380000000"));
        assertFalse(RuleUtil.isValidPhone(""));
        assertTrue(RuleUtil.isSmsCodeValid("123456"));
        assertFalse(RuleUtil.isSmsCodeValid("12a456"));

        assertEquals(1234, DecimalUtil.parseCents("12.345"));
        assertEquals(0, DecimalUtil.parseCents("abc"));
        assertEquals("123.45", DecimalUtil.formatCents(12345));
        assertEquals("1", DecimalUtil.toWholeYuan("199"));
    }

    @Test
    public void loginAndTradePasswordRules() {
        assertTrue(RuleUtil.isValidTradePassword("123456"));
        assertFalse(RuleUtil.isValidTradePassword("12345a"));
        assertFalse(RuleUtil.isValidTradePassword("1234567"));

        assertTrue(RuleUtil.isValidPassword("abc123"));
        assertFalse(RuleUtil.isValidPassword("abc12"));
        assertFalse(RuleUtil.isValidPassword("abc 123"));
        assertFalse(RuleUtil.isValidPassword("abcdefghijklmnopq"));
    }
}
