/*
 * Drives the competition sign-up screen under Robolectric. Each test runs against a freshly
 * started backend with one user already signed in. Every test builds the screen through open,
 * which packs alternating key and label arguments into the ordered map the screen reads. It then
 * fills the fields with set, ticks the agreement box and taps the submit button. Results are read
 * from three places: the next started activity, the latest toast, and the backend's own contestant
 * endpoints queried over HTTP.
 */
package com.lanvatia.zhuci;

import static com.lanvatia.zhuci.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.SerializableMap;

import java.util.LinkedHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The sign-up form, opened as OralMatchActivity's Attend opens it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

	/**
	 * Base URL of the backend started in setUp; the HTTP checks append their API paths to it.
	 */
	private String server;

	@Before
	public void setUp() {
		// Runs before every test, so each one starts from a fresh backend and is signed in as the
		// same user, whose openId the first test looks up as 1001.
		server = AppTestSupport.startBackend();
		AppTestSupport.signIn(RuntimeEnvironment.getApplication());
	}

	/** The extras OralMatchActivity's Attend gives: the competition's fields as a LinkedHashMap. */
	private static RegisterActivity open(int competitionId, int limited, String... keysAndNames) {
		// Insertion order is kept, so the fields reach the screen in the order the arguments list
		// them.
		LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
		// Arguments alternate key and label, e.g. ("name", "姓名", "age", "年龄") gives two entries.
		// An odd count would index past the end on the last key.
		for (int i = 0; i < keysAndNames.length; i += 2) {
			fields.put(keysAndNames[i], keysAndNames[i + 1]);
		}
		// Wrapped so the map can travel as a single Serializable extra under "Items".
		SerializableMap items = new SerializableMap();
		items.setMap(fields);
		Intent it = new Intent().putExtra("CompetitionId", competitionId).putExtra("LimitedNum", limited)
				.putExtra("Items", items);
		// setup() takes the screen through create, start and resume, so its rows are laid out and
		// their visibility can be read at once.
		return Robolectric.buildActivity(RegisterActivity.class, it).setup().get();
	}

	@Test
	public void competitionFieldsOnlyAndValidFormJoinsAndOpensTheExam() {
		// Email and address are left out of the fields, so their rows must stay hidden while the
		// five given ones show.
		RegisterActivity a = open(1, 10, "name", "姓名", "sex", "性别", "age", "年龄", "school", "学校", "telephone", "电话");
		for (int id : new int[] {R.id.mEditNameLl, R.id.mSexAgeLl, R.id.mSexRadioGroup, R.id.mEditAge, R.id.mEditSchoolLl, R.id.mEditPhoneNumberLl}) {
			assertEquals(View.VISIBLE, a.findViewById(id).getVisibility());
		}
		assertEquals(View.GONE, a.findViewById(R.id.mEmailLl).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.mEditAddressLl).getVisibility());
		// The school hint is the label passed in the extras, not a fixed string.
		assertEquals("学校", ((EditText) a.findViewById(R.id.mEditSchool)).getHint().toString());

		set(a, R.id.mEditName, "李明");
		set(a, R.id.mEditAge, "12");
		((RadioButton) a.findViewById(R.id.radioFemale)).setChecked(true);
		set(a, R.id.mEditSchool, "实验小学");
		set(a, R.id.mPhoneNumber, "13800138000");
		// The agreement must be ticked before the tap; without it the form stops at the agreement
		// message, as the next test shows.
		a.findViewById(R.id.mAcceptSelected).performClick();
		a.findViewById(R.id.mLoginBtn).performClick();

		// The exam is started right away by the tap. The toast, the saved login flag and the
		// server state are checked only after waitFor, because the join finishes later.
		Intent exam = shadowOf(a).getNextStartedActivity();
		assertEquals(OralEvaluateActivity.class.getName(), exam.getComponent().getClassName());
		assertEquals(1, exam.getIntExtra("CompetitionId", 0));
		assertEquals(10, exam.getIntExtra("LimitedNum", 0));
		waitFor(() -> ZhuciApplication.getInstance().isOralLogined());
		assertEquals("报名成功", ShadowToast.getTextOfLatestToast());
		assertTrue(a.getSharedPreferences("OralConfig", Context.MODE_PRIVATE).getBoolean("Login", false));
		// Asks the backend directly whether contestant 1001 joined competition 1, and then whether
		// the typed name is in its list.
		String status = HttpUtil.sendGetRequest(server + "/api/Competition/joinedCompetitionStatus?openId=1001&competition_id=1");
		assertTrue(status, status.startsWith("{\"status\":true"));
		String list = HttpUtil.sendGetRequest(server + "/api/Competition/getContestantList?competition_id=1");
		assertTrue(list, list.contains("\"nickname\":\"李明\""));
	}

	@Test
	public void eachEmptyOrWrongFieldStopsWithItsMessage() {
		// All seven fields are given, so every check on the form runs in turn.
		RegisterActivity a = open(2, 5, "name", "姓名", "sex", "性别", "age", "年龄", "telephone", "电话",
				"email", "邮箱", "school", "学校", "address", "地址");
		// Field to fill (0 = none), its text, then the message the next tap on the button shows.
		Object[][] steps = {
				{0, "", R.string.input_name_alert},
				{R.id.mEditName, "李明", R.string.input_age_alert},
				{R.id.mEditAge, "0", R.string.input_age_error},
				{R.id.mEditAge, "101", R.string.input_age_error},
				{R.id.mEditAge, "100", R.string.input_phone_number_alert},
				{R.id.mEditAge, "1", R.string.input_phone_number_alert},
				{R.id.mPhoneNumber, "1380013800a", R.string.invalid_phone_number_alert},
				{R.id.mPhoneNumber, "1380013800", R.string.invalid_length_phone_number_alert},
				{R.id.mPhoneNumber, "13800138000", R.string.input_email_alert},
				{R.id.mEmail, "liming.example.com", R.string.invalid_email_alert},
				{R.id.mEmail, "liming@example.com", R.string.input_school_alert},
				{R.id.mEditSchool, "实验小学", R.string.input_address_alert},
				{R.id.mEditAddress, "北京市海淀区", R.string.user_agreement_alert},
		};
		// Each step fills at most one field and keeps the earlier ones, so a tap moves on to the
		// next message only once the current field passes. Age "0" and "101" fail the range check,
		// while "100" and "1" pass it. A phone number of 10 digits fails on length, and one with a
		// letter fails before that.
		for (Object[] step : steps) {
			if ((Integer) step[0] != 0) {
				set(a, (Integer) step[0], (String) step[1]);
			}
			// Cleared so a toast left from the previous step cannot satisfy this step's assertion.
			ShadowToast.reset();
			a.findViewById(R.id.mLoginBtn).performClick();
			// The step's text serves as the failure message, to show which step broke.
			assertEquals(step[1].toString(), a.getString((Integer) step[2]), ShadowToast.getTextOfLatestToast());
			// No failing tap may start the exam.
			assertNull(shadowOf(a).getNextStartedActivity());
		}
		// With every field valid, only the unticked agreement held the form back, so this tap
		// starts the exam.
		a.findViewById(R.id.mAcceptSelected).performClick();
		a.findViewById(R.id.mLoginBtn).performClick();
		assertEquals(OralEvaluateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Waits until the asynchronous join has completed before the test returns.
		waitFor(() -> ZhuciApplication.getInstance().isOralLogined());
	}

	private static void set(RegisterActivity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void aNameWithSpacesAndAnAmpersandReachesTheServerWhole() {
		// Only the name field is asked for, so a name alone is enough to join.
		RegisterActivity a = open(2, 5, "name", "姓名");
		set(a, R.id.mEditName, "Tom & Jerry=1");
		a.findViewById(R.id.mAcceptSelected).performClick();
		a.findViewById(R.id.mLoginBtn).performClick();
		waitFor(() -> ZhuciApplication.getInstance().isOralLogined());
		String list = HttpUtil.sendGetRequest(server + "/api/Competition/getContestantList?competition_id=2");
		assertTrue(list, list.contains("\"nickname\":\"Tom & Jerry=1\""));
	}
}
