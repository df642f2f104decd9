/*
 * Turns text into a single-line Base64 string through Android's Base64, using the UTF-8 bytes.
 */
package com.norletro.echoss.service.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Coder {
	/** Base64 of the UTF-8 bytes, on one line, so that it can stand inside a JS string literal. */
	public static String encodeString(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
