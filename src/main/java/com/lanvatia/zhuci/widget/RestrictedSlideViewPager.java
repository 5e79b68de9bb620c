/*
 * A ViewPager that, when restricted is set, declines to intercept touch moves that are mostly
 * horizontal and heading right, which leaves those moves to child views. In all other cases it
 * defers to the standard ViewPager interception. Distances are measured against the latest down
 * event.
 */
package com.lanvatia.zhuci.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

public class RestrictedSlideViewPager extends ViewPager {

	private float xDistance, yDistance, xLast, x, yLast, xVector;
	private boolean restricted;

	public RestrictedSlideViewPager(Context context) {
		super(context);
	}

	public RestrictedSlideViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setRestricted(boolean restricted) {
		this.restricted = restricted;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (restricted) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// Reset for each gesture. xLast and yLast stay fixed until the next down, so
					// each move adds its offset from this down point.
					xDistance = yDistance = 0f;
					xLast = ev.getX();
					yLast = ev.getY();
					break;

				case MotionEvent.ACTION_MOVE:
					final float curX = ev.getX();
					final float curY = ev.getY();

					// Example: down at x=100 and a move to x=105 give xVector 5, which is more
					// than 1. If the x total also exceeds the y total, the pager returns false.
					xVector = curX - xLast;
					xDistance += Math.abs((curX - xLast));
					yDistance += Math.abs(curY - yLast);

					Log.i("Vector", "xVector = "+xVector);

					// Mostly horizontal drags to the right are not intercepted, so the pager does not slide back
					if (xDistance > yDistance && xVector > 1) {
						return false;
					}
					break;
				default:
					break;
			}
			return super.onInterceptTouchEvent(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}
}
