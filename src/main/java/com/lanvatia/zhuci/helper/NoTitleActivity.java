/*
 * Base activity for full-window screens: it drops the window's title bar by requesting
 * FEATURE_NO_TITLE before the superclass creates the activity.
 */
package com.lanvatia.zhuci.helper;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

/**
 * Base of the screens that show no title bar. The feature is requested before any content is set.
 */
public class NoTitleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
	}
}
