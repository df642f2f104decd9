/*
 * Exposes methods that page JavaScript can call. They show and hide a shared progress dialog, read
 * and write values through AppDataManager, keep string "cookies" in SharedPreferences named after
 * the package, and open a link in another app. Dialog calls are posted to the main thread, so show
 * and hide run in the order the page issued them.
 */
package com.bramevia.happykoong.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.bramevia.happykoong.ESLog;
import com.bramevia.happykoong.manager.AppDataManager;
import com.bramevia.happykoong.ui.ProgressDlg;
import com.norletro.echoss.service.sdk.StampBaseWebView;

public class EchossJSInterface {

	private Context context;
	private SharedPreferences preferences;
	Dialog progressDialog = null;
	// Page scripts call the bridge on a thread of the web view's; the dialog lives on the UI thread.
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/** Instantiate the interface and set the context */
	public EchossJSInterface(Context paramContext, StampBaseWebView wview) {
		this.context = paramContext;
		this.preferences = paramContext.getSharedPreferences(paramContext.getPackageName(), 0);

	
	}
	
	/**
	 * Created lazily and reused by every showLoading until hideLoading clears it.
	 */
	private Dialog getProgressDialog() {
		if (progressDialog == null)
			progressDialog = ProgressDlg.progressDlgImage(context);
		return progressDialog;
	}
	
	@JavascriptInterface
	public void showLoading() {
		ESLog.d("showLoading()");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				getProgressDialog().show();
			}
		});
	}

	@JavascriptInterface
	public void hideLoading() {
		ESLog.d("hideLoading()");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				getProgressDialog().dismiss();
				// Dropping the reference makes the next showLoading build a new dialog; a hide
				// with no earlier show creates one only to dismiss it.
				progressDialog = null;
			}
		});
	}

	@JavascriptInterface
	public String echossLoadData(String paramString) {
		ESLog.d("echossLoadData : " + paramString);
		return AppDataManager.getInstance().loadData(paramString);
	}

	@JavascriptInterface
	public String echossGetData(String paramString) {
		ESLog.d("echossGetData : " + paramString);
		return AppDataManager.getInstance().getData(paramString);
	}

	@JavascriptInterface
	public void echossSaveData(String paramString1, String paramString2) {
		ESLog.d("echossSaveData : " + paramString1 + " -- " + paramString2);
		AppDataManager.getInstance().saveData(paramString1, paramString2);
	}

	@JavascriptInterface
	public void echossPutData(String paramString1, String paramString2) {
		ESLog.d("echossPutData : " + paramString1 + " -- " + paramString2);
		AppDataManager.getInstance().putData(paramString1, paramString2);
	}

	@JavascriptInterface
	public String getCookie(String paramString) {
		ESLog.d("getCookie : " + paramString);
		// A key that was never set yields an empty string.
		return this.preferences.getString(paramString, "");
	}

	@JavascriptInterface
	public void setCookie(String paramString1, String paramString2) {
		ESLog.d("setCookie : " + paramString1 + "-" + paramString2);
		SharedPreferences.Editor localEditor = this.preferences.edit();
		localEditor.putString(paramString1, paramString2);
		// commit writes to disk before returning, on the thread that made the bridge call.
		localEditor.commit();
	}

	@JavascriptInterface
	public void echossOpenLinkExternally(String paramString) {
		ESLog.d("echossOpenLinkExternally : " + paramString);
		
		Uri uri = Uri.parse( paramString );
		// ACTION_VIEW with the parsed URI lets the system choose an app to open the link, outside
		// the web view.
		Intent intent =  new Intent(Intent.ACTION_VIEW, uri );
		context.startActivity( intent );
	}

}
