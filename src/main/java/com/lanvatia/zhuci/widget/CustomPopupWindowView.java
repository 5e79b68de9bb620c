/*
 * Builds the share popup: a GridView fed by a SimpleAdapter from the parallel ICONS and NAMES
 * arrays, and a cancel button. Item taps go straight to the caller's listener. The position a tap
 * reports is the array index, which ShareManager.shareFromPopup maps to a platform. Changing the
 * order here therefore changes which platform each tap shares to.
 */
package com.lanvatia.zhuci.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;

import com.lanvatia.zhuci.R;

/**
 * Share panel of the score screen: a grid of share targets (position 0 Sina
 * Weibo, 1 WeChat moments, 2 QZone) and a cancel button. A tap on a target is
 * passed to the given listener; cancel or a touch outside closes the panel.
 */
public class CustomPopupWindowView extends PopupWindow {

	private static final String KEY_ICON = "icon";
	private static final String KEY_NAME = "name";

	/**
	 * Parallel to NAMES: index i gives the icon and label of grid position i.
	 */
	private static final int[] ICONS = {
			R.drawable.ic_share_sina_weibo,
			R.drawable.ic_share_weixin,
			R.drawable.ic_share_kongjian };
	private static final int[] NAMES = {
			R.string.umeng_socialize_text_sina_key,
			R.string.umeng_socialize_text_weixin_circle_key,
			R.string.umeng_socialize_text_qq_zone_key };

	public CustomPopupWindowView(Activity context, AdapterView.OnItemClickListener itemClickListener) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.popup_window_view, null);

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		// The count comes from ICONS, so NAMES must be at least as long.
		for (int i = 0; i < ICONS.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(KEY_ICON, ICONS[i]);
			item.put(KEY_NAME, context.getString(NAMES[i]));
			items.add(item);
		}
		GridView grid = (GridView) view.findViewById(R.id.share_gridview);
		// The keys and view ids pair up by array order: icon to share_iv, name to share_txt.
		grid.setAdapter(new SimpleAdapter(context, items, R.layout.popup_window_view_item,
				new String[] { KEY_ICON, KEY_NAME }, new int[] { R.id.share_iv, R.id.share_txt }));
		// The listener receives the tapped position, which callers pass on as the position
		// argument of shareFromPopup.
		grid.setOnItemClickListener(itemClickListener);

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		setContentView(view);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A touch outside closing the panel depends on these two flags together with the non-null
		// background set below.
		setFocusable(true);
		setOutsideTouchable(true);
		setBackgroundDrawable(new ColorDrawable(0xb0000000));
	}
}
