/*
 * Signs users in and out through the Umeng social service. Sign-in is a chain of two callbacks:
 * doOauthVerify must yield a uid, then getPlatformInfo must answer 200. The user is then built
 * from both results and saved through Util, and the id is set on ZhuciApplication. Any failure
 * along the way ends in loginFailed. Sign-out resolves which platforms to clear and issues one
 * deleteOauth per platform. The calls share one counting listener, so the outcome is reported
 * once, after the last reply.
 */
package com.lanvatia.zhuci.thirdparty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.ThirdPartLoginActivity;
import com.lanvatia.zhuci.ZhuciApplication;
import com.lanvatia.zhuci.data.UserInfo;
import com.lanvatia.zhuci.helper.Util;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.util.Map;

/**
 * Sign-in and sign-out through the Umeng social service. A sign-in authorises the platform, reads
 * the user's info from it and stores the user (Util, ZhuciApplication). A sign-out removes the
 * authorisation and sends the USERLOGINOUT broadcast, on which the settings screen clears the
 * stored user.
 */
public class LoginManager {

	private static final String TAG = "LoginManager";
	public static final String ACTION_USER_LOGINOUT = "com.lanvatia.zhuci.USERLOGINOUT";
	/**
	 * The platforms that loginOut clears when no platform is known, and the only types
	 * storedPlatform can match.
	 */
	private static final SHARE_MEDIA[] LOGIN_PLATFORMS = { SHARE_MEDIA.QQ, SHARE_MEDIA.SINA };

	public static void login(final Activity activity, SHARE_MEDIA platform) {
		final UMSocialService service = ThirdPartyUtil.createSocialService();
		service.doOauthVerify(activity, platform, new SocializeListeners.UMAuthListener() {
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}

			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// A null bundle or empty uid is a failure, because the uid becomes the stored user
				// id.
				if (value == null || TextUtils.isEmpty(value.getString("uid"))) {
					loginFailed(activity, "authorisation without a user id");
					return;
				}
				// The auth bundle travels along because openid, access_token and uid are read from
				// it, not from the info map.
				fetchUserInfo(activity, service, platform, value);
			}

			@Override
			public void onError(String error, SHARE_MEDIA platform) {
				loginFailed(activity, error);
			}

			@Override
			public void onCancel(SHARE_MEDIA platform) {
				loginFailed(activity, "cancelled");
			}
		});
	}

	private static void fetchUserInfo(final Activity activity, UMSocialService service,
			final SHARE_MEDIA platform, final Bundle auth) {
		service.getPlatformInfo(activity, platform, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Only status 200 with a non-null map is accepted; anything else ends the sign-in
				// with the generic error toast.
				if (status != 200 || info == null) {
					loginFailed(activity, "platform info status " + status);
					return;
				}
				UserInfo user = new UserInfo();
				// The type is the platform's toString; storedPlatform later compares against this
				// same string to find the platform at sign-out.
				user.setType(platform.toString());
				user.setOpenId(auth.getString("openid"));
				user.setAccessToken(auth.getString("access_token"));
				user.setUserId(auth.getString("uid"));
				// asString turns absent keys into "", so nickname and logo URL are never null.
				user.setNickName(asString(info.get("screen_name")));
				user.setLogoUrl(asString(info.get("profile_image_url")));
				Util.saveUserInfo(activity, user);
				ZhuciApplication.getInstance().setUserId(user.getUserId());
				Toast.makeText(activity, R.string.auth_success, Toast.LENGTH_SHORT).show();
				// Only the sign-in screen is closed with RESULT_OK; any other calling activity
				// stays open after the toast.
				if (activity instanceof ThirdPartLoginActivity) {
					activity.setResult(Activity.RESULT_OK);
					activity.finish();
				}
			}
		});
	}

	/**
	 * Removes the platform's authorisation (with no platform: the stored user's, or every sign-in
	 * platform's), then sends the sign-out broadcast.
	 */
	public static void loginOut(final Activity activity, SHARE_MEDIA platform) {
		if (platform == null) {
			platform = storedPlatform(activity);
		}
		// For example, a stored type matching SINA gives one deleteOauth call, while no stored
		// user or an unknown type gives two, one per LOGIN_PLATFORMS entry.
		final SHARE_MEDIA[] platforms = platform != null ? new SHARE_MEDIA[] { platform } : LOGIN_PLATFORMS;
		final UMSocialService service = ThirdPartyUtil.createSocialService();
		SocializeListeners.SocializeClientListener listener = new SocializeListeners.SocializeClientListener() {
			// One listener serves every deleteOauth call, so pending counts the replies still due
			// and failed records whether any of them went wrong.
			private int pending = platforms.length;
			private boolean failed = false;

			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(int status, SocializeEntity entity) {
				if (status != 200) {
					// Once set, failed stays true, so one bad reply spoils the whole sign-out.
					failed = true;
				}
				// With two platforms, the first reply takes pending from 2 to 1 and returns; the
				// second reaches 0 and reports.
				if (--pending > 0) {
					return;
				}
				if (failed) {
					// The logged status is the last reply's, which can be 200 when an earlier
					// reply failed.
					Log.e(TAG, "loginOut()-->deleteOauth status " + status);
					Toast.makeText(activity, R.string.loginout_err, Toast.LENGTH_SHORT).show();
				} else {
					// The sign-out broadcast goes out only when every deletion answered 200.
					activity.sendBroadcast(new Intent(ACTION_USER_LOGINOUT));
				}
			}
		};
		for (SHARE_MEDIA p : platforms) {
			service.deleteOauth(activity, p, listener);
		}
	}

	private static SHARE_MEDIA storedPlatform(Activity activity) {
		UserInfo user = Util.getUserInfo(activity);
		// With no stored user or type, it returns null and loginOut falls back to all sign-in
		// platforms.
		if (user == null || user.getType() == null) {
			return null;
		}
		for (SHARE_MEDIA p : LOGIN_PLATFORMS) {
			if (p.toString().equals(user.getType())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The reason goes only to the log; the user always sees the same login_err toast.
	 */
	private static void loginFailed(Activity activity, String reason) {
		Log.e(TAG, "login failed: " + reason);
		Toast.makeText(activity, R.string.login_err, Toast.LENGTH_SHORT).show();
	}

	private static String asString(Object value) {
		return value == null ? "" : value.toString();
	}
}
