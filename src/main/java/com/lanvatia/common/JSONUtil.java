/*
 * Wraps org.json reads and writes so callers never handle JSONException: each helper returns null
 * or does nothing on null input, and logs a failed call under the JSONUtil tag.
 */
package com.lanvatia.common;

import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

/**
 * JSON helpers that never let a JSONException escape: failures are logged and ignored.
 */
public class JSONUtil {

	private static final String TAG = "JSONUtil";

	/**
	 * Returns the string under key, or null when the object is null or has no such key.
	 */
	public static String getStringQuietly(JSONObject object, String key) {
		// isNull is true both for a missing key and for an explicit JSON null, so both give null
		// here instead of reaching getString.
		if (object == null || key == null || object.isNull(key)) {
			return null;
		}
		try {
			return object.getString(key);
		} catch (JSONException e) {
			Log.w(TAG, "getStringQuietly(" + key + ") failed: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Puts value under key. A null object, a null key or a value JSON can't hold (NaN, say) is
	 * skipped.
	 */
	public static void putQuietly(JSONObject object, String key, Object value) {
		if (object == null || key == null) {
			return;
		}
		try {
			object.put(key, value);
		} catch (JSONException e) {
			Log.w(TAG, "putQuietly(" + key + ") failed: " + e.getMessage());
		}
	}
}
