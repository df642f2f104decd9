/*
 * Hosts a StampView web page as a full activity and is the base of PushActivity and
 * RedirectActivity. onCreate builds the view, hands it params and animationType from the launching
 * intent and installs dialogs for JavaScript alert and confirm, while onStart loads the loadUrl
 * page once. onPause marks the page for refresh on the next resume and detaches this activity from
 * ActiveMessageHandler, and onResume reattaches it. Child activities report back through
 * onActivityResult as JavaScript calls or page loads, and onDestroy deletes the app cache
 * directory.
 */
package com.bramevia.happykoong.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.bramevia.happykoong.ESLog;
import com.bramevia.happykoong.R;
import com.bramevia.happykoong.ui.StampView;
import com.bramevia.happykoong.util.ActiveMessageHandler;
import com.bramevia.happykoong.util.BadgeUtils;

import java.io.File;

import org.json.JSONObject;

public class StampActivity extends Activity {

	/**
	 * Set in onPause and cleared in onResume, so coming back to the activity calls refresh() while
	 * the very first resume does not.
	 */
	protected boolean needRefresh = false;
	/**
	 * Makes onStart load pageUrl only once rather than on every restart.
	 */
	private boolean pageLoaded = false;
	protected String pageUrl = null;
	protected StampView stampView = null;
	/**
	 * Extra keys a child activity puts in its result intent; onActivityResult only acts when
	 * STAMP_RETURN_TYPE is present.
	 */
	public static final String STAMP_RETURN_TYPE = "stampReturnType";
	public static final String STAMP_RETURN_URL = "stampReturnUrl";	
	public static final String STAMP_RETURN_PARAM = "stampReturnParam";
	public static final String STAMP_RETURN_ANIMATION = "stampReturnAnimation";	
	public static final int DISMISS_STAMP_ACTIVITY = 2000; 

	/**
	 * Quotes and escapes a value as a JSON string literal so it stays one JavaScript argument;
	 * null becomes the text null in quotes.
	 */
	private static String jsString(String value) {
		return JSONObject.quote(String.valueOf(value));
	}

	/**
	 * Deletes the cache directory and everything under it; any exception is swallowed so the
	 * caller never sees a failure.
	 */
	public static void trimCache(Context context) {
		try {
			ESLog.d("01");

			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) {
				ESLog.d("02");
				deleteDir(dir);
			}

		} catch (Exception e) {
		}
	}

	/**
	 * Deletes depth first, children before their parent; the first entry that cannot be deleted
	 * stops the walk and returns false, leaving the rest. For a plain file the loop is skipped and
	 * only delete() runs.
	 */
	public static boolean deleteDir(File dir) {
		ESLog.d("03");

		if (dir != null && dir.isDirectory()) {
			ESLog.d("04");

			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				ESLog.d("children: " + i);
				boolean success = deleteDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}

		return dir.delete();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with no return type, including a null intent from a child that set no result,
		// get the default handling.
		if (data == null || !data.hasExtra(STAMP_RETURN_TYPE)) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		
		String returnType = data.getStringExtra(STAMP_RETURN_TYPE);
		
		// authsuccess calls the page's authSuccess, reload loads the returned URL, and any other
		// type shows store_home.html with the returned param and animation.
		if (returnType.equals("authsuccess")) {
			String name = data.getStringExtra("name");
			String birth = data.getStringExtra("birth");
			String gender = data.getStringExtra("gender");
			String phone = data.getStringExtra("phone");

			stampView._webView.loadUrl("javascript:authSuccess(" + jsString(name) + ", " + jsString(birth) + ", " + jsString(gender) + ", " + jsString(phone) + ");");
			
		} else if (returnType.equals("reload")) {
			String url = data.getStringExtra(STAMP_RETURN_URL);
			stampView.loadUrl(url);
			
		} else {
			String param = data.getStringExtra(STAMP_RETURN_PARAM);
			String animation = data.getStringExtra(STAMP_RETURN_ANIMATION);
			stampView.showPage("store_home.html", param, animation);
		}

	}

	@Override
	public void onBackPressed() {
		// Back navigation goes to the StampView; the activity is not finished here.
		stampView.onPrev();
	}

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		IntentFilter filter = new IntentFilter();
		filter.addAction("finish_application");

		if (stampView == null) {
			stampView = new StampView(this);
		}

		stampView.setActivityClass(StampActivity.class);
		stampView.setActivity(this);
		stampView.setClickable(true);
		stampView.setFocusable(true);

		Intent intent = getIntent();
		
		pageUrl = intent.getStringExtra("loadUrl");
		String params = intent.getStringExtra("params");
		String animation = intent.getStringExtra("animationType");
		// Params and animation go to the view now, but the URL is only stored and is loaded in
		// onStart.
		stampView.setParams(params);
		stampView.setAnimation(animation);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING);
		setContentView(stampView);
		stampView.requestFocus(View.FOCUS_DOWN);
		stampView._webView.requestFocus(View.FOCUS_DOWN);

		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		boolean locked_state = km.inKeyguardRestrictedInputMode();

		// If the device is locked when the activity is created, the window asks to dismiss the
		// keyguard so the page can be seen.
		if (locked_state) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		}
		ESLog.d("StampActivity onCreate();");
		stampView.setBackgroundColor(Color.TRANSPARENT);
		stampView._webView.setBackgroundColor(Color.TRANSPARENT);
		stampView._webView.setWebChromeClient(new WebChromeClient() {
																		
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {

				AlertDialog alertDialog = new AlertDialog.Builder(StampActivity.this).create();
                alertDialog.setTitle(getString(R.string.txt_wrd_alarm));
                alertDialog.setMessage(message);
                alertDialog.setCancelable(true);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txt_wrd_confirm),
                                new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();

                                                dialog.dismiss();
                                        }
                                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                result.cancel();
                        }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();

                return true;
			}		
			
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {

				AlertDialog alertDialog = new AlertDialog.Builder(StampActivity.this).create();
                alertDialog.setTitle(getString(R.string.txt_wrd_alarm));
                alertDialog.setMessage(message);
                alertDialog.setCancelable(true);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.txt_wrd_confirm),
                                new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                                result.confirm();

                                                dialog.dismiss();
                                        }
                                });
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.txt_wrd_cancel), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                                result.cancel();

                                                dialog.dismiss();
                                        }
                                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                                result.cancel();
                        }
                });
                alertDialog.setIcon(android.R.drawable.ic_dialog_info);
                alertDialog.show();

                return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		try {
			trimCache(this);


		} catch (Exception e) {
			e.printStackTrace();
		}
		
		stampView.onFinish();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		ESLog.d("onPause()");
		needRefresh = true;
		super.onPause();
		// Together with onResume, this keeps the handler pointing at this activity only between
		// resume and pause.
		ActiveMessageHandler.instance(this).setActivity(null);
	}

	public void onPushMessage(Message msg) {
		JSONObject json = (JSONObject)msg.obj;
		// msg.obj must hold a JSONObject, or the cast throws ClassCastException.
		stampView.onPush(json);
	}

	@Override
	protected void onResume() {
		super.onResume();
		BadgeUtils.clearBadge(this);
		stampView._webView.requestFocus(View.FOCUS_DOWN);

		if (needRefresh) {
			ESLog.d("refresh()");
			stampView.refresh();
		}
		needRefresh = false;
		ActiveMessageHandler.instance(this).setActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ESLog.d("onStart() : " + (pageUrl == null ? "none" : pageUrl));
		
		if (pageUrl != null && !pageLoaded) {
			// Loaded here rather than in onCreate, so the view's params and animation are already
			// set.
			stampView.loadUrl(pageUrl);
			pageLoaded = true;
		}
	}

}
