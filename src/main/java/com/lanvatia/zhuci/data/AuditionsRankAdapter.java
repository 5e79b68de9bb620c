/*
 * Binds a map of members, keyed by row position from 0, to ranking rows that show rank, avatar,
 * name and score. getView takes the ViewHolder from a recycled row's tag, or inflates and tags a
 * new row, then fills it from the entry at that position. Avatars go through one circular avatar
 * image loader created per adapter.
 */
package com.lanvatia.zhuci.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.imageloader.OralCircleAvatarImageLoader;
import com.lanvatia.zhuci.widget.CircleImageView;

import java.util.Map;

public class AuditionsRankAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Map<Integer,MemberInfo> members = null;
	private Context context;
	private OralCircleAvatarImageLoader mImageLoader = null;
	

	public AuditionsRankAdapter(Context c,Map<Integer,MemberInfo> infos){
		context = c;
		mInflater = LayoutInflater.from(c);
		members = infos;
		mImageLoader = new OralCircleAvatarImageLoader(c);
		mImageLoader.setBackground(false);
	}
	
	@Override
	public int getCount() {
		// A null map counts as empty, so the list shows no rows.
		return members != null?members.size():0;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		if(convertView == null){
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.rank_list_item, null);
			holder.mRank = (TextView) convertView.findViewById(R.id.mMemberRankTxt);
			holder.mAvatar = (CircleImageView) convertView.findViewById(R.id.mMemberRankAvatarImg);
			holder.mName = (TextView) convertView.findViewById(R.id.mMemberRankNameTxt);
			holder.mScores = (TextView) convertView.findViewById(R.id.mRankMemberScores);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		
		// The rank is the position plus one, so position 0 shows 1. The views are updated only
		// when the map has an entry at this position.
		MemberInfo memberInfo = members.get(position);
		if(memberInfo != null){
			holder.mRank.setText(String.valueOf(position+1));
			// The score is passed as a format argument to the individual_scores string resource.
			holder.mScores.setText(context.getString(R.string.individual_scores,memberInfo.getScores()));
			holder.mName.setText(memberInfo.getName());
			mImageLoader.DisplayImage(memberInfo.getIconUrl(), holder.mAvatar);
		}
		
		return convertView;
	}
	
	private class ViewHolder{
		private TextView  mName;
		private CircleImageView mAvatar;
		private TextView mRank;
		private TextView mScores;
	}
}
