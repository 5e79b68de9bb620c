/*
 * A compound layout that inflates a score view holding a share button, a score text and a
 * left-words text. Each constructor stores the context and then builds the views. A click on the
 * share button opens a popup of share targets, and the chosen position goes to ShareManager with a
 * message built from the score being shown. updateUI writes the score and the left-words text from
 * an int array.
 */
package com.lanvatia.zhuci.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.thirdparty.ShareManager;

public class TopicScore extends LinearLayout {

	private Context mContext;
	private ImageView mTopicScoreShare;
	private TextView mTopicScore;
	private TextView mLeftWords;
	private CustomPopupWindowView mShareList;
	/**
	 * Dispatches on view id. Only the share button is given this listener.
	 */
	private OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {

				case R.id.topic_score_share:
					share();
					break;

				default:
					break;
			}
		}

	};

	public TopicScore(Context context) {
		super(context);

		mContext = context;
		setupViews();
	}

	public TopicScore(Context context, AttributeSet attrs) {
		super(context, attrs);

		mContext = context;
		setupViews();
	}

	public TopicScore(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		mContext = context;
		setupViews();
	}

	private void setupViews() {

		// Inflated with no parent and then added as this layout's single child.
		View rootView = LayoutInflater.from(mContext).inflate(R.layout.topic_score, null);

		mTopicScoreShare = (ImageView) rootView.findViewById(R.id.topic_score_share);
		mTopicScoreShare.setOnClickListener(mClickListener);
		mTopicScore = (TextView) rootView.findViewById(R.id.topic_score_tv);
		mLeftWords = (TextView) rootView.findViewById(R.id.topic_left_words);

		addView(rootView);
	}

	/** Shares the score shown, as the exam's score screen shares its score. */
	private void share() {
		// Creating this view with a non-Activity context makes this cast throw ClassCastException.
		final Activity activity = (Activity) mContext;
		final String content = "我在煮词的专题评测中得了" + mTopicScore.getText() + "分，快来一起挑战吧！";
		// The listener reads the field when a click happens, so it passes whichever popup was last
		// built here.
		mShareList = new CustomPopupWindowView(activity, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ShareManager.shareFromPopup(activity, position, content, mShareList);
			}
		});
		// Shown at the bottom of the share button's window with no offset.
		mShareList.showAtLocation(mTopicScoreShare, Gravity.BOTTOM, 0, 0);
		mShareList.update();
	}

	/**
	 * count[0] is the score; count[1] is the number of words left to evaluate. The array needs at
	 * least two entries. If count[1] is zero or less, the left-words text says that all words are
	 * evaluated.
	 */
	public void updateUI(int[] count) {

		mTopicScore.setText(String.valueOf(count[0]));
		// Example: {80, 3} shows 80 and a message naming 3 words left, while {80, 0} shows the
		// string resource.
		if (count[1] > 0) {
			StringBuilder sb = new StringBuilder();
			sb.append("还有").append(count[1]).append("个单词没有评测完呢").append("\n").append("赶快去完成吧");
			mLeftWords.setText(sb.toString());
		} else {
			mLeftWords.setText(R.string.the_last_page);
		}
	}

}
