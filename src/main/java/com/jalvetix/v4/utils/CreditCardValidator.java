/*
 * Stateless static check on the typed card number, returning false instead of throwing.
 */
package com.jalvetix.v4.utils;

/**
 * Card number check: 13 to 19 digits only (the number is sent as typed, and its first digit tells
 * the card brand) with a valid Luhn check digit.
 */
public class CreditCardValidator {

	public static boolean validate(String number) {
		if (number == null || !number.matches("\\d{13,19}")) {
			return false;
		}
		int sum = 0;
		boolean doble = false;
		for (int i = number.length() - 1; i >= 0; i--) {
			int digit = number.charAt(i) - '0';
			// Every second digit from the right is doubled, and a result over 9 loses 9: 7 becomes
			// 14, then 5.
			if (doble) {
				digit *= 2;
				if (digit > 9) {
					digit -= 9;
				}
			}
			sum += digit;
			doble = !doble;
		}
		return sum % 10 == 0;
	}
}
