package com.umeng.socialize.controller.listener;

import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import java.util.Map;

/**
 * Stand-in for Umeng's listener holder: the callbacks of the social service (share, sign-in,
 * platform info, sign-out). Status codes: 200 done, -101 not authorised.
 */
public class SocializeListeners {

	public interface SnsPostListener {
		void onStart();

		void onComplete(SHARE_MEDIA platform, int eCode, SocializeEntity entity);
	}

	/** Sign-in: value holds "uid", "openid", "access_token" and "expires_in". */
	public interface UMAuthListener {
		void onStart(SHARE_MEDIA platform);

		void onComplete(Bundle value, SHARE_MEDIA platform);

		void onError(String error, SHARE_MEDIA platform);

		void onCancel(SHARE_MEDIA platform);
	}

	/** Platform info: "uid", "screen_name" and "profile_image_url" (absent: no avatar). */
	public interface UMDataListener {
		void onStart();

		void onComplete(int status, Map<String, Object> info);
	}

	/** Sign-out. */
	public interface SocializeClientListener {
		void onStart();

		void onComplete(int status, SocializeEntity entity);
	}
}
