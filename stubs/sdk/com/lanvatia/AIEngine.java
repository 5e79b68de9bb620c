package com.lanvatia;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the native speech SDK's engine (no native library here). It keeps one scoring
 * session per handle: aiengine_start opens it and hands back a fresh record id, aiengine_feed
 * collects the 16 kHz mono 16-bit audio, and aiengine_stop scores it on a worker thread and answers
 * the callback once with {"recordId":..,"result":{"overall":N}}, N (0..100) being the share of
 * 20 ms frames whose level is above a silence threshold, or with {"recordId":..,"errId":..,
 * "error":"no audio"} when no audio came. It is not a pronunciation scorer: it hears voice versus
 * silence. It holds no licence: aiengine_opt(5, ...) (the provision read) always refuses.
 */
public class AIEngine {

	public interface aiengine_callback {
		int run(byte[] id, int type, byte[] data, int size);
	}

	public static final int AIENGINE_MESSAGE_TYPE_JSON = 1;
	public static final int AIENGINE_MESSAGE_TYPE_BIN = 2;

	/** Option of aiengine_opt that reads the licence (provision) file. */
	private static final int OPT_PROVISION = 5;
	/** errId of a session that was stopped without any audio. */
	private static final int ERR_NO_AUDIO = 40101;
	private static final int ERR_NO_LICENCE = 40201;
	private static final int ERR_UNSUPPORTED = 40202;

	/** 20 ms at 16 kHz. */
	private static final int FRAME_SAMPLES = 320;
	/** RMS level (of 32768) above which a frame counts as voiced: about -36 dBFS. */
	private static final double SILENCE_RMS = 500.0;

	private static final String TAG = "AIEngine";
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final AtomicLong nextHandle = new AtomicLong(1);
	private static final Map<Long, Session> sessions = new HashMap<Long, Session>();
	private static final Set<Long> handles = new HashSet<Long>();

	private static class Session {
		final String recordId;
		final aiengine_callback callback;
		final ByteArrayOutputStream audio = new ByteArrayOutputStream();

		Session(String recordId, aiengine_callback callback) {
			this.recordId = recordId;
			this.callback = callback;
		}
	}

	/** Returns a fresh handle (> 0), or 0 when cfg is not a JSON object. */
	public static long aiengine_new(String cfg, Context context) {
		try {
			new JSONObject(cfg);
		} catch (JSONException e) {
			Log.e(TAG, "aiengine_new()-->bad cfg: " + e.getMessage());
			return 0;
		} catch (NullPointerException e) {
			return 0;
		}
		long handle = nextHandle.getAndIncrement();
		synchronized (sessions) {
			handles.add(handle);
		}
		return handle;
	}

	public static int aiengine_delete(long engine) {
		synchronized (sessions) {
			sessions.remove(engine);
			return handles.remove(engine) ? 0 : -1;
		}
	}

	/**
	 * Opens a session (dropping an unfinished one) and writes its record id, ASCII and
	 * NUL-terminated, into recordId.
	 */
	public static int aiengine_start(long engine, String params, byte[] recordId,
			aiengine_callback callback) {
		if (recordId == null || callback == null) {
			return -1;
		}
		try {
			new JSONObject(params);
		} catch (Exception e) {
			Log.e(TAG, "aiengine_start()-->bad params: " + e.getMessage());
			return -1;
		}
		String id = UUID.randomUUID().toString().replace("-", "");
		byte[] idBytes = id.getBytes(ASCII);
		if (idBytes.length + 1 > recordId.length) {
			return -1;
		}
		synchronized (sessions) {
			if (!handles.contains(engine)) {
				return -1;
			}
			sessions.put(engine, new Session(id, callback));
		}
		System.arraycopy(idBytes, 0, recordId, 0, idBytes.length);
		for (int i = idBytes.length; i < recordId.length; i++) {
			recordId[i] = 0;
		}
		return 0;
	}

	public static int aiengine_feed(long engine, byte[] data, int size) {
		if (data == null || size <= 0) {
			return 0;
		}
		synchronized (sessions) {
			Session session = sessions.get(engine);
			if (session == null) {
				return -1;
			}
			session.audio.write(data, 0, Math.min(size, data.length));
		}
		return 0;
	}

	/** Ends the session and scores it on a worker thread; -1 when no session is open. */
	public static int aiengine_stop(final long engine) {
		final Session session;
		synchronized (sessions) {
			session = sessions.remove(engine);
		}
		if (session == null) {
			return -1;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				String json = score(session);
				synchronized (sessions) {
					if (!handles.contains(engine)) {
						// deleted meanwhile: nobody is listening any more
						return;
					}
				}
				byte[] text = json.getBytes(UTF8);
				byte[] data = new byte[text.length + 1];
				System.arraycopy(text, 0, data, 0, text.length);
				session.callback.run(session.recordId.getBytes(ASCII), AIENGINE_MESSAGE_TYPE_JSON,
						data, text.length);
			}
		}, "AIEngine-score").start();
		return 0;
	}

	public static int aiengine_cancel(long engine) {
		synchronized (sessions) {
			return sessions.remove(engine) != null ? 0 : -1;
		}
	}

	/** Writes a stable id for this device (ASCII, NUL-terminated). */
	public static int aiengine_get_device_id(byte[] buf, Context context) {
		String seed = null;
		if (context != null) {
			try {
				seed = Settings.Secure.getString(context.getContentResolver(),
						Settings.Secure.ANDROID_ID);
			} catch (RuntimeException e) {
				seed = null;
			}
			if (seed == null) {
				seed = context.getPackageName();
			}
		}
		if (seed == null) {
			seed = "device";
		}
		String id = UUID.nameUUIDFromBytes(("aiengine:" + seed).getBytes(UTF8)).toString()
				.replace("-", "");
		return writeString(buf, buf == null ? 0 : buf.length, id);
	}

	/**
	 * Option 5 (reading the provision) always refuses: no licence is granted, the buffer gets an
	 * error JSON. Other options are not supported by this stand-in.
	 */
	public static int aiengine_opt(long engine, int opt, byte[] buf, int size) {
		JSONObject error = new JSONObject();
		try {
			if (opt == OPT_PROVISION) {
				error.put("errId", ERR_NO_LICENCE);
				error.put("error", "provision refused: no licence");
			} else {
				error.put("errId", ERR_UNSUPPORTED);
				error.put("error", "option " + opt + " not supported");
			}
		} catch (JSONException e) {
			// keys and values are plain
		}
		writeString(buf, size, error.toString());
		return -1;
	}

	private static int writeString(byte[] buf, int size, String s) {
		if (buf == null) {
			return -1;
		}
		int limit = Math.min(size, buf.length);
		byte[] bytes = s.getBytes(UTF8);
		if (bytes.length + 1 > limit) {
			return -1;
		}
		System.arraycopy(bytes, 0, buf, 0, bytes.length);
		for (int i = bytes.length; i < limit; i++) {
			buf[i] = 0;
		}
		return 0;
	}

	/** The share of voiced 20 ms frames, 0..100, or the no-audio error. */
	private static String score(Session session) {
		byte[] pcm = session.audio.toByteArray();
		int samples = pcm.length / 2;
		JSONObject response = new JSONObject();
		try {
			response.put("recordId", session.recordId);
			if (samples == 0) {
				response.put("errId", ERR_NO_AUDIO);
				response.put("error", "no audio");
				return response.toString();
			}
			int frames = 0;
			int voiced = 0;
			for (int start = 0; start < samples; start += FRAME_SAMPLES) {
				int end = Math.min(samples, start + FRAME_SAMPLES);
				double sum = 0;
				for (int i = start; i < end; i++) {
					short s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
					sum += (double) s * s;
				}
				double rms = Math.sqrt(sum / (end - start));
				frames++;
				if (rms > SILENCE_RMS) {
					voiced++;
				}
			}
			int overall = (int) Math.round(100.0 * voiced / frames);
			JSONObject result = new JSONObject();
			result.put("overall", overall);
			response.put("result", result);
		} catch (JSONException e) {
			Log.e(TAG, "score()-->" + e);
		}
		return response.toString();
	}
}
