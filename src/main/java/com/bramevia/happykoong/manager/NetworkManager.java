/*
 * Sends HTTP requests on a background NetworkThread and delivers the outcome to an OnDataListener
 * through a DataHandler. The thread reports back with a Message whose what is 1 for a JSON reply,
 * or -1 or -2 for a network failure. handleResult accepts the reply only when its "resCd" is
 * "0000" and then passes its "result" object on. Failure codes and messages are kept in static
 * fields that isResultOk sets and handleResult reads right after, so all requests share them.
 */
package com.bramevia.happykoong.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bramevia.happykoong.network.NetworkCheck;
import com.bramevia.happykoong.network.NetworkThread;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http Network 연결 관리 매니저
 */

public class NetworkManager {
	protected final static String ERROR_MSG_NETWORK_NA = "통신상태가 원활하지 않습니다. 네트워크 상태를 확인해 주시기 바랍니다.";
	protected final static String RESULT_CODE_NOMAL = "0000";
	protected final static String ERROR_NETWORK_NA = "A001";
	protected final static String ERROR_NETWORK_HTTP_ERROR = "A001";
	protected final static String ERROR_NETWORK_EXCEPTION = "A001";
	private static volatile NetworkManager instance = null;
	/**
	 * Shared across all requests; isResultOk and requestData set it on failure.
	 */
	private static String resultCode = RESULT_CODE_NOMAL;
	private static String resultMessage = "";
	private NetworkThread thread = null;
	public NetworkManager() {
	}
	/**
	 * A missing "resCd" or "resMsg" makes this return false without touching resultCode or
	 * resultMessage, so the reported error keeps their earlier values.
	 */
	private static boolean isResultOk(JSONObject json) {
		try {
			String resCd = json.getString("resCd");
			String resMsg = json.getString("resMsg");
			if(resCd.equals(RESULT_CODE_NOMAL) == false) {
				resultCode = resCd;
				resultMessage = resMsg;
				return false;
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}
	public static NetworkManager getInstance() {
		if (instance == null) {
			synchronized(NetworkManager.class) {
				if (instance == null)
					instance = new NetworkManager();
			}
		}
		return instance;
	}
	/**
	 * With no listener nothing happens. An exception here, including one thrown by onSuccess or
	 * caused by a missing result or by trxCd arriving without "function", reaches onError.
	 */
	void handleResult(JSONObject json, OnDataListener listener,
                      boolean forwardResult) {
		try {
			if (listener == null)
				return;

			if (isResultOk(json)) {
				JSONObject result = json.getJSONObject("result");
				// When a transaction code is present, it and the "function" value are copied into
				// the result as "trxCd" and "func", so the listener receives them with the data.
				if (json.has("trxCd")) {
					result.put("trxCd", json.getString("trxCd"));
					result.put("func", json.getString("function"));
				}
				listener.onSuccess(result);
			} else {
				listener.onError(resultCode, resultMessage);
			}
		} catch (Exception e) {
			e.printStackTrace();
			listener.onError(ERROR_NETWORK_EXCEPTION, ERROR_MSG_NETWORK_NA);
		}
	}
	/**
	 * Fails at once on the calling thread, without starting a thread, when there is no network or
	 * the url is null. DataHandler uses the no-argument Handler constructor, which binds it to the
	 * calling thread's Looper. This method must therefore be called from a thread that has a
	 * Looper, and the listener runs on that thread.
	 */
	public void requestData(Context context, String url,
                            Map<String, String> params, OnDataListener listener) {
		if (NetworkCheck.isAvailable(context) == false || url == null) {
			resultCode = ERROR_NETWORK_NA;
			resultMessage = ERROR_MSG_NETWORK_NA;
			if (listener != null) {
				listener.onError(ERROR_NETWORK_NA, ERROR_MSG_NETWORK_NA);
			}
			return;
		}
		DataHandler dataHandler = new DataHandler(listener, true);
		thread = new NetworkThread(url, params, dataHandler);
		thread.start();
	}
	public interface OnDataListener {
		public void onSuccess(JSONObject result) throws JSONException;	
		public void onError(String code, String message);
	}
	
	/**
	 * reportErrors decides whether network failures (-1, -2) reach the listener; any other what
	 * value is ignored.
	 */
	public class DataHandler extends Handler {
		OnDataListener listener = null;
		boolean reportErrors = false;
		boolean forwardResult = true;

		public DataHandler(OnDataListener listener, boolean reportErrors) {
			super();
			this.listener = listener;
			this.reportErrors = reportErrors;
			forwardResult = true;
		}

		public DataHandler(OnDataListener listener, boolean reportErrors,
                           boolean forwardResult) {
			super();
			this.listener = listener;
			this.reportErrors = reportErrors;
			this.forwardResult = forwardResult;
		}
		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				handleResult((JSONObject) message.obj, listener,
                        forwardResult);
				break;
			case -1:
			case -2:
				// Network failure codes from NetworkThread
				if (reportErrors == false)
					return;
				if (listener != null) {
					listener.onError(ERROR_NETWORK_HTTP_ERROR, ERROR_MSG_NETWORK_NA);
				}
				break;
			}
		}
	}
}
