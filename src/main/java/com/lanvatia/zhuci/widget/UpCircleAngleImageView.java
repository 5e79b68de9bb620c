package com.lanvatia.zhuci.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content (image and background) is drawn with the two top
 * corners rounded; used for posters and word images.
 */
public class UpCircleAngleImageView extends ImageView {

	private static final float RADIUS_DP = 8f;

	private final Path mClip = new Path();

	public UpCircleAngleImageView(Context context) {
		super(context);
	}

	public UpCircleAngleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float r = RADIUS_DP * getResources().getDisplayMetrics().density;
		r = Math.min(r, Math.min(w, h) / 2f);
		mClip.reset();
		mClip.addRoundRect(new RectF(0, 0, w, h),
				new float[] { r, r, r, r, 0, 0, 0, 0 }, Path.Direction.CW);
	}

	@Override
	public void draw(Canvas canvas) {
		if (mClip.isEmpty()) {
			super.draw(canvas);
			return;
		}
		int save = canvas.save();
		canvas.clipPath(mClip);
		super.draw(canvas);
		canvas.restoreToCount(save);
	}
}
