/*
 * Callback contract for the scoring engine; every callback receives the engine and the record id,
 * so one listener can tell which engine and record a reply belongs to.
 */
package com.lanvatia.core.listeners;

import com.lanvatia.core.AiQEngine;

/**
 * Receives what the scoring engine sends back for one record id: voice activity messages, the
 * JSON result and binary replies.
 */
public interface IQEngineListener {

	void onReceiveVadJson(AiQEngine engine, String recordId, String json);

	void onReceiveResponseJson(AiQEngine engine, String recordId, String json);

	void onReceiveResponseBinary(AiQEngine engine, String recordId, byte[] data);
}
