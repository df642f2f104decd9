/*
 * Digest helpers: a fresh SHA-256 instance for each call, and lowercase hex for a byte array.
 */
package com.norletro.echoss.service.sdk.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SecureUtil {
	/**
	 * Returns a new instance each time, because a MessageDigest carries state between its update
	 * and digest calls.
	 */
	public static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide SHA-256, so this exception is not expected.
			throw new IllegalStateException(e);
		}
	}

	public static String tohex(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints ff and
			// not ffffffff.
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
