/*
 * Hosts a tab bar whose buttons each start one section's activity, remembers the highlighted tab
 * across recreation, and owns the static speech engine that other screens use through engine and
 * getEngineStatus. onCreate builds the tabs, starts initEngine and checkLatestVersion, then opens
 * or re-highlights a tab. The worker thread in initEngine writes engine and sEngineStatus, then
 * posts notifyEngineInit to the main thread. onDestroy of the current instance releases a started
 * engine.
 */
package com.lanvatia.zhuci;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvatia.core.AiSpeechEngine;
import com.lanvatia.zhuci.helper.IEngineInitListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher. Its tab bar opens the four sections (hot words, square, oral matches, settings)
 * with startActivity; tab 0 opens at start. It asks the update service for the latest version,
 * and starts the shared speech engine on a worker thread. Engine status: -2 not started, -1
 * starting, 0 ready, 1 failed; a screen that asks while it is -2 or -1 registers an
 * IEngineInitListener and is told once, on the main thread.
 */
public class ZhuciMainActivity extends Activity {

	private static final String TAG = "ZhuciMainActivity";
	private static final String APP_KEY = "zhuci-android";
	private static final String PROVISION_FILE = "aiengine.provision";

	public static AiSpeechEngine engine;
	/**
	 * Volatile because the init thread writes it and the main thread reads it.
	 */
	private static volatile int sEngineStatus = -2;
	/**
	 * Holds one waiting screen: a later setEngineInitListener replaces an earlier one, and
	 * notifyEngineInit clears it after one call.
	 */
	private static IEngineInitListener sEngineInitListener;
	private static ZhuciMainActivity sActivity;
	/**
	 * Set on the main thread before the worker starts, so a second initEngine call during a start
	 * returns at once.
	 */
	private static volatile boolean sEngineStarting = false;

	private static final Class<?>[] TAB_ACTIVITIES = { HotWordsActivity.class,
			SquareActivity.class, OralMatchActivity.class, SettingsActivity.class };
	private static final int[] TAB_TITLES = { R.string.hotwords, R.string.square,
			R.string.oral_matches, R.string.settings };
	private static final int[] TAB_ICONS = { R.drawable.hotword_dark, R.drawable.square_dark,
			R.drawable.match_dark, R.drawable.settings_dark };
	private static final int[] TAB_ICONS_SELECTED = { R.drawable.hotword_light,
			R.drawable.square_light, R.drawable.match_light, R.drawable.settings_light };

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private LinearLayout mTabBar;
	private View[] mTabs;
	/**
	 * Stays -1 until the first selectTab; onSaveInstanceState saves it as it is.
	 */
	private int mCurrentTab = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		setContentView(R.layout.main_activity);
		mTabBar = (LinearLayout) findViewById(android.R.id.tabs);
		setUpTabs();
		initEngine();
		checkLatestVersion();
		// Only a fresh start launches tab 0's activity; after recreation only the highlight is
		// restored and no activity is started.
		if (savedInstanceState == null) {
			openTab(0);
		} else {
			selectTab(savedInstanceState.getInt("currentTab", 0));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", mCurrentTab);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An older instance destroyed after a newer one has taken sActivity must neither clear it
		// nor release the engine.
		if (sActivity == this) {
			sActivity = null;
			// The engine lives as long as the app's main screen, but survives a configuration
			// change, whose new instance takes it over.
			if (!isChangingConfigurations() && sEngineStatus >= 0) {
				// Reached only with status 0 or 1, never during a start, while the worker thread
				// is still writing engine.
				if (engine != null) {
					engine.release();
					engine = null;
				}
				// Back to -2 so that initEngine on the next launch builds a new engine.
				sEngineStatus = -2;
			}
		}
	}

	public static ZhuciMainActivity getActivity() {
		return sActivity;
	}

	public static int getEngineStatus() {
		return sEngineStatus;
	}

	public static void setEngineInitListener(IEngineInitListener listener) {
		sEngineInitListener = listener;
	}

	/** 0 shows the tab bar, 1 hides it. */
	public void changeTabState(int state) {
		if (mTabBar == null) {
			return;
		}
		if (state == 0) {
			mTabBar.setVisibility(View.VISIBLE);
		} else if (state == 1) {
			mTabBar.setVisibility(View.GONE);
		}
	}

	private void setUpTabs() {
		LayoutInflater inflater = LayoutInflater.from(this);
		mTabs = new View[TAB_ACTIVITIES.length];
		for (int i = 0; i < mTabs.length; i++) {
			View tab = inflater.inflate(R.layout.tabmini, mTabBar, false);
			// A width of 0 with weight 1 gives the four tabs equal shares of the bar.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
			tab.setLayoutParams(params);
			((TextView) tab.findViewById(android.R.id.title)).setText(TAB_TITLES[i]);
			((ImageView) tab.findViewById(R.id.tab_icon)).setImageResource(TAB_ICONS[i]);
			final int index = i;
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openTab(index);
				}
			});
			mTabBar.addView(tab);
			mTabs[i] = tab;
		}
	}

	private void selectTab(int index) {
		// Clamps a bad index, such as a saved -1, to tab 0.
		if (index < 0 || index >= mTabs.length) {
			index = 0;
		}
		mCurrentTab = index;
		for (int i = 0; i < mTabs.length; i++) {
			boolean selected = i == index;
			mTabs[i].setSelected(selected);
			((ImageView) mTabs[i].findViewById(R.id.tab_icon))
					.setImageResource(selected ? TAB_ICONS_SELECTED[i] : TAB_ICONS[i]);
		}
	}

	private void openTab(int index) {
		selectTab(index);
		Intent intent = new Intent();
		// Uses mCurrentTab, not index, so a clamped index opens tab 0's activity.
		intent.setClass(this, TAB_ACTIVITIES[mCurrentTab]);
		startActivity(intent);
	}

	/** Learns the latest version from the update service, which Settings compares with the app's. */
	private void checkLatestVersion() {
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse response) {
				// Only status 0 with a response is read; any other answer keeps the version set in
				// ZhuciApplication.onCreate.
				if (updateStatus != 0 || response == null) {
					return;
				}
				try {
					// Float.parseFloat throws on a null or non-numeric version such as "1.2.3";
					// the catch logs it and the stored value stays.
					ZhuciApplication.getInstance().setLatestVersion(Float.parseFloat(response.version));
				} catch (RuntimeException e) {
					Log.w(TAG, "checkLatestVersion()-->bad version: " + response.version);
				}
			}
		});
		UmengUpdateAgent.update(this);
	}

	/**
	 * Builds the engine once; an engine that is ready is kept. No licence ships with the app: the
	 * provision path names a file the app never writes, so the engine runs its free tier.
	 */
	private void initEngine() {
		// Skips while a start is running or when a ready engine exists; status 1 or a missing
		// engine starts a new attempt.
		if (sEngineStarting || (sEngineStatus == 0 && engine != null)) {
			return;
		}
		sEngineStarting = true;
		final File provision = new File(getFilesDir(), PROVISION_FILE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				sEngineStatus = -1;
				// Stays 1 unless an engine is built and reports itself initialized.
				int status = 1;
				// An engine left from a failed start is released before a new one is built.
				AiSpeechEngine old = engine;
				engine = null;
				if (old != null) {
					old.release();
				}
				try {
					JSONObject cfg = new JSONObject();
					cfg.put("appKey", APP_KEY);
					cfg.put("provision", provision.getAbsolutePath());
					AiSpeechEngine speechEngine = new AiSpeechEngine(getApplicationContext(), cfg);
					engine = speechEngine;
					status = speechEngine.isInitialized() ? 0 : 1;
				} catch (JSONException e) {
					Log.e(TAG, "initEngine()-->bad cfg: " + e);
				} catch (RuntimeException e) {
					Log.e(TAG, "initEngine()-->engine failed: " + e);
				}
				// The status is set before the starting flag clears, so a caller that sees the
				// flag cleared also sees the final status.
				sEngineStatus = status;
				sEngineStarting = false;
				Log.i(TAG, "initEngine()-->status = " + status);
				// Listeners run on the main thread through the main-looper handler, so they may
				// update views.
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						notifyEngineInit();
					}
				});
			}
		}, "EngineInit").start();
	}

	private static void notifyEngineInit() {
		// Taken and cleared before the call, so each listener is told once and a listener set
		// during the callback is kept.
		IEngineInitListener listener = sEngineInitListener;
		sEngineInitListener = null;
		if (listener == null) {
			return;
		}
		if (sEngineStatus == 0) {
			listener.engineInitSuccess();
		} else {
			listener.engineInitError();
		}
	}
}
