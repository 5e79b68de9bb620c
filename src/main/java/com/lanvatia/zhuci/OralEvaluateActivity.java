/*
 * Runs a timed oral exam. It downloads a competition's questions on a background thread, parses
 * them into a map keyed by page position, and shows them in a pager with sliding disabled.
 * Per-question scores arrive as broadcasts and are stored by position. A one-second countdown
 * drives the clock. When time runs out, the finish button is pressed, or the user drags on the
 * last page, the summed score goes to ExamScoreActivity. The handler carries results from the
 * download thread to the UI thread and also drives the countdown by reposting itself.
 */
package com.lanvatia.zhuci;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvatia.zhuci.data.OralExamQuestion;
import com.lanvatia.zhuci.data.OralExamQuestionAdapter;
import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.widget.OralEvaluteItem;
import com.lanvatia.zhuci.widget.RestrictedSlideViewPager;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OralEvaluateActivity extends NoTitleActivity {
	
	private UserInfo mUserInfo;
	/**
	 * Defaults to -1 when the extra is missing; questions are only downloaded for a positive id.
	 */
	private int mCompetitionId;
	private int mLimitedNum;
	
	private OralExamQuestionAdapter adapter;
	
	private Button mExitBtn;
	private ProgressBar mOralProgress;
	private RestrictedSlideViewPager mOralViewPager;
	/**
	 * Number of parsed question entries; it also serves as the next key when filling the questions
	 * map and as the progress bar maximum.
	 */
	private int mCount;
	private TextView mDurationTime;//考试倒计时时间
	/**
	 * Exam length from the server in minutes, which may be fractional; zero or less means the
	 * countdown never ends the exam.
	 */
	private float mTotalDuration;
	private int mCurrentItemIndex;
	
	private RecordScoresReceiver mReceiver;
	//当前考试的综合分数
	private int mTotalRealScores;
	
	/**
	 * Remaining seconds. It is set as a side effect of the float convertTime2String overload and
	 * decremented on each COUNT_DOWN tick.
	 */
	private long mCurrentDuration;
	/**
	 * Set in onStop so pending ticks stop reposting; onResume clears it and restarts the chain.
	 */
	private boolean isCancelTimer = false;
	
	private Map<Integer, Integer> mConvertScores;
	
	private Map<Integer, OralExamQuestion> questions;
	
	private final int DOWNLOAD_OK = 1;
	private final int DOWNLOAD_FAILED = 0;
	private final int UPDATE_PROGRESS = 2;
	private final int COUNT_DOWN = 3;
	
	/**
	 * Runs on the main thread, so the download thread only posts messages here and never touches
	 * views directly.
	 */
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD_OK:
				if(mOralViewPager == null){
					break;
				}
				// Progress starts at 1 because the first page is question 1 of mCount.
				mOralProgress.setMax(mCount);
				mOralProgress.setProgress(1);
				adapter = new OralExamQuestionAdapter(OralEvaluateActivity.this, questions);
				mOralViewPager.setAdapter(adapter);
				mOralViewPager.setOnPageChangeListener(mPagerChangeListener);
				// Called by hand so the first page's progress and button label are set without
				// waiting for a page change; with a single question this also marks it as the
				// last.
				mPagerChangeListener.onPageSelected(0);
				// The float overload also initialises mCurrentDuration, so it must run before
				// startTimer.
				mDurationTime.setText(convertTime2String(mTotalDuration));
				startTimer();
				break;
			
			case DOWNLOAD_FAILED:
				Util.showToast(OralEvaluateActivity.this, R.string.download_exam_questions_failed);
				break;
				
			case UPDATE_PROGRESS:
				// arg1 is one-based; on the last page the button reads finish, and the click
				// handler later checks that label.
				if(msg.arg1 == mCount){
					mExitBtn.setText(getString(R.string.finish));
				} else {
					mExitBtn.setText(getString(R.string.exit));
				}
				mOralProgress.setProgress(msg.arg1);
				break;
				
			case COUNT_DOWN:
				if(!isCancelTimer){
					// Example: a 108-second exam shows 01:47 after the first tick; at 0 the chain
					// stops.
					mCurrentDuration--;
					mDurationTime.setText(convertTime2String(mCurrentDuration));
					if(mCurrentDuration > 0){
						Message message = mHandler.obtainMessage(COUNT_DOWN);
						mHandler.sendMessageDelayed(message, 1000);
						if(mCurrentDuration == 180){
							Util.showToast(OralEvaluateActivity.this, R.string.remain_deadline);
						}
					} else {
						//如果考试时长不为0，其时长为0时会自动结束考试，如果时长为0
						// 则无限制
						if(mTotalDuration > 0){
							enterScoreActivity();
						}
					}
				}
				break;
			}
		}
	};
	
	/**
	 * Set once the last page is selected and never reset, so any later drag ends the exam.
	 */
	private boolean lastOralQuestion = false;
	
	@Override
	@SuppressLint("UseSparseArrays")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mUserInfo = Util.getUserInfo(this);
		
		setContentView(R.layout.oral_evaluate_layout);
		mExitBtn = (Button)findViewById(R.id.mExitBtn);
		mExitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The button's mode is read back from its label, which UPDATE_PROGRESS sets.
				if(mExitBtn.getText().toString().equals(getString(R.string.finish))){
					enterScoreActivity();
				} else {
					createExitDialog();
				}
			}
		});
		
		mCompetitionId = getIntent().getIntExtra("CompetitionId", -1);
		mLimitedNum = getIntent().getIntExtra("LimitedNum", 0);
		mOralProgress = (ProgressBar)findViewById(R.id.mOralProgressBar);
		mOralViewPager = (RestrictedSlideViewPager)findViewById(R.id.mOralViewPager);
		//设置为禁止滑动
		mOralViewPager.setRestricted(true);
		mDurationTime = (TextView)findViewById(R.id.mDurationTime);
		
		questions = new HashMap<Integer, OralExamQuestion>();
		
		if(mCompetitionId > 0){
			downloadExamQuestions();
		}
		/**
		 * 保存每一个评测项目的分数，供计算总分数之用
		 * key = position, value = score
		 */
		mConvertScores = new HashMap<Integer, Integer>();
		// Created here but registered only in onResume and unregistered in onPause.
		mReceiver = new RecordScoresReceiver();
	}
	
	/**
	 * Confirming starts OralMatchActivity and finishes this screen; cancelling only closes the
	 * dialog and the countdown keeps running.
	 */
	private void createExitDialog(){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mTotalRealScores = countTotalScores();
				dialog.dismiss();
				Intent it = new Intent();
				it.setClass(OralEvaluateActivity.this, OralMatchActivity.class);
				startActivity(it);
				finish();
			}
		};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setMessage(R.string.exit_alert)
		.setPositiveButton(R.string.exit_ok, listener)
		.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		dialog.show();
	}
	
	/**
	 * Does nothing without a user. The worker writes mTotalDuration and the questions map before
	 * posting DOWNLOAD_OK, so the handler reads complete data.
	 */
	private void downloadExamQuestions(){
		if(mUserInfo != null){
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					StringBuilder sb = new StringBuilder();
					sb.append("https://api.example/api/Competition/getCompetitonExam")
					.append("?accessToken=")
					.append(mUserInfo.getAccessToken())
					.append("&openId=")
					.append(mUserInfo.getOpenId())
					.append("&competition_id=")
					.append(mCompetitionId);

					String json = HttpUtil.sendGetRequest(sb.toString());
					
					// An empty response posts no message at all. A false status, a missing "json"
					// object, or a parse error posts DOWNLOAD_FAILED. A missing "info" still posts
					// DOWNLOAD_OK with zero questions.
					if(!TextUtils.isEmpty(json)){
						try {
							JSONObject root = new JSONObject(json);
							if(!root.isNull("status")){
								boolean status = root.getBoolean("status");
								if(status){
									if(!root.isNull("json")){
										JSONObject result = root.getJSONObject("json");
										if(!result.isNull("duration")){
											// Parsed as a float of minutes, for example "1.8" for
											// one minute 48 seconds.
											mTotalDuration = Float.parseFloat(result.getString("duration"));
										}
										//解析考试的内容
										if(!result.isNull("info")){
											JSONObject object = result.getJSONObject("info");
											parseExamQuestions(object);
										}
										mHandler.sendEmptyMessage(DOWNLOAD_OK);
									} else {
										mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
									}
								} else {
									mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
								}
							} else {
								mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(DOWNLOAD_FAILED);
						}
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Sections "1", "2" and "3" are read in that order, each tagged with its type. mCount is reset
	 * so keys run 0..n-1 across the sections in that order. A JSONException stops the remaining
	 * sections but keeps the ones already parsed.
	 */
	private void parseExamQuestions(JSONObject object){
		if(object != null && questions != null){
			mCount = 0;
			try {
				if(!object.isNull("1")){
					OralExamQuestion question = new OralExamQuestion();
					question.setType(1);
					JSONObject child = object.getJSONObject("1");
					parseSubOralExamQuestion(child, question);
				}
				
				if(!object.isNull("2")){
					OralExamQuestion question = new OralExamQuestion();
					question.setType(2);
					JSONObject child = object.getJSONObject("2");
					parseSubOralExamQuestion(child, question);
				}
				
				if(!object.isNull("3")){
					OralExamQuestion question = new OralExamQuestion();
					question.setType(3);
					JSONObject child = object.getJSONObject("3");
					parseSubOralExamQuestion(child, question);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The visible item is marked canceled while paused and cleared again in onResume.
		if(adapter != null){
			OralEvaluteItem item = adapter.getCurrentItem(mCurrentItemIndex);
			if(item != null){
				item.setCanceled(true);
			}
		}
		if(mReceiver != null){
			unregisterReceiver(mReceiver);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.lanvatia.zhuci.ORALCONVERTEDSCORES");
		registerReceiver(mReceiver, filter);
		if(adapter != null){
			OralEvaluteItem item = adapter.getCurrentItem(mCurrentItemIndex);
			if(item != null){
				item.setCanceled(false);
			}
		}
		// Restarts only after onStop. Pending ticks are removed first so a tick still queued from
		// before cannot start a second chain.
		if(isCancelTimer){
			isCancelTimer = false;
			if(adapter != null){
				mHandler.removeMessages(COUNT_DOWN);
				startTimer();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The next tick sees the flag and does not repost, so the remaining time is frozen while
		// the screen is stopped.
		isCancelTimer = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mOralViewPager != null){
			mOralViewPager = null;
		}
		if(mUserInfo != null){
			mUserInfo = null;
		}
		if(adapter != null){
			adapter = null;
		}
		if(mConvertScores != null){
			mConvertScores.clear();
			mConvertScores = null;
		}
		if(questions != null){
			questions.clear();
			questions = null;
		}
	}

	/**
	 * Sums every recorded score; with no broadcasts yet it returns 0, and positions never reported
	 * add nothing.
	 */
	private int countTotalScores(){
		int total = 0;
		if(mConvertScores != null){
			Set<Map.Entry<Integer, Integer>> set = mConvertScores.entrySet();
			Iterator<Map.Entry<Integer, Integer>> iterator = set.iterator();
			while(iterator.hasNext()){
				Map.Entry<Integer, Integer> entry = iterator.next();
				total += entry.getValue();
			}
		}
		return total;
	}
	
	@SuppressLint("UseSparseArrays")
	private void parseSubOralExamQuestion(JSONObject child, OralExamQuestion question){
		if(child != null){
			try {
				if(!child.isNull("name")){
					question.setName(child.getString("name"));
				}
				if(!child.isNull("info")){
					JSONArray array = child.getJSONArray("info");
					if(array != null){
						int length = array.length();
						//解析评测内容
						for (int i = 0; i < length; i++) {
							JSONObject element = array.getJSONObject(i);
							if(!element.isNull("content")){
								question.setContent(element.getString("content"));
							}
							if(!element.isNull("score")){
								question.setScheduledScore(element.getInt("score"));
							}
							questions.put(mCount++, question);
							// Cloning after the put keeps the stored entry from being changed
							// while the next element is parsed.
							question = (OralExamQuestion) question.clone();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Passes the competition id, the summed score and the limit on to the score screen, then
	 * closes this one.
	 */
	private void enterScoreActivity(){
		mTotalRealScores = countTotalScores();
		Intent it = new Intent();
		it.putExtra("CompetitionId", mCompetitionId);
		it.putExtra("TotalScores", mTotalRealScores);
		it.putExtra("LimitedNum", mLimitedNum);
		it.setClass(OralEvaluateActivity.this, ExamScoreActivity.class);
		startActivity(it);
		finish();
	}
	
	private class RecordScoresReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A later broadcast for the same position replaces the earlier score; intents without
			// a Position are ignored.
			if(intent.getAction().equals("com.lanvatia.zhuci.ORALCONVERTEDSCORES")){
				int index = intent.getIntExtra("Position", -1);
				int score = intent.getIntExtra("Score", 0);
				if(index > -1){
					mConvertScores.put(index, score);
				}
			}
		}
	}
	
	private ViewPager.OnPageChangeListener mPagerChangeListener = new ViewPager.OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			mCurrentItemIndex = position;
			if(position == mCount - 1){
				lastOralQuestion = true;
			}
			Message msg = mHandler.obtainMessage();
			msg.what = UPDATE_PROGRESS;
			// One-based, to match the progress bar that starts at 1.
			msg.arg1 = position + 1;
			mHandler.sendMessage(msg);
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			Log.e("ViewPager", "onPageScrolled()-->position = " + position + ",positionOffset = " + positionOffset + ",positionOffsetPixels = " + positionOffsetPixels);
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			Log.e("ViewPager", "onPageScrollStateChanged ()-->state = " + state);
			// Dragging while on the last page ends the exam and opens the score screen.
			if(lastOralQuestion && state == ViewPager.SCROLL_STATE_DRAGGING){
				enterScoreActivity();
			}
		}
	};
	
	/**
	 * Takes seconds. For example, 3725 gives HH=1, MM=2, SS=5 and prints "01:02:05", while 108
	 * gives "01:48"; anything below 1 shows "00:00".
	 */
	private String convertTime2String(long time){
		String display = null;
		if(time < 1){
			display = "00:00";
		} else {
			//时
			int HH = (int)time / 3600;
			//分
			int MM = 0;
			if(HH > 0){
				MM = (int)time / 60 % 60;
			} else {
				MM = (int)time / 60;
			}
			//秒
			int SS = (int)time % 60;
			display = timeFormat(HH, MM, SS);
		}
		return display;
	}
	
	/**
	 * Takes fractional minutes. For example, 1.8 gives MM=1 and a fraction of 0.8, so SS=48,
	 * mCurrentDuration=108 and the display reads "01:48". 90.5 gives 5430 seconds and "01:30:30".
	 * Zero or less leaves mCurrentDuration unchanged.
	 */
	private String convertTime2String(float time){
		String display = null;
		if(time <= 0){
			display = "00:00";
		} else {
			//分钟
			int MM = (int)time;
			// Subtracting on the decimal strings keeps the fraction exact; 1.8f minus 1 in float
			// arithmetic would give about 0.79999995 and truncate to 47 seconds.
			BigDecimal b1 = new BigDecimal(Float.toString(time));
			BigDecimal b2 = new BigDecimal(Integer.toString(MM));
			float fPoint = b1.subtract(b2).floatValue();
			//秒
			int SS = (int)(fPoint * 60);
			
			//时长为秒，如：总时长为1分48秒，则等于108秒
			mCurrentDuration = MM * 60 + SS;
			
			int HH = 0;
			if(MM >= 60){
				//小时
				HH = MM / 60;
			} 
			display = timeFormat(HH, MM % 60, SS);
		}
		return display;
	}
	
	/**
	 * The hour field is omitted when it is zero; each field is padded to two digits, and hours of
	 * 100 or more print all their digits.
	 */
	private String timeFormat(int HH, int MM, int SS){
		StringBuilder sb = new StringBuilder();
		if(HH > 0 && HH < 10){
			sb.append("0").append(HH).append(":");
		} else if(HH >= 10){
			sb.append(HH).append(":");
		}
		
		if(MM < 10){
			sb.append("0").append(MM).append(":");
		} else {
			sb.append(MM).append(":");
		}
		
		if(SS < 10){
			sb.append("0").append(SS);
		} else {
			sb.append(SS);
		}
		return sb.toString();
	}
	
	/**
	 * The first tick fires one second later, and each tick then reposts itself while time remains.
	 */
	private void startTimer(){
		Message message = mHandler.obtainMessage(COUNT_DOWN);
		mHandler.sendMessageDelayed(message, 1000);
	}
}
