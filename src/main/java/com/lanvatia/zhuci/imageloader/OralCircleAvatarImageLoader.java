/*
 * Extends CustomImageLoader only by setting its default image to the account icon drawable, so
 * avatar requests start from that image.
 */
package com.lanvatia.zhuci.imageloader;

import android.content.Context;

import com.lanvatia.zhuci.R;

/**
 * CustomImageLoader for contestants' avatars (shown in CircleImageViews, which draw the circle):
 * the default image is the account icon.
 */
public class OralCircleAvatarImageLoader extends CustomImageLoader {

	public OralCircleAvatarImageLoader(Context context) {
		super(context);
		setDefaultImgId(R.drawable.default_account_icon);
	}
}
