/*
 * Abstract adapter for ISpeechEngineListener with empty bodies for the VAD, binary response,
 * recording and replay callbacks, so a subclass must supply only onReceiveResponseJson and
 * onFinishRecording.
 */
package com.lanvatia.core.listeners;

import com.lanvatia.core.AiSpeechEngine;

public abstract class AiSpeechEngineListener implements ISpeechEngineListener
{
	public AiSpeechEngineListener()
	{
		super();
	}

	public void onReceiveVadJson(AiSpeechEngine engine, String cId, String json)
	{

	}

	public void onReceiveResponseBinary(AiSpeechEngine engine, String cId, byte[] data)
	{
		
	}

	public void onRecording(AiSpeechEngine engine, float passedTime)
	{
	}

	public void onFinishReplaying(AiSpeechEngine engine, int type)
	{
	}
}
