/*
 * Launch screen that prepares the shared app data, picks the first page from the saved customer
 * number, and shows the intro image over the page view for a fixed time.
 */
package com.bramevia.happykoong.activity;

import android.os.Bundle;

import com.bramevia.happykoong.manager.AppDataManager;
import com.bramevia.happykoong.util.CommonUtil;

/**
 * The launcher's start: the first page screen, shown under the intro image.
 */
public class IntroActivity extends StampActivity {

	/**
	 * Milliseconds the intro image stays up; IntroActivityTest waits 2300 ms before it checks that
	 * the image is gone.
	 */
	private static final int INTRO_DISPLAY_TIME = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AppDataManager manager = AppDataManager.getInstance();
		manager.setContext(getApplicationContext());
		manager.copyAllAssetFiles(this);
		// An empty saved custNo opens index.html and any other value opens main.html; the test
		// saves C0001 to reach main.html on the next launch.
		pageUrl = manager.loadData("custNo").equals("") ? "index.html" : "main.html";

		CommonUtil.showIntroViewAndAutoDismiss(this, stampView, INTRO_DISPLAY_TIME);
	}
}
