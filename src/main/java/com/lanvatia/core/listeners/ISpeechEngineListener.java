/*
 * Callback contract for an AiSpeechEngine. The result, VAD and packed-audio callbacks carry a cId
 * string along with the engine and payload, while the recording progress and stop callbacks carry
 * only the engine and a number.
 */
package com.lanvatia.core.listeners;

import com.lanvatia.core.AiSpeechEngine;

public interface ISpeechEngineListener
{
  void onReceiveResponseJson(AiSpeechEngine engine, String cId,
						String json); // /< result回调

  void onReceiveVadJson(AiSpeechEngine engine, String cId,
						String json); // /< vad回调

  void onReceiveResponseBinary(AiSpeechEngine engine, String cId, byte[] data); // /< 返回打包后的音频回调

  void onRecording(AiSpeechEngine engine, float passedTime); // /< 录音中回调

  void onFinishRecording(AiSpeechEngine engine, int type); // /<完成进音回调. 录音停止时回调.

  void onFinishReplaying(AiSpeechEngine engine, int type); // /<完成放音回调. 回放停止时回调.
}
