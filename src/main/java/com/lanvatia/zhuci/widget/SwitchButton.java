/*
 * Adds no behaviour to Switch; it provides the plain constructor and the AttributeSet one that
 * layout inflation calls.
 */
package com.lanvatia.zhuci.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * On/off switch of the settings screen. The framework Switch provides the
 * toggle on tap, setChecked and the checked-change callback, which receives
 * this view (so listeners can switch on its id).
 */
public class SwitchButton extends Switch {

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
