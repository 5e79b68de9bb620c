/*
 * Wraps one MediaPlayer for one audio source at a time and keeps a speaker icon in step with it.
 * prepare() is the only path that creates or resets the player and starts asynchronous loading.
 * The listeners made in createPlayer() move the state forward. Three flags hold the state between
 * calls: mPreparing, then mPrepared, plus mStartWhenPrepared for a start asked for early. All icon
 * changes go through showIcon(), which moves them onto the main thread, because media callbacks
 * and callers may run elsewhere.
 */
package com.lanvatia.zhuci.helper;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.lanvatia.zhuci.R;

/**
 * Plays one pronunciation or example sentence from a URL (through HttpUtil.rewriteUrl) and shows
 * the state on its speaker icon: ic_voice_playing while playing (or waiting to play), ic_voice_icon_d
 * otherwise.
 *
 * The source is prepared asynchronously as soon as it is known; nothing plays until start().
 * start() before the source is ready plays it once ready. stop() rewinds but keeps the source, so
 * a later start() plays again. After release() a start() prepares the source anew; after
 * destroy() the player does nothing. A source that fails is logged and leaves the icon idle;
 * no method throws.
 */
public class PhoneticPlayer {

	private static final String TAG = "PhoneticPlayer";

	/**
	 * Used by showIcon() to post icon updates when it is called off the main thread.
	 */
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private MediaPlayer mPlayer;
	private ImageView mIcon;
	private String mPath;
	private MediaPlayer.OnCompletionListener mCompleteListener;
	/**
	 * prepare() clears mPrepared and mPreparing, and onPrepared swaps them, so the two are never
	 * true together; both false means no source is loaded, is loading, or an earlier load failed.
	 */
	private boolean mPrepared;
	private boolean mPreparing;
	/**
	 * A start() requested while loading; onPrepared() uses it up and plays, and
	 * pause/stop/setPath/release cancel it.
	 */
	private boolean mStartWhenPrepared;
	private boolean mRepeatable;
	private boolean mDestroyed;

	public PhoneticPlayer(String url, ImageView icon) {
		mIcon = icon;
		mPath = url;
		showIcon(false);
		prepare();
	}

	/**
	 * Points the player at another source. The same source keeps its state; a new one stops
	 * what plays and is prepared.
	 */
	public void setPath(String path) {
		if (mDestroyed) {
			return;
		}
		// The same path is skipped only while it is loaded or loading; after a failed load both
		// flags are false, so setting the same path again retries it.
		if (TextUtils.equals(path, mPath) && mPlayer != null && (mPrepared || mPreparing)) {
			return;
		}
		mPath = path;
		// Cleared so the new source does not start by itself when it finishes loading.
		mStartWhenPrepared = false;
		showIcon(false);
		prepare();
	}

	/** Plays from where it was paused (or from the start); plays once ready when still loading. */
	public void start() {
		if (mDestroyed) {
			return;
		}
		// No player (after release) or no loaded source (after a failure) means load again. With
		// an empty path prepare() leaves both flags false, so neither branch below runs and
		// nothing plays.
		if (mPlayer == null || (!mPrepared && !mPreparing)) {
			prepare();
		}
		if (mPrepared) {
			play();
		} else if (mPreparing) {
			// onPrepared() will call play(); the icon already shows playing so the tap gets
			// feedback while loading.
			mStartWhenPrepared = true;
			showIcon(true);
		}
	}

	public void pause() {
		mStartWhenPrepared = false;
		if (mPrepared && mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				}
			} catch (IllegalStateException e) {
				Log.w(TAG, "pause: " + e);
			}
		}
		showIcon(false);
	}

	/** Stops and rewinds; the source stays ready for the next start(). */
	public void stop() {
		mStartWhenPrepared = false;
		if (mPrepared && mPlayer != null) {
			try {
				if (mPlayer.isPlaying()) {
					mPlayer.pause();
				}
				// Only reached when prepared, where seeking is allowed; a paused player is rewound
				// as well as a playing one.
				mPlayer.seekTo(0);
			} catch (IllegalStateException e) {
				Log.w(TAG, "stop: " + e);
			}
		}
		showIcon(false);
	}

	/** True while playing, and while a requested start waits for the source. */
	public boolean isPlaying() {
		// A pending start counts as playing, so a toggle button pressed again while loading calls
		// pause/stop and cancels it.
		if (mStartWhenPrepared) {
			return true;
		}
		if (mPrepared && mPlayer != null) {
			try {
				return mPlayer.isPlaying();
			} catch (IllegalStateException e) {
				return false;
			}
		}
		return false;
	}

	/** Frees the media player; a later start() prepares the source again. */
	public void release() {
		mStartWhenPrepared = false;
		mPrepared = false;
		mPreparing = false;
		// The field is cleared before releasing, so late callbacks from this player fail the mp ==
		// mPlayer checks in the listeners.
		MediaPlayer player = mPlayer;
		mPlayer = null;
		if (player != null) {
			try {
				player.release();
			} catch (RuntimeException e) {
				Log.w(TAG, "release: " + e);
			}
		}
		showIcon(false);
	}

	/** Releases everything for good; the player ignores later calls. */
	public void destroy() {
		// release() runs first because its showIcon(false) still needs mIcon to reset the icon;
		// once mIcon is null, showIcon does nothing.
		release();
		mDestroyed = true;
		mCompleteListener = null;
		mIcon = null;
	}

	/** Whether playback loops (default false). */
	public void setRepeatable(boolean repeatable) {
		mRepeatable = repeatable;
		// Applied to the current player now; prepare() applies mRepeatable again for every new
		// source, because reset() returns the player to its defaults.
		if (mPlayer != null) {
			try {
				mPlayer.setLooping(repeatable);
			} catch (IllegalStateException e) {
				Log.w(TAG, "setLooping: " + e);
			}
		}
	}

	/** Called after a play-through ends (the icon is already idle then). */
	public void setOnCompleteListener(MediaPlayer.OnCompletionListener listener) {
		mCompleteListener = listener;
	}

	public int getAudioSessionId() {
		if (mPlayer != null) {
			try {
				return mPlayer.getAudioSessionId();
			} catch (RuntimeException e) {
				Log.w(TAG, "getAudioSessionId: " + e);
			}
		}
		// 0 when there is no player or the player cannot report its session.
		return 0;
	}

	private void prepare() {
		mPrepared = false;
		mPreparing = false;
		try {
			// An existing player is reset back to idle rather than replaced, which keeps the
			// listeners set in createPlayer() and allows setDataSource again.
			if (mPlayer == null) {
				mPlayer = createPlayer();
			} else {
				mPlayer.reset();
			}
			// No source: the player stays idle with both flags false, so start() keeps calling
			// prepare() and never plays.
			if (TextUtils.isEmpty(mPath)) {
				return;
			}
			mPlayer.setDataSource(HttpUtil.rewriteUrl(mPath));
			mPlayer.setLooping(mRepeatable);
			// Set before prepareAsync(); if that call throws, the catch below clears it again.
			mPreparing = true;
			mPlayer.prepareAsync();
		} catch (Exception e) {
			Log.w(TAG, "cannot load " + mPath + ": " + e);
			mPreparing = false;
			mStartWhenPrepared = false;
			if (mPlayer != null) {
				try {
					mPlayer.reset();
				} catch (RuntimeException ignored) {
					// left for the next prepare or release
				}
			}
			showIcon(false);
		}
	}

	private MediaPlayer createPlayer() {
		MediaPlayer player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Ignores callbacks from a player that has been released or replaced.
				if (mp != mPlayer) {
					return;
				}
				mPreparing = false;
				mPrepared = true;
				if (mStartWhenPrepared) {
					mStartWhenPrepared = false;
					play();
				}
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The icon goes idle before the caller's listener runs, so that listener may call
				// start() again and see the playing icon.
				showIcon(false);
				MediaPlayer.OnCompletionListener listener = mCompleteListener;
				if (listener != null) {
					listener.onCompletion(mp);
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.w(TAG, "playback error " + what + "/" + extra + " for " + mPath);
				// The flags are cleared only for the current player; the icon is reset in either
				// case.
				if (mp == mPlayer) {
					mPrepared = false;
					mPreparing = false;
					mStartWhenPrepared = false;
				}
				showIcon(false);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		return player;
	}

	private void play() {
		try {
			// Called only when mPrepared is true or from onPrepared(), so mPlayer is set and
			// loaded here.
			mPlayer.start();
			showIcon(true);
		} catch (IllegalStateException e) {
			Log.w(TAG, "start: " + e);
			showIcon(false);
		}
	}

	private void showIcon(final boolean playing) {
		final ImageView icon = mIcon;
		if (icon == null) {
			return;
		}
		Runnable update = new Runnable() {
			@Override
			public void run() {
				icon.setImageResource(playing ? R.drawable.ic_voice_playing : R.drawable.ic_voice_icon_d);
			}
		};
		// On the main thread the icon changes at once, so it follows the order of calls; from
		// other threads the change is posted and happens later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			update.run();
		} else {
			mMainHandler.post(update);
		}
	}
}
