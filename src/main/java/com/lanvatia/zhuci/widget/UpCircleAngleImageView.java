/*
 * Reuses CircleImageView's clipping and replaces the circle with a rectangle whose two top corners
 * are rounded. The radius is in dp.
 */
package com.lanvatia.zhuci.widget;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * ImageView whose content (image and background) is drawn with the two top
 * corners rounded; used for posters and word images.
 */
public class UpCircleAngleImageView extends CircleImageView {

	private static final float RADIUS_DP = 8f;

	public UpCircleAngleImageView(Context context) {
		super(context);
	}

	public UpCircleAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void addClip(Path clip, int w, int h) {
		// Converts dp to px; at density 2 the radius is 16px.
		float r = RADIUS_DP * getResources().getDisplayMetrics().density;
		// Limited to half the smaller side; a 20px-high view gets a radius of 10.
		r = Math.min(r, Math.min(w, h) / 2f);
		// The array holds x/y radius pairs clockwise from top-left: the top-left and top-right
		// corners are rounded, the bottom-right and bottom-left are square.
		clip.addRoundRect(new RectF(0, 0, w, h),
				new float[] { r, r, r, r, 0, 0, 0, 0 }, Path.Direction.CW);
	}
}
