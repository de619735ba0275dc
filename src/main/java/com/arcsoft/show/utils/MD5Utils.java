/*
 * Hashes bytes with MD5 and returns hex text.
 */
package com.arcsoft.show.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {
	/**
	 * The MD5 digest of the bytes as 32 lower-case hex digits.
	 */
	public static String getMD5(byte[] source) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(source);
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				// Writes the high nibble, then the low one; the mask drops sign bits, so byte -1
				// gives "ff".
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
