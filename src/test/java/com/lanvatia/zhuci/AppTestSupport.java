/*
 * Helpers that tests call to reach a known state. startBackend starts a new BackendServer and
 * points the zhuci.server and aiengine.mic properties at it and at the sample WAV. resetEngine
 * clears ZhuciMainActivity's static engine state. waitFor and settle run the Robolectric main
 * looper while worker threads finish. signIn saves user 1001 the way a sign-in does.
 */
package com.lanvatia.zhuci;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.stub.BackendServer;

import java.io.File;
import java.util.concurrent.Callable;

import org.robolectric.util.ReflectionHelpers;

/** Shared by the tests: the backend stand-in on 127.0.0.1, the microphone file, waiting for workers. */
public final class AppTestSupport {

	/**
	 * One server at a time; each startBackend stops the previous one, so no state carries over.
	 */
	private static BackendServer backend;

	private AppTestSupport() {
	}

	/** Starts a fresh backend (its state is new) and points the app and the microphone at this machine. */
	public static String startBackend() {
		if (backend != null) {
			backend.stop();
		}
		// Port 0 makes the server take any free port; address() reports the one chosen.
		backend = BackendServer.start(0);
		// Requests go to the address in the zhuci.server property; tests change it to reach other
		// servers.
		System.setProperty("zhuci.server", backend.address());
		useMicrophone(true);
		return backend.address();
	}

	/** With the sample WAV the microphone hears a voice; without it, nothing. */
	public static void useMicrophone(boolean on) {
		if (on) {
			// The path is relative to the working directory the tests run in.
			System.setProperty("aiengine.mic", new File("stubs/sdk/mic.wav").getAbsolutePath());
		} else {
			System.clearProperty("aiengine.mic");
		}
	}

	/** As in a new process: no speech engine yet, nobody waiting for it. */
	public static void resetEngine() {
		if (ZhuciMainActivity.engine != null) {
			ZhuciMainActivity.engine.release();
			ZhuciMainActivity.engine = null;
		}
		// Private statics are written by reflection; the values must match the ones a fresh
		// process starts with.
		ReflectionHelpers.setStaticField(ZhuciMainActivity.class, "sEngineStatus", -2);
		ReflectionHelpers.setStaticField(ZhuciMainActivity.class, "sEngineStarting", false);
		ZhuciMainActivity.setEngineInitListener(null);
	}

	/** Runs the main looper until the condition holds (worker threads post their results there). */
	public static void waitFor(Callable<Boolean> condition) {
		// A 10-second limit. Each round idles the looper first, so results posted by workers run
		// before the condition is checked.
		long deadline = System.currentTimeMillis() + 10000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("condition not met in time");
				}
				Thread.sleep(20);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Lets worker threads that are not watched by a condition finish and post. */
	public static void settle() {
		// 25 rounds of 20ms, about half a second. The last idle runs anything posted during the
		// final sleep. An interrupt ends the wait early.
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a signed-in user as LoginManager would (the backend's user 1001). */
	public static UserInfo signIn(Context context) {
		UserInfo info = new UserInfo();
		// The type is compared with platform names by LoginManager.storedPlatform; the ids and
		// token match what the tests send to the backend for user 1001.
		info.setType("QQ");
		info.setOpenId("1001");
		info.setUserId("1001");
		info.setAccessToken("token-1001");
		info.setNickName("小词");
		Util.saveUserInfo(context, info);
		ZhuciApplication.getInstance().setUserId("1001");
		return info;
	}
}
