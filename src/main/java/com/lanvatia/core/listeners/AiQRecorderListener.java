/*
 * Abstract adapter for IQRecorderListener that gives onRecording and onFinishReplaying empty
 * bodies, so subclasses need to supply only onFinishRecording and onPerformRecording.
 */
package com.lanvatia.core.listeners;

import com.lanvatia.core.AiQRecorder;

public abstract class AiQRecorderListener implements IQRecorderListener
{
	public AiQRecorderListener()
	{
		super();
	}

	public void onRecording(AiQRecorder recorder, float passedTime)
	{
	}

	public void onFinishReplaying(AiQRecorder recorder, int type)
	{
	}
}
