/*
 * Opens StampActivity on main.html with Robolectric and calls the object its web view registered
 * as "echossContext", the way a page script would. The first test calls
 * AppTestSupport.startedProcess() again between two page openings. Values stored with
 * echossPutData should then be gone, while echossSaveData values and cookies should still be
 * there. The second test runs showLoading and hideLoading on a thread of their own and checks that
 * the loading dialog follows them. It also checks that echossOpenLinkExternally starts an
 * ACTION_VIEW intent for the link.
 */
package com.bramevia.happykoong.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.bramevia.happykoong.AppTestSupport;
import com.bramevia.happykoong.activity.StampActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The page bridge, as a page script calls it. */
@RunWith(RobolectricTestRunner.class)
public class EchossJSInterfaceTest {

	private static EchossJSInterface bridgeOf(StampActivity page) {
		// Gives back the object the activity put on its web view under that name; the cast fails
		// if anything else was registered there.
		return (EchossJSInterface) shadowOf(AppTestSupport.viewOf(page)._webView).getJavascriptInterface("echossContext");
	}

	private static StampActivity openPage() {
		// setup() takes the activity through create, start and resume, so the web view and its
		// bridge exist once this returns.
		return Robolectric.buildActivity(StampActivity.class, new Intent().putExtra("loadUrl", "main.html")).setup().get();
	}

	@Test
	public void dataLivesInMemorySavedDataAndCookiesOutliveTheProcess() throws Exception {
		AppTestSupport.startedProcess();
		StampActivity page = openPage();
		EchossJSInterface bridge = bridgeOf(page);
		bridge.echossPutData("tab", "coupon");
		bridge.echossSaveData("custNo", "C0042");
		bridge.setCookie("session", "s-1");
		assertEquals("coupon", bridge.echossGetData("tab"));
		// An unknown cookie is expected as an empty string, not null.
		assertEquals("", bridge.getCookie("unknown"));

		// This second call to startedProcess is what separates values kept in memory from saved
		// ones; both the page and the bridge are then created anew.
		AppTestSupport.startedProcess();
		bridge = bridgeOf(openPage());
		// Lost in-memory data comes back as null, but an unknown saved key comes back as an empty
		// string.
		assertNull(bridge.echossGetData("tab"));
		assertEquals("C0042", bridge.echossLoadData("custNo"));
		assertEquals("", bridge.echossLoadData("unknown"));
		assertEquals("s-1", bridge.getCookie("session"));
	}

	/** A page script's call, which the web view runs on a thread of its own. */
	private static void onBridgeThread(Runnable call) throws InterruptedException {
		Thread bridgeThread = new Thread(call);
		bridgeThread.start();
		// join waits until the call has finished. Only after that can idling the main looper run
		// whatever the call posted to it, so the dialog's state is current when the assertion
		// reads it.
		bridgeThread.join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loadingDialogShowsAndHidesAndLinksOpenInTheBrowser() throws Exception {
		AppTestSupport.startedProcess();
		StampActivity page = openPage();
		EchossJSInterface bridge = bridgeOf(page);

		onBridgeThread(bridge::showLoading);
		// The dialog most recently shown, expected to be the one showLoading opened.
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		onBridgeThread(bridge::hideLoading);
		assertFalse(loading.isShowing());

		bridge.echossOpenLinkExternally("https://example.org/notice");
		// The intent the activity started last, which should be the browser view of the link.
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.org/notice", browser.getDataString());
	}
}
