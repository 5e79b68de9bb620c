package com.umeng.fb;

import android.content.Context;

/**
 * Stand-in for Umeng feedback: there is no feedback service to sync with or to push from, so both
 * calls do nothing.
 */
public class FeedbackAgent {

	public FeedbackAgent(Context context) {
	}

	public void sync() {
	}

	public void openFeedbackPush() {
	}
}
