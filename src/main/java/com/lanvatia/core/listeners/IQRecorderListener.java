/*
 * Callback contract for an AiQRecorder: progress while recording, a notice when recording or
 * playback stops, and a callback that carries a data buffer with its length. The three constants
 * give the stop reasons as automatic, manual and reset.
 */
package com.lanvatia.core.listeners;

import com.lanvatia.core.AiQRecorder;

public interface IQRecorderListener
{
	/*
	 * Stop type values.
	 */
	static public final int AIQRECORDER_STOPTYPE_AUTO = 0;
	static public final int AIQRECORDER_STOPTYPE_MANUAL = 1;
	static public final int AIQRECORDER_STOPTYPE_RESET = 2;

	void onRecording(AiQRecorder recorder, float passedTime); // /< 录音中回调

	void onFinishRecording(AiQRecorder recorder, int stopType); // /< 完成进音回调. 录音停止时回调.

	void onFinishReplaying(AiQRecorder recorder, int stopType); // /< 完成放音回调. 回放停止时回调.

	void onPerformRecording(AiQRecorder recorder, byte[] data, int len); // /< 录音机索取数据时回调

}
