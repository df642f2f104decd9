/*
 * Keeps app-wide state in one lazily created singleton: an in-memory key/value map, values
 * persisted in the "SaveData2" SharedPreferences, cached telephony values (phone number, MCC,
 * MNC), a stable device id and the last location. It also tracks page navigation as four parallel
 * stacks (page keys, activities, views, animation names). Callers push and pop each stack
 * separately, so they must push and pop all four together to keep them aligned. Telephony and
 * preference methods use the context stored by setContext or getInstance(Context), so that context
 * must be set first. copyAllAssetFiles mirrors the "webApp" asset tree into the app's files
 * directory.
 */
package com.bramevia.happykoong.manager;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.provider.Settings.Secure;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import com.bramevia.happykoong.ESLog;
import com.bramevia.happykoong.activity.StampActivity;
import com.bramevia.happykoong.ui.StampView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

@SuppressLint("DefaultLocale")
public class AppDataManager {
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
	 * to other threads.
	 */
	private static volatile AppDataManager instance = null;

	private Context context = null;

	private String prefix = "";

	/**
	 * Holds the values for putData and getData. Unlike saveData and loadData, these values are not
	 * persisted and are lost when the process ends.
	 */
	HashMap<String, String> data = null;

	private String phoneNumber = "";
	
	Location location = null; 
	
	/**
	 * Cached per process. These stay empty until a network operator string is available, so the
	 * lookup is retried on each call until then.
	 */
	private String mnc = "";
	private String mcc = "";

	/**
	 * pageInfos, activities, views and animations are handled as parallel stacks: entry i of each belongs
	 * to the same page, and the last entry is the current one.
	 */
	private ArrayList<String> pageInfos = null;
	private ArrayList<StampActivity> activities = null;
	private ArrayList<StampView> views = null;
	private ArrayList<String> animations = null;
	
	/**
	 * Set by copyFileOrDir before it calls copyFile, which reads from it, so copyFile cannot run
	 * before that.
	 */
	AssetManager assetManager = null;
	
	public AppDataManager() {
		pageInfos = new ArrayList<String>();
		activities = new ArrayList<StampActivity>();
		views = new ArrayList<StampView>();
		animations = new ArrayList<String>();
		this.data = new HashMap<String, String>();
	}

	/**
	 * Finishes and drops every page except the top one. Each pass removes index 0: with 4 entries
	 * the loop runs 3 times and only the former last entry remains. With fewer than 2 entries
	 * nothing changes. All four stacks must hold at least as many entries as activities.
	 */
	public void cleanActivity() {
		int length = activities.size();
		if(length < 2) return;
		for(int i = 0; i < length - 1; ++i) {
			activities.get(0).finish();
			pageInfos.remove(0);
			animations.remove(0);
			activities.remove(0);
			views.remove(0);
		}
	}

	/**
	 * Finishes and drops the pages between the bottom and the top, keeping both. Each pass removes
	 * index 1: with 5 entries the loop runs 3 times and leaves 2. With fewer than 3 entries
	 * nothing changes.
	 */
	public void cleanView() {
		int length = activities.size();
		ESLog.d("" + length);
		if(length < 3) return;
		for(int i = 1; i < length - 1; ++i) {
			activities.get(1).finish();
			pageInfos.remove(1);
			animations.remove(1);
			activities.remove(1);
			views.remove(1);
		}
	}

	/**
	 * Copies one asset to the same relative path under the files directory, 1 KB at a time. The
	 * try-with-resources closes both streams even when a read or write throws, and the exception
	 * passes to the caller.
	 */
	private void copyFile(Context con, String fileName) throws IOException {
		String newFileName = con.getFilesDir() + "/" + fileName;
		ESLog.i("copyFile : " + fileName + " -> " + newFileName);
		try (InputStream in = assetManager.open(fileName);
				OutputStream out = new FileOutputStream(newFileName)) {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			out.flush();
		}
	}

	/**
	 * AssetManager.list returns an empty array for a plain file, so an empty result is copied as a
	 * file. Otherwise the directory is created before its children are copied into it. False if
	 * any file failed to copy.
	 */
	private boolean copyFileOrDir(Context context, String path) {
		ESLog.i("copyFileOrDir : " + path);
		assetManager = context.getAssets();
		String resource[];
		boolean copied = true;
		try {
			resource = assetManager.list(path);
			if (resource.length == 0) {
				copyFile(context, path);
			} else {
				String fullPath = context.getFilesDir() + "/" + path;
				File dir = new File(fullPath);
				if (!dir.exists()) {
					ESLog.i("make Directory : " + dir);
					dir.mkdirs();
				}
				for (int i = 0; i < resource.length; i++) {
					// The &= keeps copying the remaining children after a failure while still
					// making the overall result false.
					copied &= copyFileOrDir(context, path + "/" + resource[i]);
				}
			}

			return copied;
		} catch (IOException e) {
			ESLog.e("I/O Exception", e);
		} catch (Exception e) {
			ESLog.e("Unknown Exception", e);
		}

		return false;
	}

	/**
	 * Returns true only if every file under the "webApp" asset folder was copied into
	 * files/webApp.
	 */
	public boolean copyAllAssetFiles(Context context) {
		ESLog.d("Copy All Asset Resources");
		return copyFileOrDir(context, "webApp");
	}

	/**
	 * Cached in the in-memory map under "appVersion"; the first call reads versionName from the
	 * package manager. If that lookup throws, "" is returned and nothing is cached, so the next
	 * call tries again.
	 */
	public String getAppVersion(Context con) {
		String version = "";
		try {
			version = getData("appVersion", "");
			if(!version.equals("")) {
				return version;
			}
			PackageInfo packageInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0); 
			version = packageInfo.versionName.toString();	
			putData("appVersion", version);
		} catch (Exception e) {
			e.printStackTrace();
			return version;
		}
		return version;		
	}

	public StampActivity getCurrentActivity() {
		int length = activities.size() - 1;
		if(length < 0) return null;
		return activities.get(length);
	}
	
	public StampView getCurrentView() {
		int length = views.size() - 1;
		if(length < 0) return null;
		return views.get(length);
	}

	public String getData(String key) {
		return data.get(key);
	}

	/**
	 * Treats an empty stored string the same as a missing key: with "a" mapped to "", getData("a",
	 * "x") returns "x".
	 */
	public String getData(String key, String defaultValue) {
		String data = this.data.get(key);
		if(data == null || data.equals("")) {
			data = defaultValue;
		}
		return data;
	}
	
	/**
	 * Returns the same id on every call once one is stored in the "device_id.xml" preferences. The
	 * first call derives a name-based UUID from ANDROID_ID, or from the telephony device id when
	 * ANDROID_ID is unusable, and otherwise falls back to a random UUID. That value is then
	 * committed, so later calls read it back.
	 */
	public String getDeviceId(Context con) {
		SharedPreferences preferences = con.getSharedPreferences("device_id.xml", 0);
		
		UUID deviceUuid = null;
		
		String id = preferences.getString("device_id", null);
		
		if( id != null ) {
			deviceUuid = UUID.fromString(id);
		} else {
			String androidId = Secure.getString(con.getContentResolver(), Secure.ANDROID_ID);
			
			try {
				// When ANDROID_ID is missing or equals this fixed value, the telephony device id is
				// used if the permission is granted, and a random UUID otherwise.
				if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
					deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				} else {
					if (ContextCompat.checkSelfPermission(con,
							Manifest.permission.READ_PHONE_STATE)
							== PackageManager.PERMISSION_GRANTED) {
						TelephonyManager telephonyManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
						String deviceId = telephonyManager.getDeviceId();
						deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
					} else {
						deviceUuid = UUID.randomUUID();
					}
				}
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			
			// Write the value out to the prefs file
			preferences.edit().putString("device_id", deviceUuid.toString()).commit();
			
		}
		
		return deviceUuid.toString(); 
	}
	
	/**
	 * The unsynchronized null test avoids locking once the instance exists. The second test inside
	 * the lock keeps two threads from both creating one.
	 */
	public static AppDataManager getInstance() {
		if (instance == null) {
			synchronized(AppDataManager.class) {
				if (instance == null)
					instance = new AppDataManager();
			}
		}
		return instance;
	}

	/**
	 * The context is applied only when this call creates the instance. If the instance already
	 * exists the argument is ignored, and setContext must be used instead.
	 */
	public static AppDataManager getInstance(Context context) {
		if (instance == null) {
			synchronized(AppDataManager.class) {
				if (instance == null) {
					instance = new AppDataManager();
					instance.setContext(context);
				}
			}
		}
		return instance;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * The network operator string is the MCC followed by the MNC, so "45005" gives MCC "450" here
	 * and MNC "05" in getMnc. The lookup uses the stored context, and an empty result is not
	 * cached.
	 */
	public String getMcc(Context con) {
		if(mcc.equals("")) {
			TelephonyManager mTelephony;
			mTelephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephony == null) return "";
			
			String mMccMnc = mTelephony.getNetworkOperator();
			if(mMccMnc == null || mMccMnc.equals("")) return "";
			
			mcc = mMccMnc.substring(0, 3); 			
		}
		return mcc;
	}

	public String getMnc(Context con) {
		if(mnc.equals("")) {
			TelephonyManager mTelephony;
			mTelephony = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			if (mTelephony == null) return "";

			String mMccMnc = mTelephony.getNetworkOperator();
			if(mMccMnc == null || mMccMnc.equals("")) return "";
			
			mnc = mMccMnc.substring(3);	
		}
		
		return mnc;
	}

	public int getPageLength() {
		return pageInfos.size();
	}

	/**
	 * Cached once non-empty. A null line number leaves "", and the lookup repeats on the next
	 * call; it uses the stored context.
	 */
	public String getPhoneNumber() {
		if (phoneNumber.equals("")) {
			TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager == null)
				return phoneNumber;
			
			if(telephonyManager.getLine1Number() != null) {
				phoneNumber = telephonyManager.getLine1Number().trim();
			}
		}
		return phoneNumber;
	}

	public String getPrefix() {
		return prefix;
	}

	/**
	 * Returns the second entry from the top of the view stack, or null when there are fewer than
	 * two views.
	 */
	public StampView getPrevView() {
		int length = views.size() - 2;
		if(length < 0) return null;
		return views.get(length);
	}

	/**
	 * Compares against the same keyword + "_" + guid form that pushPageInfo stores, so ("main",
	 * "7") matches an entry "main_7". Returns false when the stack is empty.
	 */
	public boolean isEqualsWithLastPageInfo(String keyword, String guid) {
		int length = pageInfos.size() - 1;
		if(length < 0) return false;
		return pageInfos.get(length).equals(keyword + "_" + guid);
	}
	
	public String lastPageInfo() {
		int length = pageInfos.size() - 1;
		if(length < 0) return "";
		return pageInfos.get(length);
	}

	/**
	 * Reads from the private "SaveData2" preferences that saveData writes. Without a context it
	 * returns "" rather than throwing.
	 */
	public String loadData(String key) {
		if(context == null) {
			ESLog.d("loadData() -- context is null -- return empty string");
			return "";
		}
		SharedPreferences preferences = context.getSharedPreferences("SaveData2",
				Activity.MODE_PRIVATE);
		return preferences.getString(key, "");
	}

	public String loadData(String key, String defaultValue) {
		if(context == null) {
			ESLog.d("loadData() -- context is null -- return " + defaultValue);
			return defaultValue;
		}
		SharedPreferences preferences = context.getSharedPreferences("SaveData2",
				Activity.MODE_PRIVATE);
		return preferences.getString(key, defaultValue);
	}

	/**
	 * Pops only the activity stack. The matching page key, view and animation must be popped with
	 * their own methods to keep the stacks aligned.
	 */
	public StampActivity popActivity() {
		int length = activities.size() - 1;
		if(length < 0) return null;
		StampActivity activity = activities.get(length);
		activities.remove(length);
		return activity;
	}
	
	public String popAnimation() {
		int length = animations.size() - 1;
		if(length < 0) return null;
		String animation = animations.get(length);
		animations.remove(length);
		return animation;
	}

	public void popPageInfo() {
		int length = pageInfos.size() - 1;
		if(length < 0) return;
		pageInfos.remove(length);
	}

	public StampView popView() {
		int length = views.size() - 1;
		if(length < 0) return null;
		StampView view = views.get(length);
		views.remove(length);
		return view;
	}

	public void pushActivity(StampActivity activity) {
		activities.add(activity);
	}

	public void pushAnimation(String animation) {
		animations.add(animation);
	}

	public void pushPageInfo(String keyword, String guid) {
		pageInfos.add(keyword + "_" + guid);
	}

	public void pushView(StampView view) {
		views.add(view);
	}
	
	/**
	 * Null values are accepted; getData(key, default) then returns the default.
	 */
	public void putData(String key, String data) {
		this.data.put(key, data);
	}

	/**
	 * commit writes synchronously on the calling thread. Without a context the value is dropped.
	 */
	public void saveData(String key, String value) {
		if(context == null) {
			ESLog.d("saveData() -- context is null");
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("SaveData2",
				Activity.MODE_PRIVATE);
		Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void setContext(Context context) {
		this.context = context;
	}	
	
	public void setLocation (Location location) {
		this.location = location;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
}
