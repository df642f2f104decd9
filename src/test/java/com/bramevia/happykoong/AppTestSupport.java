package com.bramevia.happykoong;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.bramevia.happykoong.manager.AppDataManager;

import java.lang.reflect.Field;

/** What every app test starts from: a process with no page open, as after a fresh launch. */
public class AppTestSupport {

	public static void newProcess() throws Exception {
		Field instance = AppDataManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** The last URL or javascript: call that reached the web view. */
	public static String lastLoaded(WebView webView) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}
}
