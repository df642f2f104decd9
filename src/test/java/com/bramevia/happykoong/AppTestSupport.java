package com.bramevia.happykoong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bramevia.happykoong.manager.AppDataManager;
import com.bramevia.happykoong.ui.StampView;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

/** What every app test starts from: a process with no page open, as after a fresh launch. */
public class AppTestSupport {

	public static void newProcess() throws Exception {
		Field instance = AppDataManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A new process whose start (IntroActivity) has given AppDataManager its context. */
	public static void startedProcess() throws Exception {
		newProcess();
		AppDataManager.getInstance().setContext(RuntimeEnvironment.getApplication());
	}

	/** The page view that a page screen shows. */
	public static StampView viewOf(Activity page) {
		return (StampView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The last URL or javascript: call that reached the web view. */
	public static String lastLoaded(WebView webView) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}
}
