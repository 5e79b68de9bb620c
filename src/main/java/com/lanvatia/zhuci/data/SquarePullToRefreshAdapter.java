/*
 * A list adapter over the same inputs as SquareAdapter: a position-keyed topic map plus favourite
 * and praise id sets. getView inflates the topic row layout and keeps only its image view in a
 * static ViewHolder, logging the position and size. It fills no text or counts. The nested click
 * listener holds the same toggle and post logic as SquareAdapter's. It works from the user read
 * once when the adapter is built.
 */
package com.lanvatia.zhuci.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.imageloader.CustomImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SquarePullToRefreshAdapter extends BaseAdapter{
	private String TAG = "SquarePullToRefreshAdapter";
	private LayoutInflater inflater;
	private HashMap<Integer,TopicInfo> mTopics;
	private CustomImageLoader mImageLoader;
	private Context context;
	private ListView mListView;
	/**
	 * Read once at construction; onClick checks this value and does not read the user again.
	 */
	private UserInfo userInfo;
	
	private Set<Integer> mFavouriteIds;
	private Set<Integer> mPraiseIds;
	
	/**
	 * The favourite and praise sets are kept by reference, so toggles made here change the
	 * caller's sets.
	 */
	public SquarePullToRefreshAdapter(Context c,HashMap<Integer,TopicInfo> topics,Set<Integer> favourites,Set<Integer> praises){
		context = c;
		inflater = LayoutInflater.from(c);
		mTopics = topics;
		mImageLoader = new CustomImageLoader(c);
		userInfo = Util.getUserInfo(context);
		mFavouriteIds = favourites;
		mPraiseIds = praises;
	}
	
	@Override
	public int getCount() {
		return (mTopics != null ? mTopics.size() : 10);
	}
	
	@Override
	public Object getItem(int position) {
		// Every position gives a null item and an id of 0.
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Log.i(TAG,"pos = " + position);
		ViewHolder holder = null;
		// Only the image view is looked up, so the holder's text fields stay null for rows built
		// here.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.square_list_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.square_topic_image);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// For a row inflated in this call and not yet laid out, both values are 0.
		Log.i("HW","width = " + convertView.getWidth() + ";height = " + convertView.getHeight());
		return convertView;
	}
	/**
	 * Static, so it holds no reference to the adapter. Its private fields are still reachable from
	 * the enclosing class.
	 */
	static class ViewHolder{
		private ImageView image;
		private TextView praise;
		private TextView favourite;
		private TextView introduction;
		private TextView title;
	}
	
	private class MOnclickListener implements View.OnClickListener{
		private ViewHolder holder;
		private TopicInfo info;
		private boolean isExist = false;
		private int count;
		/**
		 * Holds the row's views and topic so a click can update both the model and the on-screen
		 * count.
		 */
		public MOnclickListener(ViewHolder holder,TopicInfo info) {
			this.holder = holder;
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			if (userInfo == null) {
				Util.startThirdLogin(context);
				return;
			}
			count = 0;
			switch(v.getId()){
			case R.id.topic_favourite:
				if (info!= null) {
					isExist = Util.isIDExisting(info.getTopicId(), mFavouriteIds);
					// Example: praise-style toggle on favourite 3 with the id present gives 2, and
					// with it absent gives 4. A result below 0 is clamped to 0.
					count = info.getFavourite() + ((isExist) ? -1 : 1);
					count = count < 0 ? 0 : count;
					info.setFavourite(count);
					holder.favourite.setText(info.getFavourite()+"");
					Util.updateFavouriteImage(context, holder.favourite, !isExist);

					if (isExist) {
						// The set is flipped after isExist is read, so the toast below still
						// reports the direction of this click.
						mFavouriteIds.remove(info.getTopicId());
					} else {
						mFavouriteIds.add(info.getTopicId());
					}
					new Thread(new Runnable(){
						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("user_id", userInfo.getUserId()));
							params.add(new BasicNameValuePair("accessToken", userInfo.getAccessToken()));
							if (info != null) {
								params.add(new BasicNameValuePair("topic_id", info.getTopicId()+""));
							}
							params.add(new BasicNameValuePair("isFavorite", (isExist ? 0 : 1)+""));
							// The reply is only logged.
							String result = HttpUtil.sendRequestByPost("https://topics.example/api/UserTopicRelations/setFavorite", params);
							Log.i(TAG, "favourite result = " + result);
						}
					}).start();
					Toast.makeText(context, context.getResources().getString(R.string.topic_favourite) + (isExist ? "-1" : "+1"),Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.topic_praise:
				if (info!= null) {
					// Mirrors the favourite case with mPraiseIds and the setPraise endpoint.
					isExist = Util.isIDExisting(info.getTopicId(), mPraiseIds);
					count = info.getPraise() + ((isExist) ? -1 : 1);
					count = count < 0 ? 0 : count;
					info.setPraise(count);
					holder.praise.setText(info.getPraise()+"");
					Util.updatePraiseImage(context, holder.praise, !isExist);

					if (isExist) {
						mPraiseIds.remove(info.getTopicId());
					}else{
						mPraiseIds.add(info.getTopicId());
					}
					new Thread(new Runnable(){
						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("user_id", userInfo.getUserId()));
							params.add(new BasicNameValuePair("accessToken", userInfo.getAccessToken()));
							if (info != null) {
								params.add(new BasicNameValuePair("topic_id", info.getTopicId()+""));
							}
							params.add(new BasicNameValuePair("isPraise", (isExist ? 0 : 1)+""));
							String result = HttpUtil.sendRequestByPost("https://topics.example/api/UserTopicRelations/setPraise", params);
							Log.i(TAG,"praise result = " + result);
						}
					}).start();
					// Label followed by "+1" when the praise was added and "-1" when it was
					// removed.
					Toast.makeText(context, context.getResources().getString(R.string.topic_praise) + (isExist ? "-1" : "+1"),Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
}
