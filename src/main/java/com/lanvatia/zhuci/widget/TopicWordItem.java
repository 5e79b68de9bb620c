/*
 * Shows one topic word as a scrolling card (title, phonetic, explanations, example sentences and
 * image) and lets the user play the reference pronunciation, record a reading for scoring, and
 * replay the recording. setData parses the JSON on a worker thread and posts REFRESH to mHandler,
 * which fills the views through displayWordDetail and changePhonetic. Recording and replay go
 * through the speech engine held statically on ZhuciMainActivity and shared with other views; each
 * view claims it by installing its own engineListener, whose callbacks drive the progress bars,
 * button states and score views. onResumeExecute re-reads the play mode and phonetic type, and in
 * automatic mode plays the voice and then records; recycle detaches the listener and stops
 * playback.
 */
package com.lanvatia.zhuci.widget;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvatia.common.AiUtil;
import com.lanvatia.core.AiSpeechEngine;
import com.lanvatia.core.listeners.AiSpeechEngineListener;
import com.lanvatia.core.listeners.IQRecorderListener;
import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.ZhuciApplication;
import com.lanvatia.zhuci.ZhuciMainActivity;
import com.lanvatia.zhuci.data.WordDetailExplanationAdapter;
import com.lanvatia.zhuci.data.WordDetailSentenceAdapter;
import com.lanvatia.zhuci.data.WordInfo;
import com.lanvatia.zhuci.helper.IEngineInitListener;
import com.lanvatia.zhuci.helper.ITopicScoreListener;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.PhoneticPlayer;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.imageloader.CustomImageLoader;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IEngineInitListener so it can register with ZhuciMainActivity when the engine is not
 * ready at construction and finish its setup once the engine reports success.
 */
public class TopicWordItem extends ScrollView implements IEngineInitListener{

    private String TAG = "TopicWordItem";
    private ScrollView mScrollView;
    private LinearLayout mDetailExplanationlayout;
    private LinearLayout mDetailSentencelayout;
    private LinearLayoutForListView mDetailExplanationListView;
    private WordDetailExplanationAdapter mExplanationAdapter=null;
    private LinearLayoutForListView mDetailSentenceListView;
    private WordDetailSentenceAdapter mSentenceAdapter=null;
    private TextView mWordTitle;
    private ImageView mPlayVoiceIcons;
    private TextView mPhoneticTV;
    private CircleProgressBar mRecordProgressBar;
    private CircleProgressBar mPlayProgressBar;
    private TextView mScoreTV;
    private ImageView mScoreImage;
    private ImageView mFavourite;
    private LinearLayout basic_word_phonetic_ll;  //显示和播放音标的layout
    private LinearLayout record_voice_ll;  //录音和回放的layout
    private LinearLayout basicExplanationLL;
    private LinearLayout dualLanguageLL;
    private MediaPlayer mRecordPlayer;
    private CustomImageLoader mImageLoader;
    /**
     * Title of the word on display, starting empty; recordVoice sends it as the reference text and
     * uses it to pick the scoring category.
     */
    private String mWord="";
    private UpCircleAngleImageView mDetailWordImage;

    private boolean isChanged;  // 上次应用的英/美式音标，用于判断是否改变

    /**
     * Written by setData's worker thread and read when the REFRESH message is handled.
     */
    private WordInfo mWordInfo=null;
    /**
     * Created for the first word that has a voice path and reused through setPath for later words.
     */
    private PhoneticPlayer mPhoneticMedia;

    /**
     * Message codes for mHandler: REFRESH redraws the word and UPDATING_VOICE_PROGRESS is accepted
     * without any action.
     */
    private static final int REFRESH = 0;
    private static final int UPDATING_VOICE_PROGRESS = 1;

    /**
     * Created without an explicit looper, so messages run on the thread that builds the view,
     * where touching the child views is allowed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    displayWordDetail(mWordInfo);
                    break;
                case UPDATING_VOICE_PROGRESS:
                    break;
            }
        }
    };

    /**
     * Dispatches by view id: the voice icon toggles reference playback, the record bar toggles
     * recording, and the play button toggles replay of the last recording.
     */
    private OnClickListener mOnclickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.voice_icon:
                    playPhoneticVoice();
                    break;
                case R.id.record_voice_progressbar:
                    recordVoice();
                    break;
                case R.id.play_record_btn:
                    // If a replay is running, it is stopped and the pending progress tick removed;
                    // otherwise replay starts, the counter restarts at zero and the first tick is
                    // scheduled after 10 ms.
                    boolean isReplaying = ZhuciMainActivity.engine.isReplaying();
                    if (isReplaying == true) {
                        setReplayButtonStatus(BUTTON_STATUS_IDLE);
                        ZhuciMainActivity.engine.stopReplay();
                        mHandler.removeCallbacks(mSimulateProgress);
                    } else {
                        setReplayButtonStatus(BUTTON_STATUS_RUNNING);
                        ZhuciMainActivity.engine.startReplay();
                        current = 0;
                        mHandler.postDelayed(mSimulateProgress, 10);
                    }
                    break;
            }
        }
    };

    /**
     * 是否是自动模式
     */
    private boolean isAutomaticMode;
    /**
     * 是否是美式发音
     */
    private boolean isUSPhonetic;

    /**
     * All three constructors use the same order: initAiEngine must follow setupViews because it
     * enables or disables mRecordProgressBar, which setupViews assigns, and isChanged is seeded
     * with the phonetic type in force now.
     */
    public TopicWordItem(Context context) {
        super(context);
        mContext = context;
        initParams();
        setupViews();
        initAiEngine();
        isChanged = ZhuciApplication.getInstance().getPhoneticType();
        mImageLoader=new CustomImageLoader(context);
    }

    public TopicWordItem(Context context, AttributeSet attrs) {
        super(context,attrs);
        mContext = context;
        initParams();
        setupViews();
        initAiEngine();
        isChanged = ZhuciApplication.getInstance().getPhoneticType();
        mImageLoader=new CustomImageLoader(context);
    }

    public TopicWordItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        initParams();
        setupViews();
        initAiEngine();
        isChanged = ZhuciApplication.getInstance().getPhoneticType();
        mImageLoader=new CustomImageLoader(context);
    }

    /**
     * Cast to Activity in recordVoice to show the failure toast, so that path expects an Activity
     * context.
     */
    private Context mContext;
    /**
     * Id returned by the last startRecord; responses carrying any other id are ignored.
     */
    private String lastRecordId;
    /**
     * Limit passed to startRecord and the value onRecording divides by to scale the bar to 100.
     */
    private float recordDuration;
    /**
     * When true, the start and finish cue sounds around a recording are skipped.
     */
    private boolean isCanceled =false;
    /**
     * Inflates basic_word_detail with no parent, resolves the child views, wires the three
     * clickable ones to mOnclickListener, and adds the layout as this ScrollView's single child.
     */
    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(this.getContext());
        View basicWordDetailLayout = inflater.inflate(
                R.layout.basic_word_detail, null);

        mScrollView = (ScrollView) basicWordDetailLayout.findViewById(R.id.word_detail_scrollview);
        mDetailExplanationlayout = (LinearLayout) mScrollView.findViewById(R.id.word_detail_explanation_ll);
        mDetailSentencelayout = (LinearLayout) mScrollView.findViewById(R.id.word_detail_sentence_ll);

        mDetailWordImage=(UpCircleAngleImageView) mScrollView.findViewById(R.id.mDetail_word_image);
        Log.e("WH", "first width = " + mDetailWordImage.getWidth() + ";height = " + mDetailWordImage.getHeight());
        basic_word_phonetic_ll = (LinearLayout) basicWordDetailLayout.findViewById(R.id.basic_word_phonetic_ll);
        record_voice_ll = (LinearLayout) basicWordDetailLayout.findViewById(R.id.record_voice_ll);

        // These look up the same ids as mDetailExplanationlayout and mDetailSentencelayout, so
        // both pairs of fields point to the same layouts.
        basicExplanationLL=(LinearLayout) mScrollView.findViewById(R.id.word_detail_explanation_ll);
        dualLanguageLL=(LinearLayout) mScrollView.findViewById(R.id.word_detail_sentence_ll);

        mDetailExplanationListView=(LinearLayoutForListView)mScrollView.findViewById(R.id.basic_word_detail_explanation_listview);
        mDetailSentenceListView=(LinearLayoutForListView)mScrollView.findViewById(R.id.basic_word_detail_sentence_listview);

        mWordTitle=(TextView)basicWordDetailLayout.findViewById(R.id.basic_word_title_tv);
        mPlayVoiceIcons=(ImageView) basic_word_phonetic_ll.findViewById(R.id.voice_icon);
        mPlayVoiceIcons.setOnClickListener(mOnclickListener);
        mPhoneticTV=(TextView)basic_word_phonetic_ll.findViewById(R.id.basic_word_phonetic_tv);
        mRecordProgressBar=(CircleProgressBar)record_voice_ll.findViewById(R.id.record_voice_progressbar);
        mRecordProgressBar.setOnClickListener(mOnclickListener);
        mPlayProgressBar=(CircleProgressBar)record_voice_ll.findViewById(R.id.play_record_btn);
        mPlayProgressBar.setOnClickListener(mOnclickListener);
        mScoreTV=(TextView)record_voice_ll.findViewById(R.id.wordd_valute_score_tv);
        mScoreImage=(ImageView)record_voice_ll.findViewById(R.id.word_valuate_score_iv);
        mFavourite=(ImageView)basicWordDetailLayout.findViewById(R.id.word_favourite_iv);
        addView(basicWordDetailLayout);
    }

    /**
     * 初始化我当前的模式
     */
    private void initParams(){
        // Both flags come from the application settings; reading them again on every resume lets a
        // change in settings take effect.
        isAutomaticMode = ZhuciApplication.getInstance().getPlayMode();
        isUSPhonetic = ZhuciApplication.getInstance().getPhoneticType();
    }

    public void onResumeExecute() {

        // Resetting first clears any recording, replay or score left from before the view went
        // away, before the settings are re-read.
        resetStatus();
        initParams();

        // isChanged holds the phonetic type last applied, first the one read at construction, so
        // the phonetic is redrawn only when the type initParams just read differs from it.
        if(isChanged != isUSPhonetic){ // 音标改变
            isChanged = isUSPhonetic;
            changePhonetic(mWordInfo);
        }
        if(isAutomaticMode) {
            automaticPlay();
        }
    }

    /**
     * 自动模式播放逻辑：
     * 1. 自动播放音标语音
     * 2. 间隔1.5S，开始录音
     */
    private void automaticPlay(){
        playPhoneticVoice();

        if(isAutomaticMode){
            // Recording starts 1500 ms after playback starts, not after it ends; recycle removes
            // this callback if the view is recycled first.
            mHandler.postDelayed(new Runnable(){
                @Override
                public void run() {
                    recordVoice();
                }
            }, 1500);
        }
    }

    private void initAiEngine() {
        // Statuses -2 and -1 disable recording and register for the init callback, 0 attaches the
        // listener and takes the engine's player, and 1 disables recording without registering.
        int status = ZhuciMainActivity.getEngineStatus();
        if (status == -2 || status == -1) {
            mRecordProgressBar.setEnabled(false);
            ZhuciMainActivity.setEngineInitListener(this);
        } else if (status == 0) {
            mRecordProgressBar.setEnabled(true);
            ZhuciMainActivity.engine.setAiSpeechEngineListener(engineListener);
            mRecordPlayer = ZhuciMainActivity.engine.getMediaPlayer();
        } else if (status == 1) {
            mRecordProgressBar.setEnabled(false);
        }
    }

    /**
     * Runs on the handler; the title is set only when non-empty, and both detail sections get
     * fresh adapters on every display.
     */
    private void displayWordDetail(WordInfo info){
        if(info!=null){
            String title=info.getTitle();
            mWord = title;
            if(!title.isEmpty()){
                mWordTitle.setText(title);
            }
            changePhonetic(info);
            Map<String,String> mExplanation=mWordInfo.getAllExplanations();
            Map<String,String> mRelated=mWordInfo.getAllRelated();
            // The explanation section stays visible if either explanations or related entries
            // exist, and is hidden only when both maps are empty.
            if(mExplanation.size()==0&&mRelated.size()==0){
                basicExplanationLL.setVisibility(GONE);
            }else {
                basicExplanationLL.setVisibility(VISIBLE);
                mExplanationAdapter=new WordDetailExplanationAdapter(mContext,mExplanation,mRelated);
                mDetailExplanationListView.setAdapter(mExplanationAdapter);
            }
            Map<String,HashMap<String,String>> mExample=mWordInfo.getAllExamples();
            if(mExample.size()>0){
                dualLanguageLL.setVisibility(VISIBLE);
                mSentenceAdapter=new WordDetailSentenceAdapter(mContext,mWord,mExample);
                mDetailSentenceListView.setAdapter(mSentenceAdapter);
            }else{
                dualLanguageLL.setVisibility(GONE);
            }
            Log.i("Url","image url = "+mWordInfo.getImage());
            // The image view is shown and loaded only for a URL that passes isValidUrl, otherwise
            // it is removed from layout.
            if(isValidUrl(mWordInfo.getImage())){
                mDetailWordImage.setVisibility(VISIBLE);
                mImageLoader.DisplayImage(mWordInfo.getImage(),mDetailWordImage);
            }else{
                mDetailWordImage.setVisibility(GONE);
            }
        }
    }

    /**
     *  判断URL是否有效
     */
    private boolean isValidUrl(String url){
        // True only when the URL is non-empty and something remains after removing the fixed
        // resource prefix: the prefix alone becomes an empty string and fails, while the prefix
        // followed by a file name keeps the name and passes.
        boolean isValid=false;
        if (TextUtils.isEmpty(url)){
            isValid=false;
        }else{
            url=url.replace("https://app.example/api/topic_res/","");
            if(TextUtils.isEmpty(url)){
                isValid=false;
            }else{
                isValid=true;
            }
        }
            return isValid;
    }

    /**
     * 改变音标。
     * @param info 单词信息
     */
    private void changePhonetic(WordInfo info) {
        // A null info changes nothing; otherwise the key pair is chosen by isUSPhonetic, ph_am or
        // ph_en for the text plus the matching mp3 key for the voice.
        if (info != null) {
            String phonetic = null;
            String voice = null;

            // 根据英/美式更改相应的音标发音。
            if(isUSPhonetic){
                phonetic = info.getPhonetic("ph_am");
                voice = info.getPhonetic("ph_am_mp3");
            }
            else{
                phonetic = info.getPhonetic("ph_en");
                voice = info.getPhonetic("ph_en_mp3");
            }

            // 英/美式发音优先。如果没有，再使用TTS发音。
            if (TextUtils.isEmpty(voice)) {
                voice = info.getPhonetic("ph_tts_mp3");
            }

            // With no voice even after the TTS fallback the play icon is removed from layout, and
            // the existing player keeps its old path.
            if (!TextUtils.isEmpty(voice)) {
                mPlayVoiceIcons.setVisibility(VISIBLE);
                if (mPhoneticMedia != null) {
                    mPhoneticMedia.setPath(voice); // 如果有记录，重置。
                } else {
                    // 如果没有记录，创建一个。
                    mPhoneticMedia = new PhoneticPlayer(voice,mPlayVoiceIcons);
                }
            } else {
                mPlayVoiceIcons.setVisibility(GONE);
            }
            // The text is wrapped in square brackets, so a phonetic "wɜːd" is shown as "[wɜːd]";
            // an empty phonetic leaves whatever text the view already had.
            if (!TextUtils.isEmpty(phonetic)) {
                StringBuilder sb = new StringBuilder();
                sb.append("[").append(phonetic).append("]");
                mPhoneticTV.setText(sb.toString());
                mPhoneticTV.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Detaching the listener stops the shared engine calling back into this view, then both the
     * engine's player and the reference player are stopped.
     */
    public void recycle() {
        if (ZhuciMainActivity.engine != null) {
            ZhuciMainActivity.engine.setAiSpeechEngineListener(null);
        }
        if (mRecordPlayer != null) {
            mRecordPlayer.stop();
        }
        if (mPhoneticMedia != null) {
            mPhoneticMedia.stop();
        }
        // Pending automatic recording and replay progress must not run on a recycled view.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * A null object is ignored; parsing runs off the main thread and the result reaches the views
     * only through the REFRESH message.
     */
    public void setData(final JSONObject object) {
        if(object == null){
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                mWordInfo = JSONUtil.parseTopicWordInfo(object);
                mHandler.sendEmptyMessage(REFRESH);
            }
        }).start();
    }

    private void playPhoneticVoice() {
                // Does nothing until changePhonetic has found a voice path; otherwise each call
                // flips between pause and play.
                if (mPhoneticMedia != null) {
                    if (mPhoneticMedia.isPlaying()) {
                        mPhoneticMedia.pause();
                    } else {
                        mPhoneticMedia.start();
                    }
                }
    }

    /**
     * Toggles recording: a second call while recording sets both buttons idle and stops the
     * engine, after which onFinishRecording runs.
     */
    private void recordVoice() {
        if (ZhuciMainActivity.engine == null) {
            return;
        }

        boolean isRecording = ZhuciMainActivity.engine.isRecording();
        if (isRecording == true) {
            setRecordButtonStatus(BUTTON_STATUS_IDLE);
            setReplayButtonStatus(BUTTON_STATUS_IDLE);
            ZhuciMainActivity.engine.stop();
        } else {
            resetStatus();
            setRecordButtonStatus(BUTTON_STATUS_RUNNING);
            // Installing the listener here makes this view the receiver of the shared engine's
            // callbacks, and the player is re-fetched for replay.
            ZhuciMainActivity.engine.setAiSpeechEngineListener(engineListener);
            mRecordPlayer = ZhuciMainActivity.engine.getMediaPlayer();

            String word = mWord;
            String type = Util.distinguish(word);
            String category = "";
            long num = 0;
            // The category follows script and word count: one Chinese word gives cn.word.score,
            // three English words give en.sent.score, and a count of zero or any other type leaves
            // it empty.
            if (type.equals("chinese")) {
                num = AiUtil.getWordCount(word);
                if (num == 1) {
                    category = "cn.word.score";
                } else if (num > 1) {
                    category = "cn.sent.score";
                }
            } else if (type.equals("english")) {
                num = AiUtil.getWordCount(word);
                if (num == 1) {
                    category = "en.word.score";
                } else if (num > 1) {
                    category = "en.sent.score";
                }
            }
            // The limit grows with the word count: one word gives 2 + 0.6 = 2.6, five words give
            // 5.0, and a count of zero gives 2.
            recordDuration = 2 + 0.6f * num;
            JSONObject req = new JSONObject();
            try {
                req.put("coreType", category);
                req.put("refText", word);
                req.put("rank", 100);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String cachePath = mContext.getCacheDir().getAbsolutePath();
            // The audio block describes 16 kHz mono WAV with 2 bytes per sample; a JSONException
            // in either block is only printed and the request goes ahead with what was built.
            JSONObject json = new JSONObject();
            try {
                JSONObject app = new JSONObject();
                app.put("userId", AiSpeechEngine.getDeviceId(mContext.getApplicationContext()));
                json.put("app", app);
                JSONObject audio = new JSONObject();
                audio.put("audioType", "wav");
                audio.put("sampleRate", 16000);
                audio.put("channel", 1);
                audio.put("sampleBytes", 2);
                json.put("audio", audio);
                json.put("request", req);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(!isCanceled){
                Util.recordStartSound(mContext);
            }
            lastRecordId = ZhuciMainActivity.engine.startRecord(cachePath, true, recordDuration, json);
            // A null id means the engine did not start, so the buttons and score are reset and an
            // error toast is shown.
            if (lastRecordId == null) {
                resetStatus();
                Util.toastMessage((Activity) mContext, getResources().getString(R.string.record_error));
            }
        }
    }

    /**
     * Resets the engine and returns the view to its start state: record bar idle, replay button
     * disabled and hidden, score views hidden.
     */
    public void resetStatus() {
        if (ZhuciMainActivity.engine != null) {
            ZhuciMainActivity.engine.reset();
        }

        setRecordButtonStatus(BUTTON_STATUS_IDLE);
        setReplayButtonStatus(BUTTON_STATUS_DISABLED);

        setScoreStatus(-1);
    }

    /**
     * Shared state codes for setRecordButtonStatus and setReplayButtonStatus.
     */
    private int BUTTON_STATUS_DISABLED = -1;
    private int BUTTON_STATUS_IDLE = 0;
    private int BUTTON_STATUS_RUNNING = 1;

    private void setRecordButtonStatus(int status) {

        if (status == BUTTON_STATUS_DISABLED) {
            mRecordProgressBar.setEnabled(false);
            mRecordProgressBar.setBackgroundResource(R.drawable.ic_bg_record);
        } else if (status == BUTTON_STATUS_IDLE) {
            mRecordProgressBar.setEnabled(true);
            mRecordProgressBar.setBackgroundResource(R.drawable.ic_bg_record);
            mRecordProgressBar.setMainProgress(0);
        } else if (status == BUTTON_STATUS_RUNNING) {
            mRecordProgressBar.setEnabled(true);
            mRecordProgressBar.setMainProgress(0);
            mRecordProgressBar.setBackgroundResource(R.drawable.ic_bg_record_light);

            mPlayProgressBar.setVisibility(GONE);
            mScoreImage.setVisibility(GONE);
            mScoreTV.setVisibility(GONE);
        }
    }

    /**
     * Disabled hides the button; idle and running show it with a zeroed bar and differ only in
     * background.
     */
    private void setReplayButtonStatus(int status) {
        if (status == BUTTON_STATUS_DISABLED) {
            mPlayProgressBar.setEnabled(false);
            mPlayProgressBar.setVisibility(GONE);
            mPlayProgressBar.setBackgroundResource(R.drawable.ic_play_record_again);
        } else if (status == BUTTON_STATUS_IDLE) {
            mPlayProgressBar.setVisibility(VISIBLE);
            mPlayProgressBar.setEnabled(true);
            mPlayProgressBar.setBackgroundResource(R.drawable.ic_play_record_again);
            mPlayProgressBar.setMainProgress(0);
        } else if (status == BUTTON_STATUS_RUNNING) {
            mPlayProgressBar.setVisibility(VISIBLE);
            mPlayProgressBar.setEnabled(true);
            mPlayProgressBar.setBackgroundResource(R.drawable.ic_voice_playing);
            mPlayProgressBar.setMainProgress(0);
        }
    }

    private void setScoreStatus(int score) {
        // Negative hides both views, 0 to 59 shows only the image, and 60 to 100 shows only the
        // number, so 45 gives the image and 85 gives "85"; above 100 nothing changes.
        if (score < 0) { // hide score views.
            mScoreImage.setVisibility(GONE);
            mScoreTV.setVisibility(GONE);
        } else if (score < 60) {
            mScoreImage.setVisibility(VISIBLE);
            mScoreTV.setVisibility(GONE);
        } else if (score <= 100) {
            mScoreImage.setVisibility(GONE);
            mScoreTV.setVisibility(VISIBLE);
            mScoreTV.setText(score + "");
        }
    }

    /**
     * While the player is playing, each tick adds one step to the bar and reschedules itself after
     * duration/100 ms, so about 100 steps span the clip: a 3000 ms recording gives 30 ms per step.
     */
    Runnable mSimulateProgress = new Runnable() {
        @Override
        public void run() {
            if (mRecordPlayer != null) {
                if (mRecordPlayer.isPlaying()) {
                    int duration = mRecordPlayer.getDuration();
                    int time = duration / 100;
                    long delayed = (long) Math.ceil(time);
                    mPlayProgressBar.setMainProgress(++current);
                    // Rescheduling stops as soon as the player is no longer playing, which ends
                    // the chain on its own.
                    mHandler.postDelayed(mSimulateProgress, delayed);
                }
            }
        }
    };
    /**
     * Sets the bar from the real position instead of a counter: 1500 ms into a 3000 ms clip gives
     * 50, and the runnable reposts itself at once while playback lasts.
     */
    Runnable mUpdateProgress = new Runnable() {
        @Override
        public void run() {
            if (mRecordPlayer != null) {
                if (mRecordPlayer.isPlaying()) {
                    int position = mRecordPlayer.getCurrentPosition();
                    int duration = mRecordPlayer.getDuration();
                    if (duration > 0) {
                        int percent = (int) Math.ceil(100.0 * position / duration);
                        mPlayProgressBar.setMainProgress(percent);
                    }
                    mHandler.post(this);
                }
            }
        }
    };

    /**
     * Becomes true when a response for the current recording arrives, including an error response.
     */
    private boolean isEvaluate = false;
    /**
     * Step counter for mSimulateProgress, zeroed whenever a replay starts.
     */
    private int current = 0;
    private AiSpeechEngineListener engineListener = new AiSpeechEngineListener() {

        @Override
        public void onRecording(AiSpeechEngine engine, float passedTime) {
            // The bar runs from 0 to 100 as passedTime goes from 0 to recordDuration; with
            // recordDuration 2.6, 1.3 s gives 50.
            int progress=Math.round(100.0f * passedTime / recordDuration);
            mRecordProgressBar.setMainProgress(progress);
        }

        @Override
        public void onReceiveResponseJson(AiSpeechEngine engine,
                                          String recordId, String resJson) {
            Log.d(TAG, "onReceiveResponseJson: " + resJson);
            Log.d(TAG, "lastRecordId: " + lastRecordId);
            // Compares against the id of the most recent startRecord so late responses from
            // earlier recordings cannot change the score.
            if (recordId.equals(lastRecordId)) {
                Log.d(TAG, "show score result");
                try {
                    setIsEvaluate(true);

                    JSONObject resObj = new JSONObject(resJson);
                    // An error response resets the view and logs "[errId]: error"; a success
                    // stores result.overall, notifies the topic listener only for a score above
                    // zero, then updates the score views.
                    if (resObj.has("errId")) {
                        resetStatus();
                        String error = String.format(Locale.CHINA, "[%d]: %s", resObj.getInt("errId"), resObj.getString("error"));
                        Log.e(TAG, "evaluate score error:" + error);
                    } else {
                        int overall = resObj.getJSONObject("result").getInt("overall");
                        Log.i(TAG, "overall =" + overall);
                        setWordScore(overall);
                        if(overall > 0 && mTopicScoreListener != null){
                            mTopicScoreListener.updateTopicScore();
                        }
                        setScoreStatus(overall);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onFinishRecording(AiSpeechEngine engine, int stopType) {

            // The finish cue plays for every stop type unless the item is canceled.
            if(!isCanceled) {
                Util.recordFinishSound(mContext);
            }
            // Only an automatic or a manual stop returns the record and replay buttons to idle; a
            // reset leaves them in their current state.
            if (stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO
                    || stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_MANUAL) {
                setRecordButtonStatus(BUTTON_STATUS_IDLE);
                setReplayButtonStatus(BUTTON_STATUS_IDLE);
            }
        }

        @Override
        public void onFinishReplaying(AiSpeechEngine engine, int stopType) {
            // Only an automatic end resets the button here; a manual stop from the play button has
            // already set it idle.
            if (stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO) {
                setReplayButtonStatus(BUTTON_STATUS_IDLE);
            }
        }
    };

    @Override
    public void engineInitSuccess() {
        // Does what the status-0 branch of initAiEngine does except enabling the record bar, which
        // the next resetStatus enables by setting it idle.
        ZhuciMainActivity.engine.setAiSpeechEngineListener(engineListener);
        mRecordPlayer = ZhuciMainActivity.engine.getMediaPlayer();// 语音引擎播放器
    }

    @Override
    public void engineInitError() {
        Log.i(TAG, "engineInitError()-->init aiEngine failed.");
    }

    /**
     * Last overall score received, 0 until a successful response arrives.
     */
    public int getWordScore() {
        return mWordScore;
    }

    private void setWordScore(int score){
        this.mWordScore = score;
    }

    private int mWordScore;

    public boolean getIsEvaluate() {
        return  isEvaluate;
    }

    private void setIsEvaluate(boolean isEvaluate){
        this.isEvaluate = isEvaluate;
    }

    private ITopicScoreListener mTopicScoreListener = null;
    /**
     * The listener is called only for successful responses with a score above zero.
     */
    public void setTopicScoreListener(ITopicScoreListener listener){
        mTopicScoreListener = listener;
    }

    public boolean isCanceled(){
        return  isCanceled;
    }

    public void setCanceled(boolean isCanceled){
         this.isCanceled =isCanceled;
    }
}
