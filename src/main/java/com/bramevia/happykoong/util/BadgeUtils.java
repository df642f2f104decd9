/*
 * Clears the app icon badge by broadcasting a badge-count update that names the package and its
 * launch activity.
 */
package com.bramevia.happykoong.util;

import android.content.Context;
import android.content.Intent;

public class BadgeUtils {
	/** Sets the launcher icon's badge count to 0 through the launchers' badge broadcast. */
	public static void clearBadge(Context context) {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// Without a launch activity there is no class to name, so nothing is sent.
		if (launch == null || launch.getComponent() == null) {
			return;
		}
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", 0);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		// StampActivityTest expects IntroActivity's class name in this extra.
		intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
		context.sendBroadcast(intent);
	}
}
