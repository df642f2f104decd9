/*
 * Robolectric tests of AppDataManager's device and network data and its page-stack cleanup, plus
 * CommonUtil's download, location, unit and timer helpers. Each test runs on a freshly reset
 * manager that has a context.
 */
package com.bramevia.happykoong.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bramevia.happykoong.AppTestSupport;
import com.bramevia.happykoong.activity.StampActivity;
import com.bramevia.happykoong.util.CommonUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Device, app and page-stack data, and the utilities. */
@RunWith(RobolectricTestRunner.class)
public class AppDataManagerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private AppDataManager manager;

	@Before
	public void started() throws Exception {
		AppTestSupport.startedProcess();
		manager = AppDataManager.getInstance();
	}

	@Test
	public void deviceIdStaysTheSameAndTheSharedAndroidIdFallsBackToTheTelephonyId() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		String id = manager.getDeviceId(app);
		// The device id is a name-based UUID built from the ANDROID_ID bytes.
		assertEquals(UUID.nameUUIDFromBytes("a1b2c3d4".getBytes()).toString(), id);
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "ffff0000");
		// Once made, the id is kept, so a changed ANDROID_ID still returns the same id.
		assertEquals(id, manager.getDeviceId(app));

		// Clearing the stored id forces the next call to derive a new one.
		app.getSharedPreferences("device_id.xml", 0).edit().clear().commit();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		// With this ANDROID_ID value and the phone-state permission granted, the id is built from
		// the telephony device id instead.
		assertEquals(UUID.nameUUIDFromBytes("356938035643809".getBytes()).toString(), manager.getDeviceId(app));
	}

	@Test
	public void appAndNetworkDataComeFromThePackageAndTheOperator() {
		// Taken from the test package's version name.
		assertEquals("1.0.0", manager.getAppVersion(app));
		// With no operator set, the MCC is empty.
		assertEquals("", manager.getMcc(app));
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		// Operator 45005 splits into MCC 450, the first three digits, and MNC 05, the rest.
		shadowOf(telephony).setNetworkOperator("45005");
		// The line number is returned trimmed.
		shadowOf(telephony).setLine1Number(" 01012345678 ");
		assertEquals("450", manager.getMcc(app));
		assertEquals("05", manager.getMnc(app));
		assertEquals("01012345678", manager.getPhoneNumber());
	}

	/**
	 * Each page runs to resumed and registers itself as page<i>.html.
	 */
	private List<StampActivity> openPages(int count) {
		List<StampActivity> pages = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			pages.add(Robolectric.buildActivity(StampActivity.class, new Intent().putExtra("loadUrl", "page" + i + ".html")).setup().get());
		}
		return pages;
	}

	@Test
	public void cleaningTheStacksFinishesThePagesItDrops() {
		List<StampActivity> pages = openPages(5);
		// cleanView keeps only the first and last pages: with five open, pages 1 to 3 finish and
		// the stack holds page0 below page4.
		manager.cleanView();
		assertEquals(2, manager.getPageLength());
		assertTrue(pages.get(1).isFinishing() && pages.get(2).isFinishing() && pages.get(3).isFinishing());
		assertFalse(pages.get(0).isFinishing());
		assertSame(AppTestSupport.viewOf(pages.get(0)), manager.getPrevView());
		assertTrue(manager.lastPageInfo().startsWith("page4.html_"));

		// cleanActivity then keeps only the top page: page0 finishes, page4 is alone, and there is
		// no view below it.
		manager.cleanActivity();
		assertEquals(1, manager.getPageLength());
		assertTrue(pages.get(0).isFinishing());
		assertSame(pages.get(4), manager.getCurrentActivity());
		assertSame(AppTestSupport.viewOf(pages.get(4)), manager.getCurrentView());
		assertNull(manager.getPrevView());
	}

	@Test
	public void utilitiesDownloadFindTheLocationAndRunTimers() throws Exception {
		File source = new File(app.getCacheDir(), "notice.txt");
		try (FileWriter writer = new FileWriter(source)) {
			writer.write("hello");
		}
		File target = new File(app.getFilesDir(), "notice.txt");
		// Any URL the connection can open works, here a file URI; hello writes 5 bytes.
		assertTrue(CommonUtil.downloadFromUrl(app, source.toURI().toString(), target.getPath()));
		assertEquals(5, target.length());
		// A missing source returns false instead of throwing.
		assertFalse(CommonUtil.downloadFromUrl(app, "file:///missing/notice.txt", target.getPath()));

		LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		// Location counts as enabled when either the GPS or the network provider is on.
		assertFalse(CommonUtil.isLocationEnabled(app));
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		assertTrue(CommonUtil.isLocationEnabled(app));

		// dp to px rounds half up, so 48 dp at density 1.5 gives 72.5 truncated to 72.
		assertEquals((int) (48 * app.getResources().getDisplayMetrics().density + 0.5f), CommonUtil.PixelFromDP(app, 48));

		StampActivity page = openPages(1).get(0);
		AtomicInteger ticks = new AtomicInteger();
		// Runs the callback once on the UI thread after 50 ms.
		CommonUtil.timer_once_uithread(page, ticks::incrementAndGet, 50);
		Thread.sleep(300);
		// The timer fires on its own thread and posts to the main looper, so the count stays 0
		// until idle runs the callback.
		assertEquals(0, ticks.get());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ticks.get());
	}
}
