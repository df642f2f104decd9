/*
 * A thread that POSTs a fixed body to a URL and reports the outcome to a Handler as message codes.
 * A caller builds it with JSON params, or a subclass gives any content type and body, and then
 * calls start(). Each run sends one message, which the Handler's looper delivers.
 */
package com.norletro.echoss.service.sdk.net;

import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Posts a request body on its own thread and replies to the handler: what 1 with the answer as a
 * JSONObject, -1 for an HTTP error status, -2 when the request fails or the answer is not JSON.
 */
public class NetworkThread extends Thread {

	private final String url;
	private final String contentType;
	private final String body;
	private final Handler handler;

	/**
	 * Sends the JSONObject's text as a JSON body; params must not be null, because toString is
	 * called on it here.
	 */
	public NetworkThread(String url, JSONObject params, Handler handler) {
		this(url, "application/json; charset=UTF-8", params.toString(), handler);
	}

	protected NetworkThread(String url, String contentType, String body, Handler handler) {
		this.url = url;
		this.contentType = contentType;
		this.body = body;
		this.handler = handler;
	}

	@Override
	public void run() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Allows 10 s to connect and 10 s per read; a timeout throws and is reported as -2.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			try {
				OutputStream out = conn.getOutputStream();
				out.write(body.getBytes(StandardCharsets.UTF_8));
				out.close();
				// Any status other than 200, including other 2xx codes, reports -1 without reading
				// the body.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					handler.obtainMessage(-1).sendToTarget();
					return;
				}
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int read;
				// Reads the whole answer into memory, 4 KB at a time, before parsing it.
				while ((read = in.read(buffer)) != -1) {
					answer.write(buffer, 0, read);
				}
				in.close();
				// The body must be a single JSON object; an array or non-JSON text throws
				// JSONException and is reported as -2.
				JSONObject json = new JSONObject(new String(answer.toByteArray(), StandardCharsets.UTF_8));
				handler.obtainMessage(1, json).sendToTarget();
			} finally {
				// Runs on every path out of the inner try, including the -1 return.
				conn.disconnect();
			}
		} catch (Exception e) {
			// Catches every exception, including a malformed URL, a refused connection and a parse
			// error.
			handler.obtainMessage(-2).sendToTarget();
		}
	}
}
