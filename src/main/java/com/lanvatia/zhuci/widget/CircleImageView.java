/*
 * Clips everything it draws, including background and image, to a path built in onSizeChanged. The
 * path is a centred circle unless a subclass overrides addClip.
 */
package com.lanvatia.zhuci.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its content (image and background) clipped to the
 * largest circle centred in the view; used for avatars.
 */
public class CircleImageView extends ImageView {

	private final Path mClip = new Path();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mClip.reset();
		// The path is rebuilt from scratch on every size change.
		addClip(mClip, w, h);
	}

	/** Adds the outline that the view's content is clipped to. */
	protected void addClip(Path clip, int w, int h) {
		// For example, a 100x60 view gives centre (50, 30) and radius 30, so the sides of the
		// wider axis are cut off.
		clip.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
	}

	@Override
	public void draw(Canvas canvas) {
		// Before the first size change the path is empty, and the view draws unclipped.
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
