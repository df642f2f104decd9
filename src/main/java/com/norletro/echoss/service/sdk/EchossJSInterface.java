/*
 * Bridges JavaScript in a WebView to the SDK: each method the page can call takes the name of a
 * JavaScript function, starts a request through NetworkManager or EchossManager, and answers by
 * loading a "javascript:" URL that calls that function. Results reach the page as Base64-encoded
 * JSON, and stamp-init errors arrive as escaped string literals. echossPlatformInit stores the app
 * key, equipment type and language in EchossManager's static fields, and initEchossLib later reads
 * them, so platform init must come before stamp init. Every reply goes through loadUrl.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norletro.echoss.service.sdk.util.Base64Coder;

import org.json.JSONException;
import org.json.JSONObject;

public class EchossJSInterface {
    
    /**
     * Supplies the package name sent as eqInfo, and it is the context NetworkManager and
     * EchossManager are given for their work.
     */
    private Context     context;
    private WebView     webView;
    
    public EchossJSInterface(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }
    
    private static String toJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder("'");
        for(int i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == ' ') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.append('\'').toString();
    }
    
    /** A failed request answers the page's callback in the server's form: Base64 of resCd and resMsg. */
    private static String errorResult(String code, String message) {
        // JSONObject.quote escapes both values, so code "ES01" with an empty message encodes the
        // text {"resCd":"ES01","resMsg":""}.
        return Base64Coder.encodeString("{\"resCd\":" + JSONObject.quote(code) + ",\"resMsg\":" + JSONObject.quote(message) + "}");
    }
    
    /**
     * WebView must be driven from its UI thread, while bridge methods and network callbacks can
     * run on other threads, so the URL is posted to the view's queue instead of being loaded here.
     */
    private void loadUrl(String callback) {
        
        final String url = callback;
        
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }
    
    @JavascriptInterface
    public void echossPlatformInit(String URL, String appKey, String equipTyp, String lang, String callback) {
        
        EchossLog.d("initEchossPlatform");
        
        final String url = callback;
        
        // These are stored even when the cached branch below returns early, and initEchossLib
        // reads them when it builds its registration request.
        EchossManager.appKey = appKey;
        EchossManager.equipType = equipTyp;
        EchossManager.language = lang;
        
        // After one successful init, the saved Base64 response is replayed to the new callback
        // without another request; a failed init leaves the flag false, so the next call tries
        // again.
        if(EchossManager.initialized) {
            loadUrl("javascript:" + callback + "('" + EchossManager.initResponse + "');");
            return;
        }
        
    	JSONObject data = new JSONObject();
    	try {
			data.put("key", appKey);
			data.put("lang", lang);
			data.put("eq", equipTyp);
			data.put("eqInfo", context.getPackageName());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
        // A JSONException from put above is only logged, and the request still goes out with
        // whatever fields were added.
        NetworkManager.getInstance().requestData(context, URL, data, new NetworkManager.OnDataListener() {
            
            @Override
            public void onSuccess(JSONObject object) throws JSONException {
            	
                EchossLog.d("success : " + object.toString());
                
                // Only resCd "0000" marks init as done. A reply without resCd makes getString
                // throw, and ResponseHandler turns that into onError("9999", ...), so the page
                // still gets an answer.
                EchossManager.initialized = object.getString("resCd").equals("0000");
                EchossManager.initResponse = Base64Coder.encodeString(object.toString());
                loadUrl("javascript:" + url + "('" + EchossManager.initResponse + "');");
            }
            
            @Override
            public void onError(String code, String message) {
                EchossLog.d("onError() : " + code + " " + message);
                loadUrl("javascript:" + url + "('" + errorResult(code, message) + "');");
            }
        });
    }
    
    @JavascriptInterface
    public void echossStampInit(String ServerURL, String LogServerURL, String callback, String errorCallback, String language, String appId) {
        
        EchossLog.d("initEchossStamp");
        
        EchossManager.serverUrl = ServerURL;
        EchossManager.logServerUrl = LogServerURL;
        EchossManager.stampAppId = appId;
        EchossManager.stampLanguage = language;
        
        // The URLs, app id and language are stored first because initEchossLib sends its request
        // to serverUrl. Success calls the page's callback and failure calls errorCallback.
        EchossManager.initEchossLib(context, new EchossManager.OnEchossManagerListener() {
            
            @Override
            public void OnInit() {
                // The success callback gets only the fixed argument 'X'; registration details stay
                // in EchossManager.
                loadUrl("javascript:" + callback + "('X')");
            }
            
            @Override
            public void OnInitError(String code, String msg) {
                // Code and message come from the server or an exception, so both are escaped by
                // toJsString before they go into the script.
                loadUrl("javascript:" + errorCallback + "(" + toJsString(code) + "," + toJsString(msg) + ")");
            }
        });
    }
    
    @JavascriptInterface
    public void echossConfirmOtp(String URL, String isuSeqNo, String callback) {
        
        EchossLog.d("echossConfirmOtp");
        
        final String url = callback;
        
        JSONObject data = new JSONObject();
        try {
            data.put("isuSeqNo", isuSeqNo);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        
        NetworkManager.getInstance().requestData(context, URL, data, new NetworkManager.OnDataListener() {
            
            @Override
            public void onSuccess(JSONObject object) {
            	EchossLog.d("success : " + object.toString());
                // The reply is passed on whatever its resCd; nothing here inspects it, unlike
                // echossPlatformInit.
                String result = Base64Coder.encodeString(object.toString());
                loadUrl("javascript:" + url + "('" + result + "');");
            }
            
            @Override
            public void onError(String code, String message) {
                EchossLog.d("onError() : " + code + " " + message);
                loadUrl("javascript:" + url + "('" + errorResult(code, message) + "');");
            }
        });
    }
    
    //URL, INPUT VALUE, Callback
    @JavascriptInterface
    public void echossGetOtpNo(String URL, String isuDivCd, String aprvData, String funcCd, String cntYn, String callback) {
        
        EchossLog.d("echossGetOtpNo");
        
        final String url = callback;
        
        JSONObject data = new JSONObject();
        try {
            data.put("isuDivCd", isuDivCd);
            data.put("aprvData", aprvData);
            data.put("funcCd", funcCd);
            data.put("cntYn", cntYn);
        } catch(JSONException e) {
            e.printStackTrace();
        }
        
        NetworkManager.getInstance().requestData(context, URL, data, new NetworkManager.OnDataListener() {
            
            @Override
            public void onSuccess(JSONObject object) {
            	EchossLog.d("success : " + object.toString());
                String result = Base64Coder.encodeString(object.toString());
                loadUrl("javascript:" + url + "('" + result + "');");
            }
            
            @Override
            public void onError(String code, String message) {
                EchossLog.d("onError() : " + code + " " + message);
                loadUrl("javascript:" + url + "('" + errorResult(code, message) + "');");
            }
        });
    }
    
    @JavascriptInterface
    public void echossChangeIconColor(String URL, String callback) {
        
        EchossLog.d("echossChangeIconColor");
        
        final String url = callback;
        
        // No fields are needed, so an empty object is sent as the body.
        JSONObject data = new JSONObject();
        
        NetworkManager.getInstance().requestData(context, URL, data, new NetworkManager.OnDataListener() {
            
            @Override
            public void onSuccess(JSONObject object) {
            	EchossLog.d("success : " + object.toString());
                String result = Base64Coder.encodeString(object.toString());
                loadUrl("javascript:" + url + "('" + result + "');");
            }
            
            @Override
            public void onError(String code, String message) {
                EchossLog.d("onError() : " + code + " " + message);
                loadUrl("javascript:" + url + "('" + errorResult(code, message) + "');");
            }
        });
    }
    
    
    @JavascriptInterface
    public void setLocation(String lati, String longti) {
        // setLoc parses latitude and stores it before it parses longitude, so a valid latitude
        // with a bad longitude updates only the latitude before parseDouble throws.
        EchossManager.setLoc(lati, longti);
    }
}
