package com.bramevia.happykoong.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.bramevia.happykoong.ESLog;
import com.bramevia.happykoong.R;

public class WebViewActivity extends Activity {
	/** True while an auth web view is open; only then does RedirectActivity pass on a success link. */
	static boolean authOpen = false;
	/**
	 * Set to this at the end of onCreate; the inner client reads the intent and sets the result
	 * through it.
	 */
	private Activity hostActivity = null;
	private ImageView closeButton = null;
	private WebView webView = null;

    /**
     * Same splitting as in RedirectActivity: the text after the first ? split on &, with no
     * key=value parsing.
     */
    private String[] splitQueryValues(String param) {
        String paramValue = param.substring(param.indexOf("?") + 1);

        String[] paramValueArray = paramValue.split("&");

        return paramValueArray;
    }


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);
		
		closeButton = this.findViewById(R.id.closeBtn);
		closeButton.setBackgroundResource(R.drawable.btn_back);
		// Closing this way sets no result, so the caller gets a null intent and its default result
		// handling.
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		webView = this.findViewById(R.id.authWebView);
		webView.setScrollbarFadingEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setVerticalScrollBarEnabled(false);
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.setVerticalScrollbarOverlay(false);
		webView.setWebViewClient(new WebViewWebClient());

		WebSettings mWebSettings = webView.getSettings();
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setAllowFileAccess(true);
		mWebSettings.setAllowContentAccess(true);
		mWebSettings.setAllowUniversalAccessFromFileURLs(true);
		mWebSettings.setAllowFileAccessFromFileURLs(true);
		mWebSettings.setAppCacheEnabled(true);
		mWebSettings.setDomStorageEnabled(true);
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setSupportZoom(false);
		mWebSettings.setBuiltInZoomControls(false);
		mWebSettings.setLoadsImagesAutomatically(true);
		mWebSettings.setUseWideViewPort(true);
		// Loads skip the cache, and onPageFinished also clears it after each page.
		mWebSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.setDrawingCacheEnabled(true);
		webView.setAlwaysDrawnWithCacheEnabled(true);
		webView.setAnimationCacheEnabled(true);
		webView.setDrawingCacheQuality(WebView.DRAWING_CACHE_QUALITY_LOW);
		// Same dialogs as StampActivity, so the page's alert() and confirm() wait for the user's
		// answer.
		webView.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog alertDialog = new AlertDialog.Builder(WebViewActivity.this).create();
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
				AlertDialog alertDialog = new AlertDialog.Builder(WebViewActivity.this).create();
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

		webView.requestFocus(View.FOCUS_DOWN);
		
		Intent intent = getIntent();
		String strUrl = intent.getStringExtra("strUrl");

        Log.e("<>strUrl",strUrl);
		Log.e("<>~~~","asd");

        webView.loadUrl(strUrl);
		hostActivity = this;
		// Static, so it is shared by every instance; destroying any one instance clears it.
		authOpen = true;
	}

	@Override
	protected void onDestroy() {
		authOpen = false;
		super.onDestroy();
	}

	public class WebViewWebClient extends WebViewClient {
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

            // Clears the WebView resource cache, disk files included, after every finished page.
            view.clearCache(true);
        }

		@SuppressLint("DefaultLocale")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself. happykoongweb links
			// other than success and fail fall through to the default decision at the end.
			if (url.startsWith("happykoongweb://")) {
                // The scheme is stripped and the rest is lowercased before matching, so the
                // returned success values are lowercase too.
                String cmd = url.replaceFirst("happykoongweb://","").toLowerCase();
                ESLog.d("WebViewActivity URL : " + cmd);

                if (cmd.startsWith("success")) {
                    // Expects at least four values after ?, taken in order as name, birth, gender
                    // and phone.
                    String[] param = splitQueryValues(cmd.toString());

                    // The launching intent is reused as the result, so it also still carries its
                    // own extras such as strUrl.
                    Intent rsvIntent = hostActivity.getIntent();
                    rsvIntent.putExtra("stampReturnType", "authsuccess");
                    rsvIntent.putExtra("name", param[0]);
                    rsvIntent.putExtra("birth", param[1]);
                    rsvIntent.putExtra("gender", param[2]);
                    rsvIntent.putExtra("phone", param[3]);

					hostActivity.setResult(Activity.RESULT_OK, rsvIntent);
					// finish() belongs to the enclosing activity, and finishing it delivers this
					// result to the caller's onActivityResult.
					finish();
					return true;
				} else if (cmd.startsWith("fail")) {
					new AlertDialog.Builder(WebViewActivity.this)
							.setTitle("휴대폰 본인 인증")
							.setMessage("본인 인증에 실패하였습니다.")
							.setCancelable(false)
							.setPositiveButton("확인", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									finish();
									return;
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert)
							.show();
							// Returns at once while the dialog stays up. The dialog cannot be
							// cancelled, so the activity finishes only when its button is pressed.
							return true;
				}
			} else if (url.startsWith("intent://")) {
				try {
					// A malformed link (URISyntaxException) or no matching activity
					// (ActivityNotFoundException) is caught and printed, and the URL is still
					// consumed by returning true.
					Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
					// A link may only open what a browser may: no named component or selector.
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					intent.setComponent(null);
					intent.setSelector(null);

					hostActivity.startActivity(intent);
				} catch(Exception e) {
					e.printStackTrace();
				}
				return true;
			}
			// All other URLs get the default WebViewClient decision, so the WebView loads them
			// itself.
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

}
