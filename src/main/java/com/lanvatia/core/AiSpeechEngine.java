/*
 * Joins an AiQRecorder and an AiQEngine into one evaluation session. startRecord builds the
 * request JSON with app, device and, for the free tier, Wi-Fi fields, and starts the engine. It
 * then starts the recorder on a file, or on <dir>/<recordId>.wav, so the engine must start first
 * to supply the id. Recorded chunks are fed straight into the engine. Engine replies come back on
 * the main thread: a VAD status of 2 stops both sides, and results are saved as <recordId>.json
 * when a directory was given. Events are re-emitted to the caller with this object as the source.
 */
package com.lanvatia.core;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.lanvatia.common.AiUtil;
import com.lanvatia.common.JSONUtil;
import com.lanvatia.core.listeners.IQEngineListener;
import com.lanvatia.core.listeners.IQRecorderListener;
import com.lanvatia.core.listeners.ISpeechEngineListener;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AiSpeechEngine {

	private ISpeechEngineListener listener = null;
	private Context context = null;
	private AiQRecorder recorder = null;
	private AiQEngine engine = null;
	private String dirPath = null;
	private String appKey = null;

	private IQRecorderListener recorderListener = new IQRecorderListener() {

		@Override
		public void onPerformRecording(AiQRecorder recorder, byte[] data,
				int size) {
			// Every recorded chunk goes into the native engine as it arrives.
			engine.perform(data, size);
		}

		@Override
		public void onRecording(AiQRecorder recorder, float passedTime) {
			if (listener != null) {
				listener.onRecording(AiSpeechEngine.this, passedTime);
			}
		}

		@Override
		public void onFinishRecording(AiQRecorder recorder, int stopType) {
			// Only an automatic stop ends the engine session here. A manual one comes from stop(),
			// which stops the engine itself, and a reset one from reset(), which cancels it.
			if (stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO) {
				engine.stop();
			}
			if (listener != null) {
				listener.onFinishRecording(AiSpeechEngine.this, stopType);
			}
		}

		@Override
		public void onFinishReplaying(AiQRecorder recorder, int stopType) {
			if (listener != null) {
				listener.onFinishReplaying(AiSpeechEngine.this, stopType);
			}
		}
	};

	private IQEngineListener engineListener = new IQEngineListener() {

		@Override
		public void onReceiveVadJson(AiQEngine engine, String recordId,
				String json) {
			try {
				JSONObject responseObj = new JSONObject(json);
				if (responseObj.has("vad_status")) {
					// A vad_status of 2 ends recording and the engine session automatically before
					// the message is forwarded.
					if (responseObj.getInt("vad_status") == 2) {
						stop(IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (listener != null) {
				listener.onReceiveVadJson(AiSpeechEngine.this, recordId, json);
			}
		}

		@Override
		public void onReceiveResponseJson(AiQEngine engine, String recordId,
				String json) {
			// dirPath is set by a directory-mode start and is not cleared by later file-mode
			// starts, so their results are also written there.
			if (dirPath != null) {
				String fileName = String.format(Locale.CHINA, "%s.json",
						recordId);
				String filePath = appendPathComponent(dirPath, fileName);
				AiUtil.writeToFile(filePath, json);
			}
			if (listener != null) {
				listener.onReceiveResponseJson(AiSpeechEngine.this, recordId,
						json);
			}
		}

		@Override
		public void onReceiveResponseBinary(AiQEngine engine, String recordId,
				byte[] data) {
			if (listener != null) {
				listener.onReceiveResponseBinary(AiSpeechEngine.this, recordId,
						data);
			}
		}
	};

	public AiSpeechEngine(Context context, JSONObject cfg) {
		this.context = context;
		recorder = new AiQRecorder();
		recorder.setAiQRecorderListener(recorderListener);
		engine = new AiQEngine(context, cfg);
		engine.setAiQEngineListener(engineListener);
		appKey = JSONUtil.getStringQuietly(cfg, "appKey");
	}

	/**
	 * Listeners are detached first, so the resets that follow emit no events to either wrapper's
	 * listener.
	 */
	public void release() {
		recorder.setAiQRecorderListener(null);
		recorder.reset();
		recorder.release();

		engine.setAiQEngineListener(null);
		engine.reset();
		engine.release();
	}

	public void setAiSpeechEngineListener(ISpeechEngineListener listener) {
		this.listener = listener;
	}

	public String start(String filePath, float duration, JSONObject requestParams) {
		return start(filePath, false, duration, requestParams);
	}

	public String start(String path, boolean isDirectory, float duration,
			JSONObject requestParams) {
		return start(path, isDirectory, duration, requestParams, false);
	}

	/**
	 * Describes the audio as 16 kHz mono 16-bit wav. With VAD, it adds vadEnable 1 and
	 * volumeEnable 0, which startRecord reads back to enable VAD routing.
	 */
	public String start(String path, boolean isDirectory, float duration,
			JSONObject requestParams, boolean vadEnable) {
		JSONObject recordObj = new JSONObject();
		try {
			JSONObject appObj = new JSONObject();
			appObj.put("userId", AiQEngine.getDeviceId(context));
			recordObj.put("app", appObj);

			JSONObject audioObj = new JSONObject();
			audioObj.put("audioType", "wav");
			audioObj.put("sampleRate", 16000);
			audioObj.put("channel", 1);
			audioObj.put("sampleBytes", 2);
			recordObj.put("audio", audioObj);

			recordObj.put("request", requestParams);

			if (vadEnable) {
				recordObj.put("vadEnable", 1);
				recordObj.put("volumeEnable", 0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return startRecord(path, isDirectory, duration, recordObj);
	}

	public String startRecord(String filePath, float duration,
			JSONObject recordObj) {
		return startRecord(filePath, false, duration, recordObj);
	}

	/**
	 * VAD counts as on only if vadEnable is the integer 1, and a bad value leaves it off. An "app"
	 * object is created if absent and then receives applicationId and device info. Returns null if
	 * either the engine or the recorder fails to start.
	 */
	public String startRecord(String path, boolean isDirectory, float duration,
			JSONObject recordObj) {
		boolean vadEnable = false;
		if (recordObj.has("vadEnable")) {
			try {
				if (recordObj.getInt("vadEnable") == 1) {
					vadEnable = true;
				}
			} catch (JSONException e) {
			}
		}
		if (!recordObj.has("app")) {
			JSONUtil.putQuietly(recordObj, "app", new JSONObject());
		}
		try {
			JSONObject appObject = recordObj.getJSONObject("app");
			appObject.put("applicationId", appKey);
			appObject.put("device", getDeviceInfo());
			if (engine.isFreeVersion) {
				int wifi = 0;
				if (isWiFiNetwork()) {
					wifi = 1;
				}
				appObject.put("wifi", wifi);
			}
			recordObj.put("app", appObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String params = recordObj.toString();
		String recordId = engine.start(params, vadEnable);
		if (recordId != null) {
			String filePath = path;
			// For example, path "/sdcard/rec" with record id "abc" records to
			// "/sdcard/rec/abc.wav".
			if (isDirectory) {
				dirPath = path;
				String fileName = String.format(Locale.CHINA, "%s.wav",
						recordId);
				filePath = appendPathComponent(path, fileName);
			}
			int rv = recorder.start(filePath, duration);
			if (rv != 0) {
				// A recorder failure stops the engine session it has just opened, so none is left
				// running.
				engine.stop();
				recordId = null;
			}
		}
		return recordId;
	}

	/**
	 * The recorder's MANUAL stop does not stop the engine in recorderListener, so it is done here.
	 */
	public void stop() {
		if (recorder.isRecording()) {
			recorder.stop();
		}
		if (engine.isRunning()) {
			engine.stop();
		}
	}

	/**
	 * Used by the VAD handler with AUTO. The recorder's AUTO event stops the engine first, so the
	 * isRunning check afterwards skips a second stop.
	 */
	private void stop(int stopType) {
		if (recorder.isRecording()) {
			recorder.stop(stopType);
		}
		if (engine.isRunning()) {
			engine.stop();
		}
	}

	public MediaPlayer getMediaPlayer() {
		return recorder.getMediaPlayer();
	}

	/**
	 * The recorder reports RESET, which leaves the engine untouched in recorderListener, so the
	 * engine is cancelled here.
	 */
	public void reset() {
		recorder.reset();
		engine.reset();
	}

	public void startReplay() {
		recorder.startReplay();
	}

	public void stopReplay() {
		recorder.stopReplay();
	}

	public boolean isRecording() {
		return (recorder == null) ? false : recorder.isRecording();
	}

	public boolean isReplaying() {
		return (recorder == null) ? false : recorder.isReplaying();
	}

	public boolean isInitialized() {
		return (engine.isInitialized() && recorder.isInitialized());
	}

	public static String getDeviceId(Context context) {
		return AiQEngine.getDeviceId(context);
	}

	/**
	 * Adds a separator only when needed: "/a" and "/a/" with "x.wav" both give "/a/x.wav".
	 */
	private String appendPathComponent(String path, String fileName) {
		String s;
		if (path.endsWith("/")) {
			s = path + fileName;
		} else {
			s = path + "/" + fileName;
		}
		return s;
	}

	/**
	 * Reports whether the Wi-Fi radio is enabled, not whether a connection is active.
	 */
	private boolean isWiFiNetwork() {
		WifiManager wifi = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		return wifi.isWifiEnabled();
	}

	/**
	 * Build and display fields are always added. The telephony reads sit in a try block, so any
	 * exception skips the rest of them while the later fields are still written.
	 */
	private JSONObject getDeviceInfo() {
		JSONObject JSONBuild = new JSONObject();
		JSONUtil.putQuietly(JSONBuild, "Build_VERSION_SDK_INT",
				Build.VERSION.SDK_INT);// api版本
		JSONUtil.putQuietly(JSONBuild, "Build_VERSION_RELEASE",
				Build.VERSION.RELEASE);// 安卓版本

		try {

			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			JSONUtil.putQuietly(JSONBuild, "TelephonyManager_deviceId",
					tm.getDeviceId());
			JSONUtil.putQuietly(JSONBuild, "TelephonyManager_line1Number",
					tm.getLine1Number());
			JSONUtil.putQuietly(JSONBuild, "TelephonyManager_simSerialNumber",
					tm.getSimSerialNumber());
			JSONUtil.putQuietly(JSONBuild, "TelephonyManager_phoneType",
					tm.getPhoneType());
			JSONUtil.putQuietly(JSONBuild,
					"TelephonyManager_deviceSoftwareVersion",
					tm.getDeviceSoftwareVersion());
			JSONUtil.putQuietly(JSONBuild, "TelephonyManager_simCountryIso",
					tm.getSimCountryIso());

		} catch (Exception e) {
		}

		JSONUtil.putQuietly(JSONBuild, "Build_MODEL", Build.MODEL);
		JSONUtil.putQuietly(JSONBuild, "Build_DEVICE", Build.DEVICE);
		JSONUtil.putQuietly(JSONBuild, "Build_CPU_ABI", Build.CPU_ABI);
		JSONUtil.putQuietly(JSONBuild, "Build_HOST", Build.HOST);
		JSONUtil.putQuietly(JSONBuild, "Build_BRAND", Build.BRAND);
		JSONUtil.putQuietly(JSONBuild, "Build_MANUFACTURER",
				Build.MANUFACTURER);
		JSONUtil.putQuietly(JSONBuild, "Build_PRODUCT", Build.PRODUCT);
		JSONUtil.putQuietly(JSONBuild, "Build_FINGERPRINT", Build.FINGERPRINT);
		JSONUtil.putQuietly(JSONBuild, "Build_ID", Build.ID);
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		JSONUtil.putQuietly(JSONBuild, "DisplayMetrics_widthPixels",
				dm.widthPixels);// 返回屏幕的宽度，以像素为单位
		JSONUtil.putQuietly(JSONBuild, "DisplayMetrics_heightPixels",
				dm.heightPixels);// 返回屏幕的高度，以像素为单位
		JSONUtil.putQuietly(JSONBuild, "DisplayMetrics_density", dm.density);// 屏幕密度, 0.75 / 1.0 / 1.5
		return JSONBuild;
	}

}
