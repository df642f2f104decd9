/*
 * Robolectric tests of StampActivity, the screen that hosts one StampView. Opening it registers
 * the page on AppDataManager's stacks and loads the asset page, and JS confirms become alert
 * dialogs. Back finishes the page and pops it from the stacks. Resume reloads the page, clears the
 * badge and routes pushes to it, and activity results either call into the page or open new pages.
 */
package com.bramevia.happykoong.activity;

import static com.bramevia.happykoong.AppTestSupport.lastLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;
import android.webkit.JsResult;

import com.bramevia.happykoong.AppTestSupport;
import com.bramevia.happykoong.manager.AppDataManager;
import com.bramevia.happykoong.util.ActiveMessageHandler;
import com.bramevia.happykoong.web.EchossJSInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The page screen: load, dialogs, back, resume, results and pushes. */
@RunWith(RobolectricTestRunner.class)
public class StampActivityTest {

	@Before
	public void newProcess() throws Exception {
		AppTestSupport.newProcess();
	}

	/**
	 * Opens a page the way showPage does, with loadUrl, params and animationType extras, and runs
	 * it through to resumed.
	 */
	static ActivityController<StampActivity> open(String page, String params) {
		Intent intent = new Intent().putExtra("loadUrl", page).putExtra("params", params).putExtra("animationType", "slide");
		return Robolectric.buildActivity(StampActivity.class, intent).setup();
	}

	@Test
	public void pageLoadsRegistersShowsDialogsAndLeavesTheStacksOnBack() {
		AppDataManager manager = AppDataManager.getInstance();
		// Opened first, so that the next page has a page below it.
		ActivityController<StampActivity> firstController = open("index.html", "{\"storeId\":\"S-31\"}");
		StampActivity first = firstController.get();
		ActivityController<StampActivity> controller = open("store_home.html", "{\"store\":7}");
		StampActivity page = controller.get();

		// Page names resolve under the asset webApp folder.
		assertEquals("file:///android_asset/webApp/store_home.html", lastLoaded(page.stampView._webView));
		assertEquals(2, manager.getPageLength());
		assertSame(page, manager.getCurrentActivity());
		// getPrevView is the view one below the top of the stack.
		assertSame(first.stampView, manager.getPrevView());
		EchossJSInterface bridge = (EchossJSInterface) shadowOf(page.stampView._webView).getJavascriptInterface("echossContext");
		// The shared params slot now holds the newest page's params.
		assertEquals("{\"store\":7}", bridge.echossGetData("params"));
		// A second JS interface is registered alongside echossContext.
		assertTrue(shadowOf(page.stampView._webView).getJavascriptInterface("echossPlatformContext") != null);

		JsResult result = new JsResult(null) {};
		// Confirms are shown as native alert dialogs that carry the page's message.
		shadowOf(page.stampView._webView).getWebChromeClient().onJsConfirm(page.stampView._webView, "", "삭제할까요?", result);
		assertEquals("삭제할까요?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// Back finishes the page; after destroy the stacks are down to the first page.
		page.onBackPressed();
		assertTrue(page.isFinishing());
		controller.pause().stop().destroy();
		assertEquals(1, manager.getPageLength());
		assertSame(first.stampView, manager.getCurrentView());
		// Resuming the first page puts its own params back into the shared slot.
		firstController.pause().resume();
		EchossJSInterface firstBridge = (EchossJSInterface) shadowOf(first.stampView._webView).getJavascriptInterface("echossContext");
		assertEquals("{\"storeId\":\"S-31\"}", firstBridge.echossGetData("params"));
	}

	@Test
	public void resumeRefreshesThePageAndMakesItThePushTarget() throws Exception {
		ActivityController<StampActivity> controller = open("main.html", null);
		StampActivity page = controller.get();
		// Exactly one reload after this second resume, so the first resume during setup loaded the
		// page without a reload.
		controller.pause().resume();
		assertEquals(1, shadowOf(page.stampView._webView).getReloadInvocations());
		// Resume also clears the badge, naming IntroActivity as the launcher class.
		Intent badge = shadowOf(page.getApplication()).getBroadcastIntents().get(0);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(0, badge.getIntExtra("badge_count", -1));
		assertEquals(IntroActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));

		// A message that carries a JSONObject to the handler bound to this page reaches its web
		// view as an onPush call.
		Message message = ActiveMessageHandler.instance(page).obtainMessage();
		message.obj = new JSONObject().put("alertMsg", "쿠폰 도착");
		message.sendToTarget();
		assertEquals("javascript:onPush({\"alertMsg\":\"쿠폰 도착\"});", lastLoaded(page.stampView._webView));

		controller.pause();
		// Pausing unbinds the page, so pushes no longer go to it.
		assertNull(ActiveMessageHandler.instance(page).getActivity());
	}

	@Test
	public void resultsCallAuthSuccessReloadOrOpenTheStoreHome() {
		StampActivity page = open("main.html", null).get();
		// showPage starts another StampActivity for result, and the receiveResult calls below
		// answer that request.
		page.stampView.showPage("store_home.html", "p1", "up");
		IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(StampActivity.class.getName(), opened.intent.getComponent().getClassName());
		assertEquals("store_home.html", opened.intent.getStringExtra("loadUrl"));

		// authsuccess passes name, birth, gender and phone, in that order, to the page's
		// authSuccess.
		shadowOf(page).receiveResult(opened.intent, Activity.RESULT_OK, new Intent()
				.putExtra(StampActivity.STAMP_RETURN_TYPE, "authsuccess").putExtra("name", "홍길동")
				.putExtra("birth", "19900101").putExtra("gender", "M").putExtra("phone", "01012345678"));
		assertEquals("javascript:authSuccess(\"홍길동\", \"19900101\", \"M\", \"01012345678\");", lastLoaded(page.stampView._webView));

		// reload loads the returned URL in this page without adding a stack entry.
		shadowOf(page).receiveResult(opened.intent, Activity.RESULT_OK, new Intent()
				.putExtra(StampActivity.STAMP_RETURN_TYPE, "reload").putExtra(StampActivity.STAMP_RETURN_URL, "https://example.org/event"));
		assertEquals("https://example.org/event", lastLoaded(page.stampView._webView));
		assertEquals(1, AppDataManager.getInstance().getPageLength());

		// store opens store_home.html with the returned params and animation.
		shadowOf(page).receiveResult(opened.intent, Activity.RESULT_OK, new Intent()
				.putExtra(StampActivity.STAMP_RETURN_TYPE, "store").putExtra(StampActivity.STAMP_RETURN_PARAM, "p2")
				.putExtra(StampActivity.STAMP_RETURN_ANIMATION, "left"));
		Intent store = shadowOf(page).getNextStartedActivityForResult().intent;
		assertEquals("store_home.html", store.getStringExtra("loadUrl"));
		assertEquals("p2", store.getStringExtra("params"));
		assertEquals("left", store.getStringExtra("animationType"));
	}
}
