/*
 * Wraps a native speech-evaluation engine handle behind start, feed, stop and cancel calls. The
 * constructor first asks the native side for the provision's authorization data, which picks the
 * free or charge tier, and then creates the handle. Each session begins with start(), which passes
 * the request JSON and a callback and returns the record id. perform() then feeds audio, and
 * stop() or reset() ends the session. Native JSON messages are trimmed, cut down for the free tier
 * and posted to the main looper, where VAD messages are split from results. release() must come
 * last.
 */
package com.lanvatia.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanvatia.AIEngine;
import com.lanvatia.core.listeners.IQEngineListener;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AiQEngine {

	/**
	 * Native handle; 0 means no engine, and isInitialized() and release() both test for it.
	 */
	private long engine = 0;
	private IQEngineListener listener;
	private boolean vadEnable;
	/**
	 * The native record id arrives as a byte buffer, so it is turned into text and trimmed before
	 * dispatch; the callback always returns 0.
	 */
	private AIEngine.aiengine_callback aiengineCallback = new AIEngine.aiengine_callback() {
		@Override
		public int run(byte[] id, int type, byte[] data, int size) {
			String recordId = new String(id).trim();
			engineIntervalCallback(recordId, type, data, size);
			return 0;
		}
	};
	/**
	 * Set only when aiengine_start returns 0; reset() cancels only while it is true.
	 */
	private boolean isRunning = false;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	private String version;
	public boolean isFreeVersion;
	
	/**
	 * The tier is settled before aiengine_new. A missing "provision" key or a non-JSON reply makes
	 * readProvision return null, which leaves the free tier. Only a "nativeAndCloud" value of 2
	 * switches to charge.
	 */
	public AiQEngine(Context context, JSONObject cfg) {
		JSONObject authDict = readProvision(cfg);
		isFreeVersion = true;
		version = String.format(Locale.CHINA, "free.%s", "0.0.1");
		if (authDict != null && authDict.has("nativeAndCloud")) {
			try {
				if (authDict.getInt("nativeAndCloud") == 2) {
					isFreeVersion = false;
					version = String.format(Locale.CHINA, "charge.%s", "0.0.1");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		engine = AIEngine.aiengine_new(cfg.toString(), context);
	}
	
	/**
	 * Zeroing the handle makes a second release a no-op.
	 */
	public void release() {
		if (engine != 0) {
			AIEngine.aiengine_delete(engine);
			engine = 0;
		}
	}
	
	public void setAiQEngineListener(IQEngineListener listener) {
		this.listener = listener;
	}
	
	public String start(String params) {
		return start(params, false);
	}
	
	/**
	 * The id buffer holds 64 bytes and is trimmed on return. On any nonzero native result this
	 * returns null and leaves isRunning unchanged. vadEnable is kept for the main-thread
	 * dispatcher.
	 */
	public String start(String params, boolean vadEnable) {
		this.vadEnable = vadEnable;
		byte[] recordId = new byte[64];
		int rv = AIEngine.aiengine_start(engine, params, recordId, aiengineCallback);
		String result = null;
		if (rv == 0) {
			isRunning = true;
			result = new String(recordId).trim();
		}
		return result;
	}
	
	public void perform(byte[] data, int size) {
		AIEngine.aiengine_feed(engine, data, size);
	}
	
	/**
	 * Calls native stop whatever isRunning is.
	 */
	public void stop() {
		AIEngine.aiengine_stop(engine);
		isRunning = false;
	}
	
	/**
	 * Cancels rather than stops, and only during a running session.
	 */
	public void reset() {
		if (isRunning) {
			AIEngine.aiengine_cancel(engine);
			isRunning = false;
		}
	}
	
	public boolean isRunning() {
		return isRunning;
	}
	
	public boolean isInitialized() {
		return (engine != 0);
	}
	
	public static String getDeviceId(Context context) {
		byte[] buf = new byte[64];
		AIEngine.aiengine_get_device_id(buf, context);
		return new String(buf).trim();
	}
	
	public String getVersion() {
		return version;
	}
	
	/**
	 * Arrays.copyOf truncates or zero-pads the input to exactly 1024 bytes; a 30-byte path gets
	 * 994 zero bytes after it. The native call writes its reply into the same buffer, and the
	 * whole buffer becomes the returned string without trimming.
	 */
	public static String opt(int opt, String data) {
		int maxSize = 1024;
		byte[] buf = Arrays.copyOf(data.getBytes(), maxSize);
		AIEngine.aiengine_opt(0, opt, buf, maxSize);
		return new String(buf);
	}
	
	private JSONObject readProvision(JSONObject cfg) {
		JSONObject object = null;
		try {
			String provisionPath = cfg.getString("provision");
			// option 5 reads the authorization info from the provision file
			String resp = opt(5, provisionPath);
			object = new JSONObject(resp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}
	
	// The free version only passes a reduced set of result fields
	private String filterJsonResult(String json) {
		String str = json;
		if (isFreeVersion) {
			try {
				JSONObject dict = new JSONObject(json);
				JSONObject r = new JSONObject();
				if (dict.has("recordId")) {
					r.put("recordId", dict.get("recordId"));
				}
				if (dict.has("errId")) {
					r.put("errId", dict.get("errId"));
				}
				if (dict.has("error")) {
					r.put("error", dict.get("error"));
				}
				if (dict.has("version")) {
					r.put("version", dict.get("version"));
				}
				if (dict.has("result")) {
					JSONObject result = dict.getJSONObject("result");
					JSONObject v = new JSONObject();
					if (result.has("overall")) {
						v.put("overall", result.get("overall"));
					}
					if (result.has("version")) {
						v.put("version", result.get("version"));
					}
					if (result.has("res")) {
						v.put("res", result.get("res"));
					}
					if (result.has("info")) {
						v.put("info", result.get("info"));
					}
					r.put("result", v);
				}
				str = r.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return str;
	}
	
	/**
	 * Only JSON messages reach the listener, and binary ones are dropped. With no listener set,
	 * the text is not even built.
	 */
	private void engineIntervalCallback(String recordId, int type, byte[] data, int size) {
		if (type == AIEngine.AIENGINE_MESSAGE_TYPE_JSON) {
			if (listener != null) {
				String json = new String(data, 0, size).trim();
				String responseString = filterJsonResult(json);
				mainHandler.post(new AiQEngineDidReceiveResponseJson(this, recordId, responseString));
			}
		}
		else if (type == AIEngine.AIENGINE_MESSAGE_TYPE_BIN) {
		}
	}

	/**
	 * Runs on the main thread. It reads the vadEnable field as it stands when run, not as it was
	 * when the message arrived.
	 */
	private class AiQEngineDidReceiveResponseJson implements Runnable {

		private AiQEngine engine;
		private String recordId;
		private String json;

		public AiQEngineDidReceiveResponseJson(AiQEngine aiEngine,
				String recordId, String json) {
			this.engine = aiEngine;
			this.recordId = recordId;
			this.json = json;
		}
		
		@Override
		public void run() {
			// Only with VAD on does a message carrying vad_status go solely to onReceiveVadJson.
			// Every other message, including one that fails to parse, falls through to
			// onReceiveResponseJson.
			if (vadEnable) {
				try {
					JSONObject vadObject = new JSONObject(json);
					if (vadObject.has("vad_status")) {
						if (listener != null) {
							listener.onReceiveVadJson(engine, recordId, json);
						}
						return;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (listener != null) {
				listener.onReceiveResponseJson(engine, recordId, json);
			}
		}
		
	}
	
}
