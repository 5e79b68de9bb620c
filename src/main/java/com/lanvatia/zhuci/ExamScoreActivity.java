/*
 * Shows the result of submitting an oral exam score for a competition. onCreate inflates three
 * layouts up front (evaluating, scores and network failed), shows the evaluating one, reads the
 * competition id, score and rank limit from the intent, and calls commitScores. That method
 * fetches the member's info and posts the new score on a background thread, then sends a message
 * to mHandler, which swaps the content view on the main thread. The scores view compares the
 * member info with the new rank and score, and the try-again buttons restart OralEvaluateActivity.
 */
package com.lanvatia.zhuci;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvatia.zhuci.data.MemberInfo;
import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.thirdparty.ShareManager;
import com.lanvatia.zhuci.widget.CustomPopupWindowView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ExamScoreActivity extends NoTitleActivity {

    private String TAG = ExamScoreActivity.class.getSimpleName();
	/**
	 * This starts at -1 but becomes 0 whenever an intent is present without the extra, because
	 * onCreate reads it with a default of 0.
	 */
	private int mCompetitionId = -1;
	private MemberInfo mMemberInfo;
	private View mScoreView;
	private ImageView mScoreLabel;
	private TextView mExamScoreDetail;
	private TextView mCompareRankNum;
	private TextView mTotalRankNum;
	private Button mScoreTryAgain;
	private Button mShareScore;
	private ImageView mCompareRank;
	private Button mScoreExitBtn;

	private View mEvalutingView;
	private Button mEvalutingTryAgain;
	private Button mEvaluatingExitBtn;

	private View mNetworkFailedView;
	private Button mFailedExitBtn;
	private Button mFailedCommitAgain;
	private Button mFailedTryAgain;

	/**
	 * This is set only when mMemberInfo has loaded. Otherwise it keeps its earlier value, which is
	 * false on first display, so the come-on label is shown.
	 */
	private boolean isRecordBreaking = false;
	private int mLatestRank;
	private int mTotalScores;
	/**
	 * Old rank minus new rank, so a positive value means the member moved up the ranking.
	 */
	private int mIntCompareRankNum;
	private int mIntTotalRankNum;
	/**
	 * The rank threshold that picks between the in-rank and out-of-rank share texts.
	 */
	private int mLimitedNum;

	/**
	 * These are the message codes sent from the worker thread to mHandler.
	 */
	private final int COMMIT_FAILED = 0;
	private final int COMMIT_OK = 1;

	private CustomPopupWindowView mShareList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflater = LayoutInflater.from(this);
		// The views are inflated with no parent and kept in fields, so setContentView can swap
		// between them later without finding their children again.
		mScoreView = inflater.inflate(R.layout.exam_score_layout, null);
		mEvalutingView = inflater.inflate(R.layout.oral_evaluting_scores, null);
		mNetworkFailedView = inflater.inflate(R.layout.oral_evaluate_failed,
				null);
		// init must run before any swap, because it wires the buttons on all three views while
		// they are still detached.
		setContentView(mEvalutingView);
		init();

		// get intent data
		Intent it = getIntent();
		if (it != null) {
			mCompetitionId = it.getIntExtra("CompetitionId",0);
			mTotalScores = it.getIntExtra("TotalScores",0);
			mLimitedNum = it.getIntExtra("LimitedNum",0);
		}
		commitScores();
	}

	private void init() {

		/*
		 * componet for mScoreView
		 */
		mScoreExitBtn = (Button) mScoreView.findViewById(R.id.mExitBtn);
		mScoreExitBtn.setOnClickListener(mButtonOnClickListener);

		mShareScore = (Button) mScoreView.findViewById(R.id.mShareScore);
		mShareScore.setOnClickListener(mButtonOnClickListener);

		mScoreTryAgain = (Button) mScoreView.findViewById(R.id.mTryAgain);
		mScoreTryAgain.setOnClickListener(mButtonOnClickListener);

		mScoreLabel = (ImageView) mScoreView.findViewById(R.id.mScoreLabel);

		mCompareRank = (ImageView) mScoreView.findViewById(R.id.mCompareRank);

		mExamScoreDetail = (TextView) mScoreView
				.findViewById(R.id.mExamScoreDetail);

		mCompareRankNum = (TextView) mScoreView
				.findViewById(R.id.mCompareRankNum);

		mTotalRankNum = (TextView) mScoreView
				.findViewById(R.id.TotalRankNum);

		/*
		 * component for mEvaluatingView
		 */
		mEvaluatingExitBtn = (Button) mEvalutingView.findViewById(R.id.mExitBtn);
		mEvaluatingExitBtn.setOnClickListener(mButtonOnClickListener);

		mEvalutingTryAgain = (Button) mEvalutingView
				.findViewById(R.id.mEvalutingTryAgain);
		mEvalutingTryAgain.setOnClickListener(mButtonOnClickListener);

		/*
		 * component for networkFailedView
		 */

		mFailedExitBtn = (Button) mNetworkFailedView.findViewById(R.id.mExitBtn);
		mFailedExitBtn.setOnClickListener(mButtonOnClickListener);

		mFailedCommitAgain = (Button) mNetworkFailedView
				.findViewById(R.id.mCommitAgain);
		mFailedCommitAgain.setOnClickListener(mButtonOnClickListener);

		mFailedTryAgain = (Button) mNetworkFailedView
				.findViewById(R.id.mFailedTryAgain);
		mFailedTryAgain.setOnClickListener(mButtonOnClickListener);
	}

	private void commitScores() {
		// The user info is read on the calling thread before the worker starts, and the worker
		// captures it as a final local.
		final UserInfo info = Util.getUserInfo(this);

		new Thread(new Runnable() {

			@Override
			public void run() {

				StringBuilder sb = new StringBuilder();
				sb.append("https://server.example/api/Competition/getContestantInfo")
				.append("?accessToken=").append(info.getAccessToken())
				.append("&openId=").append(info.getOpenId())
				.append("&competition_id=")
						.append(mCompetitionId);
				// The member info is fetched before the score is posted. setScoreDetailUI later
				// compares its current rank and top record with the new results.
				String details = HttpUtil.sendGetRequest(sb.toString());
				// This field is written on the worker thread and read on the main thread only
				// after a handler message arrives.
				mMemberInfo =JSONUtil.parseMemberInfo(details);

				List<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("accessToken", info.getAccessToken()));
				params.add(new BasicNameValuePair("openId", info.getOpenId()));
				params.add(new BasicNameValuePair("competition_id", mCompetitionId+""));
				params.add(new BasicNameValuePair("score", mTotalScores+""));
				String result = HttpUtil.sendRequestByPost("https://server.example/api/Competition/updateContestantScore", params);
				// Only status true with json leads to the scores view. An empty reply, a null or
				// false status, a true status without json, or a JSONException leads to the
				// failed view.
				if(!TextUtils.isEmpty(result)){
					JSONObject root;
					try {
						root = new JSONObject(result);
						if(!root.isNull("status")){
							boolean status = root.getBoolean("status");
							if(status){
								if(!root.isNull("json")){
									JSONObject json = root.getJSONObject("json");
									// optInt gives 0 when rank is absent, and a rank of 0 then
									// counts as within the limit when sharing.
									int rank = json.optInt("rank");
									Message msg = mHandler.obtainMessage(COMMIT_OK);
									msg.arg1 = rank;
									mHandler.sendMessage(msg);
									// The return skips the COMMIT_FAILED message below, which
									// every other path reaches.
									return;
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} 
				mHandler.sendEmptyMessage(COMMIT_FAILED);
				
			}

		}).start();
	}

	/**
	 * The no-argument Handler is created during field initialisation on the main thread, so it
	 * binds to that thread's looper and the view swaps run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COMMIT_OK:{
				mLatestRank = msg.arg1;
				// The same server rank feeds both the comparison and the displayed total rank.
				mIntTotalRankNum = msg.arg1;
				changeToScoresView();
				break;
			}
			case COMMIT_FAILED:
				changeToNetworkFailedView();
				break;
			default:
				break;
			}
		}

	};

	private void changeToScoresView() {
		setContentView(mScoreView);
		setScoreDetailUI();
	}

	private void changeToNetworkFailedView() {
		setContentView(mNetworkFailedView);
	}
	private void setScoreDetailUI() {
		if(mMemberInfo!=null){
			// For example, an old rank of 10 and a new rank of 4 give 6, shown as "+6" with the
			// improve icon. An old rank of 4 and a new rank of 10 give -6 with the come-on icon.
			mIntCompareRankNum = mMemberInfo.getCurrentRank() - mLatestRank;
			// The comparison is strict, so a score equal to the top record does not count as a
			// record.
			isRecordBreaking = mTotalScores > mMemberInfo.getTopRecord();
		}

		if (isRecordBreaking) {
			mScoreLabel.setImageResource(R.drawable.result_improve);
			mShareScore.setText(ExamScoreActivity.this.getString(R.string.exam_share));
		} else {
			mScoreLabel.setImageResource(R.drawable.result_come_on);
			mShareScore.setText(ExamScoreActivity.this.getString(R.string.come_on));
		}

		mExamScoreDetail.setText(mTotalScores+"");
		mTotalRankNum.setText(getString(R.string.total_rank_number,mIntTotalRankNum));

		// A difference of zero still shows the improve icon, but it gets no plus sign below.
		if (mIntCompareRankNum < 0) {
			mCompareRank.setImageResource(R.drawable.rank_come_on);
		} else {
			mCompareRank.setImageResource(R.drawable.rank_improve);
		}

		if (mIntCompareRankNum > 0)
			mCompareRankNum.setText(getString(R.string.rank_number, "+" + mIntCompareRankNum));
		else
			mCompareRankNum.setText(getString(R.string.rank_number, mIntCompareRankNum));
	}

	private void shareScores(Button v, String content) {
		// Each tap builds a new popup, and mShareList points to the latest one, which a
		// successful share dismisses.
		mShareList = new CustomPopupWindowView(ExamScoreActivity.this, new ShareItemClick(content));
		// The popup is anchored to the tapped button's window and shown at the bottom.
		mShareList.showAtLocation(v, Gravity.BOTTOM, 0, 0);
		mShareList.update();
	}


	/**
	 * Holds the share text chosen when the popup opened; the list position picks the share target.
	 */
	class ShareItemClick implements AdapterView.OnItemClickListener {
		private String content;

		public ShareItemClick(String content) {
			this.content = content;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.i(TAG, "viewId = "+view.getId()+";id  ="+id);
			ShareManager.shareFromPopup(ExamScoreActivity.this, position, content, mShareList);
		}

	}
	
	private View.OnClickListener mButtonOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.mExitBtn:
				finish();
				break;
			case R.id.mShareScore:
				// The limit is inclusive. With a limit of 10, rank 10 uses the in-rank text and
				// rank 11 uses the out-of-rank text.
				if(mIntTotalRankNum<=mLimitedNum)
					shareScores((Button) v, ExamScoreActivity.this.getString(R.string.oral_share_in_rank));
				else
					shareScores((Button) v, ExamScoreActivity.this.getString(R.string.oral_share_out_rank));
				break;
			// Both try-again buttons fall through to the same restart.
			case R.id.mTryAgain:
			case R.id.mEvalutingTryAgain:
				restartOralExam();
				break;
			// Commit again reruns both requests from the start, and the failed view stays on
			// screen until the handler replies.
			case R.id.mCommitAgain:
				commitScores();
				break;
            case R.id.mFailedTryAgain:
                restartOralExam();
                break;
			}

		}
	};
	
	/**
	 * CompetitionId and LimitedNum are passed on, and finish keeps this screen off the back stack.
	 */
	private void restartOralExam() {
		Intent it = new Intent();
		it.putExtra("CompetitionId", mCompetitionId);
		it.putExtra("LimitedNum", mLimitedNum);
		// TotalScores is not passed on, because the new exam produces its own score.
		it.setClass(ExamScoreActivity.this, OralEvaluateActivity.class);
		startActivity(it);
		finish();
	}
}
