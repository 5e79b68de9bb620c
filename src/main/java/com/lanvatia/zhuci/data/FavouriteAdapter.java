/*
 * Shows favourite topics in list rows and keeps their favourite and praise counts current. The
 * favourites map is keyed by row position. getView binds a row and records its holder in mViews,
 * and the scroll listener tracks the visible window and rebinds it through reloadViews once
 * scrolling stops. Full binding starts a TopicTask per row, and the task's GET result is posted to
 * mHandler, which writes it back to the map and to the row if the row still shows that topic. Taps
 * on the two counters toggle local state at once and post the change to the server on a new
 * thread.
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
import org.json.JSONArray;

public class FavouriteAdapter extends BaseAdapter{
	private String TAG = "FavouriteAdapter";
	private LayoutInflater inflater;
	/**
	 * Maps position to holder and is written on every getView. Because rows are recycled, one
	 * holder can sit under several positions while showing only the latest, so fetched counts are
	 * checked against the title tag.
	 */
	private HashMap<Integer,CommonViewHolder> mViews = null;
	private HashMap<Integer,FavouriteInfo> favourites = null;
	private CustomImageLoader  mImageLoader = null;
	private Handler mHandler;
	private Context context;
	/**
	 * True at the start and while the list is idle, so the first rows get a fetch, click listeners
	 * and a network image. False while scrolling, when only the local image is loaded.
	 */
	private boolean isFromNet = true;
	private UserInfo userInfo = null;
	/**
	 * Topic ids the user has favourited or praised. They are passed in by the caller and changed
	 * in place by the click listener, so the caller's sets see every toggle.
	 */
	private Set<Integer> mFavouriteIds, mPraiseIds;
	private List<TopicTask> mToImplementThread;
	
	/**
	 * The visible window from the last onScroll: startIndex is inclusive, and endIndex is
	 * exclusive and clamped to the item count. reloadViews consumes the window by advancing
	 * startIndex.
	 */
	private int startIndex;
	private int endIndex;
	
	/**
	 * Message code for a finished topic fetch.
	 */
	private final int REQUEST_TOPIC = 0;
	@SuppressLint("UseSparseArrays")
	public FavouriteAdapter(Context c, ListView list, HashMap<Integer,FavouriteInfo> favourites,Set<Integer> favourite,Set<Integer> praise){
		context = c;
		inflater = LayoutInflater.from(c);
		this.favourites = favourites;
		mImageLoader = new CustomImageLoader(c);
		userInfo = Util.getUserInfo(c);
		mFavouriteIds = favourite;
		mPraiseIds = praise;
		mViews = new HashMap<Integer,CommonViewHolder>();
		
		// Handler() binds to the looper of the thread running this constructor. When the adapter
		// is built on the UI thread, the row updates below run there rather than on the worker.
		mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case REQUEST_TOPIC:
					AssistDataStructure data = (AssistDataStructure)msg.obj;
					if(data != null){
						SimpleTopicInfo mInfo = JSONUtil.parseSimpleInfo(data.getContent());
						if(mInfo != null){
							// The index is the position the fetch was started for. If that entry
							// is gone or now holds another topic, the response is dropped.
							FavouriteInfo mFavouriteInfo = FavouriteAdapter.this.favourites.get(data.getIndex());
							if(mFavouriteInfo != null && mFavouriteInfo.getTopicId() == mInfo.getTopicId()){
								mFavouriteInfo.setPraise(mInfo.getPraise());
								mFavouriteInfo.setFavourite(mInfo.getFavourite());
								FavouriteAdapter.this.favourites.put(data.getIndex(), mFavouriteInfo);
								// Counts go to the holder that was captured when the fetch
								// started, if it still shows this topic.
								if(Integer.valueOf(mInfo.getTopicId()).equals(data.getViewHolder().title.getTag())){
									data.getViewHolder().favourite.setText(String.valueOf(mInfo.getFavourite()));
								    data.getViewHolder().praise.setText(String.valueOf(mInfo.getPraise()));
								}
							}
						}
					}
					break;
				}
			}
		};
		
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Idle rows fetch from the network, while moving rows load only local images.
				if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					isFromNet = true;
					reloadViews();
				}else{
					isFromNet = false;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: first visible 8, 5 visible and 10 items gives endIndex 13, which is
				// clamped to 10, so rows 8 and 9 are rebound.
				startIndex = firstVisibleItem;
				endIndex = firstVisibleItem + visibleItemCount;
				if(endIndex>totalItemCount){
					endIndex = totalItemCount;
				}
			}
		});
		
		mToImplementThread = new ArrayList<TopicTask>();
	}
	
	
	@Override
	public int getCount() {
		return favourites!=null?favourites.size():0;
	}

	@Override
	public Object getItem(int position) {
		return favourites!=null?favourites.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommonViewHolder holder = null;
		
		if(convertView == null){
			holder = new CommonViewHolder();
			convertView = inflater.inflate(R.layout.square_list_item, null);
			holder.image = (ImageView) convertView.findViewById(R.id.square_topic_image);
			holder.title = (TextView) convertView.findViewById(R.id.square_topic_title_tv);
			holder.introduction = (TextView) convertView.findViewById(R.id.square_topic_introduction_tv);
			holder.favourite = (TextView) convertView.findViewById(R.id.topic_favourite);
			holder.praise = (TextView) convertView.findViewById(R.id.topic_praise);
			
			convertView.setTag(holder);
		}else{
			holder = (CommonViewHolder)convertView.getTag();
		}
		
		// Stored before binding, so reloadViews can find this position's holder after scrolling
		// stops.
		mViews.put(position, holder);
		displayContent(holder, position);
		
		return convertView;
	}
	
	@SuppressLint("HandlerLeak")
	private void displayContent(CommonViewHolder holder,final int position){
		final FavouriteInfo info = favourites.get(position);
		
		if(holder != null && info != null){	
			holder.title.setText(info.getTitle());
			// The topic id in the tag lets the handler tell whether a recycled holder still shows
			// the topic a fetch was for.
			holder.title.setTag(info.getTopicId());
			holder.introduction.setText(info.getIntroduction());
			holder.favourite.setText(String.valueOf(info.getFavourite()));
			holder.praise.setText(String.valueOf(info.getPraise()));

			if(isFromNet){
				// The GET runs on a worker thread, and its handler message updates the row here.
				new Thread(new TopicTask(info.getTopicId(),holder,position)).start();
				holder.favourite.setOnClickListener(new MOnclickListener(holder,info,position));
				holder.praise.setOnClickListener(new MOnclickListener(holder,info,position));
				Util.updateFavouriteImage(context, holder.favourite, Util.isIDExisting(info.getTopicId(), mFavouriteIds));
				Util.updatePraiseImage(context, holder.praise, Util.isIDExisting(info.getTopicId(), mPraiseIds));
				mImageLoader.DisplayImage(info.getImageA(), holder.image);
			}else{
				mImageLoader.loadLocalImage(info.getImageA(), holder.image);
			}
		}
	}
	
	/**
	 * Toggles favourite or praise for one row. The direction is decided from the id sets at each
	 * tap, so repeated taps alternate between add and remove.
	 */
	private class MOnclickListener implements View.OnClickListener{
		private CommonViewHolder holder;
		private FavouriteInfo info;
		private int pos;
		private boolean isExist = false;
		private int count= 0;
		public MOnclickListener(CommonViewHolder h,FavouriteInfo i,int p){
			holder = h;
			info = i;
			pos = p;
		}
		@Override
		public void onClick(View view) {
			count = 0;
			switch(view.getId()){
			case R.id.topic_favourite:
				if(info != null){
					isExist = Util.isIDExisting(info.getTopicId(), mFavouriteIds);
				 	
					// Example: a count of 3 with the id already in the set becomes 2. A count of 0
					// in the same case gives -1, which is stored as 0.
					count = info.getFavourite()+ (isExist == true?-1:1);
					info.setFavourite(count<0?0:count);
					holder.favourite.setText(String.valueOf(info.getFavourite()));
					Util.updateFavouriteImage(context, holder.favourite,isExist == true?false:true);
                    if(isExist)
                    {
                    	mFavouriteIds.remove(info.getTopicId());
                    	// Unfavouriting replaces the map with what Util.correctFavouriteIndex
                    	// returns for this position, and the list is redrawn from it.
                    	favourites = Util.correctFavouriteIndex(pos, favourites);
                    	notifyDataSetChanged();
                    }
					else{
						// Adding only writes the updated info back to its position, so the map
						// keeps its size.
						mFavouriteIds.add(info.getTopicId());
						favourites.put(pos, info);
					}

					// The server result is only logged. The local count, icon and id set stay
					// toggled whatever the response. The new state is taken now, as a second tap
					// rewrites isExist.
					final int isFavorite = isExist?0:1;
					new Thread(new Runnable(){
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							// Without stored user info, only topic_id and the flag are sent.
							if(userInfo != null){
								params.add(new BasicNameValuePair("user_id",userInfo.getUserId()));
							    params.add(new BasicNameValuePair("accessToken",userInfo.getAccessToken()));
							}
							
							if(info!=null)
								params.add(new BasicNameValuePair("topic_id",String.valueOf(info.getTopicId())));
					        params.add(new BasicNameValuePair("isFavorite",String.valueOf(isFavorite)));
							String result = HttpUtil.sendRequestByPost("https://service.example/api/UserTopicRelations/setFavorite", params);
							Log.i(TAG, "favourite result = "+result);
						}
					}).start();
					
					// The toast reports the direction taken: "-1" for a removal and "+1" for an
					// addition.
					Toast.makeText(context, context.getResources()
							.getString(R.string.topic_favourite) + (isExist?"-1":"+1"), Toast.LENGTH_SHORT).show();
				}
				break;
			case R.id.topic_praise:
				if(info != null){
					// The same toggle as above, for praise, except that the entry stays in the map
					// either way.
					isExist = Util.isIDExisting(info.getTopicId(), mPraiseIds);
				 	
					count = info.getPraise()+ (isExist == true?-1:1);
					info.setPraise(count<0?0:count);
					holder.praise.setText(String.valueOf(info.getPraise()));
					Util.updatePraiseImage(context, holder.praise,isExist == true?false:true);
					if(isExist)
                    	mPraiseIds.remove(info.getTopicId());
					else
						mPraiseIds.add(info.getTopicId());
					favourites.put(pos, info);
					// Taken before the thread starts, so the posted value matches the toggle just
					// shown: 0 removes and 1 adds.
					final int isPraise = isExist?0:1;
					new Thread(new Runnable(){
						public void run() {
							List<NameValuePair> params = new ArrayList<NameValuePair>();
							if(userInfo != null){
								params.add(new BasicNameValuePair("user_id",userInfo.getUserId()));
							    params.add(new BasicNameValuePair("accessToken",userInfo.getAccessToken()));
							}
							if(info!=null)
								params.add(new BasicNameValuePair("topic_id",String.valueOf(info.getTopicId())));
					        params.add(new BasicNameValuePair("isPraise",String.valueOf(isPraise)));
							String result = HttpUtil.sendRequestByPost("https://service.example/api/UserTopicRelations/setPraise", params);
							Log.i(TAG, "praise result = "+result);
						}
					}).start();
					
					Toast.makeText(context, context.getResources()
							.getString(R.string.topic_praise) + (isExist?"-1":"+1"), Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		
	}
	
	/**
	 * Rebinds each visible row with isFromNet true. startIndex is advanced up to endIndex, so a
	 * second call before the next onScroll does nothing. A position with no recorded holder gives
	 * null, which displayContent skips.
	 */
	private void reloadViews(){
		while(startIndex<endIndex){
			displayContent(mViews.get(startIndex), startIndex++);
		}
	}
	
	/**
	 * Fetches one topic on a worker thread and hands the raw response, along with the start
	 * position and holder, to mHandler as a REQUEST_TOPIC message.
	 */
	private class TopicTask implements Runnable{
		private int mTopicId;
		private CommonViewHolder holder;
		private int position;
		private AssistDataStructure data;
		private boolean cancel = false;
		
		public TopicTask(int id,CommonViewHolder holder, int position){
			mTopicId = id;
			this.holder = holder;
			this.position = position;
		}
		
		public void cancel(){
			cancel = true;
		}

		@Override
		public void run() {
			// The flag is read once, before the request. Cancelling after this point stops neither
			// the GET nor the message.
			if(!cancel)
			{
				data = new AssistDataStructure();
				data.setIndex(position);
				data.setViewHolder(holder);
				Message msg = mHandler.obtainMessage();
				msg.what = REQUEST_TOPIC;
				StringBuilder sb = new StringBuilder();
				sb.append("https://service.example/api/Topics/getTopic").append("?id=").append(mTopicId);
				// The response is stored as it is. Parsing, and a null parse result, are handled
				// by the handler on the UI side.
				data.setContent(HttpUtil.sendGetRequest(sb.toString()));
				msg.obj = data;
				mHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Marks each listed task as cancelled, so a task that has not yet begun run() skips its
	 * request.
	 */
	private void cancelThread(){
		if(mToImplementThread != null){
			int size = mToImplementThread.size();
			TopicTask thread = null;
			for(int i = 0;i<size;i++){
				thread = mToImplementThread.get(i);
				if(thread != null){
					thread.cancel();
				}
			}
		}
	}
	
	 /**
	  * Sets up the context, inflater, image loader, user info, holder map and a handler. No scroll
	  * listener is registered here, so isFromNet stays true.
	  */
	 public FavouriteAdapter(Context c, JSONArray arrs)
	  {
	    this.context = c;
	    this.inflater = LayoutInflater.from(c);
	    this.mImageLoader = new CustomImageLoader(c);
	    this.userInfo = Util.getUserInfo(c);
	    this.mViews = new HashMap<Integer,CommonViewHolder>();

	    // This handler writes the fetched counts to the map entry and to the captured holder
	    // whenever an entry exists at the index. It does not compare topic ids or check the title
	    // tag.
	    this.mHandler = new Handler()
	    {
	      public void handleMessage(Message msg)
	      {
	        switch (msg.what)
	        {
	        case REQUEST_TOPIC:
	          AssistDataStructure data = (AssistDataStructure)msg.obj;
	          if (data != null) {
	            SimpleTopicInfo mInfo = JSONUtil.parseSimpleInfo(data.getContent());
	            if (mInfo != null) {
	              FavouriteInfo mFavouriteInfo = FavouriteAdapter.this.favourites.get(data.getIndex());
	              if (mFavouriteInfo != null) {
	                mFavouriteInfo.setPraise(mInfo.getPraise());
	                mFavouriteInfo.setFavourite(mInfo.getFavourite());
	                FavouriteAdapter.this.favourites.put(data.getIndex(), mFavouriteInfo);
	                data.getViewHolder().favourite.setText(String.valueOf(mInfo.getFavourite()));
	                data.getViewHolder().praise.setText(String.valueOf(mInfo.getPraise()));
	              }
	            }
	          }
	          break;
	        }

	      }
	    };
	  }
	
}
