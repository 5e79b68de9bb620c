/*
 * Sets up CustomImageLoader with the account icon as default image and background mode on, and
 * adds DisplayImage for any View.
 */
package com.lanvatia.zhuci.imageloader;

import android.content.Context;
import android.view.View;

import com.lanvatia.zhuci.R;

/**
 * CustomImageLoader for the signed-in user's icon on the replay button: the bitmap (or, until it
 * arrives, the account icon) becomes the background of any View.
 */
public class UserIconImageLoader extends CustomImageLoader {

	public UserIconImageLoader(Context context) {
		super(context);
		setDefaultImgId(R.drawable.default_account_icon);
		setBackground(true);
	}

	/**
	 * Accepts a plain View, not only an ImageView, and forwards to display with its third argument
	 * true.
	 */
	public void DisplayImage(String url, View view) {
		display(url, view, true);
	}
}
