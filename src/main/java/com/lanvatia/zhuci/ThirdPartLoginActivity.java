/*
 * Offers QQ and Weibo sign-in: the two buttons pass this activity and a SHARE_MEDIA platform to
 * LoginManager, which runs the rest of the flow, while the close button only finishes.
 */
package com.lanvatia.zhuci;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lanvatia.zhuci.thirdparty.LoginManager;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * The sign-in panel: QQ or Weibo. LoginManager finishes this screen with RESULT_OK once the user
 * is signed in; the close button leaves without signing in.
 */
public class ThirdPartLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.third_party_login);
		findViewById(R.id.qq_login).setOnClickListener(mOnClickListener);
		findViewById(R.id.weibo_login).setOnClickListener(mOnClickListener);
		findViewById(R.id.third_party_login_close).setOnClickListener(mOnClickListener);
	}

	/**
	 * Instance field initialised at construction, so it already exists when onCreate attaches it
	 * to the three buttons.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.qq_login:
					LoginManager.login(ThirdPartLoginActivity.this, SHARE_MEDIA.QQ);
					break;
				case R.id.weibo_login:
					LoginManager.login(ThirdPartLoginActivity.this, SHARE_MEDIA.SINA);
					break;
				case R.id.third_party_login_close:
					// No result is set here, so the caller receives RESULT_CANCELED.
					finish();
					break;
			}
		}
	};
}
