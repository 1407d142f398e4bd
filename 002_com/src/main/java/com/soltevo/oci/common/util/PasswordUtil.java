/*
 * Builds random passwords from SecureRandom, either twelve characters drawn from a fixed code
 * range or a chosen number of alphanumeric characters.
 */
package com.soltevo.oci.common.util;

import java.security.SecureRandom;
import java.util.Random;
import java.util.stream.IntStream;

public class PasswordUtil {
	private static final String ALLOWED_CHARACTERS ="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890";

	public static String generateRandomSecuredPassword() {
		Random random = new SecureRandom();
		// Exactly 12 codes from 33 through 126, because the upper bound 127 is exclusive.
		IntStream specialChars = random.ints(12, 33, 127);
		StringBuilder stringBuilder = specialChars.mapToObj(data -> (char) data).collect(
				StringBuilder::new,
				StringBuilder::append,
				StringBuilder::append);
		return stringBuilder.toString();
	}

	/**
	 * Each position is drawn uniformly from the 62 ALLOWED_CHARACTERS; a length of zero returns an
	 * empty string, and a negative length fails when the builder is created.
	 */
	public static String generateRandomSecuredAlphaNumericPassword(int passwordLen) {
		Random random = new SecureRandom();
		StringBuilder password = new StringBuilder(passwordLen);

		for (int i = 0; i < passwordLen; i++) {
			int randomIndex = random.nextInt(ALLOWED_CHARACTERS.length());
			char randomChar = ALLOWED_CHARACTERS.charAt(randomIndex);
			password.append(randomChar);
		}

		return password.toString();
	}
}
