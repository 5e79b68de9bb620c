/*
 * Drives the launcher and the hot-word screens under Robolectric against the backend that setUp
 * starts, covering the tabs, the first-run guide, paging, recorded scores, word search, the
 * phonetic setting and automatic mode. Each test first calls launchMain, because openHotWords
 * builds HotWordsActivity from the intent the launcher queued when it started. The static helpers
 * page, text, record and recordedWav are package-visible, so other tests in the package can reuse
 * them. Work that finishes off the main thread is awaited with AppTestSupport.waitFor, which polls
 * a condition. HotWordsActivity.mSelectedPos is static and is reset before every test.
 */
package com.lanvatia.zhuci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvatia.zhuci.data.HotWordAdapter;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.widget.HotWordViewItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The start, the hot word pager, recording and the word search. */
@RunWith(RobolectricTestRunner.class)
public class MainAndHotWordsTest {

	/** The score the engine stand-in gives stubs/sdk/mic.wav: 37 of its 50 frames are voiced. */
	static final String MIC_SCORE = "74";

	/**
	 * Kept in a field so tearDown can take the launcher through pause, stop and destroy, even
	 * after an assertion has failed part way through a test.
	 */
	private ActivityController<ZhuciMainActivity> main;

	@Before
	public void setUp() {
		AppTestSupport.startBackend();
		// The field is static, so it outlives each activity; without this reset, a selection made
		// in one test would carry into the next test in the same JVM.
		HotWordsActivity.mSelectedPos = -1;
	}

	@After
	public void tearDown() {
		// Stays null when launchMain threw before it returned, and then there is nothing to tear
		// down.
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

	/** Starts the launcher as in a new process (no engine left by an earlier test) and waits for the speech engine. */
	static ActivityController<ZhuciMainActivity> launchMain() {
		// Drops any engine left from an earlier test, so the wait below sees this launch start its
		// own engine.
		AppTestSupport.resetEngine();
		ActivityController<ZhuciMainActivity> controller = Robolectric.buildActivity(ZhuciMainActivity.class).setup();
		// The wait ends as soon as getEngineStatus reports 0 or more;
		// startShowsTabsOpensHotWordsAndReadiesEngine then checks that the value is exactly 0.
		AppTestSupport.waitFor(() -> ZhuciMainActivity.getEngineStatus() >= 0);
		return controller;
	}

	/** Opens hot words as the launcher does; pastGuide stores the first run as done. */
	static HotWordsActivity openHotWords(ZhuciMainActivity launcher, boolean pastGuide) {
		if (pastGuide) {
			// commit() writes the "HotWord" count to disk before the activity is built below, so
			// onCreate already reads 1 and skips the guide; apply() would only promise a later
			// write.
			launcher.getSharedPreferences("LoginCount", Context.MODE_PRIVATE).edit().putInt("HotWord", 1).commit();
		}
		// This takes the launcher's queued intent off the queue, so each launcher can be opened
		// this way only once.
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		HotWordsActivity hot = Robolectric.buildActivity(HotWordsActivity.class, intent).setup().get();
		if (pastGuide) {
			// The null check covers the time before the pager has a HotWordAdapter; after that,
			// the wait lasts until the pages at -1, 0 and +1 all show phonetic text.
			AppTestSupport.waitFor(() -> page(hot, -1) != null && shown(page(hot, -1)) && shown(page(hot, 0))
					&& shown(page(hot, 1)));
		}
		return hot;
	}

	private static boolean shown(View page) {
		// A non-empty phonetic line is taken as the sign that the page has been bound to its word.
		return text(page, R.id.hot_word_phonetic_tv).length() > 0;
	}

	/** The page at the pager's current item plus offset (hot words apple, twid 7, water, twid 2, teacher, twid 9). */
	static HotWordViewItem page(HotWordsActivity hot, int offset) {
		ViewPager pager = (ViewPager) hot.findViewById(R.id.single_hotword_slide);
		// Returns null while the pager has no adapter, or an adapter of another kind, so callers
		// can poll with it before the download arrives.
		if (!(pager.getAdapter() instanceof HotWordAdapter)) {
			return null;
		}
		// Offsets are relative to the current item, so page(hot, -1) is the page to the left of
		// the one in view and page(hot, 1) the page to the right.
		return ((HotWordAdapter) pager.getAdapter()).getCurrentItem(pager.getCurrentItem() + offset);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps record, lets the microphone file be captured, and taps again to stop. */
	static void record(Activity activity, View recordButton) {
		recordButton.performClick();
		// With the aiengine.mic property set, the recording copies this file into the cache
		// directory; its size marks the point at which the capture is complete.
		final long micBytes = new File("stubs/sdk/mic.wav").length();
		final boolean mic = System.getProperty("aiengine.mic") != null;
		// Without the property there is nothing to wait for and the condition holds at once; with
		// it, the second click is held back until the full file has been captured.
		AppTestSupport.waitFor(() -> !mic || recordedWav(activity).length() >= micBytes);
		recordButton.performClick();
	}

	static File recordedWav(Activity activity) {
		// Takes the first .wav in the cache directory; listFiles gives no order, so this relies on
		// a single recording being there.
		File[] wavs = activity.getCacheDir().listFiles((dir, name) -> name.endsWith(".wav"));
		// When there is no recording it returns a file named "none", whose length() reads 0 as
		// long as no such file exists, so the wait in record keeps polling instead of throwing.
		return wavs == null || wavs.length == 0 ? new File("none") : wavs[0];
	}

	@Test
	public void startShowsTabsOpensHotWordsAndReadiesEngine() {
		main = launchMain();
		ViewGroup tabs = (ViewGroup) main.get().findViewById(android.R.id.tabs);
		String[] labels = {"热词", "广场", "口语比赛", "设置"};
		assertEquals(labels.length, tabs.getChildCount());
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], text(tabs.getChildAt(i), android.R.id.title));
		}
		// The first tab, hot words, is the one selected at start, and the launcher has already
		// queued HotWordsActivity.
		assertTrue(tabs.getChildAt(0).isSelected());
		assertTrue(ZhuciMainActivity.engine.isInitialized());
		Intent started = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(HotWordsActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(0, ZhuciMainActivity.getEngineStatus());
	}

	@Test
	public void firstRunShowsGuideThenPagesOfBackendHotWords() {
		main = launchMain();
		HotWordsActivity hot = openHotWords(main.get(), false);
		// The user reads the guide while the hot words download.
		AppTestSupport.waitFor(() -> ReflectionHelpers.getField(hot, "mHotWordJSArray") != null);
		// With the guide not yet done, the start button opens GuideActivity for a result.
		hot.findViewById(R.id.mStartZhuci).performClick();
		ShadowActivity.IntentForResult guideIntent = shadowOf(hot).getNextStartedActivityForResult();
		assertEquals(GuideActivity.class.getName(), guideIntent.intent.getComponent().getClassName());
		GuideActivity guide = Robolectric.buildActivity(GuideActivity.class, guideIntent.intent).setup().get();
		// Tapping the guide image finishes it with RESULT_OK and no data; that result is then
		// handed back to the hot-word screen by hand.
		guide.findViewById(R.id.mGuideImg).performClick();
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(guide).getResultCode());
		assertNull(shadowOf(guide).getResultIntent());
		shadowOf(hot).receiveResult(guideIntent.intent, Activity.RESULT_OK, null);

		// A page given by word (apple) and one given by topic-word id (7: hello in topic 校园生活).
		AppTestSupport.waitFor(() -> page(hot, 1) != null && shown(page(hot, 0)) && shown(page(hot, 1)));
		assertEquals("apple", text(page(hot, 0), R.id.basic_word_title_tv));
		assertEquals("[ˈæpl]", text(page(hot, 0), R.id.hot_word_phonetic_tv));
		assertEquals("hello", text(page(hot, 1), R.id.basic_word_title_tv));
		assertEquals("[həˈləʊ]", text(page(hot, 1), R.id.hot_word_phonetic_tv));
		assertEquals("校园生活", text(page(hot, 1), R.id.topic_title_tv));
		// Out of guide mode, a page brought into view takes up a phonetic setting changed since.
		ZhuciApplication.getInstance().setPhoneticType(true);
		ViewPager pager = (ViewPager) hot.findViewById(R.id.single_hotword_slide);
		pager.setCurrentItem(pager.getCurrentItem() + 1);
		// Lets the pager bind the page it has just brought into view, so the next check sees the
		// new setting.
		AppTestSupport.settle();
		assertEquals("[həˈloʊ]", text(page(hot, 0), R.id.hot_word_phonetic_tv));
	}

	@Test
	public void recordedWordIsScoredByTheEngineAndReplayed() {
		main = launchMain();
		HotWordsActivity hot = openHotWords(main.get(), true);
		HotWordViewItem apple = page(hot, 0);
		// Both views belong to the apple page, which is the current item once the guide has been
		// passed.
		View score = apple.findViewById(R.id.hotword_valute_score_tv);
		View replay = apple.findViewById(R.id.hotword_play_record_progressbar);
		record(hot, apple.findViewById(R.id.hotword_record_voice_progressbar));
		AppTestSupport.waitFor(() -> score.getVisibility() == View.VISIBLE);
		assertEquals(MIC_SCORE, text(apple, R.id.hotword_valute_score_tv));

		// Registers a 1000 ms duration for the recorded file, so the shadow player can play it and
		// then report the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recordedWav(hot).getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		replay.performClick();
		assertTrue(ZhuciMainActivity.engine.isReplaying());
		assertEquals(R.drawable.ic_voice_playing, shadowOf(replay.getBackground()).getCreatedFromResId());
		// Moving the clock 100 ms past the 1000 ms duration lets completion fire, and the button
		// goes back to its play-again drawable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(R.drawable.ic_play_record_again, shadowOf(replay.getBackground()).getCreatedFromResId());

		// Nothing heard: the engine's error resets the buttons and no score shows.
		AppTestSupport.useMicrophone(false);
		record(hot, apple.findViewById(R.id.hotword_record_voice_progressbar));
		AppTestSupport.waitFor(() -> replay.getVisibility() == View.GONE);
		assertEquals(View.GONE, score.getVisibility());
		assertTrue(apple.findViewById(R.id.hotword_record_voice_progressbar).isEnabled());

		// The word's detail screen, opened from the page, scores the same way.
		AppTestSupport.useMicrophone(true);
		// Tapping the body of the page opens the word detail screen for a result.
		apple.findViewById(R.id.hotword_main_rl).performClick();
		Intent detailIntent = shadowOf(hot).getNextStartedActivityForResult().intent;
		BasicWordDetailActivity detail = Robolectric.buildActivity(BasicWordDetailActivity.class, detailIntent)
				.setup().get();
		record(detail, detail.findViewById(R.id.record_voice_progressbar));
		View detailScore = detail.findViewById(R.id.wordd_valute_score_tv);
		AppTestSupport.waitFor(() -> detailScore.getVisibility() == View.VISIBLE);
		assertEquals(MIC_SCORE, ((TextView) detailScore).getText().toString());
	}

	@Test
	public void searchSuggestsWordsOpensDetailAndMarksTheReturnedWord() {
		main = launchMain();
		HotWordsActivity hot = openHotWords(main.get(), false);
		hot.findViewById(R.id.hotword_input_search).performClick();
		// Opening the search hides the launcher's tabs; pressing back at the end shows them again.
		assertEquals(View.GONE, main.get().findViewById(android.R.id.tabs).getVisibility());
		EditText input = (EditText) hot.findViewById(R.id.basic_word_input_search);
		ListView list = (ListView) hot.findViewById(R.id.basic_words_list_view);
		shadowOf(hot).setCurrentFocus(input); // the user types into it

		// Pressing search on a typed word opens its detail; back hands the word back to be marked.
		input.setText("apple");
		// A single row appears once the suggestion reply for "apple" has been posted to the list.
		AppTestSupport.waitFor(() -> list.getChildCount() == 1);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Intent detailIntent = shadowOf(hot).getNextStartedActivityForResult().intent;
		assertEquals("apple", detailIntent.getStringExtra("word"));
		BasicWordDetailActivity detail = Robolectric.buildActivity(BasicWordDetailActivity.class, detailIntent)
				.setup().get();
		detail.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		Intent back = shadowOf(detail).getResultIntent();
		assertEquals("apple", back.getStringExtra("word"));
		// The row is white before the detail screen returns; once the result carrying "apple" is
		// delivered, that row turns gray_bg.
		assertEquals(Color.WHITE, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());
		shadowOf(hot).receiveResult(detailIntent, Activity.RESULT_OK, back);
		AppTestSupport.settle();
		assertEquals(hot.getResources().getColor(R.color.gray_bg),
				((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

		// Typing a prefix lists the matching words; picking one opens its detail.
		input.setText("ba");
		// The row text is checked as well as the count, because the one row left from "apple"
		// would otherwise end the wait early.
		AppTestSupport.waitFor(() -> list.getChildCount() == 1 && "banana".equals(text(list.getChildAt(0), R.id.basic_word_tv)));
		shadowOf(list).performItemClick(0);
		assertEquals("banana", shadowOf(hot).getNextStartedActivityForResult().intent.getStringExtra("word"));
		// Back leaves the search with its text in the hot word search field.
		assertTrue(hot.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("banana", text(hot, R.id.hotword_input_search));
		assertEquals(View.VISIBLE, main.get().findViewById(android.R.id.tabs).getVisibility());
	}

	@Test
	public void hotWordPagesShowTheUsPhoneticWhenSettingsSaySo() {
		main = launchMain();
		ZhuciApplication.getInstance().setPhoneticType(true);
		HotWordsActivity hot = openHotWords(main.get(), true);
		assertEquals("[ˈæpəl]", text(page(hot, 0), R.id.hot_word_phonetic_tv));
		assertEquals("[həˈloʊ]", text(page(hot, 1), R.id.hot_word_phonetic_tv));
		// A page shown once, then shown again after the setting went British, follows it.
		ViewPager pager = (ViewPager) hot.findViewById(R.id.single_hotword_slide);
		// With animation off, going right and then back leaves the right-hand page bound once
		// under the US setting before the setting turns British.
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		pager.setCurrentItem(pager.getCurrentItem() - 1, false);
		ZhuciApplication.getInstance().setPhoneticType(false);
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		// Coming back into view, the page is bound again and follows the British setting.
		assertEquals("[həˈləʊ]", text(page(hot, 0), R.id.hot_word_phonetic_tv));
	}

	@Test
	public void searchListsNothingWithoutMatchAndAsksForNetworkWithoutIt() throws Exception {
		main = launchMain();
		HotWordsActivity hot = openHotWords(main.get(), false);
		hot.findViewById(R.id.hotword_input_search).performClick();
		EditText input = (EditText) hot.findViewById(R.id.basic_word_input_search);
		ListView list = (ListView) hot.findViewById(R.id.basic_words_list_view);
		input.setText("w");
		AppTestSupport.waitFor(() -> list.getChildCount() == 1);
		input.setText("wz");
		// The list the screen shows changes only on the main thread, once the reply is posted there.
		Thread.sleep(300);
		// The adapter still holds the single "w" result right after the text changes to "wz".
		assertEquals(1, list.getAdapter().getCount());
		AppTestSupport.waitFor(() -> list.getChildCount() == 0);

		ConnectivityManager cm = (ConnectivityManager) hot.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the next keystroke show the no-network toast, and the list
		// stays empty.
		shadowOf(cm).setActiveNetworkInfo(null);
		input.setText("t");
		AppTestSupport.settle();
		assertEquals(hot.getString(R.string.no_network_available), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void automaticModeRecordsOnlyOnThePageInView() {
		main = launchMain();
		// Automatic mode starts a recording by itself on the page in view after a delay.
		ZhuciApplication.getInstance().setPlayMode(true);
		HotWordsActivity hot = openHotWords(main.get(), true);
		ViewPager pager = (ViewPager) hot.findViewById(R.id.single_hotword_slide);
		// The user swipes on before the page's recording starts, and a page two further is shown.
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		// Two quick moves without animation: the page reached first has not started its recording
		// yet when the pager moves two further on.
		pager.setCurrentItem(pager.getCurrentItem() + 2, false);
		// 2100 ms on the main looper clock is enough for the automatic start; the check then finds
		// the engine recording and only the page now in view lit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(ZhuciMainActivity.engine.isRecording());
		assertEquals(R.drawable.ic_bg_record_light, shadowOf(page(hot, 0)
				.findViewById(R.id.hotword_record_voice_progressbar).getBackground()).getCreatedFromResId());
	}

	/** Builds the pager from hot words as the download does. */
	private static void hotWordsArrive(HotWordsActivity hot, JSONArray words) {
		// Sets the private array and calls the private initHotWordAdapter by reflection, as the
		// download would, without going through the network.
		ReflectionHelpers.setField(hot, "mHotWordJSArray", words);
		ReflectionHelpers.callInstanceMethod(hot, "initHotWordAdapter");
		AppTestSupport.settle();
	}

	@Test
	public void twoHotWordsGivePagesOfTheirOwnAndNoneGivesNoPage() throws Exception {
		main = launchMain();
		HotWordsActivity hot = openHotWords(main.get(), true);
		ViewPager pager = (ViewPager) hot.findViewById(R.id.single_hotword_slide);
		hotWordsArrive(hot, new JSONArray().put(new JSONObject().put("w", "apple")).put(new JSONObject().put("w", "water")));
		// The pages either side both show water, each in a view of its own.
		assertTrue(page(hot, -1) != null && page(hot, -1) != page(hot, 1));
		pager.setCurrentItem(pager.getCurrentItem() + 1, false);
		AppTestSupport.settle();
		// After a move to the right, both the current page and the page on its left are attached
		// to the pager.
		assertEquals(pager, page(hot, 0).getParent());
		assertEquals(pager, page(hot, -1).getParent());

		hotWordsArrive(hot, new JSONArray());
		// An empty array leaves the adapter with a count of 0.
		assertEquals(0, pager.getAdapter().getCount());
	}

	@Test
	public void guideStartedBeforeTheHotWordsArriveStillPagesThem() throws Exception {
		main = launchMain();
		String server = System.getProperty("zhuci.server");
		// A server that holds the hot word request until the guide's start has been tapped.
		ServerSocket slow = new ServerSocket(0);
		slow.setSoTimeout(10000);
		// Points the app at the held server before the hot-word screen is built, so its download
		// connects here and waits.
		System.setProperty("zhuci.server", "http://127.0.0.1:" + slow.getLocalPort());
		ActivityController<HotWordsActivity> controller = Robolectric.buildActivity(HotWordsActivity.class,
				shadowOf(main.get()).getNextStartedActivity()).setup();
		HotWordsActivity hot = controller.get();
		// Blocks until the activity's hot-word request has connected, which proves the download
		// started before the guide was tapped.
		Socket request = slow.accept();
		shadowOf(Looper.getMainLooper()).idle();
		hot.findViewById(R.id.mStartZhuci).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		controller.pause(); // the guide covers the screen
		// The real server is restored before the reply is sent, so the body comes from the same
		// backend the other tests use.
		System.setProperty("zhuci.server", server);
		byte[] body = HttpUtil.sendGetRequest(server + "/api/TopicWordRelations/hotwords").getBytes("UTF-8");
		BufferedReader in = new BufferedReader(new InputStreamReader(request.getInputStream()));
		// Reads the request's header lines up to the blank line that ends them before replying.
		while (!in.readLine().isEmpty()) {
		}
		OutputStream out = request.getOutputStream();
		// Content-Length is the byte length of the UTF-8 body, not its character count; the topic
		// names are Chinese and take more than one byte per character.
		out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
		out.write(body);
		request.close();
		slow.close();
		// Resuming after the reply has arrived shows that the words which came in while the guide
		// covered the screen still get paged.
		controller.resume();
		AppTestSupport.waitFor(() -> page(hot, 1) != null && shown(page(hot, 0)) && shown(page(hot, 1)));
		assertEquals("apple", text(page(hot, 0), R.id.basic_word_title_tv));
	}
}
