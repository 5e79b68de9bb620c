/*
 * A full-screen card that shows one oral-exam question, records the learner reading it through the
 * static speech engine in ZhuciMainActivity, lets them replay the recording, and shows a score.
 * loadData must run first, because it sets mType, mEvaluateStr and mScheduledScore, which
 * recording and scoring read. A click on the record button builds a JSON config and calls
 * startRecord, keeping the returned id in lastRecordId. engineListener then drives the record
 * progress and, for the response whose id matches, turns the engine's overall score into this
 * question's points, shows them and broadcasts them with the item's index. The engine is shared,
 * so this item attaches its listener in initEngineStatus, in engineInitSuccess and before each
 * recording.
 */
package com.lanvatia.zhuci.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvatia.common.AiUtil;
import com.lanvatia.core.AiSpeechEngine;
import com.lanvatia.core.listeners.AiSpeechEngineListener;
import com.lanvatia.core.listeners.IQRecorderListener;
import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.ZhuciMainActivity;
import com.lanvatia.zhuci.data.OralExamQuestion;
import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.helper.IEngineInitListener;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.imageloader.UserIconImageLoader;

import java.math.BigDecimal;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IEngineInitListener so that initEngineStatus can register the item for the engine's
 * init result while the engine is still starting.
 */
public class OralEvaluteItem extends FrameLayout implements
        IEngineInitListener {

    private final String TAG = "OralEvaluteItem";
    /**
     * When true, recordvoice and onFinishRecording skip the start and finish sounds. It changes
     * only through setCanceled.
     */
    private boolean isCanceled = false;
    /**
     * The three coreType values are sent in the request; recordvoice picks one by mType, 1, 2 or 3
     * in that order.
     */
    private final String CORE_TYPE_WORD = "en.word.score";
    private final String CORE_TYPE_SENTENCE = "en.sent.score";
    private final String CORE_TYPE_PARAGRAPH = "en.pred.exam";
    /**
     * Message code posted by mSimulateProgress once the player has stopped. The handler then
     * returns the replay button to idle.
     */
    private final int UPDATE_PROGRESS = 1;

    /**
     * Created with no explicit Looper, so it runs on the thread that builds the view. It handles
     * UPDATE_PROGRESS and runs the mSimulateProgress posts.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    setReplayButtonStatus(BUTTON_STATUS_IDLE);
                    break;

                default:
                    break;
            }
        }

    };

    private AutoFitTextView mEvaluateContent;
    private TextView mCategoryScore;
    private LinearLayout mOralEvaluatePanel;
    /**
     * Full marks for the current question, set by loadData and multiplied by the engine's overall
     * score.
     */
    private int mScheduledScore;
    private TextView mOralScore;
    /**
     * Reference text sent as refText; its word count also sets the recording length.
     */
    private String mEvaluateStr;
    private ScrollView mContentScrollView;
    private CircleProgressBar mRecordProgress;
    /**
     * Player taken from the engine and polled by mSimulateProgress to move the replay progress.
     */
    private MediaPlayer mRecordPlayer;

    /**
     * Position given at construction; it goes into the score broadcast as Position.
     */
    private int mIndex;
    private CircleProgressBar mReplayRecord;
    /**
     * 1 word, 2 sentence, 3 paragraph, as set by loadData. It stays 0 until a question of a known
     * type is loaded, and then the request gets no coreType.
     */
    private int mType;
    private LinearLayout mContentLinearLayout;

    private UserIconImageLoader mUserIconImageLoader;
    private UserInfo mUserInfo;

    /**
     * Id returned by startRecord. onReceiveResponseJson ignores responses carrying any other id.
     */
    private String lastRecordId;
    /**
     * Last converted score. It stays 0 until a scored response arrives, and resetStatus does not
     * clear it.
     */
    private int mConvertScore;


    public int getConvertedScore(){
        return  this.mConvertScore;
    }

    /**
     * Returns true for every event, so touches on the frame and panel are consumed there and not
     * handled by those views.
     */
    private View.OnTouchListener mNoMoveTouchListener = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return true;
        }
    };
    /**
     * The record button starts or stops a recording only once the engine reports it is
     * initialized; otherwise it shows a toast. The replay button toggles playback.
     */
    private View.OnClickListener mEvaluateOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.oral_record_voice_progressbar:
                    if (ZhuciMainActivity.engine.isInitialized()) {
                        recordvoice();
                    } else {
                        Util.toastMessage((Activity) context, context.getResources()
                                .getString(R.string.init_engine_failed));
                    }
                    break;

                case R.id.oral_play_record_progressbar:
                    replayRecord();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Replay progress in percent steps. replayRecord sets it to 0 before each playback starts.
     */
    private int current = 0;
    /**
     * While the player plays, this adds one step and reposts itself after a hundredth of the
     * duration, so the bar takes about 100 steps. For example, 3000 ms gives a 30 ms delay. Once
     * playback has stopped, it posts UPDATE_PROGRESS and the chain ends. A null player ends it
     * silently.
     */
    Runnable mSimulateProgress = new Runnable() {

        @Override
        public void run() {
            if (mRecordPlayer != null) {
                if (mRecordPlayer.isPlaying()) {
                    long delay = (long) Math.ceil(mRecordPlayer.getDuration() / 100);
                    mReplayRecord.setMainProgress(++current);
                    mHandler.postDelayed(mSimulateProgress, delay);
                } else {
                    mHandler.sendEmptyMessage(UPDATE_PROGRESS);
                }
            }
        }
    };

    /**
     * Context from the constructor. It is cast to Activity for toasts and also supplies resources,
     * assets, the cache dir and the broadcast.
     */
    private Context context;
    /**
     * Length limit passed to startRecord. onRecording also divides passedTime by it to get the
     * record progress.
     */
    private float recordDuration;

    /**
     * All three constructors run the same steps. setupView must come before initEngineStatus,
     * because the latter enables or disables mRecordProgress.
     */
    public OralEvaluteItem(Context context, int index) {
        super(context);
        this.context = context;
        mUserIconImageLoader = new UserIconImageLoader(context);
        mUserInfo = Util.getUserInfo(context);
        mIndex = index;
        setupView();
        initEngineStatus();
    }

    public OralEvaluteItem(Context context, AttributeSet attrs, int index) {
        super(context, attrs);
        this.context = context;
        mUserIconImageLoader = new UserIconImageLoader(context);
        mUserInfo = Util.getUserInfo(context);
        mIndex = index;
        setupView();
        initEngineStatus();
    }

    public OralEvaluteItem(Context context, AttributeSet attrs, int defStyle, int index) {
        super(context, attrs, defStyle);
        this.context = context;
        mUserIconImageLoader = new UserIconImageLoader(context);
        mUserInfo = Util.getUserInfo(context);
        mIndex = index;
        setupView();
        initEngineStatus();
    }

    /**
     * Inflates the card, wires both progress buttons to one click listener and sets the custom
     * font on the question text.
     */
    private void setupView() {
        this.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        View contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.oral_evalute_item, null);
        FrameLayout mOralEvaluateFrameLayout = (FrameLayout) contentView
                .findViewById(R.id.mOralEvaluateFrameLayout);
        mOralEvaluateFrameLayout.setOnTouchListener(mNoMoveTouchListener);
        mOralEvaluatePanel = (LinearLayout) contentView
                .findViewById(R.id.mOralEvaluatePanel);
        mOralEvaluatePanel.setOnTouchListener(mNoMoveTouchListener);
        mContentScrollView = (ScrollView) contentView
                .findViewById(R.id.mContentScrollView);
        mCategoryScore = (TextView) contentView
                .findViewById(R.id.mCategoryScore);
        mEvaluateContent = (AutoFitTextView) contentView
                .findViewById(R.id.mEvaluateContent);
        mOralScore = (TextView) contentView
                .findViewById(R.id.oral_valute_score_tv);

        mRecordProgress = (CircleProgressBar) contentView
                .findViewById(R.id.oral_record_voice_progressbar);
        mRecordProgress.setOnClickListener(mEvaluateOnClickListener);
        mReplayRecord = (CircleProgressBar) contentView
                .findViewById(R.id.oral_play_record_progressbar);
        // Replay stays off until a recording has been scored or stopped.
        mReplayRecord.setEnabled(false);
        mReplayRecord.setOnClickListener(mEvaluateOnClickListener);

        // The font is loaded from assets again for every item that is built.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "fonts/EngLishFont.ttf");
        mEvaluateContent.setTypeface(tf);

        addView(contentView);
    }

    /**
     * Enables recording when the shared engine is ready; while it is still
     * initializing, registers for its init callback instead.
     */
    private void initEngineStatus() {
        int engineStatus = ZhuciMainActivity.getEngineStatus();
        Log.i(TAG, "engine status = " + engineStatus);
        // Statuses -2 and -1 are treated as still starting; engineInitSuccess or engineInitError
        // later set the button. Status 1 disables recording, and any other value leaves the button
        // as inflated.
        if ((engineStatus == -2)
                || (engineStatus == -1)) {
            mRecordProgress.setEnabled(false);
            ZhuciMainActivity.setEngineInitListener(this);
            Log.i(TAG, "initializing,status = " + engineStatus);
        } else if (engineStatus == 0) {
            // The engine is already ready and no init callback will come, so the listener is
            // attached here.
            mRecordProgress.setEnabled(true);
            ZhuciMainActivity.engine
                    .setAiSpeechEngineListener(engineListener);
            Log.i(TAG, "initialized,status = " + engineStatus);
        } else if (engineStatus == 1) {
            mRecordProgress.setEnabled(false);
            Log.e(TAG, "initEngineStatus() error,status = " + engineStatus);
        }
    }

    /**
     * Resets the engine, the buttons and the score view through resetStatus.
     */
    public void onResumeExecute() {
        resetStatus();
    }

    /**
     * Each known type sets mType, the score label, the text size and the text layout. For a type
     * outside 1 to 3, mType and the styling stay as before, the label and size are skipped, but
     * the text is still set. A null question changes nothing.
     */
    public void loadData(OralExamQuestion question) {
        int categoryScoreResId = 0;
        float evaluateContentTextSize = 0;
        if (question != null) {
            switch (question.getType()) {
                case 1:
                    mType = 1;
                    categoryScoreResId = R.string.oral_word_category_score;
                    evaluateContentTextSize = context.getResources()
                            .getDimension(R.dimen.oral_word_font_size);
                    mEvaluateContent.setGravity(Gravity.CENTER_HORIZONTAL
                            | Gravity.CENTER_VERTICAL);
                    // Words sit on one centred line that auto-fits; sentences and paragraphs wrap
                    // without fitting.
                    mEvaluateContent.setSingleLine(true);
                    mEvaluateContent.setAutoFit(true);
                    mContentScrollView
                            .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    break;
                case 2:
                    mType = 2;
                    categoryScoreResId = R.string.oral_sentence_category_score;
                    evaluateContentTextSize = context.getResources()
                            .getDimension(R.dimen.oral_sentence_font_size);
                    mEvaluateContent.setGravity(Gravity.CENTER_HORIZONTAL);
                    mEvaluateContent.setSingleLine(false);
                    mEvaluateContent.setAutoFit(false);
                    mContentScrollView
                            .setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
                    break;
                case 3:
                    mType = 3;
                    categoryScoreResId = R.string.oral_pragraph_category_score;
                    evaluateContentTextSize = context.getResources()
                            .getDimension(R.dimen.oral_paragraph_font_size);
                    mEvaluateContent.setGravity(Gravity.TOP);
                    mEvaluateContent.setSingleLine(false);
                    mEvaluateContent.setAutoFit(false);
                    // Only paragraphs let the scroll view take focus ahead of its children; words
                    // and sentences block focus to descendants.
                    mContentScrollView
                            .setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    break;
                default:
                    break;
            }
            // The label string is formatted with the scheduled score, and it is shown only when a
            // known type chose a label resource.
            if (categoryScoreResId > 0) {
                mScheduledScore = question.getScheduledScore();
                mCategoryScore.setText(context.getString(categoryScoreResId,
                        mScheduledScore));
            }
            if (evaluateContentTextSize > 0) {
                mEvaluateContent.setTextSize(evaluateContentTextSize);
            }
            mEvaluateStr = question.getContent();
            mEvaluateContent.setText(mEvaluateStr);
        }
    }

    /**
     * Same as loadData.
     */
    public void reloadData(OralExamQuestion mQuestion) {
        loadData(mQuestion);
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    /**
     * Stores the flag that recordvoice and onFinishRecording read to skip sounds.
     */
    public void setCanceled(boolean isCanceled) {
        this.isCanceled = isCanceled;
        if (ZhuciMainActivity.engine != null) {
            if (ZhuciMainActivity.engine.isRecording()
                    || ZhuciMainActivity.engine.isReplaying()) {
            }
        }
    }

    /**
     * Toggles recording. A second click while recording stops the engine and sets both buttons to
     * idle. Otherwise the method resets, marks the button running, builds the config and starts a
     * new recording.
     */
    private void recordvoice() {
        Log.i("Process", "enter recordvoice()------");
        if (ZhuciMainActivity.engine != null) {
            boolean isRecording = ZhuciMainActivity.engine.isRecording();
            if (isRecording) {
                setRecordButtonStatus(BUTTON_STATUS_IDLE);
                setReplayButtonStatus(BUTTON_STATUS_IDLE);
                ZhuciMainActivity.engine.stop();
                return;
            }
            Log.i("Process", "recordvoice()$resetStatus()------");
            // Resets the engine and hides the previous score before a new attempt.
            resetStatus();
            setRecordButtonStatus(BUTTON_STATUS_RUNNING);

            // Attached again because other items share the engine, so the item that is recording
            // now gets the callbacks.
            ZhuciMainActivity.engine.setAiSpeechEngineListener(engineListener);

            // Example: a 5-word text gives 2 + 0.6 × 5 = 5.
            recordDuration = 2 + 0.6f * AiUtil.getWordCount(mEvaluateStr);
            Log.i("RecordDuration", "recordvoice() ,duration = " + recordDuration);

            JSONObject requestJSONObject = new JSONObject();
            try {
                JSONObject refTextObj = new JSONObject();

                if (mType == 1) {
                    requestJSONObject.put("coreType", CORE_TYPE_WORD);
                    requestJSONObject.put("refText", mEvaluateStr);

                } else if (mType == 2) {
                    requestJSONObject.put("coreType", CORE_TYPE_SENTENCE);
                    requestJSONObject.put("refText", mEvaluateStr);

                } else if (mType == 3) {
                    requestJSONObject.put("coreType", CORE_TYPE_PARAGRAPH);
                    // A paragraph sends refText as an object holding qid and lm, plus a precision;
                    // words and sentences send the plain string.
                    refTextObj.put("qid", "PAPER-000001-QT-000001");
                    refTextObj.put("lm", mEvaluateStr);
                    requestJSONObject.put("refText", refTextObj);
                    requestJSONObject.put("precision", 0.5);
                }

                // Added for every type, including when mType matched none.
                requestJSONObject.put("rank", 100);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The cache dir is the engine's runtime path and is emptied before each recording,
            // which deletes any other files kept there.
            String runtimePath = context.getCacheDir().getAbsolutePath();
            Util.deleteFiles(runtimePath);

            // Wraps the request with the device id as userId and the audio format: wav, 16000 Hz,
            // one channel, 2 bytes per sample.
            JSONObject finalJsonObj = new JSONObject();
            try {
                JSONObject appJsonObj = new JSONObject();
                appJsonObj.put("userId", AiSpeechEngine.getDeviceId(context.getApplicationContext()));
                finalJsonObj.put("app", appJsonObj);

                JSONObject audioObj = new JSONObject();
                audioObj.put("audioType", "wav");
                audioObj.put("sampleRate", 16000);
                audioObj.put("channel", 1);
                audioObj.put("sampleBytes", 2);
                finalJsonObj.put("audio", audioObj);
                finalJsonObj.put("request", requestJSONObject);


            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The start sound follows the same cancel flag as the finish sound.
            if (!isCanceled) {
                Util.recordStartSound(context);
            }
            Log.i(TAG, "record cfg = " + finalJsonObj.toString());
            lastRecordId = ZhuciMainActivity.engine.startRecord(runtimePath,
                    true, recordDuration, finalJsonObj);

            // A null id means no recording began, so the buttons return to idle and the score is
            // hidden.
            if (lastRecordId == null) {
                resetStatus();
            }
        }
    }

    /**
     * Toggles playback of the last recording. Stopping removes the pending progress step; starting
     * sets current to 0 and begins the progress chain after 10 ms.
     */
    private void replayRecord() {
        if (ZhuciMainActivity.engine != null) {
            mRecordPlayer = ZhuciMainActivity.engine.getMediaPlayer();
            boolean isReplaying = ZhuciMainActivity.engine.isReplaying();
            if (isReplaying) {
                setReplayButtonStatus(BUTTON_STATUS_IDLE);
                ZhuciMainActivity.engine.stopReplay();
                mHandler.removeCallbacks(mSimulateProgress);
            } else {
                setReplayButtonStatus(BUTTON_STATUS_RUNNING);
                ZhuciMainActivity.engine.startReplay();
                current = 0;
                mHandler.postDelayed(mSimulateProgress, 10);
            }
        }
    }

    /**
     * Broadcasts the converted score with the extras Position and Score for any receiver of this
     * action.
     */
    private void recordRealScores(int score, int index) {
        Intent it = new Intent();
        it.putExtra("Position", index);
        it.putExtra("Score", score);
        it.setAction("com.lanvatia.zhuci.ORALCONVERTEDSCORES");
        context.sendBroadcast(it);
    }

    /**
     * Receives the engine callbacks for whichever item attached it last.
     */
    private AiSpeechEngineListener engineListener = new AiSpeechEngineListener() {

        @Override
        public void onRecording(AiSpeechEngine engine,
                                float passedTime) {
            Log.i(TAG, "passedTime=" + passedTime + ",recordDuration ="
                    + recordDuration);
            // Example: passedTime 2.5 with recordDuration 5 gives 50 percent.
            int percent = Math.round(passedTime * 100 / recordDuration);
            mRecordProgress.setMainProgress(percent);

        }

        @Override
        public void onReceiveResponseJson(AiSpeechEngine engine, String recordId, String json) {

            Log.d(TAG, "onReceiveResponseJson: " + json);

            // Responses from an earlier recording, or from another item's recording, are dropped.
            if (recordId.equals(lastRecordId)) {
                Log.d(TAG, "show score result");
                try {
                    JSONObject resultJsonObj = new JSONObject(json);
                    // An error response resets the item and only logs errId and error; no score is
                    // shown or sent.
                    if (resultJsonObj.has("errId")) {
                        resetStatus();

                        String errorMsg = String
                                .format(Locale.CHINA, "[%d]: %s",
                                        resultJsonObj.getInt("errId"),
                                        resultJsonObj.getString("error"));
                        Log.e(TAG, "evaluate score error:" + errorMsg);
                    } else {
                        int realScore = resultJsonObj.getJSONObject("result").getInt(
                                "overall");

                        // Worked example of the scaling below: scheduled 10 and overall 85 give
                        // 850, then 8.50, then 9; scheduled 4 and overall 62 give 248, then 2.48,
                        // then 2.
                        Log.i(TAG, "overall =" + realScore);
                        // scale the 0-100 engine score to this question's score, rounded half up
                        mConvertScore = new BigDecimal(
                                mScheduledScore * realScore).movePointLeft(2).setScale(
                                0, BigDecimal.ROUND_HALF_UP).intValue();
                        // Enables replay, shows the converted score and broadcasts it.
                        setReplayButtonStatus(BUTTON_STATUS_IDLE);
                        setScoreStatus(mConvertScore);
                        recordRealScores(mConvertScore, mIndex);

                    }
                    Log.i("Process", "onReceiveResponseJson(),录音结束。。。。。 ");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onFinishRecording(AiSpeechEngine engine,
                                      int stopType) {
            // The finish sound plays for every stop type unless the item is canceled.
            if (!isCanceled) {
                Util.recordFinishSound(context);
            }
            // Only an automatic or a manual stop returns the buttons to idle. A reset leaves the
            // record button in its running state.
            if ((stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO)
                    || (stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_MANUAL)) {
                setRecordButtonStatus(BUTTON_STATUS_IDLE);
                setReplayButtonStatus(BUTTON_STATUS_IDLE);
            }
        }

        @Override
        public void onFinishReplaying(AiSpeechEngine engine,
                                      int stopType) {
            // Only the end of playback resets the replay button here. Otherwise the progress chain
            // resets it once the player stops.
            if (stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO) {
                setReplayButtonStatus(BUTTON_STATUS_IDLE);
            }
        }
    };

    /**
     * Resets the engine, sets record to idle, disables replay and hides the score. mConvertScore
     * keeps its last value.
     */
    public void resetStatus() {
        if (ZhuciMainActivity.engine != null) {
            ZhuciMainActivity.engine.reset();
        }
        setRecordButtonStatus(BUTTON_STATUS_IDLE);
        setReplayButtonStatus(BUTTON_STATUS_DISABLED);
        setScoreStatus(-1);
    }

    @Override
    public void engineInitSuccess() {
        setRecordButtonStatus(BUTTON_STATUS_IDLE);
        ZhuciMainActivity.engine.setAiSpeechEngineListener(engineListener);
        mRecordPlayer = ZhuciMainActivity.engine.getMediaPlayer();
    }

    @Override
    public void engineInitError() {
        setRecordButtonStatus(BUTTON_STATUS_DISABLED);
    }

    /**
     * Button states compared by value in both setters. Any other value changes nothing.
     */
    private int BUTTON_STATUS_DISABLED = -1;
    private int BUTTON_STATUS_IDLE = 0;
    private int BUTTON_STATUS_RUNNING = 1;

    /**
     * Disabled and idle share the normal background. Running switches to the light background,
     * locks replay and hides the old score while recording.
     */
    private void setRecordButtonStatus(int status) {
        if (status == BUTTON_STATUS_DISABLED) {
            mRecordProgress.setEnabled(false);
            mRecordProgress.setBackgroundResource(R.drawable.ic_bg_record);
        } else if (status == BUTTON_STATUS_IDLE) {
            mRecordProgress.setEnabled(true);
            mRecordProgress.setBackgroundResource(R.drawable.ic_bg_record);
            mRecordProgress.setMainProgress(0);
        } else if (status == BUTTON_STATUS_RUNNING) {
            mRecordProgress.setEnabled(true);
            mRecordProgress.setMainProgress(0);
            mRecordProgress.setBackgroundResource(R.drawable.ic_bg_record_light);
            mReplayRecord.setClickable(false);
            mReplayRecord.setEnabled(false);
            mOralScore.setVisibility(View.INVISIBLE);
        }
    }

    @SuppressLint("NewApi")
    private void setRecordButtonBg(int resId) {
        TypedValue value = new TypedValue();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = value.density;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), resId, opts);

        mRecordProgress.setBackground(new BitmapDrawable(getResources(), bmp));
    }

    /**
     * Running stays clickable, so a second click reaches replayRecord and stops playback.
     */
    private void setReplayButtonStatus(int status) {
        if (status == BUTTON_STATUS_DISABLED) {
            mReplayRecord.setClickable(false);
            mReplayRecord.setEnabled(false);
            mReplayRecord
                    .setBackgroundResource(R.drawable.ic_play_record_again);
        } else if (status == BUTTON_STATUS_IDLE) {
            mReplayRecord.setClickable(true);
            mReplayRecord.setEnabled(true);
            mReplayRecord
                    .setBackgroundResource(R.drawable.ic_play_record_again);
            mReplayRecord.setMainProgress(0);
        } else if (status == BUTTON_STATUS_RUNNING) {
            mReplayRecord.setClickable(true);
            mReplayRecord.setEnabled(true);
            mReplayRecord.setBackgroundResource(R.drawable.ic_voice_playing);
            mReplayRecord.setMainProgress(0);
        }
    }

    /**
     * Any negative score hides the view; resetStatus passes -1 for this.
     */
    private void setScoreStatus(int score) {
        if (score < 0) {
            mOralScore.setVisibility(View.INVISIBLE);
        } else {
            mOralScore.setVisibility(View.VISIBLE);
            mOralScore.setText("" + score);
        }
    }
}
