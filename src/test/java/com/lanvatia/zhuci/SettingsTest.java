/*
 * Drives the settings, login and Mine screens against a backend started fresh for each test.
 * Update offers come from the "umeng.update.version" system property that the app's version check
 * reads. tearDown clears it, so one test's offer cannot reach the next. The helpers read the class
 * of the next started activity, a TextView's text, and the resource id of a view's left compound
 * drawable, which is how active and inactive favourite and praise icons are told apart. Tests
 * cover the stored switches, version display, QQ sign-in and sign-out, a refused login, and Mine's
 * favourites list with its scroll-gated taps and off-main-thread count fetches.
 */
package com.lanvatia.zhuci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.Util;
import com.lanvatia.zhuci.thirdparty.LoginManager;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.net.ServerSocket;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private String server;

	@Before
	public void setUp() {
		server = AppTestSupport.startBackend();
	}

	@After
	public void tearDown() {
		// Without this, an offer set by one test would still be offered in the next.
		System.clearProperty("umeng.update.version");
	}

	private static String startedClass(Activity activity) {
		// Robolectric's queue of started intents is consumed one call at a time. A second call
		// sees the next start, and a screen that started nothing gives a NullPointerException
		// here.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static int iconOf(TextView view) {
		// Index 0 is the left drawable; its source resource id tells the active icon from the
		// inactive one.
		return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void settingsStoreSwitchesCheckVersionAndSignInAndOut() {
		// The controller is kept so the test can pause and resume Settings around the login
		// screen.
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		SettingsActivity settings = controller.get();
		// Lets the screen's startup work finish before the switches are tapped.
		AppTestSupport.settle();

		// The switches are stored and read back by the app, also after a fresh start of it.
		settings.findViewById(R.id.phonetic_switchBtn).performClick();
		settings.findViewById(R.id.play_switchBtn).performClick();
		SharedPreferences config = settings.getSharedPreferences("ZhuciConfig", Context.MODE_PRIVATE);
		assertTrue(config.getBoolean("PhoneticType", false));
		assertTrue(config.getBoolean("PlayMode", false));
		ZhuciApplication app = ZhuciApplication.getInstance();
		assertTrue(app.getPhoneticType());
		assertTrue(app.getPlayMode());
		// Clearing both in memory and then rerunning onCreate shows that the values come back from
		// the "ZhuciConfig" preferences, not from fields that merely kept them.
		app.setPhoneticType(false);
		app.setPlayMode(false);
		app.onCreate();
		assertTrue(ZhuciApplication.getInstance().getPhoneticType());
		assertTrue(ZhuciApplication.getInstance().getPlayMode());

		settings.findViewById(R.id.about_us_ll).performClick();
		assertEquals(AboutUsActivity.class.getName(), startedClass(settings));
		// No update offered: the latest icon shows and the version row says so.
		assertEquals(View.VISIBLE, settings.findViewById(R.id.latest_version_iv).getVisibility());
		assertEquals(View.GONE, settings.findViewById(R.id.currentVersion_tv).getVisibility());
		settings.findViewById(R.id.version_update_ll).performClick();
		AppTestSupport.settle();
		// The version row's check finds nothing newer and says the app is already up to date.
		assertEquals(settings.getString(R.string.already_latest_version), ShadowToast.getTextOfLatestToast());

		// Mine without a user asks for the login first.
		settings.findViewById(R.id.mMineZhuci).performClick();
		assertEquals(ThirdPartLoginActivity.class.getName(), startedClass(settings));

		// Login: the started panel, its QQ button, then back on Settings the user shows.
		settings.findViewById(R.id.account_login_ll).performClick();
		Intent loginIntent = shadowOf(settings).getNextStartedActivity();
		// Paused as if the login panel covered it; resuming it afterwards is what makes Settings
		// read the new user.
		controller.pause();
		// The login screen is built from the intent Settings started, not opened directly.
		ThirdPartLoginActivity login = Robolectric.buildActivity(ThirdPartLoginActivity.class, loginIntent).setup().get();
		login.findViewById(R.id.qq_login).performClick();
		// A successful sign-in finishes the login screen.
		AppTestSupport.waitFor(login::isFinishing);
		// The saved user is what Util.getUserInfo returns, and the application's current id
		// matches it.
		UserInfo user = Util.getUserInfo(settings);
		assertTrue(user.getNickName().startsWith("QQ用户"));
		assertEquals(user.getUserId(), ZhuciApplication.getInstance().getCurrentUserId());
		controller.resume();
		// The account row updates only after the resume, so the test waits for the name to appear.
		AppTestSupport.waitFor(() -> user.getNickName().equals(text(settings, R.id.account_name)));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.exit_account).getVisibility());
		// With a user, Mine now opens itself.
		settings.findViewById(R.id.mMineZhuci).performClick();
		assertEquals(MineActivity.class.getName(), startedClass(settings));

		// Logout forgets the user.
		settings.findViewById(R.id.exit_account).performClick();
		AppTestSupport.waitFor(() -> settings.getString(R.string.no_account).equals(text(settings, R.id.account_name)));
		assertNull(Util.getUserInfo(settings));
		assertTrue(TextUtils.isEmpty(ZhuciApplication.getInstance().getCurrentUserId()));
		// Logging out hides the exit row as INVISIBLE, not GONE.
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.exit_account).getVisibility());
	}

	@Test
	public void theStartLearnsAnOfferedVersionAndSettingsShowsItOutdated() {
		// An offered version that does not parse as a number is ignored.
		System.setProperty("umeng.update.version", "1.3.1");
		// Launching the main screen runs the version check; the activity is torn down at once,
		// since only the learned value matters.
		MainAndHotWordsTest.launchMain().pause().stop().destroy();
		AppTestSupport.settle();
		// A delta of 0 demands exactly 1.0.
		assertEquals(1.0f, ZhuciApplication.getInstance().getLatestVersion(), 0f);

		System.setProperty("umeng.update.version", "1.3");
		ActivityController<ZhuciMainActivity> main = MainAndHotWordsTest.launchMain();
		// "1.3" parses, so the start records 1.3 as the latest version.
		AppTestSupport.waitFor(() -> ZhuciApplication.getInstance().getLatestVersion() == 1.3f);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The offer is above the installed 1.0, so Settings hides the latest icon and shows the
		// current version as "v1.0".
		assertEquals(View.GONE, settings.findViewById(R.id.latest_version_iv).getVisibility());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.currentVersion_tv).getVisibility());
		assertEquals("v1.0", text(settings, R.id.currentVersion_tv));

		// The version row asks the service again, and learns a newer offer.
		System.setProperty("umeng.update.version", "1.4");
		// Tapping the row checks again and takes the newer 1.4.
		settings.findViewById(R.id.version_update_ll).performClick();
		AppTestSupport.waitFor(() -> ZhuciApplication.getInstance().getLatestVersion() == 1.4f);
		// A patch-level offer does not parse as a number: ignored here too, as at the start.
		System.setProperty("umeng.update.version", "1.4.1");
		// A failed parse keeps the previous 1.4 rather than falling back to 1.0.
		settings.findViewById(R.id.version_update_ll).performClick();
		AppTestSupport.settle();
		assertEquals(1.4f, ZhuciApplication.getInstance().getLatestVersion(), 0f);
		// Tears down the launcher started for this test.
		main.pause().stop().destroy();
	}

	@Test
	public void refusedOrClosedLoginLeavesNobodySignedIn() {
		ThirdPartLoginActivity login = Robolectric.buildActivity(ThirdPartLoginActivity.class).setup().get();
		// QZONE is a platform the login refuses, so the screen shows login_err and stays open.
		LoginManager.login(login, SHARE_MEDIA.QZONE); // the stand-in signs in with QQ and SINA only
		AppTestSupport.settle();
		assertEquals(login.getString(R.string.login_err), ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
		// Closing the panel finishes it, and no user is saved.
		login.findViewById(R.id.third_party_login_close).performClick();
		assertTrue(login.isFinishing());
		assertNull(Util.getUserInfo(login));
		assertTrue(TextUtils.isEmpty(ZhuciApplication.getInstance().getCurrentUserId()));
	}

	private static TextView cell(ListView list, int row, int id) {
		// getChildAt counts laid-out rows, so row 0 is the first one shown.
		return (TextView) list.getChildAt(row).findViewById(id);
	}

	@Test
	public void mineShowsFavouritesTogglesThemAndShowsTheEmptyPicture() throws Exception {
		// User 1001 has topic 2 among the favourites, and now topic 1 too (the latest comes first).
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("user_id", "1001"));
		params.add(new BasicNameValuePair("topic_id", "1"));
		params.add(new BasicNameValuePair("isFavorite", "1"));
		HttpUtil.sendRequestByPost(server + "/api/UserTopicRelations/setFavorite", params);
		AppTestSupport.signIn(RuntimeEnvironment.getApplication());
		// onCreate and onResume each fetch the favourites: both answers are in before any tap.
		ActivityController<MineActivity> controller = Robolectric.buildActivity(MineActivity.class).create();
		MineActivity mine = controller.get();
		final ListView list = (ListView) mine.findViewById(R.id.favourite_words_list);
		AppTestSupport.waitFor(() -> list.getAdapter() != null);
		final ListAdapter fromCreate = list.getAdapter();
		controller.start().postCreate(null).resume().visible();
		// A different adapter with two rows means onResume's answer has also arrived. Without this
		// wait, a late reply could rebuild the rows under the taps.
		AppTestSupport.waitFor(() -> list.getAdapter() != fromCreate && list.getChildCount() == 2);
		assertEquals(View.VISIBLE, list.getVisibility());
		assertEquals(View.GONE, mine.findViewById(R.id.no_favourites).getVisibility());
		assertEquals("水果拼盘", cell(list, 0, R.id.square_topic_title_tv).getText().toString());
		assertEquals("日常问候", cell(list, 1, R.id.square_topic_title_tv).getText().toString());
		// For user 1001, topic 1 is not praised and topic 2 is.
		assertEquals(R.drawable.ic_small_praise_d, iconOf(cell(list, 0, R.id.topic_praise)));
		assertEquals(R.drawable.ic_small_praise_a, iconOf(cell(list, 1, R.id.topic_praise)));

		TextView praise = cell(list, 0, R.id.topic_praise);
		// Praising topic 1 takes its count from 1 to 2 and turns the icon active.
		praise.performClick();
		assertEquals("2", praise.getText().toString());
		assertEquals(R.drawable.ic_small_praise_a, iconOf(praise));
		TextView favourite = cell(list, 0, R.id.topic_favourite);
		// Topic 1 has this user's favourite plus one more, so its count is 2. Removing this user's
		// favourite brings it to 1.
		assertEquals("2", favourite.getText().toString());
		favourite.performClick();
		assertEquals("1", favourite.getText().toString());
		assertEquals(R.drawable.ic_small_favourite_d, iconOf(favourite));
		assertEquals("收藏-1", ShadowToast.getTextOfLatestToast());

		// The removed topic leaves the list; the next one moves up and can be removed in turn.
		AppTestSupport.waitFor(() -> list.getChildCount() == 1);
		assertEquals("日常问候", cell(list, 0, R.id.square_topic_title_tv).getText().toString());
		// A row tap opens the topic detail screen with the topic's id and title as extras.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent opened = shadowOf(mine).getNextStartedActivity();
		assertEquals(2, opened.getIntExtra(TopicDetailActivity.EXTRA_TOPIC_ID, -1));
		assertEquals("日常问候", opened.getStringExtra(TopicDetailActivity.EXTRA_TOPIC_TITLE));
		// Topic 2 is removed too; the wait is on the backend's list, which must end up empty.
		cell(list, 0, R.id.topic_favourite).performClick();
		AppTestSupport.waitFor(() -> new JSONArray(HttpUtil.sendGetRequest(
				server + "/api/Topics/getMyFavorites?user_id=1001")).length() == 0);
		JSONObject topic1 = new JSONObject(HttpUtil.sendGetRequest(server + "/api/Topics/getTopic?id=1"));
		// The earlier praise reached the backend: topic 1 now has 2.
		assertEquals(2, topic1.getJSONObject("Topic").getInt("praise"));

		// Back on the screen the favourites are read again: none left, so the empty picture.
		controller.pause().resume();
		AppTestSupport.waitFor(() -> list.getVisibility() == View.GONE);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.no_favourites).getVisibility());

		// Topic 2 favoured again meanwhile: the refreshed list's row opens topic 2.
		params.set(1, new BasicNameValuePair("topic_id", "2"));
		HttpUtil.sendRequestByPost(server + "/api/UserTopicRelations/setFavorite", params);
		controller.pause().resume();
		AppTestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(2, shadowOf(mine).getNextStartedActivity().getIntExtra(TopicDetailActivity.EXTRA_TOPIC_ID, -1));
	}

	@Test
	public void mineRowsFetchCountsOffTheMainThreadAndGetTheirTapsWhenScrollingStops() throws Exception {
		AppTestSupport.signIn(RuntimeEnvironment.getApplication());
		// Signed in as the user whose backend favourites give one row.
		MineActivity mine = Robolectric.buildActivity(MineActivity.class).setup().get();
		final ListView list = (ListView) mine.findViewById(R.id.favourite_words_list);
		AppTestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() == 1);
		// A row bound mid-fling has no taps yet; once the list stops it gets them.
		AbsListView.OnScrollListener scroll = ReflectionHelpers.getField(list, "mOnScrollListener");
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_FLING);
		// A row bound during a fling gets no click listeners yet.
		View row = list.getAdapter().getView(0, null, list);
		assertFalse(row.findViewById(R.id.topic_favourite).hasOnClickListeners());
		// The scroll call tells the screen which rows are showing. Going idle then attaches the
		// listeners to the row already bound, without rebinding it.
		scroll.onScroll(list, 0, 1, 1);
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertTrue(row.findViewById(R.id.topic_favourite).hasOnClickListeners());
		AppTestSupport.settle();

		// A server slow to answer does not hold up drawing a row.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("zhuci.server", "http://127.0.0.1:" + silent.getLocalPort());
		long start = System.currentTimeMillis();
		// Binding a row must not wait for the count request, so it returns well under the 3000 ms
		// limit.
		list.getAdapter().getView(0, null, list);
		long took = System.currentTimeMillis() - start;
		// The socket is closed and the setting restored before the assertion, so both happen even
		// when the time check fails.
		silent.close();
		System.setProperty("zhuci.server", server);
		AppTestSupport.settle();
		assertTrue("row took " + took + " ms", took < 3000);
	}
}
