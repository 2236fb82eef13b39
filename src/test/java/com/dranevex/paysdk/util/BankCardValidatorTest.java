package com.dranevex.paysdk.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** L6, binding a new card: the card number is checked with the Luhn rule before it is sent. */
public class BankCardValidatorTest {
	@Test
	public void acceptsLuhnValidNumbersOnly() {
		assertTrue(BankCardValidator.isValidBankCard("6222020200112233446"));
		assertFalse(BankCardValidator.isValidBankCard("6222020200112233440"));
		assertFalse(BankCardValidator.isValidBankCard("622202020011"));
		assertFalse(BankCardValidator.isValidBankCard("62220202001122334a"));
	}
}
