/*
 * Callback pair for ZhuciMainActivity's engine start; exactly one of the two methods is called per
 * notification.
 */
package com.lanvatia.zhuci.helper;

/**
 * Told once the shared speech engine has finished starting, with or without success.
 */
public interface IEngineInitListener {

	void engineInitSuccess();

	void engineInitError();
}
