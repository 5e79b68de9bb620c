/*
 * Turns a tap on a topic list row into a TopicDetailActivity launch carrying the topic's id and
 * title. In square mode the row position is turned into an index into the topics JSON array given
 * at construction, after subtracting list headers. In favourite mode the row's adapter item is
 * read directly, so the list can shrink without the listener changing.
 */
package com.lanvatia.zhuci.helper;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvatia.zhuci.TopicDetailActivity;
import com.lanvatia.zhuci.data.FavouriteInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opens the topic screen for the tapped row. The square's rows follow the array of its topics
 * ({"User":..,"Topic":..}, the topic's id and title in "Topic"); with isFavourite, the rows are
 * the adapter's FavouriteInfo items, which change as favourites are removed.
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
		if (isFavourite) {
			// getItemAtPosition goes through the adapter the list actually uses, which counts
			// header rows, so no header offset is needed here.
			Object item = parent.getItemAtPosition(position);
			if (item instanceof FavouriteInfo) {
				open(((FavouriteInfo) item).getTopicId(), ((FavouriteInfo) item).getTitle());
			}
			return;
		}
		int index = position;
		if (parent instanceof ListView) {
			// Example: one header view and a tap at position 3 gives index 2, the third topic in
			// the array.
			index -= ((ListView) parent).getHeaderViewsCount();
		}
		// Taps on header rows (negative index) or beyond the array are ignored.
		if (mTopics == null || index < 0 || index >= mTopics.length()) {
			return;
		}
		try {
			JSONObject topic = mTopics.getJSONObject(index).getJSONObject("Topic");
			// A topic without an int "id" throws and is only logged; a missing title gives an
			// empty string.
			open(topic.getInt("id"), topic.optString("title"));
		} catch (JSONException e) {
			Log.e(TAG, "onItemClick()-->no topic at " + index + ": " + e);
		}
	}

	private void open(int topicId, String title) {
		Intent intent = new Intent();
		intent.setClass(mActivity, TopicDetailActivity.class);
		intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_ID, topicId);
		intent.putExtra(TopicDetailActivity.EXTRA_TOPIC_TITLE, title);
		mActivity.startActivity(intent);
	}
}
