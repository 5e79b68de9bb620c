/*
 * Checks the oral competition screens against the backend started in setUp, whose base URL is kept
 * so tests can call its API directly to seed sign-ups and scores. List rows are read through the
 * adapter's getView, not through laid-out children, so checks do not depend on layout or
 * scrolling. Posters are judged by the width of the bitmap in an image view's background, 240 for
 * a list thumbnail and 480 for the full poster. Delayed work is awaited with waitFor.
 */
package com.lanvatia.zhuci;

import static com.lanvatia.zhuci.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvatia.zhuci.data.CompetitionInfo;
import com.lanvatia.zhuci.data.OralMatchAdapter;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.SerializableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The oral competitions screen, and the list, sign-up detail, about and help screens. */
@RunWith(RobolectricTestRunner.class)
public class OralMatchTest {

	/**
	 * The detail text the backend serves for competition 1, which is the first row of the list.
	 */
	private static final String DETAIL_1 = "比赛分三部分：单词朗读、句子朗读和短文朗读，满分 100 分。报名后可多次参赛，以最高分排名，排名前 10 的选手晋级复赛。";
	/**
	 * The detail text for competition 2, the second row, which the first test picks before signing
	 * in.
	 */
	private static final String DETAIL_2 = "在规定时间内朗读单词、句子和一段短文，系统自动评分。以最高分排名，前 5 名获得奖励。";

	/**
	 * Base URL of the backend, used by the first test to join competition 1 and post scores
	 * directly.
	 */
	private String server;

	@Before
	public void setUp() {
		server = AppTestSupport.startBackend();
	}

	@Test
	public void competitionsJoinedStateNotJoinedViewRankingAndAttend() {
		// No user yet: a competition picked from the list shows its own poster, detail and count.
		ActivityController<OralMatchActivity> first = Robolectric.buildActivity(OralMatchActivity.class).setup();
		OralMatchActivity a = first.get();
		ListView list = waitForList(a);
		// No one is signed in yet, so every row reads "未参加".
		assertEquals("未参加", text(row(list, 1), R.id.mPersonalAttendedTxt));
		assertEquals("校园英语朗读赛", text(row(list, 1), R.id.mMatchBriefTxt));
		View thumbRow = row(list, 1);
		waitFor(() -> posterWidth(thumbRow.findViewById(R.id.mOralMatchAdvertiseImg)) == 240);
		// The position and id are both 1, so the second competition is chosen.
		list.performItemClick(row(list, 1), 1, 1);
		waitFor(() -> a.findViewById(R.id.mAttendBtn) != null);
		assertEquals(DETAIL_2, text(a, R.id.mExamDetail));
		assertEquals("已有0人报名", text(a, R.id.mAttendedMember));
		waitFor(() -> posterWidth(a.findViewById(R.id.mSpokenExamImage)) == 480);
		a.findViewById(R.id.mShowDetail).performClick();
		assertEquals(DETAIL_2, shadowOf(a).getNextStartedActivity().getStringExtra("Detail"));
		a.findViewById(R.id.mAttendBtn).performClick();
		// Signed out, Attend opens the third-party login screen instead of the sign-up form.
		assertEquals(ThirdPartLoginActivity.class.getName(), started(a).getComponent().getClassName());

		// Back from signing in, Attend opens the sign-up form with the fields competition 2 asks for.
		AppTestSupport.signIn(a);
		// Pausing and resuming makes the screen read the sign-in from the previous step.
		first.pause().resume();
		a.findViewById(R.id.mAttendBtn).performClick();
		Intent signUp = started(a);
		assertEquals(RegisterActivity.class.getName(), signUp.getComponent().getClassName());
		assertEquals(2, signUp.getIntExtra("CompetitionId", 0));
		assertEquals(5, signUp.getIntExtra("LimitedNum", 0));
		SerializableMap items = (SerializableMap) signUp.getSerializableExtra("Items");
		// Only competition 2's sign-up fields are carried, and they are checked in this order.
		assertEquals(Arrays.asList("name", "school", "email", "address"), new ArrayList<String>(items.getMap().keySet()));
		AppTestSupport.settle();

		// Joined competition 1 with a best of 70, latest 60 (Lily 88 and Tom 64 are seeded): the list
		// says so, and picking it shows the ranking with the user's rank, best and latest score.
		HttpUtil.sendGetRequest(server + "/api/Competition/joinCompetition?openId=1001&accessToken=token-1001&competition_id=1&name=小词");
		HttpUtil.sendGetRequest(server + "/api/Competition/updateContestantScore?openId=1001&competition_id=1&score=70");
		HttpUtil.sendGetRequest(server + "/api/Competition/updateContestantScore?openId=1001&competition_id=1&score=60");
		// A new activity is built so the list loads again and includes the sign-up just made.
		OralMatchActivity b = Robolectric.buildActivity(OralMatchActivity.class).setup().get();
		ListView list2 = waitForList(b);
		waitFor(() -> "已参加".equals(text(row(list2, 0), R.id.mPersonalAttendedTxt)));
		assertEquals("未参加", text(row(list2, 1), R.id.mPersonalAttendedTxt));
		// Three contestants: the two seeded ones and the user.
		assertEquals("已有3人参加", text(row(list2, 0), R.id.mAttendedTxt));
		row(list2, 0).findViewById(R.id.mOralMatchDetailBtn).performClick();
		Intent detail = started(b);
		assertEquals(SignupDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(DETAIL_1, detail.getStringExtra("Detail"));
		assertTrue(detail.getStringExtra("Url").endsWith("/api/competition_res/contest1.png"));

		list2.performItemClick(row(list2, 0), 0, 0);
		// With best scores of 88, 70 and 64, the user's 70 ranks 2, and the ranking list's
		// position 1 is the user.
		waitFor(() -> b.findViewById(R.id.mIndividualRankTxt) != null && "排名：2".equals(text(b, R.id.mIndividualRankTxt)));
		assertEquals("小词", text(b, R.id.mMemberName));
		assertEquals("最高分：70", text(b, R.id.mIndividualScoreTxt));
		assertEquals("最近得分：60", text(b, R.id.mLatestScore));
		assertEquals(View.VISIBLE, b.findViewById(R.id.mRoyalCrown).getVisibility());
		assertTrue(ZhuciApplication.getInstance().isOralLogined());
		ListView ranks = b.findViewById(R.id.mTotalRankList);
		waitFor(() -> ranks.getAdapter() != null);
		assertEquals(3, ranks.getAdapter().getCount());
		assertEquals("小词", text(ranks.getAdapter().getView(1, null, ranks), R.id.mMemberRankNameTxt));
		// This button opens the evaluation for competition 1 with its limit of 10.
		b.findViewById(R.id.mLoginBtn).performClick();
		Intent exam = started(b);
		assertEquals(OralEvaluateActivity.class.getName(), exam.getComponent().getClassName());
		assertEquals(1, exam.getIntExtra("CompetitionId", 0));
		assertEquals(10, exam.getIntExtra("LimitedNum", 0));
		AppTestSupport.settle();
	}

	@Test
	public void listSignUpDetailAboutAndHelpScreensShowTheirContent() {
		OralMatchListActivity list = Robolectric.buildActivity(OralMatchListActivity.class).setup().get();
		ListView lv = list.findViewById(R.id.mOralMatchesList);
		waitFor(() -> lv.getAdapter() != null);
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("助词英语口语大赛", text(row(lv, 0), R.id.mMatchBriefTxt));
		assertEquals("已有0人参加", text(row(lv, 1), R.id.mAttendedTxt));

		// Builds the sign-up detail screen directly from the two extras the list screen passes.
		Intent it = new Intent().putExtra("Url", "http://api.example/api/competition_res/contest1.png").putExtra("Detail", DETAIL_1);
		SignupDetailActivity detail = Robolectric.buildActivity(SignupDetailActivity.class, it).setup().get();
		assertEquals(DETAIL_1, text(detail, R.id.mExamDetail));
		waitFor(() -> posterWidth(detail.findViewById(R.id.mSpokenExamImage)) == 480);

		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
		assertTrue(text(about, R.id.mAboutUsContent).contains("煮词是一款轻量、好玩的英文单词应用"));
		assertTrue(text(about, R.id.mAboutUsContacts).contains("Email:contact@vendor.example"));

		HelpCreateTopicActivity help = Robolectric.buildActivity(HelpCreateTopicActivity.class).setup().get();
		ArrayList<View> found = new ArrayList<View>();
		// The help screen must show its first text exactly once, in a single view.
		help.getWindow().getDecorView().findViewsWithText(found, help.getString(R.string.help_create_topic_text1), View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		help.findViewById(R.id.mBackBtn).performClick();
		assertTrue(help.isFinishing());
	}

	private static ListView waitForList(Activity a) {
		// Polls until the list view exists and has an adapter, because both appear only after the
		// competitions load.
		waitFor(() -> {
			ListView lv = a.findViewById(R.id.mOralMatchesList);
			return lv != null && lv.getAdapter() != null;
		});
		return a.findViewById(R.id.mOralMatchesList);
	}

	/** The row as the list would show it. */
	private static View row(ListView list, int position) {
		ListAdapter adapter = list.getAdapter();
		// A null convertView makes the adapter build a new row each time, so every call binds the
		// current data.
		return adapter.getView(position, null, list);
	}

	private static Intent started(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The width of the served poster in the view's background, 0 while a placeholder shows or covers it. */
	private static int posterWidth(ImageView v) {
		Drawable d = v.getBackground();
		// Reads 0 while a foreground drawable is set or the background is not yet a bitmap, so
		// waits keep polling until the served poster is in place.
		return v.getDrawable() == null && d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	@Test
	public void signedOutAndOfflineTheShowDetailLinkDoesNotCrash() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no network and no sign-in, the link must start nothing and must not throw.
		shadowOf(cm).setActiveNetworkInfo(null);
		OralMatchActivity a = Robolectric.buildActivity(OralMatchActivity.class).setup().get();
		a.findViewById(R.id.mShowDetail).performClick();
		assertNull(started(a));
	}

	@Test
	public void aCompetitionTheJoinedStatusDoesNotNameShowsNotJoined() {
		AppTestSupport.signIn(RuntimeEnvironment.getApplication());
		Activity a = Robolectric.buildActivity(OralMatchListActivity.class).setup().get();
		ListView list = new ListView(a);
		List<CompetitionInfo> competitions = new ArrayList<CompetitionInfo>(Arrays.asList(competition(1)));
		OralMatchAdapter adapter = new OralMatchAdapter(a, list, competitions);
		// A one-element array gives the anonymous observer a flag it can set, which a local
		// boolean does not allow.
		final boolean[] statusIn = new boolean[1];
		adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				statusIn[0] = true;
			}
		});
		// onChanged signals that the joined status has come in and the adapter has been refreshed.
		waitFor(() -> statusIn[0]);
		// A competition listed after the status was asked for has no entry in it.
		competitions.add(competition(2));
		assertEquals("未参加", text(adapter.getView(1, null, list), R.id.mPersonalAttendedTxt));
	}

	private static CompetitionInfo competition(int id) {
		// Only the id and the title are set, just enough for the adapter to build a row.
		CompetitionInfo info = new CompetitionInfo();
		info.setCompetitionId(id);
		info.setTitle("比赛" + id);
		return info;
	}
}
