/*
 * Shared setup for the Robolectric tests. It resets the AppDataManager singleton between tests,
 * finds a page's StampView, and pumps the paused main looper until work posted from background
 * threads has reached a web view.
 */
package com.bramevia.happykoong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.bramevia.happykoong.manager.AppDataManager;
import com.bramevia.happykoong.ui.StampView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedLooper;

/** What every app test starts from: a process with no page open, as after a fresh launch. */
public class AppTestSupport {

	/**
	 * Clears the private static instance field by reflection, so the next getInstance starts over
	 * with no page left from an earlier test; data saved to storage survives, and
	 * IntroActivityTest relies on that.
	 */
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
		// Assumes the StampView is the first child of the content frame; the cast fails otherwise.
		return (StampView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Lets the main looper run what background threads post until the condition holds (10 s at most). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// Robolectric's paused looper runs posted tasks only when told to, so this loop polls it
		// and then idles it.
		ShadowPausedLooper main = Shadow.extract(Looper.getMainLooper());
		long deadline = System.currentTimeMillis() + 10000;
		// At the deadline it stops without failing, and the caller's next assertion reports the
		// miss.
		while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
			main.poll(50);
			main.idle();
		}
	}

	/** Runs a page's call and waits for the next URL or javascript: call that reaches the web view. */
	public static String awaitLoad(WebView webView, Runnable call) throws InterruptedException {
		String before = lastLoaded(webView);
		call.run();
		// Waits until the last loaded URL differs from the one seen before the call, so a repeat
		// load of the same URL goes unnoticed.
		await(() -> !String.valueOf(before).equals(shadowOf(webView).getLastLoadedUrl()));
		return shadowOf(webView).getLastLoadedUrl();
	}

	/** The last URL or javascript: call that reached the web view. */
	public static String lastLoaded(WebView webView) {
		// Idles the main looper first, so loads posted to it have reached the web view.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastLoadedUrl();
	}
}
