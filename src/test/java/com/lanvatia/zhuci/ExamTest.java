/*
 * Robolectric tests against a BackendServer started in setUp, with user 1001 signed in. They drive
 * OralEvaluateActivity: question pages, the 5-minute countdown, scoring a recorded answer, exit
 * and hand-in. They also drive ExamScoreActivity: posting the total, the failed and retry views,
 * rank text and icons, try again, and sharing through the popup. Time is advanced with idleFor on
 * the main looper, and asynchronous work is awaited with AppTestSupport.waitFor. Sharing is
 * checked through the log line under the UMSocialService tag.
 */
package com.lanvatia.zhuci;

import static com.lanvatia.zhuci.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanvatia.zhuci.data.OralExamQuestionAdapter;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.widget.OralEvaluteItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The exam and its score screen, with the rules of the score screen. */
@RunWith(RobolectricTestRunner.class)
public class ExamTest {

	private String server;
	/**
	 * A per-test WAV file, deleted in tearDown.
	 */
	private File mic;

	@Before
	public void setUp() {
		server = AppTestSupport.startBackend();
		AppTestSupport.signIn(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// Restores the sample microphone, because one test points the property at its own file.
		AppTestSupport.useMicrophone(true);
		if (mic != null) {
			mic.delete();
		}
	}

	@Test
	public void examQuestionsCountdownScoredAnswerExitAndFinish() throws IOException {
		Robolectric.buildActivity(ZhuciMainActivity.class).setup();
		// The main activity is set up so the speech engine starts; the test goes on once the
		// status reads 0.
		waitFor(() -> ZhuciMainActivity.getEngineStatus() == 0);
		// A microphone that is voiced in 85 of its 100 frames: the engine stand-in hears 85 of 100.
		mic = voicedWav(85, 100);
		// Set after the engine is ready, for the recording below.
		System.setProperty("aiengine.mic", mic.getAbsolutePath());

		Intent it = new Intent().putExtra("CompetitionId", 1).putExtra("LimitedNum", 10);
		OralEvaluateActivity a = Robolectric.buildActivity(OralEvaluateActivity.class, it).setup().get();
		ViewPager pager = a.findViewById(R.id.mOralViewPager);
		// The adapter is set asynchronously, once the questions have arrived.
		waitFor(() -> pager.getAdapter() != null);
		OralExamQuestionAdapter questions = (OralExamQuestionAdapter) pager.getAdapter();
		assertEquals(6, questions.getCount());
		assertEquals("05:00", text(a, R.id.mDurationTime));
		// Two seconds of clock; depending on how ticks line up, the display shows 04:58 or 04:59.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(text(a, R.id.mDurationTime).matches("04:5[89]"));
		// The word questions come first; positions 3 and 5 below hold a sentence and a paragraph.
		assertQuestion(questions.getCurrentItem(0), "apple", "单词部分，每题10分");

		// The answer to the 10-point word is scored 85 and converted to 8.5, rounded half up to 9.
		OralEvaluteItem word = questions.getCurrentItem(0);
		TextView score = word.findViewById(R.id.oral_valute_score_tv);
		word.findViewById(R.id.oral_record_voice_progressbar).performClick();
		waitFor(() -> {
			// Advancing 100ms per round lets the recording's timed callbacks run while waiting for
			// the score.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return score.getVisibility() == View.VISIBLE;
		});
		// 85 of 100 times the 10 points gives 8.5, shown as 9.
		assertEquals("9", score.getText().toString());
		Intent converted = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals("com.lanvatia.zhuci.ORALCONVERTEDSCORES", converted.getAction());
		assertEquals(0, converted.getIntExtra("Position", -1));
		assertEquals(9, converted.getIntExtra("Score", -1));

		// Exit asks first; "no" stays in the exam.
		Button exit = a.findViewById(R.id.mExitBtn);
		exit.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.exit_alert), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(a.isFinishing());

		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertQuestion(questions.getCurrentItem(3), "An apple a day keeps the doctor away.", "句子部分，每题15分");
		assertEquals("退出", exit.getText().toString());
		pager.setCurrentItem(5);
		shadowOf(Looper.getMainLooper()).idle();
		assertQuestion(questions.getCurrentItem(5), "Hello! My name is Amy.", "段落部分，每题40分");
		assertEquals("交卷", exit.getText().toString());
		exit.performClick();
		Intent done = shadowOf(a).getNextStartedActivity();
		assertEquals(ExamScoreActivity.class.getName(), done.getComponent().getClassName());
		// The total is 9 because only the first question was answered.
		assertEquals(9, done.getIntExtra("TotalScores", -1));
		assertEquals(1, done.getIntExtra("CompetitionId", -1));
		assertEquals(10, done.getIntExtra("LimitedNum", -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void countdownWarnsThreeMinutesBeforeTheEndAndTimeUpFinishes() {
		Intent it = new Intent().putExtra("CompetitionId", 1).putExtra("LimitedNum", 10);
		OralEvaluateActivity a = Robolectric.buildActivity(OralEvaluateActivity.class, it).setup().get();
		waitFor(() -> ((ViewPager) a.findViewById(R.id.mOralViewPager)).getAdapter() != null);
		// Half-second steps through the 5 minutes: the warning shows from 03:00 on, and the exam
		// ends by itself only at 00:00.
		for (int step = 0; step < 700 && !a.isFinishing(); step++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			String shown = text(a, R.id.mDurationTime);
			// Zero-padded mm:ss strings compare like times, so "03:00" and below means three
			// minutes or less. Before that the latest toast must be null.
			assertEquals(shown, shown.compareTo("03:00") <= 0 ? a.getString(R.string.remain_deadline) : null,
					ShadowToast.getTextOfLatestToast());
			// Finishing must coincide exactly with the display reaching 00:00.
			assertEquals(shown, shown.equals("00:00"), a.isFinishing());
		}
		Intent done = shadowOf(a).getNextStartedActivity();
		assertEquals(ExamScoreActivity.class.getName(), done.getComponent().getClassName());
		// 0, because nothing was answered.
		assertEquals(0, done.getIntExtra("TotalScores", -1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void scorePostedRankShownSharedRetriedAndTryAgain() throws IOException {
		// User 1001 never joined: the post fails and the failed view shows.
		ExamScoreActivity a = openScore(1, 70, 10);
		// The failed view's button appearing means the first post has been answered.
		waitFor(() -> a.findViewById(R.id.mCommitAgain) != null);

		// Joined meanwhile with a best of 50 (3rd behind Lily 88 and Tom 64): commit again posts 70.
		join(50);
		a.findViewById(R.id.mCommitAgain).performClick();
		waitFor(() -> a.findViewById(R.id.TotalRankNum) != null);
		// 70 passes Tom's 64 but not Lily's 88, so user 1001 moves from 3rd to 2nd, a change of
		// +1.
		assertEquals("当前总排名：第2名", text(a, R.id.TotalRankNum));
		assertEquals("70", text(a, R.id.mExamScoreDetail));
		assertEquals("排名变化：+1", text(a, R.id.mCompareRankNum));
		assertEquals(R.drawable.result_improve, drawableId(a, R.id.mScoreLabel));
		assertEquals(R.drawable.rank_improve, drawableId(a, R.id.mCompareRank));
		assertEquals("炫耀一下", text(a, R.id.mShareScore));
		// The backend itself must now hold score 70 and rank 2.
		String info = HttpUtil.sendGetRequest(server + "/api/Competition/getContestantInfo?openId=1001&competition_id=1");
		assertTrue(info, info.contains("\"score\":70") && info.contains("\"rank\":2"));

		// Rank 2 is within the limit of 10, so the in-rank text is shared.
		assertEquals(a.getString(R.string.oral_share_in_rank), share(a));
		// This toast appears only when the share listener got code 200.
		assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

		a.findViewById(R.id.mTryAgain).performClick();
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals(OralEvaluateActivity.class.getName(), again.getComponent().getClassName());
		assertEquals(1, again.getIntExtra("CompetitionId", -1));
		assertEquals(10, again.getIntExtra("LimitedNum", -1));
		assertTrue(a.isFinishing());

		// Try again on the evaluating view, before the reply (a server that never answers), restarts
		// the same exam too.
		ServerSocket silent = new ServerSocket(0);
		System.setProperty("zhuci.server", "http://127.0.0.1:" + silent.getLocalPort());
		ExamScoreActivity evaluating = openScore(1, 40, 10);
		evaluating.findViewById(R.id.mEvalutingTryAgain).performClick();
		// Closed only after the click, so the request is still pending when try again is tapped.
		silent.close();
		Intent restarted = shadowOf(evaluating).getNextStartedActivity();
		assertEquals(OralEvaluateActivity.class.getName(), restarted.getComponent().getClassName());
		assertEquals(10, restarted.getIntExtra("LimitedNum", -1));
		assertTrue(evaluating.isFinishing());
		// Lets the pending request end before the next test replaces the backend.
		AppTestSupport.settle();
	}

	@Test
	public void shareTextInRankUpToTheLimitAndComeOnWithoutARecord() {
		// After this, opening the score screen with 70 records 70 as the best.
		join(50);
		// Rank 2 with 2 going through is in rank.
		ExamScoreActivity inRank = openScore(1, 70, 2);
		waitFor(() -> inRank.findViewById(R.id.TotalRankNum) != null);
		assertEquals(inRank.getString(R.string.oral_share_in_rank), share(inRank));

		// 60 does not beat the best of 70: no record, the rank stays 2, which is out of rank for 1.
		ExamScoreActivity outOfRank = openScore(1, 60, 1);
		waitFor(() -> outOfRank.findViewById(R.id.TotalRankNum) != null);
		assertEquals("当前总排名：第2名", text(outOfRank, R.id.TotalRankNum));
		assertEquals("排名变化：0", text(outOfRank, R.id.mCompareRankNum));
		assertEquals(R.drawable.result_come_on, drawableId(outOfRank, R.id.mScoreLabel));
		// A change of 0 still shows the improve icon.
		assertEquals(R.drawable.rank_improve, drawableId(outOfRank, R.id.mCompareRank));
		assertEquals("分享成绩", text(outOfRank, R.id.mShareScore));
		assertEquals(outOfRank.getString(R.string.oral_share_out_rank), share(outOfRank));
	}

	private void join(int bestScore) {
		// Joins user 1001 and sets a best score through the backend's API; the replies are
		// ignored.
		HttpUtil.sendGetRequest(server + "/api/Competition/joinCompetition?openId=1001&accessToken=token-1001&competition_id=1&name=小词");
		HttpUtil.sendGetRequest(server + "/api/Competition/updateContestantScore?openId=1001&competition_id=1&score=" + bestScore);
	}

	/** The extras OralEvaluateActivity gives when the exam ends. */
	private static ExamScoreActivity openScore(int competitionId, int total, int limited) {
		Intent it = new Intent().putExtra("CompetitionId", competitionId).putExtra("TotalScores", total)
				.putExtra("LimitedNum", limited);
		return Robolectric.buildActivity(ExamScoreActivity.class, it).setup().get();
	}

	/** Share, then the first of the popup's three targets; returns the text the stand-in posted. */
	private static String share(ExamScoreActivity a) {
		return share(a.findViewById(R.id.mShareScore));
	}

	/** The same through any share button that opens the platform popup. */
	static String share(View shareButton) {
		Context a = shareButton.getContext();
		// The log is cleared, so exactly one share line from this click is expected.
		ShadowLog.reset();
		shareButton.performClick();
		// The application shadow tracks the most recent popup shown.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		GridView grid = popup.getContentView().findViewById(R.id.share_gridview);
		Adapter targets = grid.getAdapter();
		assertEquals(3, targets.getCount());
		View sina = targets.getView(0, null, grid);
		assertEquals(a.getString(R.string.umeng_socialize_text_sina_key), text(sina, R.id.share_txt));
		assertEquals(a.getString(R.string.umeng_socialize_text_qq_zone_key), text(targets.getView(2, null, grid), R.id.share_txt));
		// Position 0 is SINA in shareFromPopup, which matches the log prefix checked below.
		grid.performItemClick(sina, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// The popup is dismissed only on a share code of 200.
		assertFalse(popup.isShowing());
		List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("UMSocialService");
		assertEquals(1, shared.size());
		assertTrue(shared.get(0).msg.startsWith("shared to SINA: "));
		return shared.get(0).msg.substring("shared to SINA: ".length());
	}

	private static void assertQuestion(OralEvaluteItem item, String contentStart, String points) {
		assertTrue(text(item, R.id.mEvaluateContent).startsWith(contentStart));
		assertEquals(points, text(item, R.id.mCategoryScore));
	}

	private static int drawableId(Activity a, int id) {
		// Returns the resource id the drawable was created from, for comparison with R.drawable
		// ids.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** 16 kHz mono 16-bit WAV of 20 ms frames, the first `voiced` of them loud, the rest silent. */
	private static File voicedWav(int voiced, int frames) throws IOException {
		// At 16 kHz a 20ms frame is 320 samples; 100 frames give 32000 samples, or 64000 bytes of
		// data.
		int samples = frames * 320;
		byte[] wav = new byte[44 + samples * 2];
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		// The header holds the RIFF size (36 plus the data length), a 16-byte fmt chunk for PCM
		// mono at 16000 Hz, a byte rate of 32000 (16000 samples of 2 bytes), a block align of 2
		// and 16 bits per sample, then the data chunk length.
		b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVE".getBytes()).put("fmt ".getBytes())
				.putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
		for (int i = 0; i < samples; i++) {
			// Voiced samples alternate between +8000 and -8000; the rest are 0.
			b.putShort((short) (i < voiced * 320 ? (i % 2 == 0 ? 8000 : -8000) : 0));
		}
		File f = File.createTempFile("mic", ".wav");
		FileOutputStream out = new FileOutputStream(f);
		try {
			out.write(wav);
		} finally {
			out.close();
		}
		return f;
	}

	@Test
	public void homeAndBackDuringTheExamKeepsTheCountdownGoingToTheEnd() {
		Intent it = new Intent().putExtra("CompetitionId", 1).putExtra("LimitedNum", 10);
		ActivityController<OralEvaluateActivity> c = Robolectric.buildActivity(OralEvaluateActivity.class, it).setup();
		OralEvaluateActivity a = c.get();
		waitFor(() -> ((ViewPager) a.findViewById(R.id.mOralViewPager)).getAdapter() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		// Home, then back to the exam: the countdown goes on and time-up still hands in.
		c.pause().stop().restart().start().resume();
		// Starting from 10 seconds in, five more minutes pass the end of the exam.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals("00:00", text(a, R.id.mDurationTime));
		assertTrue(a.isFinishing());
		assertEquals(ExamScoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backingOutWhileTheQuestionsDownloadDoesNotCrash() throws InterruptedException {
		Intent it = new Intent().putExtra("CompetitionId", 1).putExtra("LimitedNum", 10);
		// Only created, so the activity is never started or resumed.
		ActivityController<OralEvaluateActivity> c = Robolectric.buildActivity(OralEvaluateActivity.class, it).create();
		// The questions have arrived and wait on the main thread as the user backs out.
		for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		// Destroyed before the posted result runs; the idle then delivers it to the destroyed
		// activity, and the test passes if nothing throws.
		c.destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scorePostWithoutNetworkShowsFailedViewWithCommitAgain() {
		// No server answers: the post gets an empty reply.
		System.setProperty("zhuci.server", "http://127.0.0.1:1");
		ExamScoreActivity a = openScore(1, 70, 10);
		waitFor(() -> a.findViewById(R.id.mCommitAgain) != null);
		// The server is pointed back before commit again, so the retry reaches the backend.
		System.setProperty("zhuci.server", server);
		join(50);
		a.findViewById(R.id.mCommitAgain).performClick();
		waitFor(() -> a.findViewById(R.id.TotalRankNum) != null);
		assertEquals("当前总排名：第2名", text(a, R.id.TotalRankNum));
	}
}
