/*
 * Hands the app's connectivity check to the SDK's NetworkCheck, so both layers report the same
 * state.
 */
package com.bramevia.happykoong.network;

import android.content.Context;

public class NetworkCheck {
	/** The same check as the stamp SDK's: the active network is connected. */
	public static boolean isAvailable(Context context) {
		return com.norletro.echoss.service.sdk.net.NetworkCheck.isAvailable(context);
	}
}
