/*
 * Checks the helper rules that several screens depend on. Util.distinguish and AiUtil.getWordCount
 * choose how text is scored. HttpUtil returns null on failure, encodes values, and rewrites URLs
 * through the "zhuci.server" system property. ZhuciMainActivity holds a static engine and hands it
 * to a waiting screen through a static listener. Util.correctFavouriteIndex renumbers rows, and
 * JSONUtil parses words and topics. setUp starts the backend, and tearDown restores the server
 * property and destroys any main activity a test built.
 */
package com.lanvatia.zhuci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvatia.common.AiUtil;
import com.lanvatia.core.AiSpeechEngine;
import com.lanvatia.zhuci.data.FavouriteInfo;
import com.lanvatia.zhuci.data.TopicInfo;
import com.lanvatia.zhuci.data.WordInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.IEngineInitListener;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.Util;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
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
import org.robolectric.util.ReflectionHelpers;

/** The rules the screens rest on: text kinds for scoring, HTTP failures and URLs, the engine handshake, favourite keys. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	private String server;
	/**
	 * Stays null unless the engine test builds the launcher; tearDown destroys it only then.
	 */
	private ActivityController<ZhuciMainActivity> main;

	@Before
	public void setUp() {
		server = AppTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		// Puts the server setting back, because the HTTP test clears it and then points it at a
		// closed port.
		System.setProperty("zhuci.server", server);
		if (main != null) {
			// Destroying the launcher releases its static engine, as the engine test shows (engine
			// null, status -2).
			main.pause().stop().destroy();
		}
	}

	/**
	 * The scoring screens pick coreType from these two: "chinese" with 1 unit is cn.word, more is
	 * cn.sent; "english" with 1 word is en.word, more en.sent; anything else is scored with none.
	 */
	@Test
	public void textKindAndWordCountPickHowTextIsScored() {
		Object[][] cases = {
				{"apple", "english", 1}, // en.word
				{"ice cream", "english", 2}, // en.sent
				{"  I'm   well-known, isn't it?  ", "english", 4},
				{"水", "chinese", 1}, // cn.word
				{"你好", "chinese", 2}, // cn.sent: one per Han character
				{"你好，世界。", "chinese", 4},
		};
		for (Object[] c : cases) {
			// The text itself is the failure message, naming the case that broke.
			assertEquals((String) c[0], c[1], Util.distinguish((String) c[0]));
			assertEquals((String) c[0], c[2], AiUtil.getWordCount((String) c[0]));
		}
		// Mixed or empty text is neither kind, so no coreType is chosen.
		for (String text : new String[] {"我爱apple", "apple2", "café", "", "   ", null}) {
			// Digits, accented letters, a mix of scripts, blanks and null all make the text
			// neither kind. Both kinds are tested, so a stray "chinese" also fails.
			assertFalse(text, "english".equals(Util.distinguish(text)) || "chinese".equals(Util.distinguish(text)));
		}
		// The count also sets the exam's recording time (2 s + 0.6 s a unit) for any text.
		assertEquals(3, AiUtil.getWordCount("我爱 apple"));
		// The lone "!" is not counted, leaving Hello, My and name.
		assertEquals(3, AiUtil.getWordCount("Hello ! My name"));
		// Blank and null text both count 0, so the recording time falls to the 2 s base.
		assertEquals(0, AiUtil.getWordCount(" "));
		assertEquals(0, AiUtil.getWordCount(null));
	}

	/** The name the backend keeps for a contestant of competition 2. */
	private static String nickname(String openId) throws Exception {
		// The written host is not the test backend. rewriteUrl swaps in the server setting's
		// scheme and host, so the request still reaches the backend.
		String info = HttpUtil.sendGetRequest(
				"https://app.example/api/Competition/getContestantInfo?competition_id=2&openId=" + openId);
		// The reply holds the contestant under "json", with the stored name under "nickname".
		return new JSONObject(info).getJSONObject("json").getString("nickname");
	}

	@Test
	public void httpFailuresGiveNullAndRequestsReachTheServerAsWritten() throws Exception {
		// A 404 gives null, by GET and by POST.
		assertNull(HttpUtil.sendGetRequest(server + "/api/Nothing/here"));
		assertNull(HttpUtil.sendRequestByPost(server + "/api/Nothing/here", Arrays.<NameValuePair>asList(
				new BasicNameValuePair("a", "1"))));

		// Raw spaces, Chinese, quotes, '#' and a stray '%' in a hand-built query arrive intact.
		String name = "Li \"小明\" #2 100%";
		// The name is appended to the query without encoding, so the GET path must encode it. The
		// next check asserts the stored name equals it character for character.
		String join = "https://app.example/api/Competition/joinCompetition?openId=2001&competition_id=2&name=";
		assertTrue(HttpUtil.sendGetRequest(join + name).startsWith("{\"status\":true"));
		assertEquals(name, nickname("2001"));
		// A POST is form-encoded: '&', '=', '+' and Chinese in a value stay in that value.
		List<NameValuePair> form = Arrays.<NameValuePair>asList(new BasicNameValuePair("openId", "2002"),
				new BasicNameValuePair("competition_id", "2"), new BasicNameValuePair("name", "A&B=C 李+1"));
		// The same join, sent as a form body instead of a query string.
		assertTrue(HttpUtil.sendRequestByPost("https://app.example/api/Competition/joinCompetition", form)
				.startsWith("{\"status\":true"));
		assertEquals("A&B=C 李+1", nickname("2002"));
		// The word requests carry the word encoded.
		assertEquals("https://d.example/api/Words/search?word=ice%20cream",
				HttpUtil.concatenateWordDetailCase("https://d.example/api/", " ice cream "));
		// A Chinese word is sent as its percent-encoded UTF-8 bytes.
		assertEquals("https://d.example/interface/index.php?word=%E6%B0%B4",
				HttpUtil.concatenateSearchCase("https://d.example/interface/index.php", "水"));

		// The server setting replaces scheme and host only; unset, URLs go out as written.
		assertEquals(server + "/api/x?a=1", HttpUtil.rewriteUrl("https://api.example:8443/api/x?a=1"));
		// A URL with no path gets "/" before its query.
		assertEquals(server + "/?a=1", HttpUtil.rewriteUrl("http://api.example?a=1"));
		// Non-HTTP URLs are left alone whatever the setting.
		assertEquals("file:///sdcard/a.mp3", HttpUtil.rewriteUrl("file:///sdcard/a.mp3"));
		System.clearProperty("zhuci.server");
		assertEquals("https://api.example/api/x?a=1", HttpUtil.rewriteUrl("https://api.example/api/x?a=1"));

		// A host nobody answers on gives null, by GET and by POST.
		ServerSocket socket = new ServerSocket(0);
		int deadPort = socket.getLocalPort();
		socket.close();
		System.setProperty("zhuci.server", "http://127.0.0.1:" + deadPort);
		// The refused connection comes back as null rather than as an exception, for GET and for
		// POST alike.
		assertNull(HttpUtil.sendGetRequest("https://app.example/api/Topics/getList"));
		assertNull(HttpUtil.sendRequestByPost("https://app.example/api/Competition/joinCompetition", form));
	}

	@Test
	public void screenOpenedWhileTheEngineStartsIsEnabledOnTheMainThreadWhenItIsReady() {
		// As in a new process: no engine yet, nobody waiting.
		AppTestSupport.resetEngine();

		Intent it = new Intent(RuntimeEnvironment.getApplication(), BasicWordDetailActivity.class)
				.putExtra("word", "apple").putExtra("isFromTopic", false);
		final BasicWordDetailActivity detail = Robolectric.buildActivity(BasicWordDetailActivity.class, it).setup().get();
		final View record = detail.findViewById(R.id.record_voice_progressbar);
		// The record button stays disabled until the engine reports ready.
		assertFalse(record.isEnabled());
		// Opening the screen with no engine registered the screen itself as the static listener.
		assertSame(detail, ReflectionHelpers.getStaticField(ZhuciMainActivity.class, "sEngineInitListener"));
		// Pass the screen's own callback on, noting the thread it comes on.
		final Thread[] calledOn = new Thread[1];
		// The wrapper replaces that registration but forwards to the same screen, so the test can
		// record the thread the callback arrives on.
		ZhuciMainActivity.setEngineInitListener(new IEngineInitListener() {
			@Override
			public void engineInitSuccess() {
				calledOn[0] = Thread.currentThread();
				detail.engineInitSuccess();
			}

			@Override
			public void engineInitError() {
				calledOn[0] = Thread.currentThread();
				detail.engineInitError();
			}
		});

		// Building the launcher starts the engine, which then calls the listener.
		main = Robolectric.buildActivity(ZhuciMainActivity.class).setup();
		AppTestSupport.waitFor(record::isEnabled);
		// Status 0 is what the launcher reports once the engine is ready.
		assertEquals(0, ZhuciMainActivity.getEngineStatus());
		// The callback comes on the main looper's thread, not on the engine's own thread, so the
		// screen may change its views there.
		assertSame(Looper.getMainLooper().getThread(), calledOn[0]);
		// The callback hooked the screen to the engine: a recording is scored.
		MainAndHotWordsTest.record(detail, record);
		TextView score = (TextView) detail.findViewById(R.id.wordd_valute_score_tv);
		AppTestSupport.waitFor(() -> score.getVisibility() == View.VISIBLE);
		// The score shown is the one the engine gives for the microphone file the shared record
		// helper plays.
		assertEquals(MainAndHotWordsTest.MIC_SCORE, score.getText().toString());

		// A configuration change keeps the engine; leaving the launcher releases it, and the next
		// start builds a new one.
		AiSpeechEngine engine = ZhuciMainActivity.engine;
		// A recreate keeps the same static engine and its ready status.
		main.recreate();
		assertSame(engine, ZhuciMainActivity.engine);
		assertEquals(0, ZhuciMainActivity.getEngineStatus());
		// A full teardown of the launcher sets the engine to null and the status to -2.
		main.pause().stop().destroy();
		assertNull(ZhuciMainActivity.engine);
		assertEquals(-2, ZhuciMainActivity.getEngineStatus());
		// A later launch builds a different engine and reaches status 0 again.
		main = Robolectric.buildActivity(ZhuciMainActivity.class).setup();
		AppTestSupport.waitFor(() -> ZhuciMainActivity.getEngineStatus() == 0);
		assertNotNull(ZhuciMainActivity.engine);
		assertNotSame(engine, ZhuciMainActivity.engine);
	}

	private static FavouriteInfo favourite(int topicId) {
		// Only the topic id is set; the test tells rows apart by it.
		FavouriteInfo info = new FavouriteInfo();
		info.setTopicId(topicId);
		return info;
	}

	/** Mine's list keys its favourites by row; dropping one must keep the keys 0..n-1 in order. */
	@Test
	public void droppingAFavouriteKeepsTheRowKeysInOrder() {
		// Starts with keys 0..3 holding topics 10..13.
		HashMap<Integer, FavouriteInfo> rows = new HashMap<Integer, FavouriteInfo>();
		for (int i = 0; i < 4; i++) {
			rows.put(i, favourite(10 + i));
		}
		// Dropping key 1 shifts the later rows down, giving {0:10, 1:12, 2:13}.
		rows = Util.correctFavouriteIndex(1, rows); // a middle row
		assertEquals(Arrays.asList(10, 12, 13), topics(rows));
		rows = Util.correctFavouriteIndex(2, rows); // the last row
		assertEquals(Arrays.asList(10, 12), topics(rows));
		rows = Util.correctFavouriteIndex(0, rows); // the first row
		assertEquals(Arrays.asList(12), topics(rows));
		// Dropping the only row left gives an empty map rather than an error.
		rows = Util.correctFavouriteIndex(0, rows);
		assertTrue(rows.isEmpty());
	}

	/**
	 * Reads keys 0..size-1 in order and fails on any gap. This proves the rows were renumbered,
	 * not just that one was removed.
	 */
	private static List<Integer> topics(HashMap<Integer, FavouriteInfo> rows) {
		Integer[] ids = new Integer[rows.size()];
		for (int i = 0; i < ids.length; i++) {
			assertTrue("key " + i, rows.containsKey(i));
			ids[i] = rows.get(i).getTopicId();
		}
		return Arrays.asList(ids);
	}

	@Test
	public void aWordPartWithoutMeaningsLeavesTheRestOfTheWordParsed() throws Exception {
		// The "n." part has an empty meanings array; the test checks that "v." is still parsed
		// after it.
		JSONObject symbol = new JSONObject().put("ph_en", "ˈwɔːtə").put("ph_am", "ˈwɔːtər")
				.put("ph_en_mp3", "").put("ph_am_mp3", "").put("ph_other", "").put("ph_tts_mp3", "")
				.put("parts", new JSONArray()
						.put(new JSONObject().put("part", "n.").put("means", new JSONArray()))
						.put(new JSONObject().put("part", "v.").put("means", new JSONArray().put("浇水"))));
		JSONObject message = new JSONObject().put("message", new JSONObject().put("baesInfo",
				new JSONObject().put("word_name", "water").put("symbols", new JSONArray().put(symbol))));
		// Parses the same data both ways: as fetched from iciba, and as stored JSON text under
		// "json".
		for (boolean iciba : new boolean[] {true, false}) {
			WordInfo topicWord = JSONUtil.parseTopicWordInfo(new JSONObject().put("TopicWord",
					new JSONObject().put("isFromIciba", iciba).put("json", message.toString())));
			// The non-iciba path ends each meaning with a newline, so the same meaning reads
			// "浇水\n" there.
			assertEquals(iciba ? "浇水" : "浇水\n", topicWord.getAllExplanations().get("v."));
			// KEY_PHONETIC_EN reads ph_en in both paths.
			assertEquals("ˈwɔːtə", topicWord.getPhonetic(WordInfo.KEY_PHONETIC_EN));
		}
		// parseWordInfo takes the message object itself, not the TopicWord wrapper.
		WordInfo word = JSONUtil.parseWordInfo(message);
		assertEquals("浇水", word.getAllExplanations().get("v."));
		// KEY_PHONETIC_US reads ph_am.
		assertEquals("ˈwɔːtər", word.getPhonetic(WordInfo.KEY_PHONETIC_US));
	}

	@Test
	public void aTopicKeepsItsAuthorsAvatarAndNickname() throws Exception {
		// The author's avatar and nickname come from the "User" object, not from "Topic".
		TopicInfo topic = JSONUtil.parseTopicInfo(new JSONObject()
				.put("User", new JSONObject().put("avatar", "xiaoci.png").put("nickname", "小词"))
				.put("Topic", new JSONObject().put("id", 1).put("title", "水果拼盘")));
		assertEquals("xiaoci.png", topic.getAvatar());
		assertEquals("小词", topic.getNickName());
	}
}
