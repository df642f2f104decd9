/*
 * Holds the SDK's process-wide settings in static fields and registers the host app with the
 * server. initEchossLib hashes the signing certificate and builds a signed, encrypted request from
 * the device id and model. On a "0000" reply it checks that the package is listed, applies the
 * pattern flags, dot thresholds and ES06 message, then calls OnInit. The signature hash must be
 * stored before buildSignedParams runs, because it is the encryption key. appKey, language,
 * equipType and serverUrl must already be set. The singleton carries the device id, the messages
 * and the last location, which sendTouchLog reuses.
 */
package com.norletro.echoss.service.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.norletro.echoss.service.sdk.util.AES;
import com.norletro.echoss.service.sdk.util.SecureUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a main class that need to initialize SDK.
 * After successfully initialized, you can use SDK features.
 */
public class EchossManager {
	
	/**
	 * Volatile so the double-checked locking in both getters never publishes a partly built
	 * instance.
	 */
	private static volatile EchossManager		instance = null;
	
	/**
	 * Static so the asynchronous reply in initEchossLib reaches the listener; each init call
	 * replaces it.
	 */
	private static OnEchossManagerListener		initListener;
	
	private static Context				appContext;
	
	/**
	 * Key for AES.encrypt in buildSignedParams; it stays empty until initEchossLib sets it.
	 */
	private static String				signatureHash = "";
	
	private static boolean 				appRegistered;
	
	/**
	 * Indexed by pattern number 0 to 4. The constructor turns pattern 0 on, and a reply carrying
	 * ptnTyp rewrites every entry below patternCount.
	 */
	private static boolean[]			patternFlags = new boolean[5];
	
	private static boolean              modelExcepted;
	
	/**
	 * EchossJSInterface sets this from the platform-init response code and reads it to replay
	 * initResponse.
	 */
	protected static boolean			initialized = false;
	
	protected static String             appKey;
	protected static String				serverUrl;
	protected static String				logServerUrl;
	protected static String             language;
	protected static String             stampAppId;
	protected static String             stampLanguage;
	
	protected static String             equipType;
	protected static String             initResponse;
	
	/**
	 * Cell details start empty and are copied into each touch log as they stand.
	 */
	protected static String				mobileCountryCode = "";
	protected static String				mobileNetworkCode = "";
	protected static String				cellId = "";
	protected static String				locationAreaCode = "";
	protected static String				networkType = "";
	protected static String				baseStationId = "";
	protected static String				cdmaLatitude = "";
	protected static String				cdmaLongitude = "";
	
	/**
	 * patternCount bounds both the ptnTyp loop and isPatternEnabled, so it must not exceed the
	 * five slots of patternFlags.
	 */
	protected static int				patternCount = 5;
	protected static int				patternLimit = 5;
	/**
	 * Defaults, replaced by registration values only when those are greater than 1.
	 */
	private static int					touchDetectDotCount = 3;
	private static int					authProcessDotCount = 5;
	private static int					logTransmitDotCount = 3;
	private static int					effectApplyDotCount = 3;
	
	private static String				sdkVersion = "060101";
	
	/**
	 * Empty means not yet resolved; getEquipNo fills it once and then reuses it.
	 */
	private String						equipNo = "";
	
	private HashMap<String, String> 	messages = null;
	
	private double 	latitude;
	private double 	longitude;
	
	/**
	 * Besides building the singleton, this turns on pattern 0 in the static flags.
	 */
	protected EchossManager() {
		patternFlags[0] = true;
	}
	
	/**
	 * Returns Base64 of the SHA-1 digest of the first signing certificate. If the algorithm is
	 * missing, it moves on to the next signature. It returns an empty string when the package
	 * lookup fails or no signature gives a digest. Base64.DEFAULT ends the text with a newline,
	 * and that newline is part of the key.
	 */
	protected static String getSignatureHash(Context context) {
		try {
            PackageInfo	info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for(Signature signature : info.signatures) {
                try {
                    MessageDigest	sha = MessageDigest.getInstance("SHA");
                    sha.update(signature.toByteArray());
                    return Base64.encodeToString(sha.digest(), Base64.DEFAULT);
                    
                } catch(NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        return "";
	}
	
	protected static boolean isModelExcepted() {
	    return modelExcepted;
	}
	
	/**
	 * Numbers at or beyond patternCount report false instead of reading patternFlags.
	 */
	protected static boolean isPatternEnabled(int n) {
		if(n < patternCount)
			return patternFlags[n];
		else
			return false;
	}
	
	protected static int getTouchDetectDotCount() {
		return touchDetectDotCount;
	}
	
	protected static EchossManager getInstanceWithContext(Context context) {
		
		// The stored context is replaced on every call, even when the instance already exists.
		appContext = context;
		
		if(instance == null) {
			synchronized(EchossManager.class) {
				if(instance == null)
					instance = new EchossManager();
			}
		}
		
		return instance;
		
	}

	protected static int getAuthProcessDotCount() {
		return authProcessDotCount;
	}
	
	protected static int getEffectApplyDotCount() {
		return effectApplyDotCount;
	}
	
	protected static boolean isAppRegistered() {
		return appRegistered;
	}
	
	protected static Context getAppContext() {
		return appContext;
	}
	
	protected static EchossManager getInstance() {
		if(instance == null) {
			synchronized(EchossManager.class) {
				if(instance == null)
					instance = new EchossManager();
			}
		}
		
		return instance;
	}
	
	/**
	 * Listener listening the event that SDK initialized.
	 */
	public interface OnEchossManagerListener {
		public void OnInit();
		public void OnInitError(String errCode, String errMsg);
	}
	
	/**
	 * Initialize SDK.
	 * After initialized, you can use SDK features.
	 * @param context
	 * @param listener
	 */
	public static void initEchossLib(Context context, OnEchossManagerListener listener) {
		// Computed and stored first because buildSignedParams below encrypts with it.
		final String key = getSignatureHash(context);
		EchossLog.d("setkey");
        signatureHash = key;
	    /*
	    * Registration to server...
	    */
		appContext = context;
		initListener = listener;
		
		// The list keeps insertion order, which buildSignedParams joins as equipNo=...&modlNm=....
		ArrayList<AbstractMap.SimpleEntry> params = new ArrayList<AbstractMap.SimpleEntry>();
		AbstractMap.SimpleEntry equipNo = new AbstractMap.SimpleEntry("equipNo", getInstance().getEquipNo());
		AbstractMap.SimpleEntry phoneName = new AbstractMap.SimpleEntry("modlNm", android.os.Build.MODEL);
		params.add(equipNo);
		params.add(phoneName);
		
		JSONObject header = null;
        try {
            // The signed fields version, s, p and c come first; then come the plain key, language
            // and equipment type that the JavaScript bridge stored.
            header = getInstance().buildSignedParams(params);
            header.put("key", appKey);
            header.put("lang", language);
            header.put("equipTyp", equipType);
        } catch(JSONException e) {
            e.printStackTrace();
        }
		
		// serverUrl is null until echossStampInit sets it; requestData then reports ES01 at once
		// without starting a request.
		NetworkManager.getInstance().requestData(appContext, serverUrl, header, new NetworkManager.OnDataListener() {
			
			@Override
			public void onSuccess(JSONObject result) {
				EchossManager manager = EchossManager.getInstance();
				try {
					// Any JSON problem in this block, such as a missing resCd, result or rec,
					// lands in the catch below and is reported as 9999 with the exception's
					// message.
					String resCd = result.getString("resCd");
					if(resCd.equals("0000")) {
						JSONObject json = result.getJSONObject("result");
						EchossLog.d("SB4010.action Result : " + json.toString());
						JSONArray array = json.getJSONArray("rec");
						if(array == null) {
							if(initListener != null) {
								initListener.OnInitError("ES04", manager.getMessage("ES04"));
							}
						}
						else {
							String applicationId = appContext.getPackageName();
							// Reset first, so a later init whose list lacks this package clears an
							// earlier registration.
							appRegistered = false;
							for(int i=0; i<array.length(); ++i) {
								JSONObject item = array.getJSONObject(i);
								String appId = item.getString("appId");
								if(appId != null && appId.equals(applicationId))	{
									appRegistered = true;
									break;
								}
							}
							
							if(appRegistered) {
							    // A "Y" flag excludes this device model: it cancels the
							    // registration, sets modelExcepted and reports ES03 without
							    // applying any settings.
							    if(json.has("excptModlYn")) {
	                                String excptModlYn = json.getString("excptModlYn");
	                                if(excptModlYn != null && excptModlYn.equals("Y")) {
	                                    appRegistered = false;
	                                    modelExcepted = true;
	                                    
	                                    if(initListener != null) {
	                                        initListener.OnInitError("ES03", manager.getMessage("ES03"));
	                                    }
	                                    
	                                    return;
	                                }
	                            }
							    
								//Retrieve supported pattern type
								if(json.has("ptnTyp")) {
        							// Pattern i is enabled when its digit occurs anywhere in
        							// ptnTyp. For example, "024" enables 0, 2 and 4 and disables 1
        							// and 3.
        							String ptnTyp = json.getString("ptnTyp");
        							for(int i=0; i<patternCount; ++i) {
        	                            patternFlags[i] =  (ptnTyp.indexOf(String.valueOf(i)) >= 0);
        	                        }
								}
								
								// Each threshold is taken only when present, not null and greater
								// than 1, so a 0 or 1 keeps the current value.
								if(json.has("tchDtectDotCnt") && !json.isNull("tchDtectDotCnt")) {
									int tchDtectDotCnt = json.getInt("tchDtectDotCnt");
									if(tchDtectDotCnt > 1) {
										touchDetectDotCount = tchDtectDotCnt;
									}
								}
								
								if(json.has("authProcDotCnt") && !json.isNull("authProcDotCnt")) {
									int authProcDotCnt = json.getInt("authProcDotCnt");
									if(authProcDotCnt > 1) {
										authProcessDotCount = authProcDotCnt;
									}
								}
								
								if(json.has("logTrsmDotCnt") && !json.isNull("logTrsmDotCnt")) {
									int logTrsmDotCnt = json.getInt("logTrsmDotCnt");
									if(logTrsmDotCnt > 1) {
										logTransmitDotCount = logTrsmDotCnt;
									}
								}
								
								if(json.has("efectAplyDotCnt") && !json.isNull("efectAplyDotCnt")) {
									int efectAplyDotCnt = json.getInt("efectAplyDotCnt");
									if(efectAplyDotCnt > 1) {
										effectApplyDotCount = efectAplyDotCnt;
									}
								}
								
								// A non-empty expoMsg becomes the text returned for code ES06.
								if(json.has("expoMsg") && !json.isNull("expoMsg")) {
								    String expoMsg = json.getString("expoMsg");
								    if(!expoMsg.equals("")) {
								        if(manager.messages == null) {
		                                    manager.messages = new HashMap<String, String>();
		                                }
								        manager.messages.put("ES06", expoMsg);
								    }
								}
								
								// Both keys are required: getString throws when either is missing,
								// which ends init through the catch with 9999.
								String xdpi = json.getString("xdpi");
								String ydpi = json.getString("ydpi");
								if(xdpi != null && !xdpi.equals(""))
									json.getDouble("xdpi");
								
								if(ydpi != null && !ydpi.equals(""))
									json.getDouble("ydpi");
								
								// Summary of the applied thresholds, written only to the debug
								// log.
								String msg = "DPI : (" + xdpi + "," + ydpi + ")\n"
										+ "터치 인식 허용 점수 : " + touchDetectDotCount + "점 이상\n"
										+ "승인처리 점수 : " + authProcessDotCount + "점 이상\n"
										+ "로그 전송 점수 : " + logTransmitDotCount + "점 이상\n"
										+ "메시지 점수 : " + effectApplyDotCount + "점 이상\n"
										+ "전송메시지 : " + manager.getMessage("ES06");
								
								EchossLog.d(msg);
								
                                if(initListener != null) {
                                    initListener.OnInit();
                                }
							}
							else {
							    if(initListener != null) {
                                    initListener.OnInitError("ES04", manager.getMessage("ES04"));
                                }
							}
						}
					}
					else {
					    // Any other result code is passed through with the server's resMsg.
					    if(initListener != null) {
	                        initListener.OnInitError(resCd, result.getString("resMsg"));
	                    }
					}
				}
				catch(Exception e) {
					e.printStackTrace();
					
					if(initListener != null) {
						initListener.OnInitError("9999", e.getMessage());
					}
				}
			}
			
			@Override
			public void onError(String errCode, String errMsg) {
				EchossLog.d("onError() : " + errCode + " " + errMsg);
				
				if(initListener != null) {
					initListener.OnInitError(errCode, errMsg);
				}
			}
		});
		
	}
	
	public static void setLoc(String lati, String longti) {
		EchossManager manager = getInstance();
		manager.latitude = Double.parseDouble(lati);
		manager.longitude = Double.parseDouble(longti);
	}
	
	/**
	 * Unknown codes give an empty string, never null, and the map is created on first use.
	 */
	protected final String getMessage(String errCode) {
		if(messages == null) {
			messages = new HashMap<String, String>();
		}
		String msg = messages.get(errCode);
		return msg == null ? "" : msg;
	}
	
	/**
	 * Produces four fields. version is sdkVersion; s is the hex of salt = digest(timestamp +
	 * equipNo). p is AES.encrypt of the timestamp followed by the joined parameters, keyed by
	 * signatureHash. c is the hex of a digest over timestamp, parameters, salt and version. For
	 * entries equipNo=X and modlNm=Y the plaintext is ts + "equipNo=X&modlNm=Y". If encryption
	 * throws, p stays empty and the other fields are still returned.
	 */
	protected final JSONObject buildSignedParams(ArrayList<AbstractMap.SimpleEntry> params) throws JSONException {
        
        String paramString = "";
        
        for(int i=0; i<params.size(); ++i) {
            // Joins entries as key=value with & between them, and the first entry gets no leading
            // &.
            paramString = (i == 0 ? "" : paramString + "&") + params.get(i).getKey() + "=" + params.get(i).getValue();
        }
        
        String version = sdkVersion;
        
        String equip = getEquipNo();
        
        // The same millisecond timestamp feeds the salt, the plaintext and the final digest, so s,
        // p and c all derive from one moment.
        String ts = String.valueOf(System.currentTimeMillis());
        
        byte[] salt = SecureUtil.newDigest().digest((ts + equip).getBytes());
        
        byte[] saltHash = SecureUtil.newDigest().digest(salt);
        
        MessageDigest digest = SecureUtil.newDigest();
        digest.update(saltHash);
        byte[] sha256Mac = digest.digest(version.getBytes());
        
        String s = SecureUtil.tohex(salt);
        
        String p = "";
        
        try {
            p = AES.encrypt(ts + paramString, signatureHash);
        } 
        catch(Exception e) {
            e.printStackTrace();
        }
        
        digest = SecureUtil.newDigest();
        digest.update(ts.getBytes());
        digest.update(paramString.getBytes());
        digest.update(salt);
        sha256Mac = digest.digest(version.getBytes());
        
        String c = SecureUtil.tohex(sha256Mac);
        
        JSONObject json = new JSONObject();
        json.put("version", version);
        json.put("s", s);
        json.put("p", p);
        json.put("c", c);
        
        return json;
    }
	
	protected final void sendTouchLog(final int maxDotCount, final boolean magicFingerMode, final String msgCode) {
		final EchossManager manager = this;
		// Logs only when maxDotCount reaches logTransmitDotCount; with the default of 3, a count
		// of 2 sends nothing and 3 sends a log.
		if(maxDotCount < logTransmitDotCount)
			return;
		
		// The pattern gives 14 characters, which are split below into an 8-character date and a
		// 6-character time.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		final String timestamp = sdf.format(System.currentTimeMillis());
		EchossLog.d("LOG -- max Count : " + maxDotCount + " Magic Finger : " + magicFingerMode + " code : " + msgCode);
		try{
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// The body joins the registration key, device id and model with the touch
					// result, the cell fields and the last stored location. It goes to
					// logServerUrl with no listener, so the reply goes unused.
					JSONObject data = new JSONObject();
					try {
                        data.put("key", appKey);
                        data.put("equipNo", manager.getEquipNo());
                        data.put("osTyp", "A");
                        data.put("osVer", Build.VERSION.RELEASE);
                        data.put("modlNm", android.os.Build.MODEL);
                        data.put("sdkVer", sdkVersion);
                        data.put("tchTyp", msgCode);
                        data.put("inputDotCnt", String.valueOf(maxDotCount));
                        data.put("mgcFgrYn", magicFingerMode ? "Y" : "N");
                        data.put("tchDt", timestamp.substring(0, 8));
                        data.put("tchTm", timestamp.substring(8, 14));
                        
                        data.put("netTyp", EchossManager.networkType);
                        data.put("mcc", EchossManager.mobileCountryCode);
                        data.put("mnc", EchossManager.mobileNetworkCode);
                        data.put("lac", EchossManager.locationAreaCode);
                        data.put("cellId", EchossManager.cellId);
                        data.put("basestationId", EchossManager.baseStationId);
                        data.put("cdmaLati", EchossManager.cdmaLatitude);
                        data.put("cdmaLongti", EchossManager.cdmaLongitude);
                        
                        // These are whatever setLoc last stored, or 0.0 if it was never called.
                        double latitude = EchossManager.getInstanceWithContext(EchossManager.getAppContext()).getLatitude();
                        double longitude = EchossManager.getInstanceWithContext(EchossManager.getAppContext()).getLongitude();
                        data.put("lati", String.valueOf(latitude));
                        data.put("longti", String.valueOf(longitude));
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					/*API: SB4021.action, Param: msgCode, maxDotCount, magicFingerMode */
					NetworkManager.getInstance().requestData(appContext, logServerUrl, data, null);
				}
			});
			t.run();
		}
		catch(Exception ignore) {}
	}
	
	
	/*Method: getEquipNo()
	 * Return: Unique device ID*/
	protected final String getEquipNo() {
		
	    /*equipNo 가 결정되지 않았으면 새로 생성, 이미 생성했으면 그대로 사용*/
	    if(equipNo.equals("")) {
	        // The IMEI is tried only when READ_PHONE_STATE is granted; it is trimmed, and a null
	        // result leaves equipNo empty.
	        boolean pmResult = appContext.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE",
	                appContext.getPackageName()) == (PackageManager.PERMISSION_GRANTED);
	        
	        if (pmResult == true) {
	            TelephonyManager telephonyManager = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
	            if(telephonyManager != null) {
	                if (telephonyManager.getDeviceId() != null) {
	                    equipNo = telephonyManager.getDeviceId().trim();
	                }
	            }
	        }
	        
	        EchossLog.d("EQUIP NO - TelephonyManager : " + equipNo);
	        
	        if(equipNo.equals("")) {
	            // Falls back to ANDROID_ID when no IMEI was found.
	            equipNo = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	        }
	        
	        EchossLog.d("EQUIP NO - Android ID : " + equipNo);
	        
	        /*a known shared Android ID, a missing or an empty one falls back to a random UUID*/
	        if(equipNo == null || "9774d56d682e549c".equals(equipNo) || "".equals(equipNo)) {
	            // The random UUID lives only in this field, so a new instance, as after a process
	            // restart, generates a different one.
	            equipNo = UUID.randomUUID().toString();
	        }
	    }
        
        return equipNo;
	}

	/**
	 * Both coordinates are 0.0 until setLoc stores values.
	 */
	protected final double getLatitude() {
		return latitude;
	}
	
	protected final double getLongitude() {
		return longitude;
	}

}
