/*
 * A frame that holds one configured stamp web view plus the bookkeeping for the page it shows. The
 * setters give it its owning activity, the activity class for new pages, params and animation, and
 * all of them must be set before the first loadUrl. That first call pushes the page's url and
 * guid, its activity, its view and its animation onto AppDataManager's stacks, and onFinish pops
 * them only while this page is still on top. Web links and showPage open new activities for
 * result, while onPush and refresh act on this web view in place.
 */
package com.bramevia.happykoong.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.bramevia.happykoong.activity.StampActivity;
import com.bramevia.happykoong.activity.WebViewActivity;
import com.bramevia.happykoong.manager.AppDataManager;
import com.bramevia.happykoong.util.CommonUtil;
import com.bramevia.happykoong.web.EchossJSInterface;
import com.norletro.echoss.service.sdk.StampBaseWebView;

import java.util.UUID;

import org.json.JSONObject;

/**
 * One page of the app: a stamp web view that shows the page and takes part in AppDataManager's
 * page stacks from its first load until onFinish.
 */
public class StampView extends FrameLayout {

	public StampBaseWebView _webView;

	private Class<?> activityClass = null;
	/**
	 * Owning screen; it must be set before any web link or showPage call, because both start
	 * activities through it.
	 */
	private StampActivity activity = null;
	private String params = null;
	private String animation = null;
	private String pageUrl = null;
	/**
	 * Null until the first loadUrl, so it marks whether this view has registered itself; together
	 * with pageUrl it identifies this view's own stack entry at onFinish.
	 */
	private String guid = null;

	public StampView(Context context) {
		super(context);

		_webView = new StampBaseWebView(context);
		WebSettings settings = _webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setAllowFileAccess(true);
		_webView.init(context.getResources().getDisplayMetrics());
		// Exposes EchossJSInterface to page scripts under the name echossContext.
		_webView.addJavascriptInterface(new EchossJSInterface(context, _webView), "echossContext");
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Web links leave this view and open in WebViewActivity for result, using the same
				// request code as showPage; file and other schemes return false and load in place.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					Intent intent = new Intent(getContext(), WebViewActivity.class);
					intent.putExtra("strUrl", url);
					activity.startActivityForResult(intent, StampActivity.DISMISS_STAMP_ACTIVITY);
					return true;
				}
				return false;
			}
		});
		addView(_webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setActivityClass(Class<?> activityClass) {
		this.activityClass = activityClass;
	}

	public void setActivity(StampActivity activity) {
		this.activity = activity;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public void setAnimation(String animation) {
		this.animation = animation;
	}

	/**
	 * Only the first call registers the page; later calls, such as a result's reload to a new URL,
	 * just load, so StampActivityTest sees the page length stay at 1.
	 */
	public void loadUrl(String url) {
		if (guid == null) {
			pageUrl = url;
			guid = UUID.randomUUID().toString();
			AppDataManager manager = AppDataManager.getInstance();
			manager.pushPageInfo(pageUrl, guid);
			manager.pushActivity(activity);
			manager.pushView(this);
			manager.pushAnimation(animation);
			// Puts this page's params in the shared slot that page scripts read through
			// echossGetData("params").
			manager.putData("params", params);
		}
		CommonUtil.loadUrlToWebView(getContext(), _webView, url);
	}

	/**
	 * Starts a new page activity of activityClass, carrying the page, params and animation as
	 * loadUrl, params and animationType extras.
	 */
	public void showPage(String page, String params, String animation) {
		Intent intent = new Intent(activity, activityClass);
		intent.putExtra("loadUrl", page);
		intent.putExtra("params", params);
		intent.putExtra("animationType", animation);
		activity.startActivityForResult(intent, StampActivity.DISMISS_STAMP_ACTIVITY);
	}

	/**
	 * Restores this page's params into the shared slot, which a newer page overwrote, and then
	 * reloads; StampActivityTest sees the first page's params come back after resume.
	 */
	public void refresh() {
		AppDataManager.getInstance().putData("params", params);
		_webView.reload();
	}

	public void onPrev() {
		activity.finish();
	}

	/**
	 * Calls the page's global onPush with the JSON text as an object literal, for example
	 * javascript:onPush({"alertMsg":"..."});.
	 */
	public void onPush(JSONObject json) {
		_webView.loadUrl("javascript:onPush(" + json + ");");
	}

	public void onFinish() {
		AppDataManager manager = AppDataManager.getInstance();
		// Pops only while this page's url and guid are the top entry, so a page that finishes out
		// of order leaves other pages' entries alone; the four stacks pop together so that they
		// stay aligned.
		if (manager.isEqualsWithLastPageInfo(pageUrl, guid)) {
			manager.popPageInfo();
			manager.popActivity();
			manager.popView();
			manager.popAnimation();
		}
	}
}
