package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Stand-in for Umeng's social service: sign-in with a platform, its user's info, sign-out, and
 * sharing a text to a platform. Get it from UMServiceFactory.
 */
public interface UMSocialService {

	SocializeConfig getConfig();

	void setShareContent(SHARE_MEDIA platform, String content);

	void directShare(Context context, SHARE_MEDIA platform,
			SocializeListeners.SnsPostListener listener);

	void doOauthVerify(Context context, SHARE_MEDIA platform,
			SocializeListeners.UMAuthListener listener);

	void getPlatformInfo(Context context, SHARE_MEDIA platform,
			SocializeListeners.UMDataListener listener);

	void deleteOauth(Context context, SHARE_MEDIA platform,
			SocializeListeners.SocializeClientListener listener);
}
