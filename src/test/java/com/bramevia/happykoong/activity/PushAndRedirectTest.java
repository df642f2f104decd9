package com.bramevia.happykoong.activity;

import static com.bramevia.happykoong.AppTestSupport.lastLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.bramevia.happykoong.AppTestSupport;
import com.bramevia.happykoong.manager.AppDataManager;
import com.bramevia.happykoong.web.EchossJSInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A push opened from a notification, and the happykoongweb:// deep links. */
@RunWith(RobolectricTestRunner.class)
public class PushAndRedirectTest {

	/**
	 * Push body whose sendCtntGbnCd and alertMsg fields are checked in the shared data below.
	 */
	private static final String PUSH = "{\"sendCtntGbnCd\":\"02\",\"alertMsg\":\"쿠폰 도착\",\"sendCtntGbnMsg\":\"event\"}";

	@Before
	public void newProcess() throws Exception {
		// Gives the manager a context, as IntroActivity would, without launching it.
		AppTestSupport.startedProcess();
	}

	private static Activity push(String data) {
		// Create alone is enough here: the tests see the started intent and the finishing state
		// straight after it.
		return Robolectric.buildActivity(PushActivity.class, new Intent().putExtra("PUSH_DATA", data)).create().get();
	}

	private static Activity redirect(String link) {
		// A null link gives an intent with no data, which covers a redirect opened without a URI.
		Intent intent = new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(link));
		return Robolectric.buildActivity(RedirectActivity.class, intent).create().get();
	}

	private static String startedClass(Activity activity) {
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Null when nothing was started.
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void pushStoresItsDataAndOpensTheStartOrTheCustomersPage() {
		Activity first = push(PUSH);
		// With no page registered, the push starts the app from IntroActivity and closes itself.
		assertEquals(IntroActivity.class.getName(), startedClass(first));
		assertTrue(first.isFinishing());
		assertEquals("쿠폰 도착", AppDataManager.getInstance().getData("alertMsg"));
		assertEquals("02", AppDataManager.getInstance().getData("sendCtntGbnCd"));

		// From here one page is registered, so a push starts a page directly, with loadUrl chosen
		// by the saved custNo.
		StampActivity page = StampActivityTest.open("main.html", null).get();
		EchossJSInterface bridge = (EchossJSInterface) shadowOf(page.stampView._webView).getJavascriptInterface("echossContext");
		// Saves through the bridge, as a page script would; an empty customer number leads to
		// index.html.
		bridge.echossSaveData("custNo", new String(""));
		Activity pushed = push(PUSH);
		assertEquals("index.html", shadowOf(pushed).getNextStartedActivity().getStringExtra("loadUrl"));
		bridge.echossSaveData("custNo", "C0001");
		pushed = push(PUSH);
		assertEquals("main.html", shadowOf(pushed).getNextStartedActivity().getStringExtra("loadUrl"));
		// The started pages exist only as intents here, so the stack still holds the one page
		// opened above.
		assertEquals(1, AppDataManager.getInstance().getPageLength());

		AppDataManager.getInstance().putData("alertMsg", "before");
		// Unparseable data starts nothing, still finishes the activity, and leaves the earlier
		// shared data untouched.
		Activity bad = push("{not json");
		assertNull(startedClass(bad));
		assertTrue(bad.isFinishing());
		assertEquals("before", AppDataManager.getInstance().getData("alertMsg"));
	}

	@Test
	public void deepLinksStartTheAppWhenNoPageIsOpen() {
		// With no page registered, every link starts the app, including auth, eq and a missing
		// link.
		assertEquals(IntroActivity.class.getName(), startedClass(redirect("happykoongweb://auth")));
		assertEquals(IntroActivity.class.getName(), startedClass(redirect("happykoongweb://eq")));
		assertEquals(IntroActivity.class.getName(), startedClass(redirect(null)));
	}

	@Test
	public void deepLinksReachTheOpenPages() {
		// Two pages are open, index below main, so main is the current page.
		StampActivity index = StampActivityTest.open("index.html", null).get();
		StampActivity main = StampActivityTest.open("main.html", null).get();

		Activity auth = redirect("happykoongweb://auth");
		// auth stores gbnCd as 1 and reloads the current page once, without starting anything.
		assertEquals("1", AppDataManager.getInstance().loadData("gbnCd"));
		assertEquals(1, shadowOf(main.stampView._webView).getReloadInvocations());
		assertNull(startedClass(auth));
		// eq also starts nothing while pages are open.
		assertNull(startedClass(redirect("happykoongweb://eq")));

		// An open WebViewActivity is what lets a success link reach a page.
		ActivityController<WebViewActivity> authView = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("strUrl", "https://auth.example.org/start")).setup();
		// The & separated query fields become the four string arguments of authSuccess, in order,
		// and the call lands on index, the page below main.
		redirect("happykoongweb://success?Kim&19900101&F&01012345678");
		String success = "javascript:authSuccess(\"Kim\", \"19900101\", \"F\", \"01012345678\");";
		assertEquals(success, lastLoaded(index.stampView._webView));
		authView.destroy();
		// A known URL to compare against, so the test can see that no authSuccess call follows
		// once the auth view is destroyed.
		index.stampView._webView.loadUrl("about:blank");
		redirect("happykoongweb://success?Kim&19900101&F&01012345678");
		assertEquals("about:blank", lastLoaded(index.stampView._webView));

		Activity fail = redirect("happykoongweb://fail");
		// fail shows an alert and keeps the redirect activity open, and both pages stay
		// registered.
		assertEquals("본인 인증에 실패하였습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(!fail.isFinishing());
		assertEquals(2, AppDataManager.getInstance().getPageLength());
	}
}
