/*
 * Fills a list of competitions and, for a signed-in user, marks which ones they joined. The
 * constructor reads the user, hooks a scroll listener and starts a background request whose reply
 * lands in mJoinedStatus and reaches the main thread through mHandler, which refreshes the list.
 * While the list scrolls, display leaves rows untouched; when scrolling stops, the rows in the
 * range recorded by onScroll are redrawn from mViews, the holders last bound for each position.
 */
package com.lanvatia.zhuci.data;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.SignupDetailActivity;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.imageloader.CustomImageLoader;
import com.lanvatia.zhuci.widget.UpCircleAngleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OralMatchAdapter extends BaseAdapter
{
	private Context context;
	
	private ListView mListView;
	
	private int startIndex,endIndex;
	
	private boolean isFromNet = true;
	
	private List<CompetitionInfo> mOralMatchListData;
	
	private CustomImageLoader mImageLoader;
	
	private HashMap<Integer,ViewHolder> mViews;
	
	private boolean hasUser;
	
	private UserInfo mInfo;
	
	/**
	 * 记录是否加入当前待评测的竞赛
	 * k- 表示竞赛ID
	 * v - 表示加入状态，简单表示0或是1								 
	 */
	private Map<Integer,Integer> mJoinedStatus;
	
	private final int UPDATE_ATTENDED_STATUS = 0;
	
	public OralMatchAdapter(Context context,ListView lv,List<CompetitionInfo> data)
	{
		this.context = context;
		
		mListView = lv;
		
		this.mOralMatchListData = data;
		
		this.mImageLoader = new CustomImageLoader(context);
		this.mImageLoader.setBackground(true);
		
		this.mViews = new HashMap<Integer,ViewHolder>();
		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Only the idle state turns row drawing back on; touch and fling scrolling both
				// set isFromNet false, so rows bound while moving keep what they showed before.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
				{
					isFromNet = true;
					reloadViews();
					
				}else
				{
					isFromNet = false;
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
				startIndex = firstVisibleItem;
				// endIndex is exclusive and clamped; for example first 5, 4 visible and 8 in total
				// gives start 5 and end 8 instead of 9.
				endIndex = firstVisibleItem + visibleItemCount;
				if(endIndex > totalItemCount)
				{
					endIndex = totalItemCount;
				}
				
			}
		});
		
		mInfo = Util.getUserInfo(context);
		// The user is read once here, so a sign-in after construction is not seen by this adapter.
		hasUser = mInfo != null;
		// Field initializers, mHandler among them, run before this constructor body, so mHandler
		// already exists when the thread posts to it.
		startJoinedThread();
	}
	
	// 刷新可见区域的条目，startIndex 会推进到 endIndex
	private void reloadViews()
	{
		while(startIndex < endIndex)
		{
			ViewHolder vh = mViews.get(startIndex);
			display(vh, startIndex);
			startIndex++;
		}
	}
	
	private int mTmpCompetitionId;
	private void startJoinedThread()
	{
		// With no user or an empty list no request is made, mJoinedStatus stays null and every row
		// shows not attended.
		if(mInfo != null && mOralMatchListData != null && mOralMatchListData.size() >= 1)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					StringBuilder urlSb = new StringBuilder();
					urlSb.append("https://api.example/api/Competition/joinedCompetitionStatus").append("?openId=").append(mInfo.getOpenId())
						.append("&accessToken=").append(mInfo.getAccessToken()).append("&competition_id=");
					
					// For example ids 3, 7 and 9 give competition_id=3,7,9.
					urlSb.append(concatenateCompetitionIds(mOralMatchListData));
					
					// An empty or null reply is skipped, and a JSON error is only printed, leaving
					// mJoinedStatus as it was.
					String json = HttpUtil.sendGetRequest(urlSb.toString());
					
					if(!TextUtils.isEmpty(json))
					{
						
						try
						{
							JSONObject root = new JSONObject(json);
							
							// A missing or null "json" member leaves the status map unset and
							// sends no message.
							if(!root.isNull("json"))
							{
								JSONObject jso = root.getJSONObject("json");
								
								// mJoinedStatus is written on this worker thread and read by
								// display on the main thread; the message sent next prompts the
								// redraw.
								mJoinedStatus = JSONUtil.parseJoinedMatchesStatus(jso);
								mHandler.sendEmptyMessage(UPDATE_ATTENDED_STATUS);
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}
	
	private String concatenateCompetitionIds(List<CompetitionInfo> data)
	{
		if(data != null && data.size() >= 1)
		{
			StringBuilder sb = new StringBuilder();
			
			CompetitionInfo info;
			for(int i=0,len=data.size();i<len;i++)
			{
				info = data.get(i);
				if(info != null)
				{
					// Each non-null entry adds its id and a comma; null entries are skipped.
					sb.append(info.getCompetitionId()).append(",");
				}
			}
			
			// Removes the single trailing comma; if every entry was null there is none and the
			// result is empty.
			int lastIndex = sb.lastIndexOf(",");
			if(lastIndex > -1)
			{
				sb.deleteCharAt(lastIndex);
			}
			return sb.toString();
		}
		
		return "";
	}
	
	/**
	 * new Handler() binds to the looper of the thread that builds the adapter, so handleMessage
	 * and the notifyDataSetChanged it calls run on that thread.
	 */
	private Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case UPDATE_ATTENDED_STATUS:
					
					// An empty map causes no refresh, so rows keep the not-attended text they had
					// before the reply.
					if(mJoinedStatus != null && mJoinedStatus.size() > 0)
					{
						notifyDataSetChanged();
					}
					
					break;
			}
		}
	};

	@Override
	public int getCount()
	{
		return mOralMatchListData != null ? mOralMatchListData.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, not the CompetitionInfo; the entry is read from
		// mOralMatchListData.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder vh;
		if(convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.oral_match_list_item,null);
			vh = new ViewHolder();
			vh.mMatchAdvertiseImg = (UpCircleAngleImageView) convertView.findViewById(R.id.mOralMatchAdvertiseImg);
			vh.mMatchBriefTxt = (TextView) convertView.findViewById(R.id.mMatchBriefTxt);
			vh.mAttendedTxt = (TextView) convertView.findViewById(R.id.mAttendedTxt);
			
			vh.mPersonalAttendedTxt = (TextView) convertView.findViewById(R.id.mPersonalAttendedTxt);
			vh.mOralMatchDetailBtn = (Button) convertView.findViewById(R.id.mOralMatchDetailBtn);
			
			convertView.setTag(vh);
		}else
		{
			vh = (ViewHolder) convertView.getTag();
		}
		
		display(vh,position);
		// The holder is stored under this position so reloadViews can redraw it once scrolling
		// stops.
		mViews.put(position, vh);
		
		return convertView;
	}
	
	private int status;
	private void display(ViewHolder vh,int position)
	{
		// mTmpCompetitionId and status are fields reused by every call, so they hold the values of
		// the last row drawn.
		CompetitionInfo info = mOralMatchListData.get(position);

		if(info != null)
		{
			mTmpCompetitionId = info.getCompetitionId();
			
			// When isFromNet is false nothing in the holder changes, not even the title or click
			// target; reloadViews repeats this call later with isFromNet true.
			if(isFromNet)
			{
				mImageLoader.DisplayImage(info.getPosterThumbnailUrl(), vh.mMatchAdvertiseImg);
				vh.mMatchBriefTxt.setText(info.getTitle());
				
				if(!hasUser)
				{
					vh.mPersonalAttendedTxt.setText(R.string.oral_not_attended);
				}else
				{
					if(mJoinedStatus != null)
					{
						// Only the value 1 shows the row as attended. Every other value, or no
						// entry for this competition, shows it as not attended.
						status = mJoinedStatus.containsKey(mTmpCompetitionId) ? mJoinedStatus.get(mTmpCompetitionId) : 0;
						if(status == 1)
						{
							vh.mPersonalAttendedTxt.setText(R.string.oral_attended);
						}
						else
						{
							vh.mPersonalAttendedTxt.setText(R.string.oral_not_attended);
						}
					}
					else
					{
						vh.mPersonalAttendedTxt.setText(R.string.oral_not_attended);
					}
				}
				
				
				
				// The joined count is formatted into the oral_attended_members string resource.
				vh.mAttendedTxt.setText(String.format(context.getString(R.string.oral_attended_members),info.getJoinedNum()));
				
				// A new listener is set on each draw, so the button opens the position this holder
				// was last drawn for.
				vh.mOralMatchDetailBtn.setOnClickListener(new BtnClickListener(vh.mOralMatchDetailBtn,position));
			}
			
		}
	}
	
	private class ViewHolder
	{
		private UpCircleAngleImageView mMatchAdvertiseImg;
		
		private TextView mMatchBriefTxt;
		
		private TextView mAttendedTxt;
		
		private TextView mPersonalAttendedTxt;
		
		private Button mOralMatchDetailBtn;
	}
	
	private class BtnClickListener implements View.OnClickListener
	{
		private int position;
		
		private CompetitionInfo info;
		
		public BtnClickListener(Button btn,int pos)
		{
			this.position = pos;
		}

		@Override
		public void onClick(View v)
		{
			// The entry is looked up at click time, so it reflects the list's content then, not
			// when the row was drawn.
			info = mOralMatchListData.get(position);
			if(info != null)
			{
				Intent it = new Intent();
				// SignupDetailActivity receives the poster URL under "Url" and the detail text
				// under "Detail".
				it.putExtra("Url", info.getPosterUrl());
				it.putExtra("Detail", info.getDetail());
				it.setClass(context, SignupDetailActivity.class);
				context.startActivity(it);
			}
		}
	}

}
