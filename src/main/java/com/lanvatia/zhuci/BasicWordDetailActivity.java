/*
 * Shows the details of one word and lets the user record themselves saying it to get a score. Word
 * data comes either from a JSON string passed in the intent or from a network request. Either way
 * it is parsed on a background thread into mWordInfo, and a REFRESH message makes mHandler draw it
 * on the UI thread. Recording, scoring and replay go through the static speech engine held by
 * ZhuciMainActivity, whose callbacks arrive through engineListener. The record button, replay
 * button and score views move between disabled, idle and running states through
 * setRecordButtonStatus, setReplayButtonStatus and setScoreStatus. onCreate must find the views in
 * initWidget before initAiEngine or displayWordDetail touch them.
 */
package com.lanvatia.zhuci;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanvatia.common.AiUtil;
import com.lanvatia.core.AiSpeechEngine;
import com.lanvatia.core.listeners.AiSpeechEngineListener;
import com.lanvatia.core.listeners.IQRecorderListener;
import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.data.WordDetailExplanationAdapter;
import com.lanvatia.zhuci.data.WordDetailSentenceAdapter;
import com.lanvatia.zhuci.data.WordInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.IEngineInitListener;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.PhoneticPlayer;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.imageloader.CustomImageLoader;
import com.lanvatia.zhuci.imageloader.UserIconImageLoader;
import com.lanvatia.zhuci.widget.CircleProgressBar;
import com.lanvatia.zhuci.widget.LinearLayoutForListView;
import com.lanvatia.zhuci.widget.UpCircleAngleImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the engine init listener so that, when the shared engine is still starting,
 * ZhuciMainActivity can call back here once it is ready and recording can be enabled.
 */
public class BasicWordDetailActivity extends Activity implements IEngineInitListener
{

    private LinearLayoutForListView mDetailExplanationListView;
    private LinearLayoutForListView mDetailSentenceListView;
    private WordDetailExplanationAdapter mExplanationAdapter = null;
    private WordDetailSentenceAdapter mSentenceAdapter = null;
    private LinearLayout mDetailExplanationlayout;
    private LinearLayout mDetailSentencelayout;
    /**
     * The word shown, scored and returned on back press. processExtraData replaces it with the
     * "word" extra, which is null when the intent lacks that extra, so later uses check for null.
     */
    private String mWord = "";
    /**
     * Word detail JSON handed over in the intent's "JSON" extra. When it is present, onCreate
     * parses it and skips the network request.
     */
    private String resultJSON = null;

    private static final String TAG = "BasicWordDetailActivity";
    private LinearLayout basic_word_phonetic_ll;
    private LinearLayout record_voice_ll;
    private UpCircleAngleImageView mDetailImage;
    private TextView mWordTitle;

    private LinearLayout dualLanguageLL;
    private LinearLayout basicExplanationLL;
    private ImageView mPlayVoiceIcons;
    private TextView mPhoneticTV;
    private CircleProgressBar mRecordProgressBar;
    private CircleProgressBar mPlayProgressBar;
    private CustomImageLoader mImageLoader;

    private UserIconImageLoader mUserIconImageLoader;
    private UserInfo mUserInfo;

    private boolean isAutomaticMode;
    /**
     * Chooses the "ph_am" phonetic keys when true and the "ph_en" keys when false. It is read
     * again on every resume.
     */
    private boolean isUSPhonetic;
    private ImageView mFavourite;

    /**
     * Written by the parsing threads and read on the UI thread. The REFRESH message is sent only
     * after the field is set.
     */
    private WordInfo mWordInfo = null;
    /**
     * Created by the first changePhonetic call that finds a playable path, then reused through
     * setPath. It is released in onDestroy.
     */
    private PhoneticPlayer mPhoneticMedia;

    private ScrollView mScrollView;

    private boolean isChanged;
    /**
     * True between onPause and onResume. While it is set, the start and finish sounds around a
     * recording are not played.
     */
    private boolean isCanceled;

    /**
     * The engine's replay player. It stays null until the engine is ready, and until then both
     * progress runnables do nothing.
     */
    private MediaPlayer mRecordPlayer;
    //语音时长
    private float recordDuration;
    //最后一条录音的标识ID
    private String lastRecordId;
    /**
     * Message codes handled by mHandler. REFRESH redraws the word, and UPDATE_PROGRESS puts the
     * replay button back to idle.
     */
    private static final int REFRESH = 0;
    private static final int UPDATE_PROGRESS = 1;

    /**
     * Chooses parseTopicWordInfo over parseWordInfo, but only for JSON that came in the intent.
     * The network path always uses parseWordInfo.
     */
    private boolean isFromTopic;
    private ImageView mScoreImage;
    private TextView mScoreTV;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Reads all the extras first, because resultJSON and isFromTopic are needed below and by
        // parseJSON.
        mWord = processExtraData();
        // Records the phonetic type in use now, so that onResume can tell whether it changed while
        // the activity was hidden.
        isChanged = ZhuciApplication.getInstance().getPhoneticType();

        initParams();
        setContentView(R.layout.basic_word_detail);
        // Has to follow setContentView, since every lookup here searches the inflated layout.
        initWidget();
        mImageLoader = new CustomImageLoader(this);
        mUserIconImageLoader = new UserIconImageLoader(this);

        mUserInfo = Util.getUserInfo(this);

        if (mWord != null && !"".equals(mWord))
        {
            mWordTitle.setText(mWord);
        }
        // Takes the detail from the intent JSON when present, and otherwise fetches it for mWord.
        if (TextUtils.isEmpty(resultJSON))
        {
            requestWordDetail(mWord);
        } else
        {
            parseJSON(resultJSON);
        }
        // Comes last because it enables or disables mRecordProgressBar, which initWidget has just
        // found.
        initAiEngine();
    }

    private void initWidget()
    {
    	mScrollView = (ScrollView)findViewById(R.id.word_detail_scrollview);
        // basicExplanationLL and dualLanguageLL below find the same two views by the same ids.
        // displayWordDetail shows and hides them through those later names.
        mDetailExplanationlayout = (LinearLayout) mScrollView.findViewById(R.id.word_detail_explanation_ll);
        mDetailSentencelayout = (LinearLayout) mScrollView.findViewById(R.id.word_detail_sentence_ll);
        mDetailImage = (UpCircleAngleImageView) mScrollView.findViewById(R.id.mDetail_word_image);

		//默认不显示图片
		mDetailImage.setVisibility(View.GONE);
        basicExplanationLL = (LinearLayout) mScrollView.findViewById(R.id.word_detail_explanation_ll);
        dualLanguageLL = (LinearLayout) mScrollView.findViewById(R.id.word_detail_sentence_ll);
        basic_word_phonetic_ll = (LinearLayout) findViewById(R.id.basic_word_phonetic_ll);
        record_voice_ll = (LinearLayout) findViewById(R.id.record_voice_ll);
        mDetailExplanationListView = (LinearLayoutForListView) mScrollView.findViewById(R.id.basic_word_detail_explanation_listview);
        mDetailSentenceListView = (LinearLayoutForListView) mScrollView.findViewById(R.id.basic_word_detail_sentence_listview);

        mWordTitle = (TextView) findViewById(R.id.basic_word_title_tv);
        mPlayVoiceIcons = (ImageView) basic_word_phonetic_ll.findViewById(R.id.voice_icon);
        // All three clickable views share mOnclickListener, which tells them apart by view id.
        mPlayVoiceIcons.setOnClickListener(mOnclickListener);
        mPhoneticTV = (TextView) basic_word_phonetic_ll.findViewById(R.id.basic_word_phonetic_tv);
        mRecordProgressBar = (CircleProgressBar) record_voice_ll.findViewById(R.id.record_voice_progressbar);
        mRecordProgressBar.setOnClickListener(mOnclickListener);
        mPlayProgressBar = (CircleProgressBar) record_voice_ll.findViewById(R.id.play_record_btn);
        mPlayProgressBar.setOnClickListener(mOnclickListener);
        mScoreTV = (TextView) record_voice_ll.findViewById(R.id.wordd_valute_score_tv);
        mScoreImage = (ImageView) record_voice_ll.findViewById(R.id.word_valuate_score_iv);

        mFavourite = (ImageView) findViewById(R.id.word_favourite_iv);

    }

    private void initAiEngine()
    {
        // The engine status is read once here. Later changes only reach this activity through the
        // init listener.
        int status = ZhuciMainActivity.getEngineStatus();
        // -2 or -1: recording stays off, and this activity registers for the init callback, which
        // turns the button on in engineInitSuccess.
        if (status == -2 || status == -1)
        {
            mRecordProgressBar.setEnabled(false);
            ZhuciMainActivity.setEngineInitListener(this);
        } else if (status == 0)
        {
            mRecordProgressBar.setEnabled(true);
            ZhuciMainActivity.engine.setAiSpeechEngineListener(engineListener);
            mRecordPlayer = ZhuciMainActivity.engine.getMediaPlayer();
        } else if (status == 1)
        {
            mRecordProgressBar.setEnabled(false);
        }

    }

    private void initParams()
    {
        isAutomaticMode = ZhuciApplication.getInstance().getPlayMode();
        isUSPhonetic = ZhuciApplication.getInstance().getPhoneticType();
    }

    /**
     * Parses on a new thread and posts REFRESH only when a WordInfo comes back. A failed parse
     * sends no message and leaves the screen as it is.
     */
    private void parseJSON(final String json)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                JSONObject object = JSONUtil.newJSONObject(json);
                if (isFromTopic)
                {
                    mWordInfo = JSONUtil.parseTopicWordInfo(object);
                } else
                {
                    mWordInfo = JSONUtil.parseWordInfo(object);
                }
                if (mWordInfo != null)
                {
                    Message msg = mHandler.obtainMessage();
                    msg.what = REFRESH;
                    mHandler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }

    private void requestWordDetail(final String word)
    {
        // A null or empty word makes no request. Without a network the user gets a toast and
        // nothing is fetched.
        if (word != null && !"".equals(word))
        {
            if (!Util.isNetworkAvailable(this))
            {
                Util.toastMessage(this, getResources().getString(R.string.no_network_available));
                return;
            } else
            {
                Thread thread = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        StringBuilder sb = new StringBuilder("https://dictionary.example/api/");
                        sb.append("Words/search");
                        // HttpUtil builds the final query URL for the word, and the GET below runs
                        // on this worker thread rather than the UI thread.
                        String url = HttpUtil.concatenateWordDetailCase(sb.toString(), word);
                        String jsonStr = HttpUtil.sendGetRequest(url);
                        JSONObject json = JSONUtil.newJSONObject(jsonStr);
                        // The network result is always parsed with parseWordInfo, whatever
                        // isFromTopic says.
                        mWordInfo = JSONUtil.parseWordInfo(json);
                        if (mWordInfo != null)
                        {
                            Message msg = mHandler.obtainMessage();
                            msg.what = REFRESH;
                            mHandler.sendMessage(msg);
                        }
                        // Logged even when parsing produced nothing, so the raw response can still
                        // be checked.
                        Log.i(TAG, "JSON stream:" + json);
                    }
                });
                thread.start();
            }
        }

    }

    /**
     * Built with the no-argument constructor while the activity is set up on the main thread, so
     * messages from the worker threads are handled on the UI thread.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case REFRESH:
                    displayWordDetail(mWordInfo);
                    break;
                case UPDATE_PROGRESS:
                	// Sent by mSimulateProgress once the player has stopped, so the replay button
                	// leaves its playing look.
                	setReplayButtonStatus(BUTTON_STATUS_IDLE); 
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected void onStart()
    {

        super.onStart();
        // Redraws from whatever mWordInfo holds. On the first start the fetch has usually not
        // finished, and displayWordDetail ignores null.
        displayWordDetail(mWordInfo);
    }

    /**
     * Picks the phonetic text and audio for the chosen accent. For example, with isUSPhonetic true
     * and an empty "ph_am_mp3", the "ph_tts_mp3" path is used. If that is empty too, the play icon
     * is hidden.
     */
    private void changePhonetic(WordInfo info)
    {
        if (info != null)
        {
            String phoneticStr = "";
            String path = "";
            if (isUSPhonetic)
            {
                phoneticStr = info.getPhonetic("ph_am");
                path = info.getPhonetic("ph_am_mp3");
            } else
            {
                phoneticStr = info.getPhonetic("ph_en");
                path = info.getPhonetic("ph_en_mp3");
            }

            //没有对应口音的发音时，使用TTS语音
            if (TextUtils.isEmpty(path))
            {
                path = info.getPhonetic("ph_tts_mp3");
            }

            if (!TextUtils.isEmpty(path))
            {
                mPlayVoiceIcons.setVisibility(View.VISIBLE);
                // One player is kept and its path is swapped, so an accent change in onResume
                // plays the new audio with no second player.
                if (mPhoneticMedia != null)
                {
                    mPhoneticMedia.setPath(path);
                } else
                {
                    mPhoneticMedia = new PhoneticPlayer(path, mPlayVoiceIcons);
                }
            } else
            {
                mPlayVoiceIcons.setVisibility(View.GONE);
            }
            // Shown as "[text]". An empty phonetic string leaves the earlier text and visibility
            // as they were.
            if (!TextUtils.isEmpty(phoneticStr))
            {
                StringBuilder phonetic = new StringBuilder();
                phonetic.append("[").append(phoneticStr).append("]");
                mPhoneticTV.setText(phonetic.toString());
                mPhoneticTV.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds both adapters on every call, including each onStart. Both callers pass mWordInfo,
     * which the maps below are read from.
     */
    private void displayWordDetail(WordInfo info)
    {
        if (info != null)
        {
            changePhonetic(info);
            Map<String, String> mExplanation = mWordInfo.getAllExplanations();
            Map<String, String> mRelated = mWordInfo.getAllRelated();
            // The explanation section is hidden only when there are no explanations and no related
            // entries either.
            if (mExplanation.size() == 0 && mRelated.size() == 0)
            {
                basicExplanationLL.setVisibility(View.GONE);
            } else
            {
                basicExplanationLL.setVisibility(View.VISIBLE);
                mExplanationAdapter = new WordDetailExplanationAdapter(this, mExplanation, mRelated);
                mDetailExplanationListView.setAdapter(mExplanationAdapter);
            }

            Map<String, HashMap<String, String>> mExample = mWordInfo.getAllExamples();
            if (mExample.size() > 0)
            {
                dualLanguageLL.setVisibility(View.VISIBLE);
                // The sentence adapter gets mWord as well as the examples. It is cancelled in
                // onPause and onDestroy.
                mSentenceAdapter = new WordDetailSentenceAdapter(this, mWord, mExample);
                mDetailSentenceListView.setAdapter(mSentenceAdapter);

            } else
            {
                dualLanguageLL.setVisibility(View.GONE);
            }

            String image = info.getImage();
            // With no image URL the image stays hidden, as initWidget left it.
            if (!TextUtils.isEmpty(image))
            {
            	mDetailImage.setVisibility(View.VISIBLE);
                mImageLoader.DisplayImage(image, mDetailImage);
            }

        }

    }

    private String processExtraData()
    {

        // Sets mWord directly as well as returning it. isFromTopic is false when the extra is
        // missing.
        Intent it = getIntent();
        String word = "";
        if (it != null)
        {
            word = it.getStringExtra("word");
            mWord = word;
            isFromTopic = it.getBooleanExtra("isFromTopic", false);
            resultJSON = it.getStringExtra("JSON");
        }
        return word;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // isChanged holds the phonetic type last applied, first the one read in onCreate. The
        // setting is read again here, and the phonetic is redrawn only when it has changed since.
        isUSPhonetic = ZhuciApplication.getInstance().getPhoneticType();
        if (isChanged != isUSPhonetic)
        {
            isChanged = isUSPhonetic;
            changePhonetic(mWordInfo);
        }
        // Cleared so that recordings started after returning play their start and finish sounds
        // again.
        isCanceled = false;
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Set before the adapter is cancelled, so any engine callback arriving while paused skips
        // the finish sound.
        isCanceled = true;
        if (null != mSentenceAdapter)
        {
            mSentenceAdapter.cancel();
        }
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy()
    {
        if (mPhoneticMedia != null)
        {
            mPhoneticMedia.destroy();
        }
        // The engine and its init listener are static and shared, so both listeners are detached
        // here. Otherwise engine callbacks would reach this destroyed activity.
        ZhuciMainActivity.setEngineInitListener(null);
        if (ZhuciMainActivity.engine != null)
        {
            ZhuciMainActivity.engine.setAiSpeechEngineListener(null);
            // Also resets the engine and returns the record, replay and score views to their
            // resting state.
            resetStatus();
        }

        if (null != mSentenceAdapter)
        {
            mSentenceAdapter.cancel();
        }

        super.onDestroy();
    }

    /**
     * setResult has to come before super.onBackPressed, which finishes the activity. A result set
     * after finishing is not delivered.
     */
    @Override
    public void onBackPressed()
    {
        //将当前单词返回给上一个界面
        Intent data = new Intent();
        data.putExtra("word", mWord);
        setResult(RESULT_OK, data);

        super.onBackPressed();
    }

    //点击事件监听
    private View.OnClickListener mOnclickListener = new View.OnClickListener()
    {
        // Dispatches by view id: the play icon toggles the word audio, the record bar starts or
        // stops recording, and the replay bar toggles replay of the last recording.
        @Override
        public void onClick(View v)
        {
            switch (v.getId())
            {
                case R.id.voice_icon:
                    //播放单词发音
                    playWordVoice();
                    break;
                case R.id.record_voice_progressbar:
                    recordVoice();
                    break;
                case R.id.play_record_btn:
                    // Pressing while a replay runs stops it and cancels the queued progress ticks.
                    // Otherwise a replay starts and the simulated progress begins.
                    boolean isReplaying = ZhuciMainActivity.engine.isReplaying();
                    if (isReplaying)
                    {
                    	//停止回放
                        setReplayButtonStatus(BUTTON_STATUS_IDLE);
                        ZhuciMainActivity.engine.stopReplay();
                        mHandler.removeCallbacks(mSimulateProgress);
                    } else
                    {
                    	//启动线程更新进度条
                        setReplayButtonStatus(BUTTON_STATUS_RUNNING);
                        ZhuciMainActivity.engine.startReplay();
                        // Resets the step counter so the bar starts again from zero on each
                        // replay.
                        current = 0;
                        // The uptime of 10 ms has already passed, so the first tick runs as soon
                        // as the main loop reaches it.
                        mHandler.postAtTime(mSimulateProgress, 10);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 实时更新播放录音进度
     */
    Runnable mUpdateProgress = new Runnable()
    {
        // Shows real playback progress on a 0–101 scale. For example, 1500 ms into 3000 ms gives
        // (int)(101.0 * 0.5) = 50. It reposts itself with no delay until the player stops.
        public void run()
        {
            if (mRecordPlayer != null)
            {
                int duration = mRecordPlayer.getDuration();
                if (mRecordPlayer.isPlaying())
                {
                    int position = mRecordPlayer.getCurrentPosition();
                    if (duration > 0)
                    {
                        mPlayProgressBar.setMainProgress((int) (101.0 * position / duration));
                    }
                    mHandler.post(mUpdateProgress);
                }
            }
        }
    };

    //模拟播放进度条进度的线程
    private int current = 0;
    /**
     * Moves the bar one step per tick instead of reading the position. With a 2500 ms recording,
     * the delay is 2500 / 100 = 25 ms, so about 100 steps cover the playback. Integer division
     * happens before ceil, so 2550 ms also gives 25 ms.
     */
    Runnable mSimulateProgress = new Runnable()
    {
        public void run()
        {
            if (mRecordPlayer != null)
            {
                if (mRecordPlayer.isPlaying())
                {
                    int duration = mRecordPlayer.getDuration();
                    long delay = (long)Math.ceil(duration / 100);

                    mPlayProgressBar.setMainProgress(++current);
                    mHandler.postDelayed(mSimulateProgress, delay);
                } else
                {
                    // When playback has ended, the handler is told to put the replay button back
                    // to idle, and no further tick is scheduled.
                    mHandler.sendEmptyMessage(UPDATE_PROGRESS);
                }
            }
        }
    };

    private void playWordVoice()
    {
        // Does nothing until changePhonetic has found a playable path. Otherwise each press
        // toggles between pause and start.
        if (mPhoneticMedia != null)
        {
            if (mPhoneticMedia.isPlaying())
            {
                mPhoneticMedia.pause();
            } else
            {
                mPhoneticMedia.start();
            }
        }
    }

    /**
     * 启动记录语音
     */
    private void recordVoice()
    {
        // A press during recording stops it, and the buttons go back to idle at once rather than
        // waiting for onFinishRecording.
        boolean isRecording = ZhuciMainActivity.engine.isRecording();

        if (isRecording)
        {
            setRecordButtonStatus(BUTTON_STATUS_IDLE);
            setReplayButtonStatus(BUTTON_STATUS_IDLE);
            ZhuciMainActivity.engine.stop();
        } else
        {
            // Resets the engine and the UI before a new recording. The replay button is disabled
            // and the score hidden while recording runs.
            resetStatus();
            setRecordButtonStatus(BUTTON_STATUS_RUNNING);
            //录音时禁止播放功能
            setReplayButtonStatus(BUTTON_STATUS_DISABLED);
            setScoreStatus(-1);
            //判断单词是否为纯中文、纯英文或混合，不允许混合
            String content = mWord;

            String coreType = "";
            //判断当前要评分的内容是中文还是英文
            String type = Util.distinguish(content);
            long wordNum = 0;

            String eval_content = null;
            //只支持纯中文或纯英文，不支持中英混合长文本
            if (type.equals("chinese"))
            {
                //判断输入的是长文本还是单词
                wordNum = AiUtil.getWordCount(content);

                if (wordNum == 1)
                {
                    coreType = "cn.word.score";
                } else
                {
                    if (wordNum > 1)
                    {
                        coreType = "cn.sent.score";
                    }
                }
            } else
            {
                if (type.equals("english"))
                {   //判断输入的是长文本还是单词
                    wordNum = AiUtil.getWordCount(content);
                    if (wordNum == 1)
                    {
                        coreType = "en.word.score";

                        // For one English word, the reference text becomes that word's entry in
                        // the phonetic dictionary asset, if there is one.
                        Map<String, String> phonetic = Util.readPhoneticMap(this, "phonetic_alphabet.dict");
                        eval_content = phonetic.get(content);
                    } else
                    {
                        if (wordNum > 1)
                        {
                            coreType = "en.sent.score";
                        }
                    }
                }
            }

            // Recording time grows with length. One word gives 0.6 + 2 = 2.6 s, and five words
            // give 5.0 s. The same value scales the record progress in onRecording.
            recordDuration = wordNum * 0.6f + 2f;
            JSONObject requestParams = new JSONObject();
            try
            {
                requestParams.put("coreType", coreType);
                // Uses the original text when there is no dictionary entry, or when the entry is
                // empty.
                if (null == eval_content || eval_content.isEmpty())
                {
                    requestParams.put("refText", content);
                } else
                {
                    requestParams.put("refText", eval_content);
                }
                requestParams.put("rank", 100);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The cache directory is emptied first and then passed to startRecord as the place the
            // audio is written.
            String cachePath = getCacheDir().getAbsolutePath();
            //在启动之前先删除cache文件夹下的所有文件
            Util.deleteFiles(cachePath);

            JSONObject recordObj = new JSONObject();
            try
            {
                JSONObject appObj = new JSONObject();
                appObj.put("userId", AiSpeechEngine.getDeviceId(getApplicationContext()));
                recordObj.put("app", appObj);

                // Describes the audio as wav at 16000 Hz, one channel, 2 bytes per sample.
                JSONObject audioObj = new JSONObject();
                audioObj.put("audioType", "wav");
                audioObj.put("sampleRate", 16000);
                audioObj.put("channel", 1);
                audioObj.put("sampleBytes", 2);
                recordObj.put("audio", audioObj);

                recordObj.put("request", requestParams);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            // The start sound is played only while the activity is in the foreground.
            if (!isCanceled)
            {
                Util.recordStartSound(this);
            }
            // The returned id is kept so that only the response for this recording is scored. A
            // null id means the start failed, so the UI is reset and the user gets an error toast.
            lastRecordId = ZhuciMainActivity.engine.startRecord(cachePath, true, recordDuration, recordObj);
            if (lastRecordId == null)
            {
                resetStatus();
                Util.toastMessage(this, getResources().getString(R.string.record_error));
            }

        }
    }

    /**
     * Replay is re-enabled only when some recording has been started here before, which
     * lastRecordId records. The score is always hidden.
     */
    private void resetStatus()
    {
        ZhuciMainActivity.engine.reset();

        setRecordButtonStatus(BUTTON_STATUS_IDLE);
        if (lastRecordId == null)
        {
            setReplayButtonStatus(BUTTON_STATUS_DISABLED);
        } else
        {
            setReplayButtonStatus(BUTTON_STATUS_IDLE);
        }
        setScoreStatus(-1);
    }

    /**
     * Button states shared by setRecordButtonStatus and setReplayButtonStatus.
     */
    private static final int BUTTON_STATUS_DISABLED = -1;// 禁用
    private static final int BUTTON_STATUS_IDLE = 0;// 空闲
    private static final int BUTTON_STATUS_RUNNING = 1;// 运行状态

    /**
     * The running state also hides the replay button and both score views, so nothing from the
     * last attempt stays on screen while recording.
     */
    private void setRecordButtonStatus(int status)
    {
        if (status == BUTTON_STATUS_DISABLED)
        {
            mRecordProgressBar.setEnabled(false);
            mRecordProgressBar.setBackgroundResource(R.drawable.ic_bg_record);
        } else if (status == BUTTON_STATUS_IDLE)
        {
            mRecordProgressBar.setEnabled(true);
            mRecordProgressBar.setBackgroundResource(R.drawable.ic_bg_record);
            mRecordProgressBar.setMainProgress(0);
        } else if (status == BUTTON_STATUS_RUNNING)
        {
            mRecordProgressBar.setEnabled(true);
            mRecordProgressBar.setMainProgress(0);
            mRecordProgressBar.setBackgroundResource(R.drawable.ic_bg_record_light);
            mPlayProgressBar.setVisibility(View.GONE);
            //录音时候关闭分数
            mScoreImage.setVisibility(View.GONE);
            mScoreTV.setVisibility(View.GONE);
        }
    }

    /**
     * In the idle and disabled states the button shows the user's logo when user info exists, and
     * otherwise a default replay icon. The running state shows the playing icon.
     */
    private void setReplayButtonStatus(int status)
    {
        if (status == BUTTON_STATUS_DISABLED)
        {
            mPlayProgressBar.setEnabled(false);
            mPlayProgressBar.setVisibility(View.GONE);
            if (mUserInfo != null)
            {
                mUserIconImageLoader.DisplayImage(mUserInfo.getLogoUrl(), mPlayProgressBar);
            } else
            {
                mPlayProgressBar.setBackgroundResource(R.drawable.ic_play_record_again);
            }

        } else if (status == BUTTON_STATUS_IDLE)
        {
            mPlayProgressBar.setVisibility(View.VISIBLE);
            mPlayProgressBar.setEnabled(true);
            if (mUserInfo != null)
            {
                mUserIconImageLoader.DisplayImage(mUserInfo.getLogoUrl(), mPlayProgressBar);
            } else
            {
                mPlayProgressBar.setBackgroundResource(R.drawable.ic_play_record_again);
            }
            mPlayProgressBar.setMainProgress(0);
        } else if (status == BUTTON_STATUS_RUNNING)
        {
            mPlayProgressBar.setVisibility(View.VISIBLE);
            mPlayProgressBar.setEnabled(true);
            mPlayProgressBar.setBackgroundResource(R.drawable.ic_voice_playing);
            mPlayProgressBar.setMainProgress(0);
        }
    }

    /**
     * Below 0 hides both views. 0–59 shows only the low-score image, and 60–100 shows the number.
     * For example, 72 shows "72", and 45 shows only the image. A score above 100 changes nothing.
     */
    private void setScoreStatus(int score)
    {
        if (score < 0)
        {
            mScoreImage.setVisibility(View.GONE);
            mScoreTV.setVisibility(View.GONE);
        } else if (score < 60)
        {
            mScoreImage.setVisibility(View.VISIBLE);
            mScoreTV.setVisibility(View.GONE);
        } else if (score <= 100)
        {
            mScoreImage.setVisibility(View.GONE);
            mScoreTV.setVisibility(View.VISIBLE);
            mScoreTV.setText("" + score);
        }
    }

    private AiSpeechEngineListener engineListener = new AiSpeechEngineListener()
    {
        @Override
        public void onRecording(AiSpeechEngine engine, float time)
        {
            // Scales elapsed time against recordDuration. For example, 1.3 s of a 2.6 s recording
            // gives round(50.0) = 50.
            int progress = Math.round(100 * time / recordDuration);
            mRecordProgressBar.setMainProgress(progress);
        }

        @Override
        public void onReceiveResponseJson(AiSpeechEngine engine, String recordId, String json)
        {
            Log.d("BasicWordDetailActivity", "onReceiveResponseJson: " + json);
            Log.d("BasicWordDetailActivity", "lastRecordId: " + lastRecordId);
            // Responses for earlier recordings are ignored, so a late result cannot overwrite the
            // current attempt.
            if (recordId.equals(lastRecordId))
            {
                Log.d("BasicWordDetailActivity", "show score result");
                try
                {
                    JSONObject dict = new JSONObject(json);
                    // An error response resets the UI and is only logged. No score is shown.
                    if (dict.has("errId"))
                    {
                        resetStatus();
                        String message = String.format(Locale.CHINA, "[%d]: %s", dict.getInt("errId"), dict.getString("error"));
                        Log.e(TAG, "evaluate score error:" + message);

                        return;
                    }

                    // The overall value under "result" is the score shown. A missing key throws
                    // JSONException, which leaves the views as they are.
                    int overall = dict.getJSONObject("result").getInt("overall");
                    Log.i("BasicWordDetailActivity", "overall =" + overall);
                    setScoreStatus(overall);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }

            }
        }

        @Override
        public void onFinishRecording(AiSpeechEngine engine, int stopType)
        {
            // The finish sound is skipped when the activity is paused.
            if (!isCanceled)
            {
                Util.recordFinishSound(BasicWordDetailActivity.this);
            }

            // Only an automatic or a manual stop restores the buttons. A reset leaves them as they
            // were.
            if (stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO
                    || stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_MANUAL)
            {
                setRecordButtonStatus(BUTTON_STATUS_IDLE);
                setReplayButtonStatus(BUTTON_STATUS_IDLE);
            }
        }

        @Override
        public void onFinishReplaying(AiSpeechEngine engine, int stopType)
        {
            // Only the end of playback puts the replay button back to idle.
            if (stopType == IQRecorderListener.AIQRECORDER_STOPTYPE_AUTO)
            {
                setReplayButtonStatus(BUTTON_STATUS_IDLE);
            }
        }
    };

    /**
     * Called once the shared engine has started. It does the same work as status 0 in
     * initAiEngine, and also enables the record button.
     */
    @Override
    public void engineInitSuccess()
    {
        Log.i(TAG, "engineInitSuccess()-->init aiEngine success");
        setRecordButtonStatus(BUTTON_STATUS_IDLE);
        ZhuciMainActivity.engine.setAiSpeechEngineListener(engineListener);
        mRecordPlayer = ZhuciMainActivity.engine.getMediaPlayer();
    }

    @Override
    public void engineInitError()
    {
        Log.i(TAG, "engineInitError()-->init aiEngine failed.");
    }
}
