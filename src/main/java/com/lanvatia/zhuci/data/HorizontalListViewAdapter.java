/*
 * Feeds a horizontal row of member items from a List of MemberInfo: getView inflates
 * attend_member_item once per recycled row, caches its two views in a ViewHolder tag and fills
 * them from the member at that position.
 */
package com.lanvatia.zhuci.data;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvatia.zhuci.R;

/**
 * Shows members in a row: one attend_member_item each, with the member's avatar drawable and name.
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private final LayoutInflater mInflater;
	private final List<MemberInfo> mMembers;

	public HorizontalListViewAdapter(Context context, List<MemberInfo> members) {
		mInflater = LayoutInflater.from(context);
		mMembers = members;
	}

	@Override
	public int getCount() {
		// A null list shows as empty, so getItem and getView are never reached for it.
		return mMembers == null ? 0 : mMembers.size();
	}

	@Override
	public Object getItem(int position) {
		return mMembers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they do not stay fixed when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view already carries its ViewHolder, so findViewById runs only for newly
		// inflated views.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.attend_member_item, parent, false);
			holder = new ViewHolder();
			holder.avatar = (ImageView) convertView.findViewById(R.id.mAvatarIcon);
			holder.name = (TextView) convertView.findViewById(R.id.mName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		MemberInfo member = mMembers.get(position);
		// Both branches set an image because a recycled view still shows the previous member's
		// avatar; an iconId of 0 means no icon.
		if (member.getIconId() != 0) {
			holder.avatar.setImageResource(member.getIconId());
		} else {
			holder.avatar.setImageResource(R.drawable.default_account_icon);
		}
		holder.name.setText(member.getName());
		return convertView;
	}

	private static class ViewHolder {
		ImageView avatar;
		TextView name;
	}
}
