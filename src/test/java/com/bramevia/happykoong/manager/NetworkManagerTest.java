/*
 * Checks how NetworkManager.requestData reports to its OnDataListener, calling it against a
 * StandInServer that is started on a free port before each test and stopped after it. The request
 * helper records each callback's two strings in a list and waits until that list is filled. The
 * success test expects the sent form fields back in the result, and trxCd and func present only
 * when trxCd and function were sent. An empty form should give the server's E501 code and message,
 * while an unknown path, a null URL and a missing active network should each give A001.
 */
package com.bramevia.happykoong.manager;

import static com.bramevia.happykoong.AppTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/** The app server request, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class NetworkManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private StandInServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick any free port, so every test gets its own; url() then reads
		// the port actually bound.
		server = new StandInServer(0);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** What the listener was told: "success" and the result, or the error code and message. */
	private List<String> request(String url, Map<String, String> params) throws Exception {
		// The list stays empty until one of the two callbacks runs, and the wait below relies on
		// that.
		List<String> told = new ArrayList<>();
		NetworkManager.getInstance().requestData(app, url, params, new NetworkManager.OnDataListener() {
			@Override
			public void onSuccess(JSONObject result) {
				told.add("success");
				told.add(result.toString());
			}

			@Override
			public void onError(String code, String message) {
				told.add(code);
				told.add(message);
			}
		});
		// The listener can be called after requestData has returned, so the helper blocks until a
		// callback has added its two entries.
		await(() -> !told.isEmpty());
		return told;
	}

	@Test
	public void answersReachTheListener() throws Exception {
		Map<String, String> params = new HashMap<>();
		// The space and the ampersand test the form encoding: the server splits its body on "&"
		// and URL-decodes each part, so an unencoded "&" would cut the value in two.
		params.put("custNo", "C 01&2");
		List<String> told = request(server.url("/app/request"), params);
		assertEquals("success", told.get(0));
		JSONObject result = new JSONObject(told.get(1));
		assertEquals("C 01&2", result.getString("custNo"));
		assertFalse(result.has("trxCd"));

		params.put("trxCd", "TX100");
		params.put("function", "onCoupon");
		result = new JSONObject(request(server.url("/app/request"), params).get(1));
		assertEquals("TX100", result.getString("trxCd"));
		assertEquals("onCoupon", result.getString("func"));

		// With no fields the body is empty, formFields yields an empty map and the server answers
		// E501.
		told = request(server.url("/app/request"), new HashMap<>());
		assertEquals("E501", told.get(0));
		assertEquals("요청 항목이 없습니다.", told.get(1));
	}

	@Test
	public void noNetworkNoUrlAndHttpFailuresGiveA001() throws Exception {
		// The server answers HTTP 404 for any path it does not know, and the test expects that
		// failure to reach the listener as A001.
		assertEquals("A001", request(server.url("/missing"), new HashMap<>()).get(0));
		assertEquals("A001", request(null, new HashMap<>()).get(0));
		// Clearing the active network should make requestData fail before any request, with
		// ERROR_MSG_NETWORK_NA as the message.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		List<String> told = request(server.url("/app/request"), new HashMap<>());
		assertEquals("A001", told.get(0));
		assertEquals(NetworkManager.ERROR_MSG_NETWORK_NA, told.get(1));
	}
}
