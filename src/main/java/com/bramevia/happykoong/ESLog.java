/*
 * Thin static wrappers over android.util.Log that put one app tag on every debug, info and error
 * line.
 */
package com.bramevia.happykoong;

import android.util.Log;

public class ESLog {
	private static final String TAG = "HappyKoong";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		Log.e(TAG, msg, tr);
	}
}
