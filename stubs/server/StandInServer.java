/*
 * STAND-IN: a small local replacement for the two servers this code talks to, which can't be had
 * here: the stamp platform's server (the stamp SDK's calls) and the app's own server
 * (manager.NetworkManager). It listens on 127.0.0.1 at a port of the starter's choice and computes
 * each answer from the request. Every answer is JSON with resCd ("0000" for success) and resMsg.
 *
 *   /platform/init   platform init          /stamp/init   stamp init (registrations per key)
 *   /stamp/log       touch log              /otp/issue, /otp/confirm   OTP
 *   /icon/color      icon colour            /app/request  the app's server (form fields)
 *
 * Any other path answers HTTP 404, a body that is not JSON where JSON is read HTTP 400.
 * Start it by hand with the README's command.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	private static final String[] ICON_COLORS = {"#FF5A5A", "#3D8BFF", "#2EB872", "#FFB830"};

	private final HttpServer http;
	private final Map<String, List<String>> registeredApps = new HashMap<>();
	private final Set<String> exceptedKeys = new HashSet<>();
	private final Map<String, String> patternTypes = new HashMap<>();
	private final List<JSONObject> touchLogs = new ArrayList<>();
	private final Map<String, JSONObject> issuedOtps = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int otpSequence = 0;
	private int iconTurn = 0;

	/** Port 0 takes a free one; see port(). */
	public StandInServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		for (int i = 1; i < args.length; i++) {
			String[] keyAndApp = args[i].split("=", 2);
			server.register(keyAndApp[0], keyAndApp[1]);
		}
		server.start();
		System.out.println("Stand-in server on " + server.url(""));
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + port() + path;
	}

	/** Registers an app id (package name) for a platform key. */
	public synchronized StandInServer register(String key, String appId) {
		registeredApps.computeIfAbsent(key, k -> new ArrayList<>()).add(appId);
		return this;
	}

	/** Marks the device model as excepted for the key. */
	public synchronized StandInServer exceptModel(String key) {
		exceptedKeys.add(key);
		return this;
	}

	/** The stamp pattern types (digits 0-4) for the key; "0" by default. */
	public synchronized StandInServer patterns(String key, String ptnTyp) {
		patternTypes.put(key, ptnTyp);
		return this;
	}

	public synchronized List<JSONObject> touchLogs() {
		return new ArrayList<>(touchLogs);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		JSONObject answer;
		try {
			synchronized (this) {
				answer = answer(exchange.getRequestURI().getPath(), body);
			}
		} catch (JSONException e) {
			exchange.sendResponseHeaders(400, -1);
			exchange.close();
			return;
		}
		if (answer == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject answer(String path, String body) throws JSONException {
		switch (path) {
			case "/platform/init": return platformInit(new JSONObject(body));
			case "/stamp/init": return stampInit(new JSONObject(body));
			case "/stamp/log": return touchLog(new JSONObject(body));
			case "/otp/issue": return issueOtp(new JSONObject(body));
			case "/otp/confirm": return confirmOtp(new JSONObject(body));
			case "/icon/color": return iconColor();
			case "/app/request": return appRequest(formFields(body));
			default: return null;
		}
	}

	private static JSONObject ok(JSONObject result) throws JSONException {
		JSONObject answer = new JSONObject().put("resCd", "0000").put("resMsg", "정상 처리되었습니다.");
		return result == null ? answer : answer.put("result", result);
	}

	private static JSONObject error(String code, String message) throws JSONException {
		return new JSONObject().put("resCd", code).put("resMsg", message);
	}

	private static boolean missing(JSONObject request, String... names) {
		for (String name : names) {
			if (request.optString(name, "").isEmpty()) {
				return true;
			}
		}
		return false;
	}

	private JSONObject platformInit(JSONObject request) throws JSONException {
		if (missing(request, "key")) {
			return error("E101", "플랫폼 키가 없습니다.");
		}
		return ok(new JSONObject().put("key", request.getString("key")).put("lang", request.optString("lang"))
				.put("eq", request.optString("eq")).put("eqInfo", request.optString("eqInfo")));
	}

	private JSONObject stampInit(JSONObject request) throws JSONException {
		if (missing(request, "version", "s", "p", "c", "key")) {
			return error("E201", "서명된 요청이 아닙니다.");
		}
		String key = request.getString("key");
		JSONArray rec = new JSONArray();
		for (String appId : registeredApps.getOrDefault(key, new ArrayList<>())) {
			rec.put(new JSONObject().put("appId", appId));
		}
		return ok(new JSONObject().put("rec", rec)
				.put("ptnTyp", patternTypes.getOrDefault(key, "0"))
				.put("tchDtectDotCnt", 3).put("authProcDotCnt", 5).put("logTrsmDotCnt", 3).put("efectAplyDotCnt", 3)
				.put("expoMsg", "스탬프를 다시 찍어 주세요.")
				.put("xdpi", "").put("ydpi", "")
				.put("excptModlYn", exceptedKeys.contains(key) ? "Y" : "N"));
	}

	private JSONObject touchLog(JSONObject request) throws JSONException {
		if (missing(request, "key", "tchTyp")) {
			return error("E301", "로그 항목이 없습니다.");
		}
		touchLogs.add(request);
		return ok(null);
	}

	private JSONObject issueOtp(JSONObject request) throws JSONException {
		if (missing(request, "isuDivCd", "funcCd")) {
			return error("E401", "발급 구분이 없습니다.");
		}
		String isuSeqNo = String.valueOf(++otpSequence);
		JSONObject issued = new JSONObject().put("isuSeqNo", isuSeqNo)
				.put("otpNo", String.format("%06d", random.nextInt(1000000)))
				.put("isuDivCd", request.getString("isuDivCd")).put("aprvData", request.optString("aprvData"))
				.put("funcCd", request.getString("funcCd")).put("cntYn", request.optString("cntYn"));
		issuedOtps.put(isuSeqNo, issued);
		return ok(issued);
	}

	private JSONObject confirmOtp(JSONObject request) throws JSONException {
		JSONObject issued = issuedOtps.get(request.optString("isuSeqNo"));
		if (issued == null) {
			return error("E402", "발급되지 않은 번호입니다.");
		}
		return ok(issued);
	}

	private JSONObject iconColor() throws JSONException {
		String color = ICON_COLORS[iconTurn++ % ICON_COLORS.length];
		return ok(new JSONObject().put("iconColor", color));
	}

	private JSONObject appRequest(Map<String, String> fields) throws JSONException {
		if (fields.isEmpty()) {
			return error("E501", "요청 항목이 없습니다.");
		}
		JSONObject answer = ok(new JSONObject(fields));
		for (String name : new String[] {"trxCd", "function"}) {
			if (fields.containsKey(name)) {
				answer.put(name, fields.get(name));
			}
		}
		return answer;
	}

	private static Map<String, String> formFields(String body) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : body.split("&")) {
			if (!pair.isEmpty()) {
				String[] nameAndValue = pair.split("=", 2);
				fields.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
						nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return fields;
	}
}
