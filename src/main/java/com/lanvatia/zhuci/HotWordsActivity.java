/*
 * Shows a pager of hot words fetched on a worker thread, plus a second screen that matches typed
 * text against a remote word list. Both screens are inflated once in onCreate and swapped with
 * setContentView. Worker threads post their results to mHandler, which updates the adapters on the
 * main thread: WORD_SEARCH refills mWords, and HOTWORDS_DOWNLOAD builds the HotWordAdapter.
 * Tapping the search box switches screens and builds the search widgets on the first tap only.
 * Choosing or submitting a word opens BasicWordDetailActivity, and the back key or back icon
 * returns to the hot word screen. On first launch a guide page occupies the pager until its start
 * button is pressed.
 */
package com.lanvatia.zhuci;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvatia.zhuci.data.HotWordAdapter;
import com.lanvatia.zhuci.data.SearchWordListAdapter;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.widget.CircleProgressBar;
import com.lanvatia.zhuci.widget.HotWordViewItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotWordsActivity extends Activity {

	private final static String TAG = HotWordsActivity.class.getName();

	private static final int SEARCH_CODE = 0;
	private static final int WORD_SEARCH = 10;
	private static final int WORD_DETAIL = 11;
	private static final int HOTWORDS_DOWNLOAD = 12;
	private static final int HOTWORDS_PARSE = 13;
	private static final int REQUEST_GUIDE = 14;

	private View mHotWordView;

	private View mWordSearchView;

	/**
	 * True while mHotWordView is the content view; onKeyDown reads it to decide whether back
	 * returns to the hot word screen or goes to the default handling.
	 */
	private boolean isInHotwordView = true;

	/**
	 * -1 means no row is selected. It is set by row clicks, by locateWord and by the editor's
	 * search action.
	 */
	public static int mSelectedPos = -1;

	private LayoutInflater mInflater;

	private ImageView mSearchIcon;
	private ImageView mVoiceIcon;

	private ImageView mBackImage;

	private ImageView mScoreIcon;

	private TextView mScoreTV;

	/**
	 * The last position reported by onPageSelected; onPause and onResume use it to pick the
	 * HotWordViewItem whose canceled mark they change.
	 */
	private int mHotWordIndex = 0;

	private LinearLayout mHotwordsEvaluate;

	private LinearLayout mSearchTitle;

	private CircleProgressBar mReplayProgress;

	private CircleProgressBar mRecordProgress;

	private TextView mWordPhonetic;

	private ImageView mFavourite;

	private TextView mWordTitle;

	/**
	 * Guards initWordSearch, so the search views, mWords and mWordsAdapter are created on the
	 * first tap of the search box and reused afterwards; until then mWords and mWordsAdapter are
	 * null.
	 */
	private boolean isFirstInit = true;

	/**
	 * Cleared just before the text is set from a list click, so that one change does not start a
	 * remote match; onTextChanged sets it back to true after every change.
	 */
	private boolean isSearchable = true;
	// hot words
	private TextView mInputSearch;

	/**
	 * The latest text of the search box, taken in afterTextChanged or from a detail result;
	 * backFrontView copies it into mInputSearch.
	 */
	private String mSearchContent = null;

	private JSONArray mHotWordJSArray;

	private JSONArray mUniformWordJson;

	List<HashMap<String, String>> mWords = null;

	private SearchWordListAdapter mWordsAdapter = null;

	private ViewPager mSingleWordSlide;

	private HotWordAdapter mHotWordAdapter;

	/**
	 * Makes the first onPageSelected call after initHotWordAdapter only record the index without
	 * calling useCurrentItem.
	 */
	private boolean isFirstHotWord = true;

	private TextView mFromTopic;

	private int mLoginCount;

	/**
	 * Set on first launch. It stays true until the guide returns RESULT_OK without data, and while
	 * true, page selections are not passed to the adapter.
	 */
	private boolean isInGuide = false;

	private boolean isGuideStarted = false;

	private ListView mWordSearchList;

	private ArrayList<View> viewList;

	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case WORD_SEARCH :
					// The contents are copied into the existing list instead of replacing the
					// reference, because mWordsAdapter was constructed with this same list
					// instance.
					mWords.clear();
					mWords.addAll((List<HashMap<String, String>>) msg.obj);
					mWordsAdapter.notifyDataSetChanged();
					break;
				case HOTWORDS_PARSE :
					mHotWordAdapter.notifyDataSetChanged();
					break;
				case HOTWORDS_DOWNLOAD :
					// During the guide this message can arrive twice, once from the download
					// thread and once from the start button. Each arrival that passes this check
					// builds a fresh adapter.
					if (mHotWordJSArray != null && (!isInGuide || isGuideStarted)) {
						initHotWordAdapter();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, which is first called in setHotWordView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mInflater = LayoutInflater.from(this);
		mHotWordView = mInflater.inflate(R.layout.content_hotwords, null);
		mWordSearchView = mInflater.inflate(R.layout.basic_word_search_list,
				null);
		// Has to come before initHotword, which looks up hotwords_evaluate_ll through the
		// activity's current content view.
		setHotWordView();
		initHotword();
		SharedPreferences preference = getSharedPreferences("LoginCount", MODE_PRIVATE);
		mLoginCount = preference.getInt("HotWord", 0);
		// On the first launch the count is stored as 1 and the guide is shown. While isInGuide is
		// set, the pager is built only once both the guide's start button and the download thread
		// have posted HOTWORDS_DOWNLOAD, whichever posts last.
		if (mLoginCount == 0) {
			isInGuide = true;
			SharedPreferences.Editor edit = preference.edit();
			mLoginCount++;
			edit.putInt("HotWord", mLoginCount);
			edit.commit();
			loadGuideUI();
		}
		// The download starts whether or not the guide is shown; the handler check decides when
		// its result reaches the pager.
		downloadHotWords("https://api.example/api/");
	}

	/**
	 * Puts a one-page adapter holding the guide layout into the same pager that will later hold
	 * hot words; initHotWordAdapter replaces this adapter.
	 */
	private void loadGuideUI() {
		viewList = new ArrayList<View>();
		viewList.add(mInflater.inflate(R.layout.hotword_guide, null));
		PagerAdapter mGuideAdapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				// Looked up through the activity only after container.addView, because the guide
				// page has to be attached inside the content view for findViewById to reach the
				// start button.
				ImageView startGuide = (ImageView) findViewById(R.id.mStartZhuci);
				startGuide.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						isGuideStarted = true;
						// If the download has already finished, this message builds the pager now;
						// if it has not, the thread's own message builds it later.
						mHandler.sendEmptyMessage(HOTWORDS_DOWNLOAD);
						Intent it = new Intent();
						it.setClass(HotWordsActivity.this, GuideActivity.class);
						startActivityForResult(it, REQUEST_GUIDE);
					}
				});
				return viewList.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				container.removeView(viewList.get(position));
			}
		};
		mSingleWordSlide.setAdapter(mGuideAdapter);
	}

	/**
	 * download the hot words from the given api base path
	 * 
	 * @param path
	 */
	private void downloadHotWords(final String path) {
		// An empty base path returns without a request or a toast.
		if (path.isEmpty()) {
			return;
		}
		if (Util.isNetworkAvailable(HotWordsActivity.this)) {
			Thread mHotWordsRequest = new Thread(new Runnable() {

				@Override
				public void run() {
					// The endpoint is appended directly to the base path, so the path must end
					// with a slash.
					StringBuilder sb = new StringBuilder(path);
					sb.append("TopicWordRelations/hotwords");
					Log.i(TAG, "getHotWords()-->path=" + sb.toString());
					JSONArray tmp = JSONUtil.newJSONArray(HttpUtil
							.sendGetRequest(sb.toString()));
					// Written on the worker thread and read by the handler on the main thread. If
					// rectifyElement receives null it returns null, no message is posted, and the
					// pager keeps its current adapter.
					mHotWordJSArray = rectifyElement(tmp);
					if (mHotWordJSArray != null) {
						Log.i(TAG,
								"getHotWords()-->object="
										+ mHotWordJSArray.toString());
						mHandler.sendEmptyMessage(HOTWORDS_DOWNLOAD);
					}
				}
			});
			mHotWordsRequest.start();
		} else {
			Util.toastMessage(HotWordsActivity.this, getResources().getString(
					R.string.no_network_available));
		}
	}

	/**
	 * keep only the elements which have a non-empty word or a positive twid
	 * 
	 * @param src
	 * @return
	 */
	private JSONArray rectifyElement(JSONArray src) {
		if (src == null) {
			return null;
		}
		JSONArray rectifyArray = new JSONArray();
		int count = 0;
		int len = src.length();
		JSONObject obj;
		int twid;
		String word;
		for (int i = 0; i < len; i++) {
			try {
				obj = src.getJSONObject(i);
				if (!obj.isNull("w")) {
					word = obj.getString("w");
					if (word == null || word.isEmpty()) {
						if (obj.isNull("twid")) {
							continue;
						}
						twid = obj.getInt("twid");
						if (twid <= 0) {
							continue;
						}
						// count always equals the current length of rectifyArray, so put(count++,
						// obj) appends, and kept elements stay in source order starting at index
						// 0.
						rectifyArray.put(count++, obj);
						continue;
					}
				} else {
					if (obj.isNull("twid")) {
						continue;
					}
					twid = obj.getInt("twid");
					if (twid <= 0) {
						continue;
					}
				}
				rectifyArray.put(count++, obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return rectifyArray;
	}

	private void setHotWordView() {
		// Tells the main activity to mark tab 0; setSearchWordView marks tab 1.
		ZhuciMainActivity.getActivity().changeTabState(0);
		isInHotwordView = true;
		setContentView(mHotWordView);
	}

	private void setSearchWordView() {
		ZhuciMainActivity.getActivity().changeTabState(1);
		isInHotwordView = false;
		setContentView(mWordSearchView);
		// Runs after the swap so the selection matches whatever word was last typed.
		locateWord();
	}

	/**
	 * The lookup map holds the single key "word", and indexOf uses HashMap.equals. It therefore
	 * matches only a row whose map has exactly that one entry with the same text; no match gives
	 * -1.
	 */
	private void locateWord() {
		if (mSearchContent == null || "".equals(mSearchContent)) {
			return;
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("word", mSearchContent);
		mSelectedPos = mWords.indexOf(map);
	}

	private void initHotword() {
		mHotwordsEvaluate = (LinearLayout) findViewById(R.id.hotwords_evaluate_ll);
		mSingleWordSlide = (ViewPager) mHotwordsEvaluate
				.findViewById(R.id.single_hotword_slide);
		mInputSearch = (TextView) mHotWordView
				.findViewById(R.id.hotword_input_search);
		// Touching the view does not give it focus, so a tap goes to mClickListener, which opens
		// the search screen.
		mInputSearch.setFocusableInTouchMode(false);
		mInputSearch.setOnClickListener(mClickListener);

	}

	private void initWordSearch() {
		mWordSearchList = (ListView) findViewById(R.id.basic_words_list_view);
		mSearchTitle = (LinearLayout) findViewById(R.id.search_list_ll);
		mSearchIcon = (ImageView) mSearchTitle
				.findViewById(R.id.search_icon_image);
		mSearchIcon.setOnClickListener(mClickListener);

		mBackImage = (ImageView) mSearchTitle.findViewById(R.id.ic_back_icon);
		mBackImage.setVisibility(View.GONE);
		mBackImage.setOnClickListener(mClickListener);

		mSearchEditText = (EditText) mSearchTitle
				.findViewById(R.id.basic_word_input_search);
		mSearchEditText.addTextChangedListener(mSearchTextWatcher);
		mSearchEditText.setOnEditorActionListener(mSearchEditorListener);
		// The handler's WORD_SEARCH case and locateWord depend on this list, so both rely on this
		// method having run.
		mWords = new ArrayList<HashMap<String, String>>();
		mWordsAdapter = new SearchWordListAdapter(HotWordsActivity.this, mWords);
		mWordSearchList.setAdapter(mWordsAdapter);
		mWordSearchList.setOnItemClickListener(mSearchWordListItemListener);
	}

	private AdapterView.OnItemClickListener mSearchWordListItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Tapping the selected row again clears the selection to -1; in both cases the tapped
			// word is opened.
			if (mSelectedPos != position) {
				mSelectedPos = position;
			} else {
				mSelectedPos = -1;
			}
			mWordsAdapter.notifyDataSetChanged();
			// setText below fires onTextChanged, and clearing the flag keeps that change from
			// starting a new remote match.
			isSearchable = false;
			String mSelectedWord = mWords.get(position)
					.get("word");
			mSearchEditText.setText(mSelectedWord);
			Log.i(TAG, "the selected word :" + mSelectedWord);
			searchWord(mSelectedWord);
		}
	};

	/**
	 * define the widget click statue
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.ic_back_icon :
					backFrontView();
					break;
				case R.id.hotword_input_search :
					// Switches the content view first, because initWordSearch finds its views
					// through the activity's current content view.
					setSearchWordView();
					if (isFirstInit) {
						isFirstInit = false;
						initWordSearch();
					}
					String mStr = mInputSearch.getText().toString();
					if (mStr != null && !"".equals(mStr)) {
						// Carrying the text over fires the watcher with isSearchable true, so a
						// remote match starts for it at once.
						mSearchEditText.setText(mStr);
						mSearchEditText.setSelection(mStr.length());
					}
					overridePendingTransition(R.anim.pop_fade_in,
							R.anim.pop_fade_out);
					break;
			}
		}
	};
	TextView.OnEditorActionListener mSearchEditorListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Only the keyboard's search action is handled. Returning true consumes it, and an
			// empty box returns false so the default handling applies.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				String word = v.getText().toString();
				if (word == null || word.isEmpty()) {
					return false;
				}
				searchWord(word);
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("word", word);
				// Selects the submitted word's row in the current list if an identical single-key
				// row exists.
				mSelectedPos = mWords.indexOf(map);
				return true;
			}
			return false;
		}
	};

	private EditText mSearchEditText;
	TextWatcher mSearchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			if (isSearchable) {
				matchWordsList(s.toString());
			}
			isSearchable = true;
			Log.i(TAG, "onTextChanged()-->s:" + s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			mSearchContent = s.toString();
			Log.i(TAG, "onTextChanged()-->s:" + s.toString());
			// The search icon shows only while the box is empty.
			if (mSearchContent.length() > 0) {
				mSearchIcon.setVisibility(View.GONE);
			} else {
				mSearchIcon.setVisibility(View.VISIBLE);
			}
		}
	};

	private void backFrontView() {

		// With the current check, hiddenKeyboard runs whenever the window already has a decor
		// view.
		if (!isKeyboardHidden()) {
			hiddenKeyboard();
		}
		setHotWordView();

		// mSearchContent stays null until something has been typed or returned from a detail page.
		if (mSearchContent != null) {
			mInputSearch.setText(mSearchContent);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK :
				if (!isInHotwordView) {
					backFrontView();
					return true;
				}
				break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Does not query the input method. It returns false whenever the window already has a decor
	 * view, which is the case once a content view is set.
	 */
	private boolean isKeyboardHidden() {
		// 获取当前屏幕内所有view状态
		View view = getWindow().peekDecorView();
		if (view != null) {
			return false;
		}
		return true;
	}

	private void hiddenKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
				0);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Marks the item at the last selected position as canceled; onResume clears that mark.
		if (mHotWordAdapter != null) {
			HotWordViewItem item = mHotWordAdapter
					.getCurrentItem(mHotWordIndex);
			if (item != null) {
				item.setCanceled(true);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!Util.isNetworkAvailable(HotWordsActivity.this)) {
			Util.toastMessage(HotWordsActivity.this, getResources().getString(
					R.string.no_network_available));
		}
		if (mHotWordAdapter != null) {
			// Re-marks the adapter on every resume before the current item is un-canceled.
			mHotWordAdapter.setInitedFlag(true);
			HotWordViewItem item = mHotWordAdapter
					.getCurrentItem(mHotWordIndex);
			if (item != null) {
				item.setCanceled(false);
			}
		}
	}

	/**
	 * The word travels in the "word" extra, and the detail page's reply comes back through
	 * onActivityResult as WORD_DETAIL.
	 */
	private void searchWord(String word) {
		Intent it = new Intent();
		it.putExtra("word", word);
		it.setClass(HotWordsActivity.this, BasicWordDetailActivity.class);
		startActivityForResult(it, WORD_DETAIL);
	}

	private void matchWordsList(final String symbol) {
		if (!Util.isNetworkAvailable(HotWordsActivity.this)) {
			Util.toastMessage(HotWordsActivity.this, getResources().getString(
					R.string.no_network_available));
		} else {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// The reply is parsed into a new list here; mWords is replaced with it on the
					// handler thread, through WORD_SEARCH.
					String url = HttpUtil.concatenateSearchCase(
							"http://dict-mobile.iciba.com/interface/index.php", symbol);
					JSONObject json = JSONUtil.newJSONObject(HttpUtil
							.sendGetRequest(url));
					mHandler.obtainMessage(WORD_SEARCH, JSONUtil.parseWordList(json,
							new ArrayList<HashMap<String, String>>())).sendToTarget();
				}
			});
			thread.start();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored for every request code.
		if (resultCode == Activity.RESULT_OK) {
			if (data != null) {
				String resultWord;
				switch (requestCode) {
					case SEARCH_CODE :
						resultWord = data.getStringExtra("searchContent");
						Log.i(TAG, "onActivityResult()-->search:" + resultWord);
						if (resultWord != null && !"".equals(resultWord)) {
							mInputSearch.setText(resultWord);
						}
						break;
					// The returned word becomes mSearchContent and its row is reselected in the
					// search list.
					case WORD_DETAIL :
						resultWord = data.getStringExtra("word");
						if (resultWord != null && !"".equals(resultWord)) {
							mSearchContent = resultWord;
							locateWord();
							mWordsAdapter.notifyDataSetChanged();
						}
						break;
					case REQUEST_GUIDE :
						resultWord = data.getStringExtra("word");
						if (resultWord != null && !"".equals(resultWord)) {
							mInputSearch.setText(resultWord);
						}
						break;
				}
			} else {
				// This is the only place isInGuide is cleared, so a guide result that carries data
				// leaves it set.
				switch (requestCode) {
					case REQUEST_GUIDE :
						isInGuide = false;
						break;
				}
			}
		}
	}

	private void initHotWordAdapter() {
		mHotWordAdapter = new HotWordAdapter(this, mHotWordJSArray);
		mSingleWordSlide.setAdapter(mHotWordAdapter);
		mSingleWordSlide.setOnPageChangeListener(mViewPagerListener);
		// With more than one word the pager opens at length × 10, for example 5 words gives page
		// 50. A single word or an empty array stays at page 0. The listener is attached first, so
		// this jump reaches onPageSelected, where isFirstHotWord skips it.
		if (mHotWordJSArray != null && mHotWordJSArray.length() > 1) {
			int startItem = mHotWordJSArray.length() * 10;
			mSingleWordSlide.setCurrentItem(startItem);
		}
	}

	private ViewPager.OnPageChangeListener mViewPagerListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			Log.i(TAG, "onPageSelected()-->position=" + position);
			if (mHotWordAdapter != null) {
				// During the guide, or for the first selection, only the index is recorded.
				if (!isInGuide && !isFirstHotWord) {
					mHotWordAdapter.useCurrentItem(position);
				}
				mHotWordIndex = position;
				isFirstHotWord = false;
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

	};
}
