package com.lanvatia.zhuci.thirdparty;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Sets the text to share on a platform; the caller then posts it with the service's directShare.
 */
public class ShareManager {

	public static void share(Activity activity, SHARE_MEDIA platform, String content) {
		if (platform == null) {
			return;
		}
		ThirdPartyUtil.createSocialService().setShareContent(platform, content);
	}
}
