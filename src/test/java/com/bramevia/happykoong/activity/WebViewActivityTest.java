package com.bramevia.happykoong.activity;

import static com.bramevia.happykoong.AppTestSupport.lastLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bramevia.happykoong.AppTestSupport;
import com.bramevia.happykoong.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The in-app auth web view, opened from a page's http link. */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Before
	public void newProcess() throws Exception {
		// A manager with a context but no pages.
		AppTestSupport.startedProcess();
	}

	private static WebViewActivity openAuth(Intent intent) {
		WebViewActivity auth = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		// Every open also checks that strUrl was loaded.
		assertEquals(intent.getStringExtra("strUrl"), lastLoaded(auth.findViewById(R.id.authWebView)));
		return auth;
	}

	private static WebViewClient client(WebViewActivity auth) {
		return shadowOf((WebView) auth.findViewById(R.id.authWebView)).getWebViewClient();
	}

	@Test
	public void authSuccessReturnsToThePageThatOpenedIt() {
		StampActivity page = StampActivityTest.open("main.html", null).get();
		WebView pageView = page.stampView._webView;
		WebViewClient pageClient = shadowOf(pageView).getWebViewClient();
		// File links stay in the page's web view, while web links are taken over and opened for
		// result.
		assertFalse(pageClient.shouldOverrideUrlLoading(pageView, "file:///android_asset/webApp/store_home.html"));
		assertTrue(pageClient.shouldOverrideUrlLoading(pageView, "https://auth.example.org/start"));
		IntentForResult opened = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(WebViewActivity.class.getName(), opened.intent.getComponent().getClassName());

		WebViewActivity auth = openAuth(opened.intent);
		WebView authView = auth.findViewById(R.id.authWebView);
		// The success link is consumed, finishes the activity, and sets RESULT_OK with the &
		// separated fields.
		assertTrue(client(auth).shouldOverrideUrlLoading(authView, "happykoongweb://success?이순신&19851231&1&01099998888"));
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());

		// Feeds the auth result back to the page as the system would, and the page then calls
		// authSuccess.
		shadowOf(page).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		assertEquals("javascript:authSuccess(\"이순신\", \"19851231\", \"1\", \"01099998888\");", lastLoaded(pageView));
	}

	@Test
	public void failShowsAnAlertCloseFinishesAndIntentLinksStartTheirActivity() {
		WebViewActivity auth = openAuth(new Intent().putExtra("strUrl", "https://auth.example.org/start"));
		WebView authView = auth.findViewById(R.id.authWebView);

		assertTrue(client(auth).shouldOverrideUrlLoading(authView, "happykoongweb://fail"));
		assertEquals("본인 인증에 실패하였습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// fail leaves the activity open.
		assertFalse(auth.isFinishing());

		assertTrue(client(auth).shouldOverrideUrlLoading(authView, "intent://pay#Intent;scheme=bank;package=com.example.bank;end"));
		Intent started = shadowOf(auth).getNextStartedActivity();
		assertEquals("com.example.bank", started.getPackage());
		assertEquals("bank://pay", started.getDataString());
		assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE));

		// Other web links load inside the auth view.
		assertFalse(client(auth).shouldOverrideUrlLoading(authView, "https://auth.example.org/step2"));
		auth.findViewById(R.id.closeBtn).performClick();
		assertTrue(auth.isFinishing());
	}
}
