/*
 * Shows the topic square. onCreate starts a background thread that fetches the topic list and, for
 * a signed-in user, the ids of their favourite and praised topics, then signals mHandler. On the
 * main thread the handler closes the waiting dialog and builds a SquareAdapter from the topic map
 * and both id sets, attaching an item click listener once. Without a network nothing is requested
 * and no dialog is shown; onResume then only shows a toast. The plus button opens the screen for
 * creating a topic.
 */
package com.lanvatia.zhuci;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lanvatia.zhuci.data.SquareAdapter;
import com.lanvatia.zhuci.data.TopicInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.TopicOnItemClickListener;
import com.lanvatia.zhuci.helper.Util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;

public class SquareActivity extends Activity {

    private ListView mListView;
    private JSONArray topicArrs;

    private HashMap<Integer, TopicInfo> mTopicMap;
    private TopicOnItemClickListener mOnItemClickListener;
    
    private SquareAdapter mSquareAdapter;
    private String TAG = "SquareActivity";
    private ImageButton plusButton;
    
    private Set<Integer> mFavouriteTopicIds;
	private Set<Integer> mPraiseTopicIds;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.content_square);
    	
    	plusButton=(ImageButton) findViewById(R.id.plusButton);
    	mListView = (ListView) findViewById(R.id.square_pull_to_refresh_list);
    	
    	if(Util.isNetworkAvailable(this)){
    		requestSquareContent();
    		// Created after the thread starts, yet before it can be dismissed. mHandler's message
    		// is handled on the main thread, which is busy until onCreate returns.
    		Util.createWaitingDialog(this);
    	}
	
    	bindEvent();
    }
    
    private void requestSquareContent(){
    	Thread mThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The limit caps one request at 1000 topics.
				String path = "https://topics.example/api/Topics/getList?limit=1000";
				Log.i(TAG, "requestSquareContent() -->path = "+path);
				String infos = HttpUtil.sendGetRequest(path);
				topicArrs = JSONUtil.newJSONArray(infos);
				mTopicMap = JSONUtil.parseTopicInfoMap(topicArrs);
				String userId = ZhuciApplication.getInstance().getCurrentUserId();
				// Without a signed-in user, both id sets become new empty sets instead of being
				// fetched.
				if(!TextUtils.isEmpty(userId)){
					String favouriteUrl = "https://topics.example/api/UserTopicRelations/getMyFavoriteList?user_id="+userId;
					String favouriteIds = HttpUtil.sendGetRequest(favouriteUrl);
					Log.i(TAG, "favouriteIds = " + favouriteIds);
					mFavouriteTopicIds = JSONUtil.parseTopicIds(favouriteIds);
					
					String praiseUrl = "https://topics.example/api/UserTopicRelations/getMyPraiseList?user_id="+userId;
					String praiseIds = HttpUtil.sendGetRequest(praiseUrl);
					Log.i(TAG, "praiseIds = " + praiseIds);
					mPraiseTopicIds = JSONUtil.parseTopicIds(praiseIds);
				}else{
					mFavouriteTopicIds = new HashSet<Integer>();
					mPraiseTopicIds = new HashSet<Integer>();
				}

				// 刷新Square UI
				mHandler.sendEmptyMessage(REQUEST_OK);
			}
    	});
    	mThread.start();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	if(!Util.isNetworkAvailable(this)){
			Util.toastMessage(this, getResources().getString(R.string.no_network_available));
		}
    }

    /**
     * The only message code mHandler handles; it is sent once the background requests finish.
     */
    private final int REQUEST_OK = 0;
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case REQUEST_OK:
					Util.dismissWaitingDialog();
					refreshUI();
					break;
			}
		}
	};

    private void refreshUI() {
    	// An empty or missing topic map leaves the list without an adapter, even though the
    	// waiting dialog has already been closed.
    	if(mTopicMap != null && mTopicMap.size() > 0){
			Log.i(TAG, "refreshUI() -->mTopicMap = "+mTopicMap.size());
			mSquareAdapter = new SquareAdapter(this, mListView, mTopicMap,mFavouriteTopicIds, mPraiseTopicIds);
			mListView.setAdapter(mSquareAdapter);
			// The click listener is built only once, from the first loaded topic array.
			if (mOnItemClickListener == null) {
				mOnItemClickListener = new TopicOnItemClickListener(this, topicArrs);
				mListView.setOnItemClickListener(mOnItemClickListener);
			}
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mSquareAdapter != null)
			mSquareAdapter = null;
		if(topicArrs !=null)
			topicArrs = null;
		if(mOnItemClickListener !=null)
			mOnItemClickListener = null;
	}
	
	private void bindEvent() {
		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(SquareActivity.this, HelpCreateTopicActivity.class);
				startActivity(intent);
			}
		});
		
	}
}
