package com.umeng.analytics;

import android.content.Context;

/**
 * Stand-in for Umeng analytics: the app reports screen visits here; nothing is collected or
 * sent.
 */
public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
