/*
 * Drives the topic square, the topic's word pager and its score page against a per-test backend.
 * Recording uses the speech engine that ZhuciMainActivity starts. The helpers read live counts
 * from the backend over HTTP, read icon resource ids, wait for the square's two rows, find a pager
 * page by its word title, and record a word while moving the looper clock so the recorder's timer
 * fires. Tests cover toggles before and after sign-in, the user's own marks, per-word scores
 * summed on the score page, the phonetic and play settings with recording only on the shown page,
 * and paging while the engine is not ready.
 */
package com.lanvatia.zhuci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.widget.TopicScore;
import com.lanvatia.zhuci.widget.TopicWordItem;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SquareTest {

	private String server;

	@Before
	public void setUp() {
		server = AppTestSupport.startBackend();
	}

	/** The backend's live count of a topic: "favorite" or "praise". */
	private int backendCount(int topic, String what) throws Exception {
		// The getTopic reply keeps the counts under "Topic", as "favorite" and "praise".
		String reply = HttpUtil.sendGetRequest(server + "/api/Topics/getTopic?id=" + topic);
		return new JSONObject(reply).getJSONObject("Topic").getInt(what);
	}

	private static int iconOf(TextView view) {
		return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private static ListView loadedList(final SquareActivity activity) {
		final ListView list = (ListView) activity.findViewById(R.id.square_pull_to_refresh_list);
		// Waits until the adapter is set and at least two topic rows are laid out.
		AppTestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() >= 2);
		return list;
	}

	@Test
	public void squareShowsTopicsTogglesCountsAndAsksForLogin() throws Exception {
		SquareActivity activity = Robolectric.buildActivity(SquareActivity.class).setup().get();
		ListView list = loadedList(activity);
		View row = list.getChildAt(0);
		final TextView favourite = (TextView) row.findViewById(R.id.topic_favourite);
		TextView praise = (TextView) row.findViewById(R.id.topic_praise);
		assertEquals("水果拼盘", ((TextView) row.findViewById(R.id.square_topic_title_tv)).getText().toString());
		// The counts are filled in after the row is drawn, so the test waits for the favourite
		// count first.
		AppTestSupport.waitFor(() -> "1".equals(favourite.getText().toString()));
		assertEquals("1", praise.getText().toString());

		// Without a user a toggle opens the login screen and changes nothing.
		favourite.performClick();
		assertEquals(ThirdPartLoginActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals("1", favourite.getText().toString());

		// Signed in, the same taps toggle the count and icon and reach the backend.
		AppTestSupport.signIn(activity);
		favourite.performClick();
		assertEquals("2", favourite.getText().toString());
		assertEquals(R.drawable.ic_small_favourite_a, iconOf(favourite));
		assertEquals("收藏+1", ShadowToast.getTextOfLatestToast());
		praise.performClick();
		assertEquals("2", praise.getText().toString());
		assertEquals(R.drawable.ic_small_praise_a, iconOf(praise));
		// The backend is updated asynchronously, so the test waits until both counts read 2 there.
		AppTestSupport.waitFor(() -> backendCount(1, "favorite") == 2 && backendCount(1, "praise") == 2);

		activity.findViewById(R.id.plusButton).performClick();
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpCreateTopicActivity.class.getName(), help.getComponent().getClassName());
		// The plus button started exactly one screen.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void signedInUserSeesOwnMarksAndTakesThemBack() throws Exception {
		// Signed in before the square opens, so the rows show this user's own marks: topic 2 is
		// favoured and praised, topic 1 is not.
		AppTestSupport.signIn(RuntimeEnvironment.getApplication());
		SquareActivity activity = Robolectric.buildActivity(SquareActivity.class).setup().get();
		ListView list = loadedList(activity);
		TextView otherFavourite = (TextView) list.getChildAt(0).findViewById(R.id.topic_favourite);
		final TextView favourite = (TextView) list.getChildAt(1).findViewById(R.id.topic_favourite);
		TextView praise = (TextView) list.getChildAt(1).findViewById(R.id.topic_praise);
		AppTestSupport.waitFor(() -> "1".equals(favourite.getText().toString()));
		assertEquals(R.drawable.ic_small_favourite_d, iconOf(otherFavourite));
		assertEquals(R.drawable.ic_small_favourite_a, iconOf(favourite));
		assertEquals(R.drawable.ic_small_praise_a, iconOf(praise));

		// Taking both marks back drops each count from 1 to 0 and turns the icons inactive. The
		// latest toast is the praise's.
		favourite.performClick();
		praise.performClick();
		assertEquals("0", favourite.getText().toString());
		assertEquals("0", praise.getText().toString());
		assertEquals(R.drawable.ic_small_favourite_d, iconOf(favourite));
		assertEquals(R.drawable.ic_small_praise_d, iconOf(praise));
		assertEquals("赞-1", ShadowToast.getTextOfLatestToast());
		AppTestSupport.waitFor(() -> backendCount(2, "favorite") == 0 && backendCount(2, "praise") == 0);
	}

	/** The pager's page showing the word title, or null while it is not there. */
	private static TopicWordItem wordPage(ViewPager pager, String word) {
		// Only pages the pager currently holds as children are searched, so a page not yet built
		// gives null.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page instanceof TopicWordItem && word.equals(
					((TextView) page.findViewById(R.id.basic_word_title_tv)).getText().toString())) {
				return (TopicWordItem) page;
			}
		}
		return null;
	}

	/** Like AppTestSupport.waitFor, but the looper's clock keeps up, so the recorder's timer runs. */
	private static void waitForTimed(Callable<Boolean> condition) throws Exception {
		// 15 s is the most the condition may take before the test fails.
		long deadline = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			assertTrue("condition not met in time", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
			// Each loop also moves the main looper's clock 20 ms, so delayed posts such as the
			// recording timer run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Records the word on its page with the microphone file and returns the score shown. */
	private static int recordAndScore(ViewPager pager, String word) throws Exception {
		AppTestSupport.waitFor(() -> wordPage(pager, word) != null);
		final TopicWordItem page = wordPage(pager, word);
		// Tapping record plays the microphone file; the score view appears once scoring ends.
		page.findViewById(R.id.record_voice_progressbar).performClick();
		final TextView score = (TextView) page.findViewById(R.id.wordd_valute_score_tv);
		waitForTimed(() -> score.getVisibility() == View.VISIBLE);
		return Integer.parseInt(score.getText().toString());
	}

	@Test
	public void tappedTopicShowsItsWordsAndTheScorePageTotalsThem() throws Exception {
		// The launcher starts the engine, and status 0 means it is ready to score.
		Robolectric.buildActivity(ZhuciMainActivity.class).setup();
		AppTestSupport.waitFor(() -> ZhuciMainActivity.getEngineStatus() == 0);
		SquareActivity square = Robolectric.buildActivity(SquareActivity.class).setup().get();
		ListView list = loadedList(square);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent intent = shadowOf(square).getNextStartedActivity();
		TopicDetailActivity topic = Robolectric.buildActivity(TopicDetailActivity.class, intent).setup().get();
		assertEquals("水果拼盘", ((TextView) topic.findViewById(R.id.custom_title_tv)).getText().toString());

		ViewPager pager = (ViewPager) topic.findViewById(R.id.topic_words_list);
		// Four pages: the topic's three words and then the score page.
		AppTestSupport.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 4);
		int apple = recordAndScore(pager, "apple");
		// Jumps without animation, so the next page is built at once.
		pager.setCurrentItem(1, false);
		int banana = recordAndScore(pager, "banana");
		pager.setCurrentItem(2, false);
		// Lets the pager build the score page before it is looked up.
		AppTestSupport.settle();
		TopicScore scorePage = null;
		// scorePage stays null if the score page is not among the children; the lookup below would
		// then fail.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i) instanceof TopicScore) {
				scorePage = (TopicScore) pager.getChildAt(i);
			}
		}
		TextView total = (TextView) scorePage.findViewById(R.id.topic_score_tv);
		TextView left = (TextView) scorePage.findViewById(R.id.topic_left_words);
		// Two of three words are scored: the total is their sum and one word is left.
		assertEquals(String.valueOf(apple + banana), total.getText().toString());
		assertEquals("还有1个单词没有评测完呢\n赶快去完成吧", left.getText().toString());

		// The last word scored: the page totals all three and says none is left.
		int orange = recordAndScore(pager, "orange");
		assertEquals(String.valueOf(apple + banana + orange), total.getText().toString());
		// Once all three words are scored, the page shows the_last_page text.
		assertEquals(topic.getString(R.string.the_last_page), left.getText().toString());

		// The share icon shares the score shown.
		String shared = ExamTest.share(scorePage.findViewById(R.id.topic_score_share));
		assertTrue(shared, shared.contains(String.valueOf(apple + banana + orange) + "分"));
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
	}

	/** Opens the square's first topic as a tap does and returns its word pager. */
	private static ViewPager firstTopicsWords() {
		// Builds the square and the detail screen the same way a tap on the first row opens it.
		SquareActivity square = Robolectric.buildActivity(SquareActivity.class).setup().get();
		ListView list = loadedList(square);
		list.performItemClick(list.getChildAt(0), 0, 0);
		TopicDetailActivity topic = Robolectric.buildActivity(TopicDetailActivity.class,
				shadowOf(square).getNextStartedActivity()).setup().get();
		return (ViewPager) topic.findViewById(R.id.topic_words_list);
	}

	@Test
	public void wordPagesFollowThePhoneticSettingAndRecordOnlyInView() throws Exception {
		// The launcher supplies the engine; the phonetic setting starts as true.
		MainAndHotWordsTest.launchMain();
		ZhuciApplication.getInstance().setPhoneticType(true);
		ViewPager pager = firstTopicsWords();
		AppTestSupport.waitFor(() -> wordPage(pager, "banana") != null);
		TextView phonetic = (TextView) wordPage(pager, "banana").findViewById(R.id.basic_word_phonetic_tv);
		// Banana is shown once, then again in automatic mode after the setting went British.
		pager.setCurrentItem(1, false);
		pager.setCurrentItem(0, false);
		// With the setting false and play mode on, showing banana again must give the British
		// phonetic.
		ZhuciApplication.getInstance().setPhoneticType(false);
		ZhuciApplication.getInstance().setPlayMode(true);
		pager.setCurrentItem(1, false);
		assertEquals("[bəˈnɑːnə]", phonetic.getText().toString());
		// The user goes on to the score page before banana's recording starts.
		pager.setCurrentItem(3, false);
		// 1.6 s of looper time passes, and the engine must still not be recording, because
		// banana's page is out of view.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
		assertFalse(ZhuciMainActivity.engine.isRecording());
	}

	@Test
	public void wordPagesTurnWhileTheSpeechEngineIsNotReady() {
		// With no engine, the record button cannot start a recording.
		AppTestSupport.resetEngine();
		ViewPager pager = firstTopicsWords();
		AppTestSupport.waitFor(() -> wordPage(pager, "apple") != null);
		// Apple's page is dropped and built again from the cache, and its record button tapped.
		pager.setCurrentItem(2, false);
		pager.setCurrentItem(0, false);
		View record = wordPage(pager, "apple").findViewById(R.id.record_voice_progressbar);
		// Without an engine, the tap keeps the plain ic_bg_record background instead of entering a
		// recording state.
		record.performClick();
		assertEquals(R.drawable.ic_bg_record, shadowOf(record.getBackground()).getCreatedFromResId());
	}
}
