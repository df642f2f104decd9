/*
 * Runs JSON requests on a background NetworkThread and hands replies to an OnDataListener through
 * a Handler. Result code 1 goes to onSuccess, and -1 or -2 becomes error ES01.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.norletro.echoss.service.sdk.net.NetworkCheck;
import com.norletro.echoss.service.sdk.net.NetworkThread;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {
	
	private static volatile NetworkManager		instance = null;
	
	private NetworkThread			currentThread = null;
	
	public static NetworkManager getInstance() {
    
        if(instance == null) {
            synchronized(NetworkManager.class) {
                if(instance == null)
                    instance = new NetworkManager();
            }
        }
    
        return instance;
    }
	
	public interface OnDataListener {
		public void onError(String errCode, String errMsg);
		public void onSuccess(JSONObject data) throws JSONException;
	}
	
	/**
	 * Built without a Looper argument, the Handler binds to the Looper of the thread that calls
	 * requestData. Listener callbacks run there, and that thread needs a Looper.
	 */
	private static final class ResponseHandler extends Handler {
		
		private OnDataListener	listener = null;
		
		public ResponseHandler(OnDataListener listener) {
			this.listener = listener;
		}
		
		@Override
		public final void handleMessage(Message msg) {
			
			switch(msg.what) {
	    	
			case -2:
			case -1:
				if(listener != null) {
					listener.onError("ES01", "");
				}
				break;
			
			case 1:
				// An exception thrown by onSuccess, including a JSONException while reading the
				// reply, becomes onError("9999", message).
				try {
					if(listener != null) {
						listener.onSuccess((JSONObject)msg.obj);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					listener.onError("9999", e.getMessage());
				}
				break;
			}
		}
	}
	
	public void requestData(Context context, String URL, JSONObject params, OnDataListener listener) {
		
		// Without network or a URL no thread starts, and ES01 is reported synchronously on the
		// calling thread.
		if(NetworkCheck.isAvailable(context) == true && URL != null) {
			
			ResponseHandler handler = new ResponseHandler(listener);
		
            currentThread = new NetworkThread(URL, params, handler);
			
			currentThread.start();
			
		}
		else if(listener != null) {
			listener.onError("ES01", "");
		}
	}

}
