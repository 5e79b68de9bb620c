/*
 * Draws a progress arc on top of the background, with stroke width and inset taken from the view's
 * smaller side. setMainProgress clamps and stores a 0..100 share and requests a redraw. onDraw
 * turns that share into a sweep angle. onMeasure sizes the view from its background when
 * wrap_content is used.
 */
package com.lanvatia.zhuci.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Round record/replay button. The owner sets the background (idle, recording,
 * playing or the user's avatar); this view draws the progress as an arc over it,
 * starting at the top and running clockwise.
 */
public class CircleProgressBar extends View {

	private static final int RING_COLOR = 0xFFFF8C00;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mOval = new RectF();
	/**
	 * Always 0..100 after setMainProgress.
	 */
	private int mProgress;

	public CircleProgressBar(Context context) {
		super(context);
		init();
	}

	public CircleProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setColor(RING_COLOR);
	}

	/**
	 * @param progress share of the ring to draw, 0..100 (clamped)
	 */
	public void setMainProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > 100) {
			progress = 100;
		}
		mProgress = progress;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// wrap_content takes the background's size instead of all the room offered
		setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// At 0 only the background is drawn.
		if (mProgress <= 0) {
			return;
		}
		int size = Math.min(getWidth(), getHeight());
		if (size <= 0) {
			return;
		}
		// For example, a 100px side gives a stroke of 8px, while a 20px side gives 1.6px, raised
		// to 2px.
		float stroke = Math.max(2f, size * 0.08f);
		mPaint.setStrokeWidth(stroke);
		// The oval is a square centred in the view and inset by half the stroke, so the stroke
		// stays inside the view. For a 100px side with an 8px stroke, that is the 4..96 range.
		float left = (getWidth() - size) / 2f + stroke / 2f;
		float top = (getHeight() - size) / 2f + stroke / 2f;
		mOval.set(left, top, left + size - stroke, top + size - stroke);
		// -90 degrees starts the arc at the top. A progress of 25 sweeps 90 degrees clockwise.
		canvas.drawArc(mOval, -90f, 360f * mProgress / 100f, false, mPaint);
	}
}
