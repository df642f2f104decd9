/*
 * Drives the stamp SDK through the bridge that StampActivity's StampBaseWebView registers as
 * "echossPlatformContext", calling a StandInServer on a free port. Every answer is read as the
 * javascript: URL the SDK loads back into the web view. Before each test the static EchossManager
 * state is reset, the package is given a fixed signature, and the package is registered under KEY.
 * Calls must come in order: stamp init depends on the key of the last platform init, and presses
 * are judged against the rules stamp init received. The tests cover init caching and error codes,
 * OTP and icon colour answers, and five-finger presses built from MotionEvents. A press should
 * give an encrypted, signed stamp, or one of the rejections.
 */
package com.norletro.echoss.service.sdk;

import static com.bramevia.happykoong.AppTestSupport.await;
import static com.bramevia.happykoong.AppTestSupport.awaitLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import com.bramevia.happykoong.AppTestSupport;
import com.bramevia.happykoong.activity.StampActivity;
import com.norletro.echoss.service.sdk.util.SecureUtil;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The stamp SDK as a page drives it, against the stand-in platform server. */
@RunWith(RobolectricTestRunner.class)
public class StampSdkTest {

	private static final String KEY = "key-registered";

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;
	private StampBaseWebView web;
	private EchossJSInterface page;

	@Before
	public void openPage() throws Exception {
		AppTestSupport.startedProcess();
		// EchossManager's statics outlive a test inside one JVM, so without this reset a test
		// would see the previous test's init. The two flags are written through reflection, and
		// setAccessible lets that work whatever their access.
		EchossManager.initialized = false;
		EchossManager.appKey = null;
		for (String flag : new String[] {"appRegistered", "modelExcepted"}) {
			Field field = EchossManager.class.getDeclaredField(flag);
			field.setAccessible(true);
			field.setBoolean(null, false);
		}
		// The package signature feeds EchossManager.getSignatureHash, from which the five-finger
		// test derives its AES key, so it is fixed here.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] {new Signature("308201a53082010ea003020102")};
		server = new StandInServer(0).register(KEY, app.getPackageName());
		server.start();
		StampActivity activity = Robolectric.buildActivity(StampActivity.class, new Intent().putExtra("loadUrl", "main.html")).setup().get();
		web = AppTestSupport.viewOf(activity)._webView;
		// The SDK's bridge name, which differs from the app's own "echossContext".
		page = (EchossJSInterface) shadowOf(web).getJavascriptInterface("echossPlatformContext");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static JSONObject decoded(String call) throws Exception {
		// An answer looks like javascript:fn('payload'), so the payload runs from two characters
		// past the first "('" up to the last "')". It is decoded as Base64 into UTF-8 JSON.
		String base64 = call.substring(call.indexOf("('") + 2, call.lastIndexOf("')"));
		return new JSONObject(new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8));
	}

	private String platformInit(String key) throws Exception {
		// awaitLoad returns the javascript: URL the web view loads in answer, as the startsWith
		// checks in the tests show.
		return awaitLoad(web, () -> page.echossPlatformInit(server.url("/platform/init"), key, "A", "ko", "onPlatform"));
	}

	private String stampInit() throws Exception {
		return awaitLoad(web, () -> page.echossStampInit(server.url("/stamp/init"), server.url("/stamp/log"),
				"onInit", "onInitError", "onStampError", "onStamp"));
	}

	@Test
	public void platformInitAnswersInBase64AndASecondCallAnswersFromTheFirst() throws Exception {
		// An empty key gets E101 from the server, and that error still reaches the page as Base64
		// JSON.
		assertEquals("E101", decoded(platformInit("")).getString("resCd"));
		String first = platformInit(KEY);
		assertTrue(first.startsWith("javascript:onPlatform('"));
		JSONObject answer = decoded(first);
		assertEquals("0000", answer.getString("resCd"));
		// The server echoes eqInfo, so this shows the SDK sent the package name there.
		assertEquals(app.getPackageName(), answer.getJSONObject("result").getString("eqInfo"));

		// The server is stopped so that no new request can succeed, and the page is blanked so
		// that awaitLoad sees a fresh load. An equal answer therefore has to come from the first
		// call.
		server.stop();
		web.loadUrl("about:blank");
		assertEquals(first, platformInit(KEY));
	}

	@Test
	public void stampInitTellsRegistrationExceptedModelsAndServerErrors() throws Exception {
		// Before any platform init, stamp init is expected to end in E201. StandInServer gives
		// that code when version, s, p, c or key is missing.
		assertTrue(stampInit().startsWith("javascript:onInitError('E201',"));
		platformInit("key-unknown");
		// key-unknown has no registered app, so its rec list is empty and the page hears ES04.
		assertEquals("javascript:onInitError('ES04','')", stampInit());
		platformInit("key-excepted");
		// Registers the package for this key and marks it excepted, so stamp init gets excptModlYn
		// "Y" and the page hears ES03.
		server.register("key-excepted", app.getPackageName()).exceptModel("key-excepted");
		assertEquals("javascript:onInitError('ES03','')", stampInit());
		platformInit(KEY);
		assertEquals("javascript:onInit('X')", stampInit());
		// Switching back to the unregistered key must give ES04 again, which shows the earlier
		// success is not kept for a different key.
		platformInit("key-unknown");
		assertEquals("javascript:onInitError('ES04','')", stampInit());
	}

	@Test
	public void otpAndIconColourAnswersReachThePage() throws Exception {
		JSONObject issued = decoded(awaitLoad(web, () -> page.echossGetOtpNo(server.url("/otp/issue"), "01", "coupon-7", "F1", "Y", "onOtp")));
		String isuSeqNo = issued.getJSONObject("result").getString("isuSeqNo");
		// The server formats the OTP number as six digits with leading zeros.
		assertEquals(6, issued.getJSONObject("result").getString("otpNo").length());
		JSONObject confirmed = decoded(awaitLoad(web, () -> page.echossConfirmOtp(server.url("/otp/confirm"), isuSeqNo, "onConfirm")));
		assertEquals("0000", confirmed.getString("resCd"));
		assertEquals("coupon-7", confirmed.getJSONObject("result").getString("aprvData"));
		// Sequence "999" was never issued in this test, so confirmation gets E402.
		assertEquals("E402", decoded(awaitLoad(web, () -> page.echossConfirmOtp(server.url("/otp/confirm"), "999", "onConfirm"))).getString("resCd"));

		String first = decoded(awaitLoad(web, () -> page.echossChangeIconColor(server.url("/icon/color"), "onColor"))).getJSONObject("result").getString("iconColor");
		String second = decoded(awaitLoad(web, () -> page.echossChangeIconColor(server.url("/icon/color"), "onColor"))).getJSONObject("result").getString("iconColor");
		// The server hands out four colours in turn, so two calls in a row never get the same one.
		assertNotEquals(first, second);
	}

	/** Fingers come down one by one, gapMs apart, stay a moment, and lift one by one. */
	private String press(int fingers, int gapMs) throws Exception {
		// If the last loaded URL has not changed afterwards, the SDK answered nothing and press
		// returns null.
		String before = shadowOf(web).getLastLoadedUrl();
		long time = 1000;
		touch(MotionEvent.ACTION_DOWN, 1, time);
		for (int count = 2; count <= fingers; count++) {
			// The index of the finger going down sits in the action's upper bits; the third
			// finger, for example, is ACTION_POINTER_DOWN with 2 shifted by
			// ACTION_POINTER_INDEX_SHIFT. With 5 fingers and a 20 ms gap, downs come at 1000,
			// 1020, 1040, 1060 and 1080 ms, the move at 1100, the pointer ups at 1120 to 1180, and
			// the last up at 1200.
			touch(MotionEvent.ACTION_POINTER_DOWN | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, time += gapMs);
		}
		touch(MotionEvent.ACTION_MOVE, fingers, time += gapMs);
		for (int count = fingers; count >= 2; count--) {
			touch(MotionEvent.ACTION_POINTER_UP | ((count - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT), count, time += gapMs);
		}
		touch(MotionEvent.ACTION_UP, 1, time + gapMs);
		String after = shadowOf(web).getLastLoadedUrl();
		return after.equals(before) ? null : after;
	}

	private void touch(int action, int pointers, long time) {
		PointerProperties[] properties = new PointerProperties[pointers];
		PointerCoords[] coords = new PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			// Finger i lands at (100+60i, 300+20i), so the five fingers are at x 100, 160, 220,
			// 280 and 340.
			coords[i].x = 100 + 60 * i;
			coords[i].y = 300 + 20 * i;
			coords[i].size = 0.5f;
		}
		// The event uses down time 1000, no meta or button state, a precision of 1 on both axes,
		// and zeros for device, edge flags, source and flags.
		MotionEvent event = MotionEvent.obtain(1000, time, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		web.dispatchTouchEvent(event);
		// The event goes back to the pool only after the web view has handled it.
		event.recycle();
	}

	@Test
	public void fiveFingersGiveSignedStampDataWithTheLocationAndATouchLog() throws Exception {
		platformInit(KEY);
		stampInit();
		page.setLocation("37.5665", "126.978");
		// The view is moved 10 px right and 20 px down. The assertions expect every coordinate
		// shifted by that amount: finger 0 at (100,300) shows up as 110.0,320.0, and finger 4 at x
		// 340 as 350.0.
		web.offsetLeftAndRight(10);
		web.offsetTopAndBottom(20);
		String call = press(5, 20);
		assertTrue(call, call.startsWith("javascript:onStamp('{"));
		// Unlike the other answers, the stamp is plain JSON inside the quotes, not Base64.
		JSONObject signed = new JSONObject(call.substring(call.indexOf("('") + 2, call.lastIndexOf("')")));

		// p holds a 16-byte IV followed by the AES/CBC ciphertext. The key is SecureUtil's digest
		// of the UTF-8 signature hash.
		byte[] sealed = Base64.decode(signed.getString("p"), Base64.DEFAULT);
		byte[] key = SecureUtil.newDigest().digest(EchossManager.getSignatureHash(app).getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(sealed, 0, 16));
		String params = new String(cipher.doFinal(sealed, 16, sealed.length - 16), StandardCharsets.UTF_8);
		assertTrue(params, params.contains("&key=" + KEY + "&") && params.contains("&curLati=37.5665&curLongti=126.978&"));
		assertTrue(params, params.contains("p_x5=350.0,350.0,350.0&"));
		assertTrue(params, params.contains("+D,110.0,320.0+D,170.0,340.0"));

		String s = signed.getString("s");
		// s is hex text; every two characters make one byte.
		byte[] p1u1 = new byte[s.length() / 2];
		for (int i = 0; i < p1u1.length; i++) {
			p1u1[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		MessageDigest digest = SecureUtil.newDigest();
		digest.update(params.getBytes());
		digest.update(p1u1);
		// c must be the hex of one digest fed, in this order, with the parameter bytes, the bytes
		// of s and the version bytes.
		assertEquals(SecureUtil.tohex(digest.digest(signed.getString("version").getBytes())), signed.getString("c"));

		// The touch log reaches the server separately from the stamp answer, so the test waits
		// until one has arrived.
		await(() -> !server.touchLogs().isEmpty());
		JSONObject log = server.touchLogs().get(0);
		assertEquals("5", log.getString("inputDotCnt"));
		assertEquals("37.5665", log.getString("lati"));
		assertEquals(KEY, log.getString("key"));
	}

	@Test
	public void stampRulesRejectWhatTheyMust() throws Exception {
		platformInit("key-unknown");
		stampInit();
		// Without a registered app, a full press is answered with ES05; this answer, unlike the
		// init errors, ends with a semicolon.
		assertEquals("javascript:onStampError('ES05','');", press(5, 20));
		platformInit(KEY);
		// Stamp init must run after this call for pattern type "3" to reach the SDK.
		server.patterns(KEY, "3");
		stampInit();

		// Two fingers are fewer than the three in tchDtectDotCnt, so nothing is loaded.
		assertEquals(null, press(2, 20));
		// With 1 ms between fingers the press is rejected with ES06 and the server's expoMsg.
		assertEquals("javascript:onStampError('ES06','스탬프를 다시 찍어 주세요.');", press(5, 1));
		assertTrue(press(5, 20).startsWith("javascript:onStamp('"));
		// The same press right after an accepted one is expected to end in ES07.
		assertEquals("javascript:onStampError('ES07','');", press(5, 20));

		// While stamping is disabled, a full press loads nothing at all.
		web.echossDisableStamp(true);
		assertEquals(null, press(5, 20));
		web.echossDisableStamp(false);
		// With no active network, a press gets ES01.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		assertEquals("javascript:onStampError('ES01','');", press(5, 20));
	}
}
