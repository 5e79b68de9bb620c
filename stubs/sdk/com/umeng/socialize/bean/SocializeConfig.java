package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng's social service settings: whether the service shows its own toast when a
 * share ends.
 */
public class SocializeConfig {
	private boolean showToast = true;

	public void closeToast() {
		showToast = false;
	}

	public boolean isShowToast() {
		return showToast;
	}
}
