/*
 * Shrinks the drawn text size, in 1px steps, until the text fits on one line. It reacts to changes
 * of text, requested size and width, and each of these calls refit. mTextSize holds the caller's
 * size in pixels and is the starting point of each fit. applySize writes through super, so the
 * shrunk size never replaces the request.
 */
package com.lanvatia.zhuci.widget;

import android.content.Context;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that, with setAutoFit(true), lowers its text size until the text fits
 * on one line within the view's width (never below 8sp). The size set through
 * setTextSize is kept as the upper bound and restored by setAutoFit(false).
 */
public class AutoFitTextView extends TextView {

	private static final float MIN_TEXT_SIZE_SP = 8f;

	private boolean mAutoFit;
	/**
	 * In pixels, because getTextSize returns px whatever unit setTextSize was given.
	 */
	private float mTextSize;

	public AutoFitTextView(Context context) {
		super(context);
		// During the super constructor mAutoFit is still false, so any refit triggered there
		// returns at once.
		mTextSize = getTextSize();
	}

	public AutoFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextSize = getTextSize();
	}

	public void setAutoFit(boolean autoFit) {
		mAutoFit = autoFit;
		if (autoFit) {
			refit();
		} else {
			applySize(mTextSize);
		}
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		mTextSize = getTextSize();
		refit();
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		refit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only width matters, since the fit is horizontal; height-only changes are ignored.
		if (w != oldw) {
			refit();
		}
	}

	private void refit() {
		if (!mAutoFit || mTextSize <= 0) {
			return;
		}
		int available = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
		// Before the first layout the width is 0, so fitting waits for onSizeChanged.
		if (available <= 0) {
			return;
		}
		String text = getText() == null ? "" : getText().toString();
		float min = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP,
				getResources().getDisplayMetrics());
		TextPaint paint = new TextPaint(getPaint());
		float size = mTextSize;
		paint.setTextSize(size);
		// For example, starting at 48px with a minimum of 24px, the loop lowers 48, 47, 46 and so
		// on until the text fits. At 24px it stops even if the text still overflows.
		while (size > min && paint.measureText(text) > available) {
			size = Math.max(min, size - 1f);
			paint.setTextSize(size);
		}
		applySize(size);
	}

	private void applySize(float px) {
		// Setting an equal size is skipped, which avoids a needless relayout on every refit.
		if (px <= 0 || px == getTextSize()) {
			return;
		}
		// super: keeps mTextSize as the size the caller asked for
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
	}
}
