/*
 * Collects a contestant's details for one competition, sends them to a remote join endpoint, and
 * then opens the oral evaluation screen. onCreate builds the views, and extractItems reads the
 * competition id, the limit and an ordered map of requested fields from the launching intent,
 * showing only the matching input rows. When the login button is pressed, isValid checks each
 * visible row. If every row passes and the agreement box is ticked, commitUserInfo sends a GET
 * request on a worker thread while the activity starts OralEvaluateActivity at once. The worker's
 * outcome reaches mHandler, which sets the application's oral login flag and, on success, stores
 * it in preferences.
 */
package com.lanvatia.zhuci;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.lanvatia.zhuci.helper.SerializableMap;
import com.lanvatia.zhuci.helper.Util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends NoTitleActivity {
	private final String TAG = RegisterActivity.class.getSimpleName();
	
	private EditText mEditName;
	private EditText mEditAge;
	private EditText mPhoneNumber;
	private EditText mEmail;
	private EditText mEditSchool;
	private EditText mEditAddress;
	private LinearLayout mEditNameLl, mSexAgeLl, mEditPhoneNumberLl, mEmailLl, mEditSchoolLl, mEditAddressLl;
	private ImageView mBackImg, mAcceptSelected;
	private TextView mUserAgreement;
	
	private RadioGroup mSexRadioGroup;
	private RadioButton radioMale, radioFemale;
	private Button mLoginBtn;
	private UserInfo mUserInfo;
	
	/**
	 * Starts at -1 but is always overwritten in extractItems; Bundle.getInt yields 0 when the key
	 * is absent.
	 */
	private int mCompetitionId = -1;
	private int mLimitedNum;

	private final int COMMIT_OK = 1;
	private final int COMMIT_FAILED = 0;

	/**
	 * Built during construction on the main thread, so the worker's results are handled on the UI
	 * thread, where toasts and view work are allowed.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case COMMIT_FAILED:
					// A failure only clears the in-memory flag; the preferences file is written
					// only on success.
					ZhuciApplication.getInstance().setOralLogined(false);
					Util.showToast(RegisterActivity.this, R.string.commit_failed);
					break;
				case COMMIT_OK:
					ZhuciApplication.getInstance().setOralLogined(true);
					writeLoginedConfig(true);
					Util.showToast(RegisterActivity.this, R.string.commit_ok);
					break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		initViews();
		// Must run after initViews because it sets hints and visibility on the views found there;
		// mUserInfo is read only later, when a commit starts.
		extractItems();
		mUserInfo = Util.getUserInfo(this);
	}

	@SuppressWarnings("unchecked")
	private void extractItems() {
		// The field map arrives as a SerializableMap wrapping a LinkedHashMap; keys outside the
		// seven handled names are ignored, and each value becomes the field's hint text.
		Bundle b = getIntent().getExtras();
		mCompetitionId = b.getInt("CompetitionId");
		mLimitedNum = b.getInt("LimitedNum");
		SerializableMap map = (SerializableMap) b.getSerializable("Items");
		LinkedHashMap<String, String> mLinkedMap = (LinkedHashMap<String, String>) map.getMap();
		Set<Map.Entry<String, String>> entries = mLinkedMap.entrySet();
		Iterator<Map.Entry<String, String>> iterator = entries.iterator();
		while(iterator.hasNext()) {
			Map.Entry<String, String> entry = iterator.next();
			String key = entry.getKey();
			if(key.equals("name")) {
				mEditName.setHint(entry.getValue());
				mEditNameLl.setVisibility(View.VISIBLE);
			}else if(key.equals("sex")) {
				// "sex" and "age" share the mSexAgeLl row, so either key shows that row, but each
				// one reveals only its own control inside it.
				mSexAgeLl.setVisibility(View.VISIBLE);
				mSexRadioGroup.setVisibility(View.VISIBLE);
			}else if(key.equals("school")) {
				mEditSchool.setHint(entry.getValue());
				mEditSchoolLl.setVisibility(View.VISIBLE);
			}else if(key.equals("telephone")) {
				mPhoneNumber.setHint(entry.getValue());
				mEditPhoneNumberLl.setVisibility(View.VISIBLE);
			}else if(key.equals("address")) {
				mEditAddress.setHint(entry.getValue());
				mEditAddressLl.setVisibility(View.VISIBLE);
			}else if(key.equals("age")) {
				mEditAge.setHint(entry.getValue());
				mSexAgeLl.setVisibility(View.VISIBLE);
				// Age visibility is tracked on mEditAge itself rather than on the shared row,
				// which is why isValid tests mEditAge.getVisibility().
				mEditAge.setVisibility(View.VISIBLE);
			}else if(key.equals("email")) {
				mEmail.setHint(entry.getValue());
				mEmailLl.setVisibility(View.VISIBLE);
			}
		}
	}

	private void initViews() {
		mEditNameLl = (LinearLayout) findViewById(R.id.mEditNameLl);
		mSexAgeLl = (LinearLayout) findViewById(R.id.mSexAgeLl);
		mEditPhoneNumberLl = (LinearLayout) findViewById(R.id.mEditPhoneNumberLl);
		mEmailLl = (LinearLayout) findViewById(R.id.mEmailLl);
		mEditSchoolLl = (LinearLayout) findViewById(R.id.mEditSchoolLl);
		mEditAddressLl = (LinearLayout) findViewById(R.id.mEditAddressLl);
		mBackImg = (ImageView) findViewById(R.id.ic_back_icon);
		mBackImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mAcceptSelected = (ImageView) findViewById(R.id.mAcceptSelected);
		mAcceptSelected.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The checkbox keeps its state in the view tag as "selected" or "unselected",
				// swapping the image to match; isValid reads the same tag.
				Log.i("MyTag", " tag = " + mAcceptSelected.getTag());
				if (mAcceptSelected.getTag().equals("selected")) {
					mAcceptSelected.setTag("unselected");
					mAcceptSelected.setImageResource(R.drawable.check_box);
				} else if (mAcceptSelected.getTag().equals("unselected")) {
					mAcceptSelected.setTag("selected");
					mAcceptSelected.setImageResource(R.drawable.check_box_active);
				}
			}
		});
		mUserAgreement = (TextView) findViewById(R.id.mUserAgreement);
		mEditName = (EditText) findViewById(R.id.mEditName);
		mPhoneNumber = (EditText) findViewById(R.id.mPhoneNumber);
		mEmail = (EditText) findViewById(R.id.mEmail);
		mEditAge = (EditText) findViewById(R.id.mEditAge);
		mEditSchool = (EditText) findViewById(R.id.mEditSchool);
		mEditAddress = (EditText) findViewById(R.id.mEditAddress);
		mSexRadioGroup = (RadioGroup) findViewById(R.id.mSexRadioGroup);
		mSexRadioGroup.setOnCheckedChangeListener(mOnRadioCheckedListener);

		radioMale = (RadioButton) findViewById(R.id.radioMale);
		radioFemale = (RadioButton) findViewById(R.id.radioFemale);

		mLoginBtn = (Button) findViewById(R.id.mLoginBtn);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// commitUserInfo returns at once, so the evaluation screen opens whether or not
				// the upload succeeds, and also when the network check fails.
				if(isValid()) {
					commitUserInfo();
					Intent it = new Intent();
					it.putExtra("LimitedNum", mLimitedNum);
					it.putExtra("CompetitionId", mCompetitionId);
					it.setClass(RegisterActivity.this, OralEvaluateActivity.class);
					startActivity(it);
				}
				
	            
			}
		});

	}
	
	/**
	 * Clears every key in the "OralConfig" file before writing, so afterwards it holds only
	 * "Login"; commit writes synchronously.
	 */
	private void writeLoginedConfig(boolean isLogin) {
        SharedPreferences pre = getSharedPreferences("OralConfig", MODE_PRIVATE);
        SharedPreferences.Editor edit = pre.edit();
        edit.clear();
        edit.putBoolean("Login", isLogin);
        edit.commit();
    }

	/**
	 * Only shows a toast; the sex value actually sent is read from radioMale at submit time.
	 */
	private RadioGroup.OnCheckedChangeListener mOnRadioCheckedListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			 if (checkedId == radioMale.getId()) 
			  {
			   Toast.makeText(RegisterActivity.this, "Male", Toast.LENGTH_LONG).show();
			  }
			 else if (checkedId == radioFemale.getId()) 
			  {
			   Toast.makeText(RegisterActivity.this, "Female", Toast.LENGTH_LONG).show();
			  }

		}
	};

	private void commitUserInfo() {
		if (!Util.isNetworkAvailable(this)) {
			Util.showToast(this, R.string.no_network_available);
		} else {
			Thread mThread = new Thread(new Runnable() {

				@Override
				public void run() {
					String result = null;
					StringBuilder sb = new StringBuilder();
					// The base query always carries the access token, the open id and the
					// competition id. Optional fields are added only when non-empty, typed text URL-encoded.
					sb.append("https://service.example/api/Competition/joinCompetition").append("?accessToken=").append(mUserInfo.getAccessToken())
							.append("&openId=").append(mUserInfo.getOpenId()).append("&competition_id=").append(mCompetitionId);
					
					// The emptiness test runs before trimming, but isValid has already rejected a
					// blank visible name; for "  abc " the query gets "&name=abc", encoded.
					String name = mEditName.getText().toString();
					if(!TextUtils.isEmpty(name)) {
						sb.append("&name=").append(HttpUtil.encodeComponent(name.trim()));
					}
					String email = mEmail.getText().toString();
					if(!TextUtils.isEmpty(email)) {
						sb.append("&email=").append(HttpUtil.encodeComponent(email.trim()));
					}
					String telephone = mPhoneNumber.getText().toString();
					if (!TextUtils.isEmpty(telephone)) {
						sb.append("&telephone=").append(HttpUtil.encodeComponent(telephone.trim()));
					}
					String age = mEditAge.getText().toString().trim();
					if(!TextUtils.isEmpty(age)) {
						// When the field is visible, isValid has already required a number from 1
						// to 100, so "18" becomes "&age=18".
						sb.append("&age=").append(Integer.parseInt(age));
					}
					// Sex is always sent: 0 when male is checked, and 1 otherwise, including when
					// neither button is checked or the sex row is hidden.
					sb.append("&sex=").append(radioMale.isChecked() ? 0 : 1);
					String school = mEditSchool.getText().toString().trim();
					if(!TextUtils.isEmpty(school)) {
						sb.append("&school=").append(HttpUtil.encodeComponent(school));
					}
					String address = mEditAddress.getText().toString().trim();
					if(!TextUtils.isEmpty(address)) {
						sb.append("&address=").append(HttpUtil.encodeComponent(address));
					}
					
					// A blocking network call, which is why this whole body runs on the worker
					// thread rather than the UI thread.
					result = HttpUtil.sendGetRequest(sb.toString());
					Log.i(TAG, "commitUserInfo()-->result = " + result);
					// An empty reply or a missing "status" posts nothing. A "status" of true posts
					// COMMIT_OK, and false or a reply that is not JSON posts COMMIT_FAILED.
					if (!TextUtils.isEmpty(result)) {
						try {
							JSONObject object = new JSONObject(result);
							Log.i(TAG, "commitUserInfo()-->result = " + result);
							if (!object.isNull("status")) {
								mHandler.sendEmptyMessage(object.getBoolean("status") ? COMMIT_OK : COMMIT_FAILED);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(COMMIT_FAILED);
						}
					}
				}
			});
			mThread.start();
		}
	}
	
	/**
	 * Makes the field focusable again and moves focus into it, so the user lands on the field that
	 * failed.
	 */
	private void reGetFocus(EditText edit) {
		edit.setFocusable(true);
		edit.setFocusableInTouchMode(true);
		edit.requestFocus();
	}
	
	/**
	 * Checks run in a fixed order (name, age, phone, email, school, address, agreement); the first
	 * failure shows one toast and returns false, and rows that are not visible are skipped.
	 */
	private boolean isValid() {
		boolean valid = false;
		if(mEditNameLl.getVisibility() == View.VISIBLE) {
			String name = mEditName.getText().toString().trim();
			if(TextUtils.isEmpty(name)) {
				Util.showToast(this, R.string.input_name_alert);
				reGetFocus(mEditName);
				return valid;
			}
		}
		if(mEditAge.getVisibility() == View.VISIBLE) {
			String age = mEditAge.getText().toString().trim();
			if(TextUtils.isEmpty(age)) {
				Util.showToast(this, R.string.input_age_alert);
				reGetFocus(mEditAge);
				return valid;
			}else {
				 // The range is inclusive: "1" and "100" pass, while "0" or "120" fail, and the
				 // cursor is then moved to the end of the text.
				 int ageInt = Integer.parseInt(age);
				 if(ageInt < 1 || ageInt > 100) {
						Util.showToast(this, R.string.input_age_error);
						reGetFocus(mEditAge);
						mEditAge.setSelection(age.length());
						return valid;
				 }
			 }
		}
		
		if(mEditPhoneNumberLl.getVisibility() == View.VISIBLE) {
			String phoneNumber = mPhoneNumber.getText().toString().trim();
			if(TextUtils.isEmpty(phoneNumber)) {
				Util.showToast(this, R.string.input_phone_number_alert);
				reGetFocus(mPhoneNumber);
				return valid;
			}else if(!Util.isNumber(phoneNumber)) {
				Util.showToast(this, R.string.invalid_phone_number_alert);
				return valid;
			}else if(phoneNumber.length() != 11) {
				Util.showToast(this, R.string.invalid_length_phone_number_alert);
				return valid;
			}
		}
		if(mEmailLl.getVisibility() == View.VISIBLE) {
			String email = mEmail.getText().toString().trim();
			
			if(TextUtils.isEmpty(email)) {
				Util.showToast(this, R.string.input_email_alert);
				reGetFocus(mEmail);
				return valid;
			}else if(!Util.isEmail(email)) {
				Util.showToast(this, R.string.invalid_email_alert);
				return valid;
			}
		}
		if(mEditSchoolLl.getVisibility() == View.VISIBLE) {
			String school = mEditSchool.getText().toString().trim();
			if(TextUtils.isEmpty(school)) {
				Util.showToast(this, R.string.input_school_alert);
				reGetFocus(mEditSchool);
				return valid;
			}
		}
		
		if(mEditAddressLl.getVisibility() == View.VISIBLE) {
			String address = mEditAddress.getText().toString().trim();
			if(TextUtils.isEmpty(address)) {
				Util.showToast(this, R.string.input_address_alert);
				reGetFocus(mEditAddress);
				return valid;
			}
		}
		
		// Checked last, so even with every field valid, an unticked agreement box shows a toast
		// and leaves valid false.
		if(mAcceptSelected.getTag().equals("unselected")) {
			Util.showToast(this, R.string.user_agreement_alert);
		}else {
			valid = true;
		}
        return valid;
    }
}
