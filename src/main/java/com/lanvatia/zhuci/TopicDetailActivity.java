/*
 * Loads a topic's words and shows them in a ViewPager. onCreate reads the extras, then either
 * reports no words or starts requestTopicWords, whose worker thread fetches the JSON array and
 * posts it through mHandler to showWords on the main thread. Page changes pass the position to the
 * adapter while the shared engine exists. onDestroy stops any recording and drops an undelivered
 * result.
 */
package com.lanvatia.zhuci;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lanvatia.zhuci.data.TopicWordsAdapter;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.lanvatia.zhuci.helper.Util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A topic's words, one page a word and then the topic's score page. The topic comes in the
 * extras TopicId (int) and TopicTitle (String); its words are loaded from the backend on a worker
 * thread.
 */
public class TopicDetailActivity extends NoTitleActivity {

	public static final String EXTRA_TOPIC_ID = "TopicId";
	public static final String EXTRA_TOPIC_TITLE = "TopicTitle";
	private static final String TAG = "TopicDetailActivity";
	private static final int WORDS_LOADED = 0;

	private TextView mTitle;
	private View mProgressBar;
	private ViewPager mWordsPager;
	private TopicWordsAdapter mAdapter;
	private int mTopicId;
	private boolean hasTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.square_topic_detail);
		View titleBar = findViewById(R.id.topic_detail_title_ll);
		mTitle = (TextView) titleBar.findViewById(R.id.custom_title_tv);
		mProgressBar = findViewById(R.id.mProgressBar);
		mWordsPager = (ViewPager) findViewById(R.id.topic_words_list);
		titleBar.findViewById(R.id.ic_back_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// -1 marks a missing extra; any negative id skips the request.
		mTopicId = getIntent().getIntExtra(EXTRA_TOPIC_ID, -1);
		String title = getIntent().getStringExtra(EXTRA_TOPIC_TITLE);
		hasTitle = !TextUtils.isEmpty(title);
		if (hasTitle) {
			mTitle.setText(title);
		}

		// A missing id and no network both end in the same toast, and no request is made.
		if (mTopicId < 0 || !Util.isNetworkAvailable(this)) {
			showNoWords();
		} else {
			mProgressBar.setVisibility(View.VISIBLE);
			requestTopicWords();
		}
	}

	private void requestTopicWords() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "https://api.wordapp.example/api/TopicWords/searchAll?topic_id=" + mTopicId;
				// Runs off the main thread because Android forbids blocking network calls there;
				// the reply is null on any failure.
				String result = HttpUtil.sendGetRequest(url);
				Log.i(TAG, "requestTopicWords()-->url = " + url);
				JSONArray words = JSONUtil.newJSONArray(result);
				// The array, possibly null, travels to the main thread as msg.obj, because views
				// may only be touched there.
				mHandler.obtainMessage(WORDS_LOADED, words).sendToTarget();
			}
		}).start();
	}

	/**
	 * Created during construction on the main thread, so its messages are handled on the main
	 * looper.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply that arrives after the user has left is dropped instead of filling a closing
			// screen.
			if (msg.what == WORDS_LOADED && !isFinishing()) {
				showWords((JSONArray) msg.obj);
			}
		}
	};

	private void showWords(JSONArray words) {
		mProgressBar.setVisibility(View.GONE);
		// An empty or failed reply ends in the same toast as having no network.
		if (words == null || words.length() == 0) {
			showNoWords();
			return;
		}
		// The intent's title wins; the answer's is used when none came.
		if (!hasTitle) {
			JSONObject first = words.optJSONObject(0);
			JSONObject topic = first == null ? null : first.optJSONObject("Topic");
			if (topic != null) {
				mTitle.setText(topic.optString("title"));
			}
		}
		mAdapter = new TopicWordsAdapter(this, words);
		mWordsPager.setAdapter(mAdapter);
		mWordsPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Word pages only; the last page is the score. Their items reset the engine, so
				// nothing is done while it is not there.
				if (mAdapter != null && ZhuciMainActivity.engine != null) {
					mAdapter.useCurrentItem(position);
				}
			}
		});
	}

	private void showNoWords() {
		mProgressBar.setVisibility(View.GONE);
		Util.toastMessage(this, getResources().getString(R.string.no_network_available));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recording started on a word page stops with the screen.
		if (ZhuciMainActivity.engine != null && ZhuciMainActivity.engine.isRecording()) {
			ZhuciMainActivity.engine.reset();
		}
		// Drops a result that is already queued, so handleMessage does not run after destroy.
		mHandler.removeMessages(WORDS_LOADED);
	}
}
