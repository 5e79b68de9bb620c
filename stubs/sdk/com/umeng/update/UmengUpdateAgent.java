package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Umeng's update check. There is no update service behind it, so update() answers
 * the registered listener with 1 ("no update") and no response, on the main thread; nothing is
 * downloaded, so the download listener is kept but never called.
 */
public class UmengUpdateAgent {

	private static final int NO_UPDATE = 1;
	private static UmengUpdateListener updateListener;
	private static UmengDownloadListener downloadListener;
	private static boolean updateOnlyWifi = true;

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	public static void setDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
		updateOnlyWifi = onlyWifi;
	}

	public static void update(Context context) {
		final UmengUpdateListener listener = updateListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(NO_UPDATE, null);
			}
		});
	}
}
