/*
 * Groups one image view and four text views as public fields for other code to fill and read.
 */
package com.lanvatia.zhuci.widget;

import android.widget.ImageView;
import android.widget.TextView;

public class CommonViewHolder {

	public ImageView image;
	public TextView title;
	public TextView praise;
	public TextView favourite;
	public TextView introduction;
}
