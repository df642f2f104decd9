/*
 * Robolectric test of the launcher start. The assets are copied into files/webApp, and index.html
 * loads with the intro image over the page view until the display time passes. After a customer
 * number is saved, a fresh process opens main.html.
 */
package com.bramevia.happykoong.activity;

import static com.bramevia.happykoong.AppTestSupport.lastLoaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;


import com.bramevia.happykoong.AppTestSupport;
import com.bramevia.happykoong.manager.AppDataManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start, as the launcher opens it; README's start command runs this class. */
@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void newProcess() throws Exception {
		AppTestSupport.newProcess();
	}

	private StampActivity launch() {
		// Uses the manifest's launcher intent, so the test opens the start the same way the
		// launcher does.
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		StampActivity activity = (StampActivity) Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
		// Printing what loaded lets a run from the command line show which page started.
		System.out.println("Started " + activity.getClass().getSimpleName() + " showing " + lastLoaded(activity.stampView._webView));
		return activity;
	}

	@Test
	public void launcherOpensIndexUnderTheIntroImageUntilACustomerIsSaved() throws Exception {
		StampActivity activity = launch();

		File index = new File(context.getFilesDir(), "webApp/index.html");
		assertTrue(index.exists());
		// The start loads the copied file, not the asset URL that StampActivity pages load.
		assertEquals("file://" + index, lastLoaded(activity.stampView._webView));
		assertEquals(1, AppDataManager.getInstance().getPageLength());
		// There are two children while the intro is up, the web view and the intro image, and one
		// after it is dismissed.
		assertEquals(2, activity.stampView.getChildCount());
		// Longer than the 2000 ms display time; the dismissal is posted to the main looper, so the
		// count drops only after idle runs it.
		Thread.sleep(2300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.stampView.getChildCount());

		// saveData outlives the singleton reset that follows, so the next launch sees the customer
		// number.
		AppDataManager.getInstance().saveData("custNo", "C0001");
		AppTestSupport.newProcess();
		assertTrue(lastLoaded(launch().stampView._webView).endsWith("/webApp/main.html"));
	}
}
