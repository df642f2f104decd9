/*
 * Symmetric encryption helper whose output stands on its own: a decrypter takes the first 16 bytes
 * as the IV and derives the same key with SecureUtil's digest.
 */
package com.norletro.echoss.service.sdk.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
	/**
	 * AES-256/CBC of the UTF-8 text under the SHA-256 of the key string (which may be empty).
	 * The result is the random IV followed by the cipher text, Base64 on one line.
	 */
	public static String encrypt(String text, String key) throws Exception {
		// 16 bytes, the AES block size that CBC requires for an IV.
		byte[] iv = new byte[16];
		// A new IV on every call, so the same text and key give different output each time.
		new SecureRandom().nextBytes(iv);
		SecretKeySpec keySpec = new SecretKeySpec(SecureUtil.newDigest().digest(key.getBytes(StandardCharsets.UTF_8)), "AES");
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
		// PKCS5 padding rounds up to a multiple of 16 bytes, so 5 bytes of text give 16 sealed
		// bytes, 32 bytes with the IV, and 44 Base64 characters.
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[iv.length + sealed.length];
		System.arraycopy(iv, 0, out, 0, iv.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}
}
