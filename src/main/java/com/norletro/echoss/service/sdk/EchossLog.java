/*
 * Static debug logging for the SDK classes under their own tag.
 */
package com.norletro.echoss.service.sdk;

import android.util.Log;

public class EchossLog {
	private static final String TAG = "Echoss";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}
}
