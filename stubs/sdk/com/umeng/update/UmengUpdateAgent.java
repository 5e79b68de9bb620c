package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for Umeng's update check. The update service is a setting: System property
 * umeng.update.version, the version it offers (for example 1.3). When that is higher than the
 * app's versionName, update() answers the registered listener with 0 ("has update") and an
 * UpdateResponse of that version; otherwise with 1 ("no update") and no response. It answers on
 * the main thread, shows no dialog and downloads nothing, so the download listener is kept but
 * never called.
 */
public class UmengUpdateAgent {

	private static final String TAG = "UmengUpdateAgent";
	private static final int HAS_UPDATE = 0;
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
		final UpdateResponse response = offeredUpdate(context);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(response != null ? HAS_UPDATE : NO_UPDATE, response);
			}
		});
	}

	/** The offered version when it is higher than the app's, else null. */
	private static UpdateResponse offeredUpdate(Context context) {
		String offered = System.getProperty("umeng.update.version");
		if (offered == null || offered.trim().isEmpty()) {
			return null;
		}
		String current;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			Log.w(TAG, "no app version: " + e);
			return null;
		}
		if (current != null && compareVersions(offered.trim(), current.trim()) <= 0) {
			return null;
		}
		UpdateResponse response = new UpdateResponse();
		response.version = offered.trim();
		return response;
	}

	/** Compares dotted versions part by part, numerically where both parts are numbers. */
	private static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String x = i < pa.length ? pa[i] : "0";
			String y = i < pb.length ? pb[i] : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(x), Long.parseLong(y));
			} catch (NumberFormatException e) {
				c = x.compareTo(y);
			}
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
