/*
 * Pins the Utils input patterns, the MD5 output and the feedback code format to the cases at each
 * boundary.
 */
package com.valledex.consumerapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rennorio.Utils;
import com.valledex.consumerapp.frame.FeedbackFrament;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks the account and feedback screens rest on */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Test
	public void phoneNumbersAreElevenDigitsStartingWith13To19() {
		assertTrue(Utils.isPhoneNum("13800000000"));
		assertTrue(Utils.isPhoneNum("19912345678"));
		// A second digit of 2 is outside 3-9. The next two numbers are one digit short and one
		// digit too long.
		assertFalse(Utils.isPhoneNum("12800000000"));
		assertFalse(Utils.isPhoneNum("1380000000"));
		assertFalse(Utils.isPhoneNum("138000000001"));
		assertFalse(Utils.isPhoneNum("1380000000a"));
		assertFalse(Utils.isPhoneNum(null));
	}

	@Test
	public void passwordsAreSixToThirtyLettersOrDigits() {
		assertTrue(Utils.isPassword("abc123"));
		assertTrue(Utils.isPassword("123456789012345678901234567890"));
		// Five characters, one under the minimum; the next line has 31, one over the maximum.
		assertFalse(Utils.isPassword("abc12"));
		assertFalse(Utils.isPassword("1234567890123456789012345678901"));
		assertFalse(Utils.isPassword("abc 123"));
		assertFalse(Utils.isPassword("密码123456"));
	}

	@Test
	public void nickNamesAreOneToSixteenChineseLettersDigitsOrUnderscores() {
		assertTrue(Utils.isNickName("小张"));
		assertTrue(Utils.isNickName("eater_01"));
		// Empty fails because the pattern needs at least one character. Seventeen digits is one
		// over the limit.
		assertFalse(Utils.isNickName(""));
		assertFalse(Utils.isNickName("a b"));
		assertFalse(Utils.isNickName("12345678901234567"));
	}

	@Test
	public void theFeedbackCodeIsFourDigitsAndPasswordsGoAsLowerCaseMd5() {
		FeedbackFrament feedback = new FeedbackFrament();
		// The code is random, so fifty draws give the four-digit rule a fair chance to fail.
		for (int i = 0; i < 50; i++) {
			assertTrue(feedback.getRandomVerifyCode().matches("\\d{4}"));
		}
		// Checks the output against a fixed digest, which pins it to lowercase hex.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.getMD5Str("123456"));
	}
}
