package com.torletro.remotecontrol_free;

import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Static helpers for HTTP requests, JSON lookups, URI encoding and text sizes.
 */
public class Utility {

	private static final String TAG = Utility.class.getSimpleName();

	/**
	 * The same 30 s as MainUtilCore's TIMEOUT_HTTPCONNECTION and TIMEOUT_SOCKET, which are
	 * instance fields there.
	 */
	private static final int TIMEOUT_HTTPCONNECTION = 30 * 1000;
	private static final int TIMEOUT_SOCKET = 30 * 1000;

	/**
	 * Screen height in dp that getAutoPixelFromDp_Height scales from, the height that goes with
	 * the layouts' 360 dp design width.
	 */
	private static final float DESIGN_HEIGHT_DP = 640.0f;

	/**
	 * Response code given when the request fails before any answer, with no connection.
	 */
	private static final int RESPONSE_CODE_NO_ANSWER = -1;

	public static HttpRequestInfo performHttpRequest(String url, String method) {
		return performHttpRequest(url, method, null);
	}

	/**
	 * Never null and never throws. Any status, also an error one, comes back with its open
	 * connection; a failed request comes back with code -1 and no connection. A non-null body is
	 * sent as JSON.
	 */
	public static HttpRequestInfo performHttpRequest(String url, String method, String body) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT_HTTPCONNECTION);
			connection.setReadTimeout(TIMEOUT_SOCKET);
			connection.setRequestMethod(method);
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream os = connection.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			return new HttpRequestInfo(connection, connection.getResponseCode());
		} catch (Exception e) {
			Log.e(TAG, "performHttpRequest " + method + " " + url + ": " + e);
			if (connection != null) {
				connection.disconnect();
			}
			return new HttpRequestInfo(null, RESPONSE_CODE_NO_ANSWER);
		}
	}

	/**
	 * Null when the key is absent or JSON null. Numbers and booleans come back as their text.
	 */
	public static String getJsonString(JSONObject json, String key) {
		if (json.isNull(key)) {
			return null;
		}
		return json.optString(key);
	}

	public static int getJsonInt(JSONObject json, String key, int defaultValue) {
		return json.optInt(key, defaultValue);
	}

	/**
	 * An empty array when the key is absent or holds no array.
	 */
	public static JSONArray getJsonArray(JSONObject json, String key) {
		JSONArray array = json.optJSONArray(key);
		return (array != null) ? array : new JSONArray();
	}

	/**
	 * Never null; empty for a null array. Objects and arrays in it come back as their JSON text.
	 */
	public static ArrayList<String> getStringListFromJsonArray(JSONArray array) {
		ArrayList<String> list = new ArrayList<String>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			list.add(array.optString(i));
		}
		return list;
	}

	/**
	 * Null when element i is missing or not an object.
	 */
	public static JSONObject getJSONObjectFromArray(JSONArray array, int i) {
		return array.optJSONObject(i);
	}

	/**
	 * As JavaScript's encodeURIComponent: UTF-8 percent-encoding that keeps letters, digits and
	 * - _ . ! ~ * ' ( ). Null gives "".
	 */
	public static String encodeURIComponent(String s) {
		if (s == null) {
			return "";
		}
		try {
			// URLEncoder already keeps letters, digits and - _ . *, and writes a space as +.
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!")
					.replace("%7E", "~").replace("%27", "'").replace("%28", "(").replace("%29", ")");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported.
			return s;
		}
	}

	public static boolean isEmptyOrNull(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Gives the text views under root one common size, the smallest of their current (fitted)
	 * sizes. False, with nothing changed, while root is null or any of them is missing or not
	 * laid out yet.
	 */
	public static boolean BalanceTextSize(View root, int[] ids) {
		if (root == null) {
			return false;
		}
		TextView[] views = new TextView[ids.length];
		float size = Float.MAX_VALUE;
		for (int i = 0; i < ids.length; i++) {
			View v = root.findViewById(ids[i]);
			if (!(v instanceof TextView) || v.getWidth() == 0) {
				return false;
			}
			views[i] = (TextView) v;
			size = Math.min(size, views[i].getTextSize());
		}
		for (int i = 0; i < views.length; i++) {
			views[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}
		return true;
	}

	/**
	 * dp of the design height, scaled to this screen's height in pixels.
	 */
	public static float getAutoPixelFromDp_Height(MainActivity host, float dp) {
		return dp * host.getMainUtilCore().getSreenHeightPixels() / DESIGN_HEIGHT_DP;
	}
}
