/*
 * Shows one or more oral-English competitions fetched from the server, in one of three content
 * views. If the list holds one competition it is selected directly; if it holds several, the user
 * picks one from a list. Background threads do the HTTP work and report through mHandler by
 * message code. The handler then fills the competition detail view, checks whether the user has
 * joined, and for joined users loads their own record and the ranking list into the rank view.
 * mCurrentCompetitionId, mCompetitionInfo, mMemberInfo and mRankMembers are shared between those
 * threads and the handler, and isSingleMatchView tells onResume which view to restore.
 */
package com.lanvatia.zhuci;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvatia.zhuci.data.AuditionsRankAdapter;
import com.lanvatia.zhuci.data.CompetitionInfo;
import com.lanvatia.zhuci.data.HorizontalListViewAdapter;
import com.lanvatia.zhuci.data.MemberInfo;
import com.lanvatia.zhuci.data.OralMatchAdapter;
import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.lanvatia.zhuci.helper.SerializableMap;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.imageloader.CircleImageViewLoaderUtil;
import com.lanvatia.zhuci.imageloader.CustomImageLoader;
import com.lanvatia.zhuci.widget.CircleImageView;
import com.lanvatia.zhuci.widget.HorizontalListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  口语考试/比赛
*/
public class OralMatchActivity extends NoTitleActivity {

	private String TAG = OralMatchActivity.class.getSimpleName();

	private TextView mDetail, mAttendMembers, mShowDetail;
	private ImageView mSpokenExamImage;
	private HorizontalListView mListView;
	private HorizontalListViewAdapter adapter;
	private Button mAttendBtn, mLoginBtn, mMemberRankDetailBtn;
	private UserInfo mUserInfo;					//用户信息
	private MemberInfo mMemberInfo;				//当前参赛用户信息
	private CompetitionInfo mCompetitionInfo;	//赛事信息
	private List<CompetitionInfo> mCompetitionInfoList;	//赛事信息
	/**
	 * Stays -1 until a competition is chosen; createLoginStateThread treats any id below 1 as "not
	 * joined" without a request.
	 */
	private int mCurrentCompetitionId = -1;
	/**
	 * Extra sign-up fields taken from the chosen competition in setNotLoginContent and passed to
	 * RegisterActivity; null until a competition has been shown.
	 */
	private Map<String, String> mSupplementaryItems;
	private View mNotLoginView, mLoginedView, mOralMatchViews;
	private CustomImageLoader mCustomImageLoader;
	private CircleImageView mIndividualAvatar;
	private TextView mMemberName, mIndividualScoreTxt;
	private TextView mIndividualRankTxt, mLatestScore, mCurrentTime;
	private TextView mPromoteNumCaution, mPromoteNumTxt;
	private LinearLayout mLinearLayout;
	private ListView mTotalRankList, mMatchesList;
	private ImageLoader mCircleAvatarImageLoader;
	private AuditionsRankAdapter mRankAdapter;
	/**
	 * Once filled by downloadRankThread it is never refetched, because that thread only requests
	 * the ranking list while this map is null.
	 */
	private Map<Integer, MemberInfo> mRankMembers;
	private OralMatchAdapter mOralMatchAdapter;

	private ImageView mRoyalCrown;
	
	/**
	 * True once a single competition is in focus (the only one downloaded, or one tapped in the
	 * list); onResume then shows the detail or rank view instead of the list.
	 */
	private boolean isSingleMatchView;	//是否是单一比赛赛事
	
	private final int DOWNLOAD_COMPETITION_FAILED = 0;
	private final int DOWNLOAD_COMPETITION_OK = 1;
	private final int DOWNLOAD_RANK_LIST_OK = 2;
	private final int DOWNLOAD_RANK_LIST_FAILED = 3;
	
	private final int DOWNLOAD_CONTESTANT_OK = 4;//成功下载当前选手信息;															
	private final int DOWNLOAD_CONTESTANT_FAILED = 5;//下载当前选手失败
	
	/**
	 * For this code arg1 carries 1 when the user has joined and 0 otherwise, and arg2 carries the
	 * competition id that was checked.
	 */
	private final int CURRENT_USER_LOGINED_COMPETITION = 6;//当前用户是否参赛

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mUserInfo = Util.getUserInfo(this);
		
		// Starting the download before the views are inflated is fine: mHandler belongs to the
		// main looper, so its messages are handled only after onCreate returns and every view and
		// the image loaders exist.
		downloadCompetitionThread();//下载赛事
		
		LayoutInflater mInflater = LayoutInflater.from(this);
		mNotLoginView = mInflater.inflate(R.layout.spoken_exam_detail, null);
		mLoginedView = mInflater.inflate(R.layout.member_rank_layout, null);
		mOralMatchViews = mInflater.inflate(R.layout.oral_match_list, null);
		
		initNotLoginView();
		initLoginedView();
		initOralMatchViews();
		
		setContentView(mOralMatchViews);
		
		mCustomImageLoader = new CustomImageLoader(this);
		mCustomImageLoader.setDefaultImgId(R.drawable.ic_bg_spoken_exam);
		
		// Avatar loader used for the current contestant's round picture in
		// updateCurrentMemberInfo.
		mCircleAvatarImageLoader = CircleImageViewLoaderUtil.initImageLoader(this, mCircleAvatarImageLoader, "OralMemberAvatar");
	}
	
	/**
	 * 创建一个线程查看当前用户是否已经参加比赛
	 */
	private void createLoginStateThread(final UserInfo mInfo, final int competitionId){
		
		// This message is sent only on the early paths where no request is made (id below 1, no
		// user, or missing openId/accessToken); the thread builds its own message.
		final Message msg = mHandler.obtainMessage();
		msg.what = CURRENT_USER_LOGINED_COMPETITION;
		msg.arg2 = competitionId;
		if(competitionId >= 1 && mInfo != null){
			
			final String openId = mInfo.getOpenId();
			final String accessToken = mInfo.getAccessToken();
			
			if(!TextUtils.isEmpty(openId) && !TextUtils.isEmpty(accessToken)){
				
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						
						StringBuilder sb = new StringBuilder();
						sb.append("https://app.example/api/Competition/joinedCompetitionStatus")
						.append("?openId=").append(openId)
						.append("&accessToken=").append(accessToken)
						.append("&competition_id=").append(competitionId);
						// Runs on the worker thread; an empty response falls through to the "not
						// joined" result below.
						String json = HttpUtil.sendGetRequest(sb.toString());
						Log.i(TAG, "isAttendedMatch()-->json = "+json);
						
						Message msg = mHandler.obtainMessage();
						msg.what = CURRENT_USER_LOGINED_COMPETITION;
						msg.arg2 = competitionId;
						if(!TextUtils.isEmpty(json)){
							
							try {
								
								JSONObject result = new JSONObject(json);
								if(!result.isNull("status")){
									
									boolean isAttend = result.getBoolean("status");
									msg.arg1 = isAttend ? 1 : 0;
									// dispatchMessage calls handleMessage directly on the calling
									// thread, here the worker, so the handler case must hop to the
									// UI thread itself.
									mHandler.dispatchMessage(msg);
									return;
								}
								
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						
						// Reached on an empty body, a JSON error or a missing "status" key, all
						// reported as not joined.
						msg.arg1 = 0;
						mHandler.dispatchMessage(msg);
					}
				}).start();
				return;
			}
		}
		
		// Example: onResume with no selection passes id -1, so this dispatches arg1 = 0
		// synchronously and the not-joined view appears at once.
		msg.arg1 = 0;
		mHandler.dispatchMessage(msg);
	}
	
	/**
	 * Without a network nothing is sent at all, so the current view stays as it is.
	 */
	private void downloadCompetitionThread(){
		
		if(Util.isNetworkAvailable(this)){
			
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					String result = HttpUtil.sendGetRequest("https://app.example/api/Competition/getCompetitionInfo");
					if(!TextUtils.isEmpty(result)){
						
						try {
							JSONObject root = new JSONObject(result);
							// A body without "status", or one that fails to parse, sends no
							// message and leaves the screen unchanged.
							if(!root.isNull("status")){
								
								boolean ok = root.getBoolean("status");
								if(ok){
									
									if(!root.isNull("json")){
										
										JSONArray array = root.getJSONArray("json");
										mCompetitionInfoList = JSONUtil.parseJSONCompetitionInfoList(array);
									}
									// Sent even when "json" is absent; the handler then finds the
									// list unchanged, possibly still null, and does nothing.
									mHandler.sendEmptyMessage(DOWNLOAD_COMPETITION_OK);
								}else {
									
									mHandler.sendEmptyMessage(DOWNLOAD_COMPETITION_FAILED);
								}
							}
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					} else {
						
						mHandler.sendEmptyMessage(DOWNLOAD_COMPETITION_FAILED);
					}
				}
			});
			
			thread.start();
		}
	}
	
	/**
	 * Loads the signed-in user's contestant record and, only the first time, the full ranking
	 * list, each reported with its own message code.
	 */
	private void downloadRankThread(){
		
		if(!Util.isNetworkAvailable(this)){
			
			// With no network only the contestant failure is reported, which fills the rank header
			// with the nickname and zero scores.
			mHandler.sendEmptyMessage(DOWNLOAD_CONTESTANT_FAILED);
			return;
		}
		
		// Copied into a final local so both requests use the same id even if the selection changes
		// while the thread runs.
		final int competitionId = mCurrentCompetitionId;
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				if(mUserInfo != null){
					
					//下载当前登录用户信息
					StringBuilder personalDetail = new StringBuilder();
					personalDetail.append("https://app.example/api/Competition/getContestantInfo")
					.append("?accessToken=").append(mUserInfo.getAccessToken())
					.append("&openId=").append(mUserInfo.getOpenId())
					.append("&competition_id=").append(competitionId);
					
					String details = HttpUtil.sendGetRequest(personalDetail.toString());
					// Parsed before the error check; on failure the handler ignores this value and
					// passes null to updateCurrentMemberInfo.
					mMemberInfo = JSONUtil.parseMemberInfo(details);
					
					if(Util.isDownloadError(details)){
						mHandler.sendEmptyMessage(DOWNLOAD_CONTESTANT_FAILED);
					} else {
						mHandler.sendEmptyMessage(DOWNLOAD_CONTESTANT_OK);
					}
				}
				
				//下载所有用户包括当前用户进入排行榜的信息
				if(mRankMembers == null){
					
					// Skipped once mRankMembers is set, so switching competitions keeps the first
					// ranking list.
					StringBuilder rankList = new StringBuilder();
					rankList.append("https://app.example/api/Competition/getCompetitionRankingList")
					.append("?competition_id=")
					.append(competitionId);
					String rankListDetail = HttpUtil.sendGetRequest(rankList.toString());
					mRankMembers = JSONUtil.parseRankList(rankListDetail);
					
					if(Util.isDownloadError(rankListDetail)){
						mHandler.sendEmptyMessage(DOWNLOAD_RANK_LIST_FAILED);
					} else {
						mHandler.sendEmptyMessage(DOWNLOAD_RANK_LIST_OK);
					}
				}
			}
		}).start();
	}

	/**
	 * Chooses the view each time the screen returns. A known user with a single competition gets
	 * the rank view (after a refresh) or the sign-up view, depending on the application-wide
	 * joined flag. A known user otherwise gets the list. With no user, the user info is reloaded
	 * and the joined check runs again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//如果是单一比赛赛事，需要判断当前用户是否已经参赛，如果已经参赛需要下载排行榜和当前选手信息
		if(mUserInfo != null){
			
			if(isSingleMatchView){
				
				if(ZhuciApplication.getInstance().isOralLogined()){
					
					downloadRankThread();
					changeToLoginedView();
				} else {
					changeToNotLoginView();
				}
				
			} else {
				changeToOralMatchViews();
			}
			
		} else {
			
			// Picks up a login finished in ThirdPartLoginActivity; if the user is still null, the
			// check answers "not joined" immediately.
			mUserInfo = Util.getUserInfo(this);
			createLoginStateThread(mUserInfo, mCurrentCompetitionId);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops adapters, loaders and cached lists; the two maps and the competition list are
		// cleared before being released.
		super.onDestroy();

		if(mOralMatchAdapter != null){
			mOralMatchAdapter = null;
		}
		
		if(adapter != null){
			adapter = null;
		}

		if(mSupplementaryItems != null){
			mSupplementaryItems.clear();
			mSupplementaryItems = null;
		}
		
		if(mCompetitionInfoList != null){
			mCompetitionInfoList.clear();
			mCompetitionInfoList = null;
		}
		
		if(mCompetitionInfo != null){
			mCompetitionInfo = null;
		}
		
		if(mCustomImageLoader != null){
			mCustomImageLoader = null;
		}
		
		if(mRankMembers != null){
			mRankMembers.clear();
			mRankMembers = null;
		}
		
		if(mRankAdapter != null){
			mRankAdapter = null;
		}
		
		if(mCircleAvatarImageLoader != null){
			mCircleAvatarImageLoader = null;
		}
	}
	
	private void changeToNotLoginView(){
		setContentView(mNotLoginView);
	}
	
	private void changeToLoginedView(){
		setContentView(mLoginedView);
	}
	
	private void changeToOralMatchViews(){
		setContentView(mOralMatchViews);
	}
	
	private void initOralMatchViews(){
		
		mMatchesList = (ListView)mOralMatchViews.findViewById(R.id.mOralMatchesList);
	}

	private void initNotLoginView(){

		mSpokenExamImage = (ImageView) mNotLoginView.findViewById(R.id.mSpokenExamImage);
		mDetail = (TextView) mNotLoginView.findViewById(R.id.mExamDetail);
		mShowDetail = (TextView) mNotLoginView.findViewById(R.id.mShowDetail);
		
		mShowDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startMatchDetailActivity();
			}
		});
		
		mAttendMembers = (TextView) mNotLoginView.findViewById(R.id.mAttendedMember);
		mListView = (HorizontalListView) mNotLoginView.findViewById(R.id.mHorizontalListView);
		// Spacing between the fixed avatars in the horizontal strip.
		mListView.setSpace(50);
		mAttendBtn = (Button) mNotLoginView.findViewById(R.id.mAttendBtn);

		mAttendBtn.setOnClickListener(mOnClickListener);
		initNotLoginMember();
	}
	
	private void getNotLoginedContestantsThread(){

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				
				String result = HttpUtil.sendGetRequest("https://app.example/api/Competition/getContestantList?competition_id="+mCurrentCompetitionId);
				TextUtils.isEmpty(result);
			}
		}).start();
	}
	
	/**
	 * Fills the sign-up view from the chosen competition: poster, detail text when present, joined
	 * count, and the extra fields for registration; a null info changes nothing.
	 */
	private void setNotLoginContent(CompetitionInfo info){
		
		if(info != null){
			
			mCustomImageLoader.setBackground(true);
			mCustomImageLoader.DisplayImage(info.getPosterUrl(), mSpokenExamImage);
			
			String detail = info.getDetail();
			if(!TextUtils.isEmpty(detail)){
				mDetail.setText(detail);
			}
			mAttendMembers.setText(String.format(getString(R.string.attended_members), info.getJoinedNum()));
			
			mSupplementaryItems = info.getContestantPropertyInfo();
			
			// Re-enables the sign-up button every time a competition is shown.
			refreshButtonState(1);
		}
	}
	
	/**
	 * 1 enables the button; any other value disables it.
	 */
	private void refreshButtonState(int clickable){
		
		if(clickable == 1){
			mAttendBtn.setEnabled(true);
			mAttendBtn.setClickable(true);
		}else {
			mAttendBtn.setEnabled(false);
			mAttendBtn.setClickable(false);
		}
	}

	private void initNotLoginMember() {
		adapter = new HorizontalListViewAdapter(this, getNotLoginData());
		mListView.setAdapter(adapter);
	}

	/**
	 * Builds a fixed five-member list pairing each avatar resource with the name at the same
	 * index; the loop length comes from the avatar array, so the name array must be at least as
	 * long.
	 */
	private List<MemberInfo> getNotLoginData() {
		int[] memberAvatars = new int[] {
				R.drawable.role4,
				R.drawable.role2,
				R.drawable.role5,
				R.drawable.role1,
				R.drawable.role3 };
		String[] memberNames = new String[] {
				"小呆萌",
				"mapleleaf",
				"lin*",
				"heixiong",
				"tiepiren" };
		List<MemberInfo> mInfo = new ArrayList<MemberInfo>();
		MemberInfo member;
		for (int i = 0; i < memberAvatars.length; i++) {
			member = new MemberInfo();
			member.setIconId(memberAvatars[i]);
			member.setName(memberNames[i]);
			mInfo.add(member);
		}
		return mInfo;
	}

	private void initLoginedView(){
		
		mMemberRankDetailBtn = (Button)mLoginedView.findViewById(R.id.mMemberRankDetailBtn);
		mMemberRankDetailBtn.setOnClickListener(mOnClickListener);
		mIndividualAvatar = (CircleImageView) mLoginedView.findViewById(R.id.mIndividualAvatar);
		mRoyalCrown = (ImageView)mLoginedView.findViewById(R.id.mRoyalCrown);
		mMemberName = (TextView) mLoginedView.findViewById(R.id.mMemberName);
		
		mPromoteNumTxt = (TextView) mLoginedView.findViewById(R.id.mPromoteNumTxt);
		mIndividualRankTxt = (TextView) mLoginedView.findViewById(R.id.mIndividualRankTxt);
		mIndividualScoreTxt = (TextView) mLoginedView.findViewById(R.id.mIndividualScoreTxt);
		mCurrentTime = (TextView) mLoginedView.findViewById(R.id.mCurrentTime);
		mLatestScore = (TextView) mLoginedView.findViewById(R.id.mLatestScore);
		mPromoteNumCaution = (TextView) mLoginedView.findViewById(R.id.mPromoteNumCaution);
		
		mLinearLayout = (LinearLayout) mLoginedView.findViewById(R.id.mFragmentList);
		mTotalRankList = (ListView) mLinearLayout.findViewById(R.id.mTotalRankList);
		mLoginBtn = (Button) mLinearLayout.findViewById(R.id.mLoginBtn);
		
		mLoginBtn.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * A null info (failed or skipped download) shows the account nickname with rank and scores of
	 * 0.
	 */
	private void updateCurrentMemberInfo(MemberInfo info){
		
		if(info == null){
			mMemberName.setText(mUserInfo.getNickName());
			mIndividualRankTxt.setText(getString(R.string.individual_rank, 0));
			mIndividualScoreTxt.setText(getString(R.string.individual_scores, 0));
			mLatestScore.setText(getString(R.string.individual_latest_score, 0));
			updateTime();
		} else {
			
				if(!TextUtils.isEmpty(info.getName())){
					mMemberName.setText(info.getName());
				}
				
				String url = info.getIconUrl();
				if(!TextUtils.isEmpty(url)){
					
					mCircleAvatarImageLoader.displayImage(url, mIndividualAvatar);
				}
				
				int rank = info.getCurrentRank();

				// Stays 0 while no competition is loaded, so no rank can qualify for the crown.
				int limited = 0;
				if(mCompetitionInfo != null){
					limited = mCompetitionInfo.getLimitedNum();
				}
				mPromoteNumCaution.setText(getString(R.string.oral_promote_caution, limited));

				// The crown and promotion text appear only for ranks 1 through limited. Example:
				// with limited 10, rank 3 shows them, while rank 0 or 11 hides them.
				if(rank > 0 && rank <= limited){
					mRoyalCrown.setVisibility(View.VISIBLE);
					mPromoteNumTxt.setVisibility(View.VISIBLE);
					mPromoteNumTxt.setText(getString(R.string.oral_promote_numbers, limited));
				}else {
					mRoyalCrown.setVisibility(View.GONE);
					mPromoteNumTxt.setVisibility(View.GONE);
				}
				
				mIndividualRankTxt.setText(getString(R.string.individual_rank, rank));
				mIndividualScoreTxt.setText(getString(R.string.individual_scores, info.getTopRecord()));
				mLatestScore.setText(getString(R.string.individual_latest_score, info.getScores()));
				
				updateTime();
		}
	}
	
	private void updateTime(){
		
		String current = Util.getCurrentFormatTime();
		mCurrentTime.setText(current);
	}
	
	//登录进入比赛
	private void enterMatch(){
		
		// Opens the evaluation screen for the current competition; LimitedNum is added only once
		// the competition info has loaded.
		Intent it = new Intent();
		it.putExtra("CompetitionId", mCurrentCompetitionId);
		if(mCompetitionInfo != null){
			it.putExtra("LimitedNum", mCompetitionInfo.getLimitedNum());
		}
		it.setClass(this, OralEvaluateActivity.class);
		startActivity(it);
	}
	
	/**
	 * Does nothing until the competition info is loaded.
	 */
	private void startMatchDetailActivity(){
		
		if(mCompetitionInfo == null){
			return;
		}
		Intent it = new Intent();
		it.putExtra("Url", mCompetitionInfo.getPosterUrl());
		it.putExtra("Detail", mCompetitionInfo.getDetail());
		it.setClass(this, SignupDetailActivity.class);
		startActivity(it);
	}

	/**
	 * One listener for the sign-up, rank-detail and enter buttons, told apart by view id.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.mLoginBtn:
				enterMatch();
			break;
			case R.id.mMemberRankDetailBtn:
				startMatchDetailActivity();
			break;
			case R.id.mAttendBtn:
				//报名
				Intent it = new Intent();
				// A user who is not signed in is sent to the third-party login first; onResume
				// reloads the user on return.
				if(mUserInfo == null){
						
					it.setClass(OralMatchActivity.this, ThirdPartLoginActivity.class);
					startActivity(it);
					return;
				}
				Bundle b = new Bundle();
				b.putInt("CompetitionId", mCurrentCompetitionId);
				if (mCompetitionInfo != null) {
					b.putInt("LimitedNum", mCompetitionInfo.getLimitedNum());
				}
				SerializableMap serializableMap = new SerializableMap();
				// The supplementary fields are wrapped so the map can travel as a Serializable
				// extra, and may be null before any competition has been shown.
				serializableMap.setMap(mSupplementaryItems);
				b.putSerializable("Items", serializableMap);
				it.putExtras(b);
				it.setClass(OralMatchActivity.this, RegisterActivity.class);
				startActivity(it);
				
			default:
			break;
			}
		}
	};

	/**
	 * Runs on the main looper for messages sent with sendEmptyMessage. For
	 * CURRENT_USER_LOGINED_COMPETITION it may instead run on a worker thread, because that code
	 * arrives via dispatchMessage.
	 */
	private Handler mHandler = new Handler(){

		public void handleMessage(android.os.Message msg) {
			
			switch (msg.what) {
			// Both failures share the same toast text.
			case DOWNLOAD_COMPETITION_FAILED:
			case DOWNLOAD_RANK_LIST_FAILED:
				Util.showToast(OralMatchActivity.this, R.string.download_exam_questions_failed);
			break;
			case DOWNLOAD_COMPETITION_OK:
				
				if(mCompetitionInfoList != null){

					int size = mCompetitionInfoList.size();
					// One competition is selected at once. Several are shown as a list. An empty
					// list leaves the screen unchanged.
					if(size == 1){
						
						isSingleMatchView = true;
						mCompetitionInfo = mCompetitionInfoList.get(0);
						mCurrentCompetitionId = mCompetitionInfo.getCompetitionId();
						setNotLoginContent(mCompetitionInfo);
						
						//create a thread to check whether the user has logined the match
						createLoginStateThread(mUserInfo, mCurrentCompetitionId);
						
					} else if(size > 1){
						
						isSingleMatchView = false;
						changeToOralMatchViews();
						
						// The adapter and item listener are created on the first list result;
						// later results only refresh the existing adapter.
						if(mOralMatchAdapter == null){
							
							mMatchesList.setOnItemClickListener(new MyOnItemClickListener());
							mOralMatchAdapter = new OralMatchAdapter(OralMatchActivity.this, mMatchesList, mCompetitionInfoList);
							mMatchesList.setAdapter(mOralMatchAdapter);
						}else {
							mOralMatchAdapter.notifyDataSetChanged();
						}
					}
				}
			break;
			case DOWNLOAD_RANK_LIST_OK:
				if(mRankAdapter == null){
					mRankAdapter = new AuditionsRankAdapter(OralMatchActivity.this, mRankMembers);
					mTotalRankList.setAdapter(mRankAdapter);
				}else {
					mRankAdapter.notifyDataSetChanged();
				}
			break;
			case DOWNLOAD_CONTESTANT_OK:
				updateCurrentMemberInfo(mMemberInfo);
			break;
			case DOWNLOAD_CONTESTANT_FAILED:
				updateCurrentMemberInfo(null);
			break;
			case CURRENT_USER_LOGINED_COMPETITION:
				
				// The id is stored here, so a competition tapped in the list becomes current only
				// when its joined check reports back.
				final int status = msg.arg1;
				mCurrentCompetitionId = msg.arg2;
				// Needed because this case can run on the worker thread started by
				// createLoginStateThread; view changes must happen on the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						
						if(status == 1){
							
							// The flag is kept in the application object, which lets onResume
							// choose between the rank view and the sign-up view without asking the
							// server again.
							ZhuciApplication.getInstance().setOralLogined(true);
							changeToLoginedView();
							downloadRankThread();//下载排行榜
							
						} else {
							ZhuciApplication.getInstance().setOralLogined(false);
							changeToNotLoginView();
						}
					}
				});
				
			break;
			default:
			break;
			}
		};
	};
	
	/**
	 * Tapping a competition shows its sign-up details and starts the joined check, which later
	 * switches to the rank view or the sign-up view.
	 */
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			mCompetitionInfo = mCompetitionInfoList.get(position);
			if(mCompetitionInfo != null){
				
				isSingleMatchView = true;
				setNotLoginContent(mCompetitionInfo);
				createLoginStateThread(mUserInfo, mCompetitionInfo.getCompetitionId());//判断当前用户是否参赛，并设置mCurrentCompetitionId
			} else {
				isSingleMatchView = false;
			}
		}
	}
}
