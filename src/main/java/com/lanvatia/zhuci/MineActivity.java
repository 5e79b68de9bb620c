/*
 * Lists the current user's favourite topics. On create and on every resume, a worker thread makes
 * three GET requests: the favourites themselves, the favourite topic ids and the praised topic
 * ids. It then posts one message, and the handler dismisses the waiting dialog and calls
 * refreshUI, which either builds a new FavouriteAdapter or shows the empty image. Without a
 * network, or with an empty user id, no request is made.
 */
package com.lanvatia.zhuci;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lanvatia.zhuci.data.FavouriteAdapter;
import com.lanvatia.zhuci.data.FavouriteInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.lanvatia.zhuci.helper.TopicOnItemClickListener;
import com.lanvatia.zhuci.helper.Util;

import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;

public class MineActivity extends NoTitleActivity {

	private final String TAG = "MineActivity";

	private JSONArray mFavouriteArr;

	private HashMap<Integer, FavouriteInfo> mFavourites;

	private ListView mFavouriteList;

	private ImageView mNoFavourite;

	private final int QUERY_FAVOURITES = 0;

	private FavouriteAdapter mAdapter;

	private Set<Integer> mFavouriteTopicIds;

	private Set<Integer> mPraiseTopicIds;

	private TopicOnItemClickListener mOnItemClickListener;

	private String mUserId;

	/**
	 * Every message dismisses the waiting dialog and refreshes; QUERY_FAVOURITES is the only one
	 * sent.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Util.dismissWaitingDialog();
			refreshUI();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.content_mine);
		mFavouriteList = (ListView) findViewById(R.id.favourite_words_list);
		mNoFavourite = (ImageView) findViewById(R.id.no_favourites);
		Util.createWaitingDialog(this);
		queryMyFavourites();
	}

	private void queryMyFavourites() {
		if (!Util.isNetworkAvailable(MineActivity.this)) {
			Util.toastMessage(this, getResources().getString(
					R.string.no_network_available));
			return;
		}
		// An empty id skips the fetch without a toast, so the list keeps its previous state.
		mUserId = ZhuciApplication.getInstance().getCurrentUserId();
		if (!TextUtils.isEmpty(mUserId)) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					String Url = "https://api.example/api/Topics/getMyFavorites?user_id="
							+ mUserId;
					// These four fields are written on the worker thread and read by refreshUI on
					// the main thread after the message arrives.
					mFavouriteArr = JSONUtil.newJSONArray(HttpUtil
							.sendGetRequest(Url));
					mFavourites = JSONUtil
							.parseFavouriteInfoMap(mFavouriteArr);

					String favouriteUrl = "https://api.example/api/UserTopicRelations/getMyFavoriteList?user_id="
							+ mUserId;
					String favouriteIds = HttpUtil.sendGetRequest(favouriteUrl);
					Log.i(TAG, "favouriteIds = " + favouriteIds);
					mFavouriteTopicIds = JSONUtil.parseTopicIds(favouriteIds);
					
					String praiseUrl = "https://api.example/api/UserTopicRelations/getMyPraiseList?user_id="
							+ mUserId;
					String praiseIds = HttpUtil.sendGetRequest(praiseUrl);
					Log.i(TAG, "praiseIds = " + praiseIds);
					mPraiseTopicIds = JSONUtil.parseTopicIds(praiseIds);
					
					mHandler.sendEmptyMessage(QUERY_FAVOURITES);
				}
			}).start();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the activity, so favourites changed elsewhere show up. On the
		// first start it follows the query already made in onCreate.
		queryMyFavourites();
	}

	private void refreshUI() {
		// A null or empty favourites array shows the placeholder image regardless of the id sets.
		if (mFavouriteArr == null || mFavouriteArr.length() <= 0) {
			mNoFavourite.setVisibility(View.VISIBLE);
			mFavouriteList.setVisibility(View.GONE);
			return;
		}
		Log.i(TAG, "refreshUI() -->mFavourites length = "
				+ mFavouriteArr.length());
		// A new adapter is built on each refresh from the favourite map and both id sets.
		mAdapter = new FavouriteAdapter(this, mFavouriteList, mFavourites, mFavouriteTopicIds, mPraiseTopicIds);
		mFavouriteList.setAdapter(mAdapter);
		// The click listener is created once; it opens the tapped row's FavouriteInfo from the
		// current adapter, so later refreshes need not replace it.
		if (mOnItemClickListener == null) {
			mOnItemClickListener = new TopicOnItemClickListener(this,
					mFavouriteArr, true);
			mFavouriteList.setOnItemClickListener(mOnItemClickListener);
		}
		mFavouriteList.setVisibility(View.VISIBLE);
		mNoFavourite.setVisibility(View.GONE);
	}
}
