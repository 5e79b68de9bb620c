/*
 * Process-wide holder created before any activity. onCreate stores the instance in sInstance and
 * reads the preferences once; after that, screens read and set the fields through getInstance. The
 * setters change only memory, so a value that is not also written to the preferences is lost when
 * the process ends.
 */
package com.lanvatia.zhuci;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanvatia.zhuci.helper.Util;

/**
 * The application: a singleton holding the settings every screen reads (phonetic type, play
 * mode), the oral-competition login flag, the signed-in user id and the latest known version.
 * The values are loaded from the preferences at start and then kept in memory; the screens that
 * change them write the preferences themselves.
 */
public class ZhuciApplication extends Application {

	/**
	 * Null until onCreate runs; getInstance returns this field as it is.
	 */
	private static ZhuciApplication sInstance;

	/** true = US phonetic, false = British (the default). */
	private boolean mPhoneticType;
	/** true = automatic play-then-record mode, false = manual (the default). */
	private boolean mPlayMode;
	private boolean mOralLogined;
	private String mUserId;
	private float mLatestVersion;

	public static ZhuciApplication getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sInstance = this;
		// The settings come from the ZhuciConfig file and the oral login flag from OralConfig;
		// absent keys fall back to false.
		SharedPreferences config = getSharedPreferences("ZhuciConfig", Context.MODE_PRIVATE);
		mPhoneticType = config.getBoolean("PhoneticType", false);
		mPlayMode = config.getBoolean("PlayMode", false);
		mOralLogined = getSharedPreferences("OralConfig", Context.MODE_PRIVATE).getBoolean("Login", false);
		mUserId = Util.getUserId(this);
		mLatestVersion = Util.getCurrentVersion(this);
	}

	public boolean getPhoneticType() {
		return mPhoneticType;
	}

	public void setPhoneticType(boolean isUS) {
		mPhoneticType = isUS;
	}

	public boolean getPlayMode() {
		return mPlayMode;
	}

	public void setPlayMode(boolean isAutomatic) {
		mPlayMode = isAutomatic;
	}

	public boolean isOralLogined() {
		return mOralLogined;
	}

	public void setOralLogined(boolean logined) {
		mOralLogined = logined;
	}

	/**
	 * The signed-in user's id: the one set last, or, when none is set, the stored user's id.
	 */
	public String getCurrentUserId() {
		// A null or empty id is not cached: the stored id is read again on each call until
		// setUserId supplies one.
		if (TextUtils.isEmpty(mUserId)) {
			return Util.getUserId(this);
		}
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public float getLatestVersion() {
		return mLatestVersion;
	}

	public void setLatestVersion(float version) {
		mLatestVersion = version;
	}
}
