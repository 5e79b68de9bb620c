/*
 * Drives the word detail screen under Robolectric and checks what it shows and plays. Most tests
 * launch the main activity, open the hot words screen and tap a page. The tap's recorded intent
 * then starts BasicWordDetailActivity, and the tests wait until its phonetic text appears. Sound
 * is simulated by ShadowMediaPlayer: only URLs registered through audio() can play, each for
 * exactly 1000 ms. The backend is started before every test, and any main activity a test opened
 * is shut down after it.
 */
package com.lanvatia.zhuci;

import static com.lanvatia.zhuci.MainAndHotWordsTest.page;
import static com.lanvatia.zhuci.MainAndHotWordsTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvatia.zhuci.data.WordDetailSentenceAdapter;
import com.lanvatia.zhuci.helper.HttpUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Pronunciation and the word detail screen. */
@RunWith(RobolectricTestRunner.class)
public class WordDetailTest {

	/**
	 * JUnit makes a new instance for each test, so this is null unless the running test launched
	 * the main activity; tearDown relies on that.
	 */
	private ActivityController<ZhuciMainActivity> main;

	@Before
	public void setUp() {
		AppTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		// aSentenceRowBoundAgainReleasesThePlayerItStartedBefore never launches the main activity,
		// so there is nothing to shut down.
		if (main != null) {
			main.pause().stop().destroy();
		}
	}

	/** Opens the detail of a hot word page the way a tap on the page does. */
	private BasicWordDetailActivity openDetail(int pageOffset) {
		main = MainAndHotWordsTest.launchMain();
		HotWordsActivity hot = MainAndHotWordsTest.openHotWords(main.get(), true);
		page(hot, pageOffset).findViewById(R.id.hotword_main_rl).performClick();
		// The tap starts the detail with startActivityForResult, which Robolectric records rather
		// than runs, so the test builds the activity itself from that intent; a plain
		// startActivity would leave this null and fail here.
		Intent intent = shadowOf(hot).getNextStartedActivityForResult().intent;
		return showDetail(intent);
	}

	private static BasicWordDetailActivity showDetail(Intent intent) {
		BasicWordDetailActivity detail = Robolectric.buildActivity(BasicWordDetailActivity.class, intent).setup().get();
		// A non-empty phonetic is taken as the sign that the word has loaded, since other fields
		// fill in only after it arrives.
		AppTestSupport.waitFor(() -> text(detail, R.id.basic_word_phonetic_tv).length() > 0);
		return detail;
	}

	private static void audio(String url) {
		// The player receives the URL after HttpUtil.rewriteUrl, so the info is registered under
		// that form: duration 1000 ms, preparation delay 0. A source that was never registered has
		// no media info under the shadow and cannot play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HttpUtil.rewriteUrl(url)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	/** Taps a speaker icon: it shows playing until the one-second sound has played through. */
	private static void assertPlaysThrough(View icon) {
		icon.performClick();
		// Runs the work the click posted, which prepares and starts the player.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.ic_voice_playing, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());
		// Moving the clock 1100 ms past the 1000 ms duration lets completion fire, which must
		// switch the icon back to the idle drawable.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(R.drawable.ic_voice_icon_d, shadowOf(((ImageView) icon).getDrawable()).getCreatedFromResId());
	}

	private static List<String> rows(BasicWordDetailActivity detail, int listId, int... textIds) {
		ViewGroup list = (ViewGroup) detail.findViewById(listId);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			StringBuilder row = new StringBuilder();
			for (int id : textIds) {
				row.append(text(list.getChildAt(i), id)).append('|');
			}
			rows.add(row.toString());
		}
		return rows;
	}

	@Test
	public void voiceIconsPlayTheWordAndItsSentences() {
		// Only the British recording (the default setting) and the first sentence are playable.
		String res = "https://api.example/api/topic_res/";
		// Only these two sources are registered, so the American recording and the second sentence
		// have nothing to play.
		audio(res + "apple_uk.mp3");
		audio(System.getProperty("zhuci.server") + "/api/topic_res/apple_s1.mp3");
		main = MainAndHotWordsTest.launchMain();
		HotWordsActivity hot = MainAndHotWordsTest.openHotWords(main.get(), true);
		// The hot word page has its own speaker, checked before the detail opens.
		assertPlaysThrough(page(hot, 0).findViewById(R.id.voice_icon));

		page(hot, 0).findViewById(R.id.hotword_main_rl).performClick();
		BasicWordDetailActivity detail = showDetail(shadowOf(hot).getNextStartedActivityForResult().intent);
		// Without a setting, the British phonetic is shown.
		assertEquals("[ˈæpl]", text(detail, R.id.basic_word_phonetic_tv));
		assertPlaysThrough(detail.findViewById(R.id.voice_icon));
		ViewGroup sentences = (ViewGroup) detail.findViewById(R.id.basic_word_detail_sentence_listview);
		assertEquals(2, sentences.getChildCount());
		// Sentence order is not fixed, so the playable row is found by its English text instead of
		// its position.
		for (int i = 0; i < 2; i++) {
			View row = sentences.getChildAt(i);
			ImageView icon = (ImageView) row.findViewById(R.id.example_play_imageview);
			if (text(row, R.id.en_exmaple_tv).equals("An apple a day keeps the doctor away.")) {
				assertPlaysThrough(icon);
			} else {
				icon.performClick();
				// No idle runs here: right after the tap, an unplayable sentence must still show
				// the idle icon.
				assertEquals(R.drawable.ic_voice_icon_d, shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
		}
	}

	@Test
	public void detailShowsSortedMeaningsFormsSentencesImageAndTheSetPhonetic() {
		// true selects the American phonetic, as the expected "[ˈɔːrɪndʒ]" shows.
		ZhuciApplication.getInstance().setPhoneticType(true);
		// The page before the first is topic word 9: orange in topic 解渴饮品, meanings n. then adj.
		BasicWordDetailActivity detail = openDetail(-1);
		assertEquals("orange", text(detail, R.id.basic_word_title_tv));
		assertEquals("[ˈɔːrɪndʒ]", text(detail, R.id.basic_word_phonetic_tv));
		ViewGroup meanings = (ViewGroup) detail.findViewById(R.id.basic_word_detail_explanation_listview);
		// Meanings are sorted by part name, so adj. comes before n. even though the data lists n.
		// first. Each part name is padded to six characters ("adj." plus 2 spaces, "n." plus 4).
		// The form row follows the meanings.
		String[] expected = {"adj.  橙色的", "n.    橙子；橙色", "复数:oranges"};
		assertEquals(expected.length, meanings.getChildCount());
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], text(meanings.getChildAt(i), R.id.word_detail_explanation_item));
		}
		// Compared as sets because sentence order is not asserted.
		assertEquals(new HashSet<String>(Arrays.asList("I'd like a glass of orange juice.|我想要一杯橙汁。|",
				"The sky turned orange at sunset.|日落时天空变成了橙色。|")),
				new HashSet<String>(rows(detail, R.id.basic_word_detail_sentence_listview, R.id.en_exmaple_tv,
						R.id.cn_example_tv)));
		ImageView image = (ImageView) detail.findViewById(R.id.mDetail_word_image);
		assertEquals(View.VISIBLE, image.getVisibility());
		// The image loads in the background, so the test polls until a bitmap is set.
		AppTestSupport.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void topicWordNotFromTheDictionaryKeepsLinesAndUnnamedMeanings() throws Exception {
		// A topic word as the topic screens hand it over: its own meanings, one without a part name.
		JSONObject symbol = new JSONObject().put("ph_en", "ˈwɔːtə").put("ph_am", "ˈwɔːtər")
				.put("ph_en_mp3", "").put("ph_am_mp3", "").put("ph_other", "").put("ph_tts_mp3", "")
				.put("parts", new JSONArray()
						.put(new JSONObject().put("part", "v.").put("means", new JSONArray().put("浇水")))
						.put(new JSONObject().put("part", "").put("means", new JSONArray().put("水").put("水域"))));
		JSONObject exchange = new JSONObject().put("word_past", new JSONArray().put("watered"))
				.put("word_ing", new JSONArray()).put("word_xx", new JSONArray().put("waterish"));
		JSONObject message = new JSONObject().put("message", new JSONObject().put("baesInfo", new JSONObject()
				.put("word_name", "water").put("exchange", exchange).put("symbols", new JSONArray().put(symbol))));
		// The message is nested as a string, and the isFromIciba flag is false.
		JSONObject topicWord = new JSONObject().put("isFromIciba", false).put("json", message.toString());
		// The extras a hot word page given by topic-word id passes on.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BasicWordDetailActivity.class)
				.putExtra("word", "water").putExtra("isFromTopic", true)
				.putExtra("JSON", "{TopicWord:" + topicWord + "}");
		main = MainAndHotWordsTest.launchMain();
		BasicWordDetailActivity detail = showDetail(intent);

		// With no setting, ph_en is shown.
		assertEquals("[ˈwɔːtə]", text(detail, R.id.basic_word_phonetic_tv));
		assertEquals(View.GONE, detail.findViewById(R.id.voice_icon).getVisibility());
		List<String> meanings = rows(detail, R.id.basic_word_detail_explanation_listview, R.id.word_detail_explanation_item);
		// The part with an empty name sorts ahead of "v.". Its meanings are joined with "；\n" and
		// carry no label. Every meaning block ends in "\n", and rows() adds the '|'.
		assertEquals(Arrays.asList("水；\n水域\n|", "v.    浇水\n|"), meanings.subList(0, 2));
		// Form order is not fixed, so the rows after the two meanings are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("过去式:watered|", ":waterish|")),
				new HashSet<String>(meanings.subList(2, meanings.size())));
		// A topic word outside the dictionary shows neither sentences nor an image.
		assertEquals(View.GONE, detail.findViewById(R.id.word_detail_sentence_ll).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.mDetail_word_image).getVisibility());
	}

	@Test
	public void detailTakesUpThePhoneticSetWhileItWasAway() {
		main = MainAndHotWordsTest.launchMain();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BasicWordDetailActivity.class)
				.putExtra("word", "apple");
		// The controller is kept so the test can drive the screen through leaving and returning.
		ActivityController<BasicWordDetailActivity> detail = Robolectric.buildActivity(BasicWordDetailActivity.class,
				intent).setup();
		AppTestSupport.waitFor(() -> text(detail.get(), R.id.basic_word_phonetic_tv).length() > 0);
		assertEquals("[ˈæpl]", text(detail.get(), R.id.basic_word_phonetic_tv));
		// The user switches to the American accent in Settings and comes back.
		detail.pause().stop();
		ZhuciApplication.getInstance().setPhoneticType(true);
		// No wait follows resume, so the detail must show the new phonetic by the time resume
		// returns.
		detail.restart().resume();
		// "[ˈæpəl]" is the American form that setPhoneticType(true) selects.
		assertEquals("[ˈæpəl]", text(detail.get(), R.id.basic_word_phonetic_tv));
	}

	@Test
	public void aSentenceRowBoundAgainReleasesThePlayerItStartedBefore() {
		String url = System.getProperty("zhuci.server") + "/api/topic_res/apple_s1.mp3";
		audio(url);
		// The map goes from a sentence's audio URL to a map of English text to Chinese text, here
		// one sentence.
		HashMap<String, HashMap<String, String>> sentences = new HashMap<String, HashMap<String, String>>();
		sentences.put(url, new HashMap<String, String>());
		sentences.get(url).put("An apple a day keeps the doctor away.", "一天一苹果，医生远离我。");
		// The adapter is tested alone, on a plain activity, without the main screen.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WordDetailSentenceAdapter adapter = new WordDetailSentenceAdapter(activity, "apple", sentences);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every MediaPlayer created from here on is collected, so the test can tell how many were
		// made and inspect the first.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// A null convertView makes the adapter inflate a new row.
		View row = adapter.getView(0, null, null);
		row.findViewById(R.id.example_play_imageview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Scrolled away and back, the row is bound again and its icon tapped again.
		row = adapter.getView(0, row, null);
		row.findViewById(R.id.example_play_imageview).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Each tap creates its own player.
		assertEquals(2, players.size());
		// END is the state a player reaches once released, so the second bind or tap must have
		// released the first player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		adapter.clear();
	}
}
