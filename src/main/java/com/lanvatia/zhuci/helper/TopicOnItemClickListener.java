package com.lanvatia.zhuci.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvatia.zhuci.TopicDetailActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the topic screen for the tapped row. Rows follow the array: the square's topics
 * ({"User":..,"Topic":..}) or, with isFavourite, the user's favourites
 * ({"UserTopicRelation":..,"Topic":..}); both carry the topic's id and title in "Topic".
 */
public class TopicOnItemClickListener implements AdapterView.OnItemClickListener {

	private static final String TAG = "TopicOnItemClick";
	private Activity mActivity;
	private JSONArray mTopics;
	private boolean isFavourite;

	public TopicOnItemClickListener(Activity activity, JSONArray topics) {
		this(activity, topics, false);
	}

	public TopicOnItemClickListener(Activity activity, JSONArray topics, boolean isFavourite) {
		mActivity = activity;
		mTopics = topics;
		this.isFavourite = isFavourite;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int index = position;
		if (parent instanceof ListView) {
			index -= ((ListView) parent).getHeaderViewsCount();
		}
		if (mTopics == null || index < 0 || index >= mTopics.length()) {
			return;
		}
		try {
			JSONObject topic = mTopics.getJSONObject(index).getJSONObject("Topic");
			Intent intent = new Intent();
			intent.setClass(mActivity, TopicDetailActivity.class);
			intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_ID, topic.getInt("id"));
			intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_TITLE, topic.optString("title"));
			mActivity.startActivity(intent);
		} catch (JSONException e) {
			Log.e(TAG, "onItemClick()-->no topic at " + index + (isFavourite ? " (favourites)" : "")
					+ ": " + e);
		}
	}
}
