/*
 * Binds topics from a position-keyed map into rows of a ListView and keeps their praise and
 * favourite counts current. A scroll listener records the visible range. While the list moves,
 * rows get only text and a local image, and pending count requests are flagged to cancel. When the
 * list comes to rest, the visible rows are bound again, and each one starts a TopicTask thread.
 * That thread fetches the topic and posts the reply to mHandler, which updates the shared map and
 * the row if it still shows that topic. Clicks on the counts toggle the caller's favourite and
 * praise sets and post the change on a background thread.
 */
package com.lanvatia.zhuci.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.imageloader.CustomImageLoader;
import com.lanvatia.zhuci.widget.CommonViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class SquareAdapter extends BaseAdapter{
	private String TAG = "SquareAdapter";
	/**
	 * Visible range as a half-open interval [startIndex, endIndex), written by onScroll;
	 * reloadViews consumes it by advancing startIndex to endIndex, so a second reload with no
	 * scroll event in between binds nothing.
	 */
	private int startIndex,endIndex;
	private LayoutInflater inflater;
	/**
	 * Keyed by list position; getCount uses its size, so positions 0 to size-1 are the keys looked
	 * up. The handler also writes back into it.
	 */
	private HashMap<Integer,TopicInfo> mTopics;
	/**
	 * Holder last bound at each position, so reloadViews can find a row by position; one recycled
	 * holder can sit under several positions at once.
	 */
	private HashMap<Integer,CommonViewHolder> mViews;
	/**
	 * Every TopicTask that display starts is added here, so cancelThread can flag them all.
	 */
	private List<TopicTask> mToImplementThread;
	private CustomImageLoader mImageLoader;
	private Context context;
	/**
	 * True only while the list is idle; display uses it to choose between network work and a
	 * local-only bind.
	 */
	private boolean isFromNet = true;
	private UserInfo userInfo;
	
	/**
	 * Same set objects the caller passed in; the click listener adds and removes ids in them, and
	 * membership decides which icon a row shows.
	 */
	private Set<Integer> mFavouriteIds;
	private Set<Integer> mPraiseIds;
	@SuppressLint("UseSparseArrays") 
	public SquareAdapter(Context c,ListView list,HashMap<Integer,TopicInfo> topics,Set<Integer> favourites,Set<Integer> praises){
		context = c;
		inflater = LayoutInflater.from(c);
		mTopics = topics;
		mImageLoader = new CustomImageLoader(c);
		mFavouriteIds = favourites;
		mPraiseIds = praises;
		mViews = new HashMap<Integer, CommonViewHolder>();
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Coming to rest rebinds the visible rows with network fetches; any other state
				// stops new network work and flags queued fetches.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					isFromNet = true;
					reloadViews();
				}else{
					isFromNet = false;
					// The flag is checked only at the start of TopicTask.run, so a task already
					// past that check still sends its request and posts the reply.
					cancelThread();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				startIndex = firstVisibleItem;
				// For example, first visible 3 with 5 visible gives 8; with only 6 items in total
				// it is clamped to 6.
				endIndex = firstVisibleItem + visibleItemCount;
				if (endIndex > totalItemCount) {
					endIndex = totalItemCount;
				}
			}
		});
		mToImplementThread = new ArrayList<TopicTask>();
	}
	
	private final int REQUEST_TOPIC = 0;
	/**
	 * Created by the no-argument Handler constructor, so messages run on the looper of the thread
	 * that builds the adapter, where the row views are touched.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case REQUEST_TOPIC:
				AssistDataStructure data = (AssistDataStructure) msg.obj;
				if (data != null) {
					// A null data object or a reply that fails to parse leaves the map and the row
					// unchanged.
					SimpleTopicInfo mInfo = JSONUtil.parseSimpleInfo(data.getContent());
					if (mInfo != null) {
						TopicInfo mTopicInfo = mTopics.get(data.getIndex());
						if (mTopicInfo != null) {
							mTopicInfo.setPraise(mInfo.getPraise());
							mTopicInfo.setFavourite(mInfo.getFavourite());
							mTopics.put(data.getIndex(), mTopicInfo);
							
							// A holder recycled for another topic meanwhile keeps its counts.
							if (Integer.valueOf(mInfo.getTopicId()).equals(data.getViewHolder().title.getTag())) {
								// The server counts replace whatever the row showed, including an
								// optimistic change from a recent click.
								data.getViewHolder().favourite.setText(mInfo.getFavourite() + "");
								data.getViewHolder().praise.setText(mInfo.getPraise() + "");
							}
						}
					}
				}
				break;
			}
		}
	};
	/**
	 * Flags every recorded task, including ones that have already finished.
	 */
	private void cancelThread(){
		if (mToImplementThread != null) {
			int size = mToImplementThread.size();
			for (int i = 0; i < size; i++) {
				TopicTask thread = mToImplementThread.get(i);
				if (thread != null) {
					thread.setCancel();
				}
			}
		}
	}
	private void reloadViews(){
		// Rebinds each visible position in turn. The view and topic are looked up by position, so
		// a position never bound by getView passes null and display returns early.
		while(startIndex < endIndex){
			display(mViews.get(startIndex), mTopics.get(startIndex), startIndex);
			startIndex++;
		}
	}
	
	@Override
	public int getCount() {
		int size = 0;
		if (mTopics != null) {
			Log.i("Count", "getCount() size = " + mTopics.size());
			size = mTopics.size();
		}
		return size;
	}
	
	@Override
	public Object getItem(int position) {
		return mTopics.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the map entry for this position; the adapter exposes no other ordering.
		final TopicInfo info = mTopics.get(position);
		Log.i(TAG,"pos = " + position + ";url = " + info.getImageA());
		CommonViewHolder holder = null;
		// Only a fresh row is inflated and has its child views looked up; a recycled row reuses
		// the holder stored in its tag.
		if (convertView == null) {
			holder = new CommonViewHolder();
			convertView = inflater.inflate(R.layout.square_list_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.square_topic_image);
			holder.title = (TextView) convertView.findViewById(R.id.square_topic_title_tv);
			holder.introduction = (TextView) convertView.findViewById(R.id.square_topic_introduction_tv);
			holder.favourite = (TextView) convertView.findViewById(R.id.topic_favourite);
			holder.praise = (TextView) convertView.findViewById(R.id.topic_praise);
			convertView.setTag(holder);
		} else {
			holder = (CommonViewHolder) convertView.getTag();
		}
		
		// Recorded before display so that a later reloadViews can rebind this position with
		// network work.
		mViews.put(position, holder);
		
		display(holder, info, position);
		return convertView;
	}
	
	private void display(CommonViewHolder holder,TopicInfo info,int pos){
		
		if (info == null || holder == null) {
			return;
		}
		
		holder.title.setText(info.getTitle());
		// The topic id in the title's tag is what the handler compares against before writing
		// counts into a recycled row.
		holder.title.setTag(info.getTopicId());
		holder.introduction.setText(info.getIntroduction());
		holder.favourite.setText(info.getFavourite() + "");
		holder.praise.setText(info.getPraise() + "");
		// Only an idle list starts a count fetch, loads the network image, attaches click
		// listeners and sets the favourite and praise icons. While scrolling, a row keeps whatever
		// listeners and icons its holder last had.
		if (isFromNet) {
			// A new thread is started on every idle bind, so rebinding the same row starts another
			// request.
			TopicTask thread = new TopicTask(info.getTopicId(),holder,pos);
			mToImplementThread.add(thread);
			thread.start();
			
			mImageLoader.DisplayImage(info.getImageA(), holder.image);
			
			holder.favourite.setOnClickListener(new MOnclickListener(holder, info));
			holder.praise.setOnClickListener(new MOnclickListener(holder, info));
			Util.updateFavouriteImage(context, holder.favourite, Util.isIDExisting(info.getTopicId(), mFavouriteIds));
			Util.updatePraiseImage(context, holder.praise, Util.isIDExisting(info.getTopicId(), mPraiseIds));
			
		} else {
			mImageLoader.loadLocalImage(info.getImageA(), holder.image);
		}
	}
	
	/**
	 * Toggles favourite or praise for one topic, depending on which view was clicked. The count
	 * and icon are updated at once, the shared id set is flipped, and the change is posted on a
	 * new thread.
	 */
	private class MOnclickListener implements View.OnClickListener{
		private CommonViewHolder holder;
		private TopicInfo info;
		private boolean isExist = false;
		private int count;
		public MOnclickListener(CommonViewHolder holder,TopicInfo info) {
			this.holder = holder;
			this.info = info;
		}

		@Override
		public void onClick(View v) {
			// The user is read again on each click; with no user, login is started and nothing is
			// counted.
			userInfo = Util.getUserInfo(context);
			if (userInfo == null) {
				Util.startThirdLogin(context);
				return;
			}
			count = 0;
			switch(v.getId()){
			case R.id.topic_favourite:
				if (info!= null) {
					isExist = Util.isIDExisting(info.getTopicId(), mFavouriteIds);
					// Toggle arithmetic: favourite 5 with the id already in the set gives 4, and
					// with it absent gives 6. A count of 0 with the id present would give -1 and
					// is clamped to 0.
					count = info.getFavourite() + ((isExist) ? -1 : 1);
					count = count < 0 ? 0 : count;
					info.setFavourite(count);
					holder.favourite.setText(info.getFavourite()+"");
					// The icon shows the state after the click, the opposite of isExist.
					Util.updateFavouriteImage(context, holder.favourite, !isExist);
					
					// The set is flipped after isExist is read, so isExist still describes the
					// state before the click. The request below takes it now, as a second tap
					// rewrites isExist.
					if (isExist) {
						mFavouriteIds.remove(info.getTopicId());
					} else {
						mFavouriteIds.add(info.getTopicId());
					}
					// Sends 1 when this click added the topic and 0 when it removed it.
					final int isFavorite = isExist ? 0 : 1;
					new Thread(new Runnable(){
						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("user_id", userInfo.getUserId()));
							params.add(new BasicNameValuePair("accessToken", userInfo.getAccessToken()));
							if (info != null) {
								params.add(new BasicNameValuePair("topic_id", info.getTopicId()+""));
							}
							params.add(new BasicNameValuePair("isFavorite", isFavorite+""));
							// The reply is only logged; the count, icon and set already changed
							// above are left as they are.
							String result = HttpUtil.sendRequestByPost("https://topics.example/api/UserTopicRelations/setFavorite", params);
							Log.i(TAG, "favourite result = " + result);
						}
					}).start();
					// Shows the label followed by "+1" or "-1" to match the direction of the
					// toggle.
					Toast.makeText(context, context.getResources().getString(R.string.topic_favourite) + (isExist ? "-1" : "+1"),Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.topic_praise:
				if (info!= null) {
					// Same toggle as the favourite case, on the praise count, mPraiseIds and the
					// setPraise endpoint.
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
					final int isPraise = isExist ? 0 : 1;
					new Thread(new Runnable(){
						@Override
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							params.add(new BasicNameValuePair("user_id", userInfo.getUserId()));
							params.add(new BasicNameValuePair("accessToken", userInfo.getAccessToken()));
							if (info != null) {
								params.add(new BasicNameValuePair("topic_id", info.getTopicId()+""));
							}
							params.add(new BasicNameValuePair("isPraise", isPraise+""));
							String result = HttpUtil.sendRequestByPost("https://topics.example/api/UserTopicRelations/setPraise", params);
							Log.i(TAG,"praise result = " + result);
						}
					}).start();
					Toast.makeText(context, context.getResources().getString(R.string.topic_praise) + (isExist ? "-1" : "+1"),Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}
	/**
	 * Fetches one topic's details off the UI thread and passes them to mHandler with the row
	 * position and holder the request was made for.
	 */
	private class TopicTask extends Thread{
		private int mTopicId,position;
		/**
		 * Set by cancelThread and read once at the start of run; setting it later has no effect on
		 * a request in flight.
		 */
		private boolean cancel = false;
		private CommonViewHolder holder;
		private AssistDataStructure data;

		public TopicTask(int topicId,CommonViewHolder holder,int position) {
			mTopicId = topicId;
			this.holder = holder;
			this.position = position;
		}
		public void setCancel(){
			cancel = true;
		}
		@Override
		public void run() {
			if (!cancel) {
				data = new AssistDataStructure();
				// The position and holder travel with the reply so the handler can find the map
				// entry and check the row's tag.
				data.setIndex(position);
				data.setViewHolder(holder);
				Message msg = mHandler.obtainMessage();
				msg.what = REQUEST_TOPIC;
				StringBuilder sb = new StringBuilder();
				sb.append("https://topics.example/api/Topics/getTopic").append("?id=").append(mTopicId);
				// Blocking GET on this worker thread; the raw reply is handed to the handler
				// unparsed.
				data.setContent(HttpUtil.sendGetRequest(sb.toString()));
				msg.obj = data;
				// Delivery puts the parsing and view updates on the handler's thread.
				mHandler.sendMessage(msg);
			}
			
		}
		
	}
}
