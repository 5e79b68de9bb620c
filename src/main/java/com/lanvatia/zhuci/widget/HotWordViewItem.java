/*
 * Shows one word row that loads the word's details over the network, plays its reference
 * pronunciation, records the user reading it for scoring, and replays that recording. setData or
 * setPhonetic start worker threads whose parsed WordInfo is posted as REFRESH to mHandler, which
 * fills in the title, phonetic and voice player on the looper thread. Recording and replay go
 * through the static engine held by ZhuciMainActivity, whose single listener slot this view fills
 * with engineListener, so callbacks reach whichever item attached last. The host calls
 * onResumeExecute when the row is shown, setCanceled when leaving, and recycle before discarding
 * the view.
 */
package com.lanvatia.zhuci.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanvatia.common.AiUtil;
import com.lanvatia.core.AiSpeechEngine;
import com.lanvatia.core.listeners.AiSpeechEngineListener;
import com.lanvatia.core.listeners.IQRecorderListener;
import com.lanvatia.zhuci.BasicWordDetailActivity;
import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.ZhuciApplication;
import com.lanvatia.zhuci.ZhuciMainActivity;
import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.data.WordInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.IEngineInitListener;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.PhoneticPlayer;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.imageloader.UserIconImageLoader;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName HotWordViewItem
 * @Description 单个热词子view
 */
public class HotWordViewItem extends RelativeLayout implements
		IEngineInitListener {
	
	private String TAG = "HotWordViewItem";
	
	private Context mContext = null;

	private RelativeLayout mHotwordMainLayout = null;

	private ImageView mFavourite = null;

	private LinearLayout mEvaluateLinearLayout = null;

	private LinearLayout mPhoneticLinearLayout = null;

	private LinearLayout mRecordReplayLinearLayout = null;

	private ImageView mVoiceIcon = null;

	private TextView mWordTitle = null;

	private TextView mWordPhonetic = null;

	private CircleProgressBar mRecordProgress = null;

	private CircleProgressBar mReplayProgress = null;

	private ImageView mScoreIcon = null;

	private TextView mScoreTV = null;

	private String mWord = null;

	private WordInfo mWordInfo = null;

	private UserInfo mUserInfo = null;
	
	/**
	 * Player taken from the engine on each replay tap and on engine init; mSimulateProgress and
	 * mUpdateProgress read it to drive the replay ring.
	 */
	private MediaPlayer mRecordPlayer = null;

	private UserIconImageLoader mUserIconImageLoader = null;

	/**
	 * When true, the start and finish sounds around a recording are skipped; set through
	 * setCanceled.
	 */
	private boolean isCanceled = false;

	/**
	 * Read from the application play mode by initParams; when true, onResumeExecute plays the
	 * reference audio and starts recording two seconds later.
	 */
	private boolean isAutomaticMode = false;

	/**
	 * Selects the American keys over the British ones in changePhonetic; reread by initParams on
	 * every resume.
	 */
	private boolean isUSPhonetic = false;
	
	/* 上次应用的音标偏好，用于判断设置中的音标偏好是否改变 */
	private boolean isChanged = false;

	/**
	 * Created when the first audio path arrives and reused afterwards through setPath, so one
	 * player serves every word this view shows.
	 */
	private PhoneticPlayer mPhoneticPlayer = null;

	/**
	 * Message codes handled by mHandler: REFRESH carries a WordInfo from a request thread,
	 * UPDATE_PROGRESS returns the replay button to idle.
	 */
	private static final int REFRESH = 0;

	private final int UPDATE_PROGRESS = 1;

	/* 判断是否从Topic列表页面进入,各个干扰项列表页面默认是false */
	private boolean isFromTopic = false;

	private TextView mTopicTitle = null;

	/**
	 * Raw response of the last finished request, passed to the detail page; for topic lookups it
	 * holds the TopicWord object wrapped by revert2JSONString.
	 */
	private String resultJSON = null;
	
	/**
	 * Button states understood by setRecordButtonStatus and setReplayButtonStatus; any other value
	 * changes nothing.
	 */
	private int BUTTON_STATUS_DISABLED = -1;
	
	private int BUTTON_STATUS_IDLE = 0;
	
	private int BUTTON_STATUS_RUNNING = 1;
	
	/**
	 * Recording limit in seconds, set in recordvoice and used by onRecording to turn elapsed time
	 * into a percentage.
	 */
	private float recordDuration;
	
	/*用于保存最新发起评测请求的id*/
	private String lastRecordId;
	
	/**
	 * Last non-null object given to setData while the network was available, so reload can repeat
	 * the same requests.
	 */
	private JSONObject saveCurrentData;

	public HotWordViewItem(Context context) {
		super(context);
		this.mContext = context;

		mUserIconImageLoader = new UserIconImageLoader(context);

		// setupViews must run before initEngineStatus, which enables or disables the record button
		// that setupViews creates.
		initParams();
		setupViews();
		initEngineStatus();

		isChanged = ZhuciApplication.getInstance().getPhoneticType();
	}

	public HotWordViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;

		mUserIconImageLoader = new UserIconImageLoader(context);

		initParams();
		setupViews();
		initEngineStatus();

		isChanged = ZhuciApplication.getInstance().getPhoneticType();
	}

	public HotWordViewItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;

		mUserIconImageLoader = new UserIconImageLoader(context);

		initParams();
		setupViews();
		initEngineStatus();

		isChanged = ZhuciApplication.getInstance().getPhoneticType();
	}

	/**
	 * 创建HotWordViewItem各个子View
	 */
	private void setupViews() {
		// The inflated layout is added as this view's only child at the end, and every child view
		// is looked up from it.
		View view = LayoutInflater.from(getContext()).inflate(
				R.layout.basic_word_evaluate, null);

		// 整个单词测评主的布局
		mHotwordMainLayout = (RelativeLayout) view
				.findViewById(R.id.hotword_main_rl);
		mHotwordMainLayout.setClickable(false);
		mHotwordMainLayout.setOnClickListener(mEvaluateOnClickListener);

		// 收藏标签
		mFavourite = (ImageView) view.findViewById(R.id.word_favourite_iv);
		mFavourite.setOnClickListener(mEvaluateOnClickListener);

		// 查看详细释义，测评布局整体
		mEvaluateLinearLayout = (LinearLayout) view
				.findViewById(R.id.word_evaluate_ll);

		mPhoneticLinearLayout = (LinearLayout) mEvaluateLinearLayout
				.findViewById(R.id.basic_word_phonetic_ll);
		mRecordReplayLinearLayout = (LinearLayout) mEvaluateLinearLayout
				.findViewById(R.id.record_voice_ll);

		// 单词标题
		mWordTitle = (TextView) view.findViewById(R.id.basic_word_title_tv);

		// 声音的图标
		mVoiceIcon = (ImageView) mPhoneticLinearLayout
				.findViewById(R.id.voice_icon);
		mVoiceIcon.setOnClickListener(mEvaluateOnClickListener);

		// 单词的音标
		mWordPhonetic = (TextView) mPhoneticLinearLayout
				.findViewById(R.id.hot_word_phonetic_tv);

		// 录音图标
		mRecordProgress = (CircleProgressBar) mRecordReplayLinearLayout
				.findViewById(R.id.hotword_record_voice_progressbar);
		mRecordProgress.setOnClickListener(mEvaluateOnClickListener);

		// 重新播放录音图标
		mReplayProgress = (CircleProgressBar) mRecordReplayLinearLayout
				.findViewById(R.id.hotword_play_record_progressbar);
		mReplayProgress.setOnClickListener(mEvaluateOnClickListener);

		// 测评评分分数
		mScoreIcon = (ImageView) mRecordReplayLinearLayout
				.findViewById(R.id.hotword_word_valuate_score_iv);

		mScoreTV = (TextView) mRecordReplayLinearLayout
				.findViewById(R.id.hotword_valute_score_tv);

		mTopicTitle = (TextView) view.findViewById(R.id.topic_title_tv);

		Log.i("WH", "init recordButton width = " + mRecordProgress.getWidth()
				+ ",replayButton height = " + mRecordProgress.getHeight());
		Log.i("WH", "init ReplayButton width = " + mReplayProgress.getWidth()
				+ ",replayButton height = " + mReplayProgress.getHeight());
		addView(view);
	}

	/**
	 * 初始化参数变量，如是否为自动模式以及音标偏好设置
	 */
	private void initParams() {
		isAutomaticMode = ZhuciApplication.getInstance().getPlayMode();
		isUSPhonetic = ZhuciApplication.getInstance().getPhoneticType();
	}

	/***
	 * 初始化引擎状态，如果状态正常则表示引擎已初始化完毕，否则将监听引擎初始化结果
	 */
	private void initEngineStatus() {
		// A status of -2 or -1 disables recording and registers this view to hear when
		// initialisation ends; 0 enables it and attaches engineListener; 1 disables it; any other
		// value leaves the button untouched.
		int status = ZhuciMainActivity.getEngineStatus();
		Log.i(TAG, "engine status = " + status);
		if (status == -2 || status == -1) {
			mRecordProgress.setEnabled(false);
			ZhuciMainActivity.setEngineInitListener(this);
			Log.i(TAG, "initializing,status = " + status);
		} else if (status == 0) {
			mRecordProgress.setEnabled(true);
			ZhuciMainActivity.engine
					.setAiSpeechEngineListener(engineListener);
			Log.i(TAG, "initialized,status = " + status);

		} else if (status == 1) {
			mRecordProgress.setEnabled(false);
			Log.e(TAG, "initEngineStatus() error,status = " + status);
		}
	}

	/**
	 * One listener shared by every clickable child, dispatching on view id; a record tap before
	 * the engine is initialised shows a toast instead of recording.
	 */
	private OnClickListener mEvaluateOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.word_favourite_iv:
				favouriteIt();
				break;

			case R.id.voice_icon:
				playVoice();
				break;

			case R.id.hotword_main_rl:
				startActivity();
				break;

			case R.id.hotword_record_voice_progressbar:
				if (ZhuciMainActivity.engine.isInitialized()) {
					recordvoice();
				} else {
					Util.toastMessage(
							(Activity) mContext,
							mContext.getResources().getString(
									R.string.init_engine_failed));
				}
				break;

			case R.id.hotword_play_record_progressbar:
				replayRecord();
				break;

			default:
				break;
			}
		}
	};

	private void favouriteIt() {

	}

	/**
	 * 进入BasicWordDetailActivity页面
	 */
	private void startActivity() {
		// The detail page receives the word, whether it came from a topic, and the raw JSON; the
		// cast needs the view to be built with an Activity context, and the result returns to that
		// activity under request code 14.
		Intent it = new Intent();
		it.setClass(mContext, BasicWordDetailActivity.class);
		it.putExtra("word", mWord);
		it.putExtra("isFromTopic", isFromTopic);
		it.putExtra("JSON", resultJSON);
		((Activity) mContext)
				.startActivityForResult(it, 14);
	}
	
	/**
	 * 更新录音按钮状态
	 * 
	 * @param status
	 *            按钮状态
	 */
	private void setRecordButtonStatus(int status) {
		if (status == BUTTON_STATUS_DISABLED) {
			mRecordProgress.setEnabled(false);
			mRecordProgress.setBackgroundResource(R.drawable.ic_bg_record);
		} else if (status == BUTTON_STATUS_IDLE) {
			mRecordProgress.setEnabled(true);
			mRecordProgress.setBackgroundResource(R.drawable.ic_bg_record);
			mRecordProgress.setMainProgress(0);
		} else if (status == BUTTON_STATUS_RUNNING){
			mRecordProgress.setEnabled(true);
			mRecordProgress.setMainProgress(0);
			mRecordProgress.setBackgroundResource(R.drawable.ic_bg_record_light);

			mReplayProgress.setVisibility(View.GONE);
			mScoreIcon.setVisibility(View.GONE);
			mScoreTV.setVisibility(View.GONE);
		}
	}

	/**
	 * 更新回放按钮状态
	 * 
	 * @param status
	 *            按钮状态
	 */
	private void setReplayButtonStatus(int status) {
		if (status == BUTTON_STATUS_DISABLED) {
			mReplayProgress.setVisibility(View.GONE);
			// Even while hidden, the replay button gets the user's logo or the default image, so
			// it is ready when a finished recording makes it visible.
			if (mUserInfo != null) {
				mUserIconImageLoader.DisplayImage(mUserInfo.getLogoUrl(),
						mReplayProgress);
			} else {
				mReplayProgress
						.setBackgroundResource(R.drawable.ic_play_record_again);
			}

		} else if (status == BUTTON_STATUS_IDLE) {
			mReplayProgress.setVisibility(View.VISIBLE);
			mReplayProgress.setEnabled(true);
			if (mUserInfo != null) {
				mUserIconImageLoader.DisplayImage(mUserInfo.getLogoUrl(),
						mReplayProgress);
			} else {
				mReplayProgress
						.setBackgroundResource(R.drawable.ic_play_record_again);
			}
			
			Log.i("WH", "====Loaded  ReplayButton width = "
					+ mReplayProgress.getWidth() + ",replayButton height = "
					+ mReplayProgress.getHeight());

			mReplayProgress.setMainProgress(0);

		} else if (status == BUTTON_STATUS_RUNNING) {
			mReplayProgress.setVisibility(View.VISIBLE);
			mReplayProgress.setEnabled(true);
			mReplayProgress.setBackgroundResource(R.drawable.ic_voice_playing);
			mReplayProgress.setMainProgress(0);
		}
	}

	/**
	 * 显示评测结果
	 * 
	 * @param score
	 *            评测结果
	 */
	private void setScoreStatus(int score) {
		// Example: -1 hides both views, 45 shows only the low-score icon, 85 shows the text "85";
		// a value above 100 matches no branch and leaves both views as they were.
		if (score < 0) {
			mScoreIcon.setVisibility(View.GONE);
			mScoreTV.setVisibility(View.GONE);
		} else if (score < 60) {
			mScoreIcon.setVisibility(View.VISIBLE);
			mScoreTV.setVisibility(View.GONE);
		} else if (score <= 100) {
			mScoreIcon.setVisibility(View.GONE);
			mScoreTV.setVisibility(View.VISIBLE);
			mScoreTV.setText(""+score);
		}
		
	}

	/**
	 * 开始录音评测
	 */
	private void recordvoice() {
		Log.i("Process", "enter recordvoice()------");
		if (ZhuciMainActivity.engine != null) {
			// The record button toggles: a tap during recording returns both buttons to idle and
			// stops the engine, otherwise a new recording starts.
			boolean isRecording = ZhuciMainActivity.engine.isRecording();
			if (isRecording) { // 正在录音，停止录音

				setRecordButtonStatus(BUTTON_STATUS_IDLE);
				setReplayButtonStatus(BUTTON_STATUS_IDLE);

				ZhuciMainActivity.engine.stop();
			} else { // 空闲
				Log.i("Process", "recordvoice()$resetStatus()------");
				// resetStatus resets the engine and hides the old score before the button switches
				// to its running look.
				resetStatus();
				setRecordButtonStatus(BUTTON_STATUS_RUNNING);

				// Attached again on each recording because other items share the engine and may
				// have taken its listener slot.
				ZhuciMainActivity.engine
						.setAiSpeechEngineListener(engineListener);
				/*
				 * check the language type
				 * english or chinese
				 */
				String type = Util.distinguish(mWord);
				long wordNum = 0;
				String coreType = "";
				String phoneticRefText = null;
				
				if (type.equals("chinese")) {
					wordNum = AiUtil.getWordCount(mWord);
					if (wordNum == 1) {
						coreType = "cn.word.score";
					} else if(wordNum > 1){
						coreType = "cn.sent.score";
					}
				} else if (type.equals("english")){
					wordNum = AiUtil.getWordCount(mWord);
					if (wordNum == 1) {
						coreType = "en.word.score";
						// Only a single English word is looked up in the phonetic dictionary; a
						// non-empty hit becomes refText below, otherwise the word itself is sent.
						phoneticRefText = Util.readPhoneticMap(mContext,"phonetic_alphabet.dict").get(mWord);
					} else if(wordNum > 1) {
						coreType = "en.sent.score";
					}
				}
				
				// Logs the value left by the previous call, 0 on the first, since the new duration
				// is assigned on the next line.
				Log.i("RecordDuration", "recordvoice() ,duration = "
						+ recordDuration);	
				// Example: one word gives 2 + 0.6 = 2.6 seconds, three words give 3.8, and a count
				// of zero gives 2.
				recordDuration = 2+0.6f*wordNum;
				JSONObject requestParams = new JSONObject();
				try {
					requestParams.put("coreType", coreType);
					if(phoneticRefText != null && !phoneticRefText.isEmpty()) {
						requestParams.put("refText", phoneticRefText);
					} else {
						requestParams.put("refText", mWord);
					}					
					requestParams.put("rank", 100);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				/* 缓存路径 */
				String cachePath = mContext.getCacheDir().getAbsolutePath();
				/* 删除录音文件 */
				Util.deleteFiles(cachePath);

				// The request carries the device id as userId, the audio format (16 kHz, one
				// channel, two bytes per sample, WAV) and the scoring parameters built above.
				JSONObject recordObj = new JSONObject();
				try {
					JSONObject appObj = new JSONObject();
					appObj.put("userId", AiSpeechEngine.getDeviceId(mContext
							.getApplicationContext()));
					recordObj.put("app", appObj);

					JSONObject audioObj = new JSONObject();
					audioObj.put("audioType", "wav");
					audioObj.put("sampleRate", 16000);
					audioObj.put("channel", 1);
					audioObj.put("sampleBytes", 2);
					recordObj.put("audio", audioObj);

					recordObj.put("request", requestParams);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Log.i("Process", "leave recordvoice()$startRecord()------"
						+" word = "+mWord);
				if(!isCanceled){
					Util.recordStartSound(mContext);
				}				
				// The returned id is kept so onReceiveResponseJson can ignore results from earlier
				// recordings; null means the start failed and the buttons are reset.
				lastRecordId = ZhuciMainActivity.engine.startRecord(
						cachePath, true, recordDuration, recordObj);
				
				if (lastRecordId == null) {
					resetStatus();
				}
			}
		}
	}
	
	/**
	 * 重置录音、评分按钮状态
	 */
	public void resetStatus() {
		// engine.reset acts on the engine shared by all items, not only on this one.
		if (ZhuciMainActivity.engine != null) {
			ZhuciMainActivity.engine.reset();
		}
		setRecordButtonStatus(BUTTON_STATUS_IDLE);
		setReplayButtonStatus(BUTTON_STATUS_DISABLED);
		setScoreStatus(-1);
	}

	/**
	 * 播放声音
	 */
	private void playVoice() {
		// A tap toggles between pause and play; before any audio path has loaded there is no
		// player and the tap does nothing.
		if (mPhoneticPlayer != null) {
			if (mPhoneticPlayer.isPlaying()) {
				mPhoneticPlayer.pause();
			} else {
				mPhoneticPlayer.start();
			}
		}
	}

	/**
	 * 自动播放
	 */
	private void automaticPlay() {
		playVoice();
		if (isAutomaticMode) {
			// Posted to mHandler so the reference audio gets two seconds before recording begins,
			// and recycle can cancel it.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i("Process", "automaticPlay()------");
					recordvoice();
				}
			}, 2000);
		}
	}

	/**
	 * 重播
	 */
	private void replayRecord() {
		// The player is fetched again on each tap so the progress runnables read the one the
		// engine currently uses.
		mRecordPlayer = ZhuciMainActivity.engine.getMediaPlayer();
		boolean isReplaying = ZhuciMainActivity.engine.isReplaying();
		if (isReplaying) { // 正在回放，停止回放
			setReplayButtonStatus(BUTTON_STATUS_IDLE);
			ZhuciMainActivity.engine.stopReplay();
			// Stopping cancels the pending progress tick so the ring does not keep advancing.
			mHandler.removeCallbacks(mSimulateProgress);
		} else { // 空闲
			setReplayButtonStatus(BUTTON_STATUS_RUNNING);
			ZhuciMainActivity.engine.startReplay();
			// Starting resets the step counter and schedules the first progress tick 10 ms later.
			current=0;
			mHandler.postDelayed(mSimulateProgress, 10);
		}
	}

	/**
	 * 设置单词数据，根据参数的不同，决定在网络请求时使用w或者twid参数 执行顺序是先w再twid
	 * 
	 * @param jsonObject
	 *            包含单词数据
	 */
	public void setData(JSONObject jsonObject) {
		// Without a network nothing is requested or stored and a toast is shown; a null object is
		// ignored without a message.
		if (jsonObject != null && Util.isNetworkAvailable(mContext)) {
			saveCurrentData = jsonObject;
			try {
				if (!jsonObject.isNull("w")) {
					String word = jsonObject.getString("w");
					if (!word.isEmpty()) {
						mWord = word;
						mWordTitle.setText(word);
						// Both keys may be present, so a word request and an id request can run at
						// once; whichever thread finishes later sets mWordInfo and the data shown.
						sendRequestByWord(word);
					}
				}
				if (!jsonObject.isNull("twid")) {
					int wordId = jsonObject.getInt("twid");
					// A JSONException while reading twid is only logged, and a word request
					// already started keeps running.
					if (wordId > 0) {
						sendRequestById(wordId);
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "setData()-->" + e.toString());
				e.printStackTrace();
			}
		}else if(jsonObject != null){
			Util.toastMessage((Activity)mContext,mContext.getResources().getString(R.string.no_network_available));
		}
	}

	/**
	 * Shows the given text as the title at once, then fetches its details by word.
	 */
	public void setPhonetic(String phonetic) {
		if (phonetic != null && !phonetic.isEmpty()) {
			mWord = phonetic;
			mWordTitle.setText(phonetic);

			sendRequestByWord(phonetic);
		}
	}

	/**
	 * 联网请求，根据单词搜索它的释义详情
	 * 
	 * @param word
	 *            要搜索的单词
	 */
	private void sendRequestByWord(final String word) {
		Thread mSearchWord = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on its own thread; resultJSON, isFromTopic and mWordInfo are set here, and
				// the UI changes only through the REFRESH message.
				StringBuilder sb = new StringBuilder("https://api.wordapp.example/api/");
				sb.append("Words/search");
				// 转换单词为需要的字符串formed
				String searchCase = HttpUtil.concatenateWordDetailCase(
						sb.toString(), word);
				// 获取返回数据
				String result = HttpUtil.sendGetRequest(searchCase);
				resultJSON = result;
				isFromTopic = false;
				Log.i(TAG, "sendRequestByWord()-->searchCase=" + searchCase
						+ ";result =" + result);
				// 解析返回数据
				mWordInfo = JSONUtil.parseWordInfo(JSONUtil
						.newJSONObject(result));
				Log.i(TAG,
						"sendRequestByWord()-->mWordInfo = "
								+ String.valueOf(mWordInfo));
				// When no WordInfo is produced, no message is sent and the view keeps its previous
				// content.
				if (mWordInfo != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = REFRESH;
					msg.obj = mWordInfo;
					mHandler.sendMessage(msg);
				}
			}
		});
		mSearchWord.start();
	}

	private void sendRequestById(final int id) {
		Thread mSearchWord = new Thread(new Runnable() {
			@Override
			public void run() {
				//组装请求地址
				StringBuilder sb = new StringBuilder("https://api.wordapp.example/api/");
				sb.append("TopicWords/searchAll");
				sb.append("?id=" + id);
				
				String fullStr = HttpUtil.sendGetRequest(sb.toString());
				Log.i(TAG, "sendRequestById()-->searchCase=" + sb.toString()
						+ ";result =" + fullStr);
				//解析话题数据
				JSONArray fullJson = JSONUtil.newJSONArray(fullStr);
				String resultJson = null;
				String topicTitle = null;
				if(fullJson != null){
					try{
						JSONObject object = fullJson.getJSONObject(0);
						if(object != null){
							if(!object.isNull("Topic")){
								JSONObject topicObj = object.getJSONObject("Topic");
								if(topicObj.has("title")){
									topicTitle = topicObj.optString("title");
								}
							}
							if(!object.isNull("TopicWord")){
								JSONObject topicWordJson = object.getJSONObject("TopicWord");
								// Marks the data as coming from a topic and stores the wrapped
								// TopicWord for the detail page before its json field is parsed
								// below.
								isFromTopic = true;
								resultJSON = revert2JSONString(topicWordJson.toString());
								if(!topicWordJson.isNull("json")){
									resultJson = topicWordJson.optString("json");
								}
							}
						}					
					}catch(Exception e){
						Log.e(TAG, "sendRequestById() error:" + e.toString());
					}
				}
				
				// 解析返回数据
				mWordInfo = JSONUtil.parseWordInfo(JSONUtil
						.newJSONObject(resultJson));
				Log.i(TAG,
						"sendRequestById()-->mWordInfo = "
								+ String.valueOf(mWordInfo));
				// The topic title is copied onto the parsed word so changePhonetic can show it.
				if(!TextUtils.isEmpty(topicTitle) && mWordInfo != null){
					mWordInfo.setTopicTitle(topicTitle);
				}
				
				if (mWordInfo != null) {
					Message msg = mHandler.obtainMessage();
					msg.what = REFRESH;
					msg.obj = mWordInfo;
					mHandler.sendMessage(msg);
				}
			}
		});
		mSearchWord.start();
	}
	
	/**
	 * 转换成需要的json字符串格式
	 * @param str
	 *            TopicWord的json字符串
	 * @return 以TopicWord为键包装后的字符串，参数为空时返回空串
	 */
	private String revert2JSONString(String str) {
		StringBuilder sb = new StringBuilder();
		// Example: {"id":3} becomes {TopicWord:{"id":3}}, with the key left unquoted; null or
		// empty input gives "".
		if(TextUtils.isEmpty(str)){
			return "";
		}
		sb.append("{").append("TopicWord").append(":").append(str).append("}");
		return sb.toString();
	}

	/**
	 * 接收网络请求结果，更新UI
	 * 
	 * @param wordInfo
	 *            单词详情
	 */
	private void updateUIContent(WordInfo wordInfo) {
		if (wordInfo != null) {
			// The row starts opening the detail page only once word data has arrived.
			mHotwordMainLayout.setClickable(true);

			// The title from the server replaces the text set earlier by setData or setPhonetic.
			mWord = wordInfo.getTitle();
			mWordTitle.setText(mWord);
			changePhonetic(wordInfo);
		}
	}

	private void changePhonetic(WordInfo wordInfo) {
		if (wordInfo != null) {
			String phonetic = null, path = null;
			// Example: with isUSPhonetic true the keys ph_am and ph_am_mp3 are used, otherwise
			// ph_en and ph_en_mp3; if that audio path is empty, ph_tts_mp3 is tried.
			if (isUSPhonetic) {
				phonetic = wordInfo.getPhonetic("ph_am");
				path = wordInfo.getPhonetic("ph_am_mp3");
			} else {
				phonetic = wordInfo.getPhonetic("ph_en");
				path = wordInfo.getPhonetic("ph_en_mp3");
			}

			if (TextUtils.isEmpty(path)) {
				path = wordInfo.getPhonetic("ph_tts_mp3");
			}

			// With no audio path at all the voice icon is hidden; otherwise an existing player
			// only switches to the new path.
			if (!TextUtils.isEmpty(path)) {
				mVoiceIcon.setVisibility(View.VISIBLE);
				if (mPhoneticPlayer != null) {
					mPhoneticPlayer.setPath(path);
				} else {
					mPhoneticPlayer = new PhoneticPlayer(path, mVoiceIcon);
					mPhoneticPlayer.setRepeatable(false);
				}
			} else {
				mVoiceIcon.setVisibility(View.GONE);
			}

			// An empty phonetic or topic title leaves the previous text and visibility unchanged.
			if (!TextUtils.isEmpty(phonetic)) {
				StringBuilder sb = new StringBuilder();
				sb.append("[").append(phonetic).append("]");
				mWordPhonetic.setText(sb.toString());
				mWordPhonetic.setVisibility(View.VISIBLE);
			}

			if (!TextUtils.isEmpty(wordInfo.getTopicTitle())) {
				mTopicTitle.setText(wordInfo.getTopicTitle());
				mTopicTitle.setVisibility(View.VISIBLE);
			}
		}
	}

	private AiSpeechEngineListener engineListener = new AiSpeechEngineListener() {

		@Override
		public void onRecording(AiSpeechEngine engine, float passedTime) {
			Log.i(TAG, "mWord ="+mWord+"passedTime="+passedTime+",recordDuration ="+recordDuration);
			// Example: 1.3 seconds into a 2.6-second recording gives round(130 / 2.6) = 50
			// percent.
			int progress = Math.round((passedTime * 100)/recordDuration);
			Log.i(TAG, "progress ="+progress);
			mRecordProgress.setMainProgress(progress);
			Log.i("RecordDuration", "onRecording() ,duration = " + recordDuration);

		}

		@Override
		public void onReceiveResponseJson(AiSpeechEngine engine,
				String recordId, String json) {
			Log.d(TAG, "onReceiveResponseJson: " + json);
			Log.d(TAG, "lastRecordId: " + lastRecordId);
			
			// Only the reply to the most recent startRecord is shown; replies for earlier ids are
			// ignored.
			if (recordId.equals(lastRecordId)) {
				Log.d(TAG, "show score result");
				try {
					JSONObject jsObj = new JSONObject(json);
					// An error reply resets the buttons and logs errId with error; a success reads
					// result.overall and passes it to setScoreStatus.
					if (jsObj.has("errId")) {
						// 重置按钮状态，否则按钮会一直处于录音中
						resetStatus();
						String errMsg = String
								.format(Locale.CHINA, "[%d]: %s",
										jsObj.getInt("errId"),
										jsObj.getString("error"));
						Log.e(TAG, "evaluate score error:" + errMsg);
					} else { // successfully
						JSONObject resultObj = jsObj.getJSONObject("result");
						int overall = resultObj.getInt("overall");
						Log.i(TAG, "overall ="+overall);

						setScoreStatus(overall);
					}
					Log.i("Process", "onReceiveResponseJson(),录音结束。。。。。 ");

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onFinishRecording(AiSpeechEngine engine, int stopType) {
			// The finish sound follows the same isCanceled rule as the start sound in recordvoice.
			if(!isCanceled){
				Util.recordFinishSound(mContext);
			}			
			// Only an automatic or a manual stop returns the buttons to idle; a reset leaves them
			// unchanged.
			if (stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO
					|| stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_MANUAL) {
				setRecordButtonStatus(BUTTON_STATUS_IDLE);
				setReplayButtonStatus(BUTTON_STATUS_IDLE);
			}
		}

		@Override
		public void onFinishReplaying(AiSpeechEngine engine, int stopType) {
			// The replay button returns to idle only when playback ends by itself.
			if (stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO) {
				setReplayButtonStatus(BUTTON_STATUS_IDLE);
			}
		}
	};
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the view; worker threads use it to reach the UI.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case REFRESH:
				updateUIContent((WordInfo) msg.obj);
				break;			

			case UPDATE_PROGRESS:
				setReplayButtonStatus(BUTTON_STATUS_IDLE);
				break;	
				
			default:
				break;
			}
		}
	};
	
	/**
	 * Number of one-percent steps shown so far in the current replay; replayRecord sets it back to
	 * 0.
	 */
	int current=0;
	
	Runnable mSimulateProgress = new Runnable(){

		@Override
		public void run() {
			// Advances the ring one step per tick rather than reading the position. Example: a
			// 2500 ms recording gives a 25 ms delay, so 100 ticks span the clip; once playback
			// stops, UPDATE_PROGRESS returns the button to idle.
			if (mRecordPlayer == null) {
				return;
			}
			if(mRecordPlayer.isPlaying()){
				int duration = mRecordPlayer.getDuration();
				long sleepDuration = (long) Math.ceil(duration/100);//每隔1%的间隔刷新一次数据
                mReplayProgress.setMainProgress(++current);
                mHandler.postDelayed(mSimulateProgress, sleepDuration);
			}else{
				mHandler.sendEmptyMessage(UPDATE_PROGRESS);
			}
			
		}
		
	};
	
	Runnable mUpdateProgress = new Runnable() {
		@Override
		public void run() {
			// Sets the ring from the real position and reposts itself while playing. Example: 1201
			// ms of 2500 gives ceil(48.04) = 49 percent; a duration of 0 skips the update.
			if (mRecordPlayer == null) {
				return;
			}
			if (mRecordPlayer.isPlaying()) {
				int pos = mRecordPlayer.getCurrentPosition();
				int duration = mRecordPlayer.getDuration();
				if (duration > 0) {
					int percent = (int) Math.ceil(100.0 * pos / duration);
					mReplayProgress.setMainProgress(percent);
				}
				mHandler.post(this);
			}
		}
	};
	
	public void recycle() {
		// Clearing the shared listener stops engine callbacks from reaching this view after it is
		// discarded.
		if (ZhuciMainActivity.engine != null) {
			ZhuciMainActivity.engine
			.setAiSpeechEngineListener(null);
		}
		if (mPhoneticPlayer != null) {
			mPhoneticPlayer.destroy();
		}
		// Pending automatic recording and replay progress must not run on a discarded view.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	public void reload(){
		// Does nothing when setData never stored an object, because setData ignores null.
		setData(saveCurrentData);
	}
	
	public void onResumeExecute() {
		Log.i("Process", "enter onResumeExecute()------");
		// Clears any recording or score left from before, then rereads settings and the user whose
		// logo the replay button shows.
		resetStatus();

		initParams();

		mUserInfo = Util.getUserInfo(mContext);

		// isChanged holds the phonetic type last applied, first the one read in the constructor,
		// so the phonetic is redrawn only when the preference has changed since then.
		if (isChanged != isUSPhonetic) {
			isChanged = isUSPhonetic;
			changePhonetic(mWordInfo);
		}
		Log.i("Process", "be leaving resetStatus(),before 自动播放------");

		// Automatic mode plays the reference audio, then records after the delay set in
		// automaticPlay.
		if (isAutomaticMode) {
			automaticPlay();
		}
	}

	@Override
	public void engineInitSuccess() {
		Log.i(TAG, "------engineInitSuccess--------------- ");
		// Reached when initialisation ends after initEngineStatus registered this view; recording
		// is enabled, the listener attached and the engine's player cached.
		setRecordButtonStatus(BUTTON_STATUS_IDLE);
		ZhuciMainActivity.engine
				.setAiSpeechEngineListener(engineListener);
		mRecordPlayer = ZhuciMainActivity.engine.getMediaPlayer();
	}

	@Override
	public void engineInitError() {
		// A failed initialisation keeps recording disabled.
		setRecordButtonStatus(BUTTON_STATUS_DISABLED);
	}

	public boolean isCanceled() {
		return isCanceled;
	}

	public void setCanceled(boolean isCanceled) {
		// The flag also silences the start and finish sounds; cancelling while the shared engine
		// records or replays resets the engine and the buttons.
		this.isCanceled = isCanceled;
		boolean isBusy = false;
		if(ZhuciMainActivity.engine!=null){
			if(ZhuciMainActivity.engine.isRecording() || 
					ZhuciMainActivity.engine.isReplaying()){
				isBusy = true;
			}
		}
		
		if(isCanceled && isBusy){
			resetStatus();
		}
	}

}
