/*
 * Turns a string map into a URL-encoded form body and passes it, with a form content type, to the
 * SDK's posting thread, which sends it and reports back through the handler.
 */
package com.bramevia.happykoong.network;

import android.os.Handler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Posts the params as UTF-8 form fields and replies to the handler as the SDK's NetworkThread
 * does: what 1 with the answer as a JSONObject, -1 for an HTTP error status, -2 for a failure.
 */
public class NetworkThread extends com.norletro.echoss.service.sdk.net.NetworkThread {

	public NetworkThread(String url, Map<String, String> params, Handler handler) {
		super(url, "application/x-www-form-urlencoded; charset=UTF-8", formFields(params), handler);
	}

	/**
	 * Joins key=value pairs with '&' in the map's iteration order, encoding both sides as UTF-8,
	 * so {a: "x y"} becomes a=x+y; an empty map gives an empty body, and a null value is sent as
	 * the text null.
	 */
	private static String formFields(Map<String, String> params) {
		StringBuilder form = new StringBuilder();
		try {
			for (Map.Entry<String, String> field : params.entrySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this only wraps a checked
			// exception that is not expected to occur.
			throw new RuntimeException(e);
		}
		return form.toString();
	}
}
