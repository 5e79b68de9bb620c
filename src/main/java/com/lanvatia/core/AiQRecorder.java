/*
 * Records audio to a file through AIRecorder and hands each captured chunk to the listener while
 * recording is active, and plays the last recorded file back with MediaPlayer. A main-looper timer
 * ticks every 20 ms to report elapsed seconds and ends recording once an optional duration is
 * reached. The timer shares recordStartTime and recordDuration with start(), and startReplay()
 * uses the path from the latest start(). Every finish event carries one of the stop types named on
 * the class.
 */
package com.lanvatia.core;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.lanvatia.AIRecorder;
import com.lanvatia.core.listeners.IQRecorderListener;

import java.io.IOException;

/**
 * Stop types given to the listener: AUTO when the duration limit is reached, MANUAL for an
 * explicit stop, RESET from reset(). Natural end of playback reports AUTO.
 */
public class AiQRecorder {

	private IQRecorderListener listener = null;
	private AIRecorder recorder = null;
	private MediaPlayer player = null;
	private Handler mainHandler = null;
	
	private float recordDuration = 0.0f;
	private double recordStartTime = 0.0;
	private String recordFilePath = null;
	
	/**
	 * Chunks delivered after the recorder has stopped are dropped.
	 */
	private AIRecorder.RecordEventCallback recordEventCallback = new AIRecorder.RecordEventCallback() {
		
		@Override
		public void onRecording(AIRecorder recorder, byte[] data, int size) {
			if (recorder.isRecording()) {
				if (listener != null) {
					listener.onPerformRecording(AiQRecorder.this, data, size);
				}
			}
		}
	};
	
	/**
	 * Fires only on natural completion; stopReplay reports its own type.
	 */
	private MediaPlayer.OnCompletionListener playerListener = new MediaPlayer.OnCompletionListener() {
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			if (listener != null) {
				listener.onFinishReplaying(AiQRecorder.this, IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO);
			}
		}
	};
	
	private Runnable timerRunnable = new Runnable() {
		
		@Override
		public void run() {
			timerIntervalCallback();
		}
	};
	
	public AiQRecorder() {
		recorder = new AIRecorder();
		recorder.setRecordEventCallback(recordEventCallback);
		player = new MediaPlayer();
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * The timer is removed first so that no tick runs against a released recorder.
	 */
	public void release() {
		stopRecordTimer();
		player.release();
		recorder.release();
	}
	
	public void setAiQRecorderListener(IQRecorderListener listener) {
		this.listener = listener;
	}
	
	public int start(String filePath) {
		return start(filePath, 0.0f);
	}
	
	/**
	 * The path is stored even when starting fails, so replay points at it. A duration of 0 or less
	 * means no limit. The start time is kept in seconds as a double for the timer.
	 */
	public int start(String filePath, float duration) {
		recordFilePath = filePath;
		stopRecordTimer();
		int rv = recorder.start(filePath);
		if (rv == 0) {
			recordDuration = duration;
			recordStartTime = System.currentTimeMillis() / 1000.0;
			startRecordTimer();
		}
		return rv;
	}
	
	public int stop() {
		return stop(IQRecorderListener.AIQRECORDER_STOPTYPE_MANUAL);
	}
	
	/**
	 * The listener is told only if recording was actually active; otherwise this returns 0 with no
	 * event.
	 */
	public int stop(int stopType) {
		stopRecordTimer();
		int rv = 0;
		if (recorder.isRecording()) {
			rv = recorder.stop();
			if (listener != null) {
				listener.onFinishRecording(AiQRecorder.this, stopType);
			}
		}
		return rv;
	}
	
	/**
	 * reset() returns the player to its idle state so that setDataSource is allowed on a reused
	 * player. Any failure is only printed, and no event is sent.
	 */
	public void startReplay() {
		player.reset();
		try {
			player.setDataSource(recordFilePath);
			player.setOnCompletionListener(playerListener);
			player.prepare();
			player.start();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void stopReplay() {
		stopReplay(IQRecorderListener.AIQRECORDER_STOPTYPE_MANUAL);
	}
	
	/**
	 * Reports only when playback was running, so an idle player stays silent.
	 */
	private void stopReplay(int stopType) {
		if (player.isPlaying()) {
			player.stop();
			if (listener != null) {
				listener.onFinishReplaying(AiQRecorder.this, stopType);
			}
		}
	}
	
	public MediaPlayer getMediaPlayer() {
		return player;
	}
	
	/**
	 * Both the recording stop and the replay stop report the RESET type.
	 */
	public void reset() {
		stopRecordTimer();
		if (recorder.isRecording()) {
			stop(IQRecorderListener.AIQRECORDER_STOPTYPE_RESET);
		}
		stopReplay(IQRecorderListener.AIQRECORDER_STOPTYPE_RESET);
	}
	
	public boolean isRecording() {
		return recorder.isRecording();
	}

	public boolean isReplaying() {
		return player.isPlaying();
	}
	
	public boolean isInitialized() {
		return recorder.isInitialized();
	}
	
	// Reports elapsed time and stops once the requested duration is reached
	private void timerIntervalCallback() {
		// Elapsed seconds since start, measured against wall-clock time.
		double now = System.currentTimeMillis() / 1000.0;
		float passedTime = (float) (now - recordStartTime);
		if (listener != null) {
			listener.onRecording(AiQRecorder.this, passedTime);
		}
		// Example: with a duration of 5.0 started at 100.0, a tick at 105.02 gives 5.02 and stops
		// automatically without rescheduling. Otherwise it polls every 20 ms.
		if (recordDuration > 0.0f && passedTime >= recordDuration) {
			stop(IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO);
		}
		else {
			mainHandler.postDelayed(timerRunnable, 20L);
		}
	}
	
	/**
	 * Pending ticks are removed first so at most one timer runnable is queued.
	 */
	private void startRecordTimer() {
		stopRecordTimer();
		mainHandler.postDelayed(timerRunnable, 20L);
	}
	
	private void stopRecordTimer() {
		mainHandler.removeCallbacks(timerRunnable);
	}
	
}
