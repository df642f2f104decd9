/*
 * Static helpers for the app's screens: dp conversion, file download, a location check, loading
 * web content into a WebView, and timers built on java.util.Timer. Content can come from the
 * network, from a downloaded copy in app storage, or from bundled assets. Every timer helper wraps
 * its Runnable in FlickTimerTask. The UI-thread variants wrap it again so the work is posted
 * through Activity.runOnUiThread, which the intro overlay relies on to remove its view.
 */
package com.bramevia.happykoong.util;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bramevia.happykoong.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CommonUtil {

	public CommonUtil() {
		super();
	}

	public static int PixelFromDP(Context context, int dp) {
		// Adding 0.5 before the int cast rounds to nearest: 10 dp at density 2.625 gives 26.25 +
		// 0.5 = 26.75, truncated to 26.
		return (int) ( dp * context.getResources().getDisplayMetrics().density + 0.5f );
	}

	public static boolean downloadFromUrl(Context context, String paramURL, String fileName) {
		try {
			URL url = new URL(paramURL);
			URLConnection ucon = url.openConnection();
			ucon.connect();
			// The whole response is buffered in memory before the file is opened, so a failed read
			// never creates the file. fileName is used as a path exactly as given.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			try (InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is)) {
				byte[] buffer = new byte[500];
				int current = 0;
				while ((current = bis.read(buffer, 0, buffer.length)) != -1) {
					baos.write(buffer, 0, current);
				}
			}
			try (FileOutputStream fos = new FileOutputStream( fileName )) {
				fos.write(baos.toByteArray());
			}
			System.out.print("aaaa : " +"true");
		} catch (Exception e) {
			e.printStackTrace();		
			return false;
		}
		return true;
	}

	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
		boolean gps_enabled = false;
		boolean network_enabled = false;

		// A provider whose query throws counts as disabled; either provider being on is enough for
		// true.
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}

		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
		}

		if (gps_enabled || network_enabled)
			return true;

		return false;
	}

	/**
	 * Returns true only when a downloaded copy under the app's files directory is loaded; network
	 * URLs, absolute paths and the asset fallback all return false.
	 */
	public static boolean loadUrlToWebView( Context context, WebView wview, String url )
	{
		Map<String, String> headers = new HashMap<String, String>(2);
		headers.put( "Pragma", "no-cache" );
		headers.put( "Cache-Control", "no-cache" );
		
		if ( url.startsWith( "http" ) ) {
			wview.loadUrl(  url, headers );
			return false;
		}
		
		if ( url.startsWith( "/" ) ) {
			wview.loadUrl(  "file://" + url );
			return false;
		}
		
		// A relative name such as "index.html" is tried first as <filesDir>/webApp/index.html,
		// then as assets/webApp/index.html. The no-cache headers go only with network and asset
		// loads.
		String filePath = context.getFilesDir() + "/webApp/" + url;
		String fileUrl = "file://" + filePath;
		
		File file = new File( filePath );
		if ( file.exists() ) {
			wview.loadUrl( fileUrl );
			return true;
		} else {
			wview.loadUrl( "file:///android_asset/webApp/" + url, headers );
			return false;
		}
	}
	
	public static void run_thread(Runnable runnable) {
		new Thread( runnable).start();
	}

	public static void showIntroViewAndAutoDismiss( final Activity activity, final ViewGroup container, int display_time ) {
		
		if ( activity == null || container == null )
			return;

		//-- show first
		final ImageView imageView = new ImageView( activity );
		imageView.setImageResource( R.drawable.intro );
		imageView.setScaleType( ImageView.ScaleType.FIT_XY );
		// Added last and filling the container, the image sits above the existing children until
		// the delayed task removes it on the UI thread.
		container.addView( imageView, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );
		
		//-- delay dismiss
		timer_once_uithread( activity, new Runnable() {
			@Override
			public void run() {
				container.removeView( imageView );
			}
		}, display_time );
	}

	/**
	 * The first run is immediate, then one every ms milliseconds on the timer's own thread, until
	 * the caller cancels the returned Timer.
	 */
	public static Timer timer(final Activity activity, final Runnable run_timer, int ms ) {
		Timer timer = new Timer();
		FlickTimerTask flick = new FlickTimerTask( run_timer );
		timer.schedule(flick, 0, ms );
		return timer;
	}
	
	public static Timer timer(final Runnable run_timer, int ms ) {
		Timer timer = new Timer();
		FlickTimerTask flick = new FlickTimerTask( run_timer );
		timer.schedule(flick, 0, ms );
		return timer;
	}

	/**
	 * Each call starts a new Timer that runs the task once after ms milliseconds; no handle is
	 * returned, so it cannot be cancelled.
	 */
	public static void timer_once(final Runnable run_timer, int ms ) {
		new Timer().schedule(new FlickTimerTask( run_timer ), ms);
	}

	public static void timer_once_uithread(final Activity activity, final Runnable run_timer, int ms ) {
		new Timer().schedule(new FlickTimerTask( new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread( run_timer );
			}
		} ), ms);
	}

	public static Timer timer_uithread(final Activity activity, final Runnable run_timer, int ms ) {
		Timer timer = new Timer();
		FlickTimerTask flick = new FlickTimerTask( new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread( run_timer );
			}
		} );
		timer.schedule(flick, 0, ms );
		return timer;
	}
	
	static public class FlickTimerTask extends TimerTask{
		private Runnable runnable;
		public View _view;

		public FlickTimerTask(Runnable runnable) {
			this.runnable = runnable;
		}

		public void run() {
			runnable.run();
		}
	}
}
