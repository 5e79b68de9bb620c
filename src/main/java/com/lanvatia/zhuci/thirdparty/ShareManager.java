/*
 * Shares text on a social platform in two steps: share sets the content for one platform on the
 * service, then directShare posts it. shareFromPopup maps a popup grid position to a platform,
 * runs both steps and turns the listener's status code into a toast.
 */
package com.lanvatia.zhuci.thirdparty;

import android.app.Activity;
import android.util.Log;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * Sets the text to share on a platform; the caller then posts it with the service's directShare,
 * or shareFromPopup does both for a target picked in the share popup.
 */
public class ShareManager {

	private static final String TAG = "ShareManager";

	/**
	 * A null platform does nothing, so no content is set.
	 */
	public static void share(Activity activity, SHARE_MEDIA platform, String content) {
		if (platform == null) {
			return;
		}
		ThirdPartyUtil.createSocialService().setShareContent(platform, content);
	}

	/**
	 * Shares content on the target picked at position in CustomPopupWindowView and toasts the
	 * result; success also dismisses the popup.
	 */
	public static void shareFromPopup(final Activity activity, int position, String content,
			final PopupWindow popup) {
		// Obtained again here, and again inside share, from ThirdPartyUtil with the same
		// descriptor.
		UMSocialService controller = ThirdPartyUtil.createSocialService();
		SHARE_MEDIA media = null;
		// Positions 0 to 2 must match the popup's item order. Any other position leaves media
		// null and shares nothing.
		switch (position) {
		case 0:
			//新浪微博
			media = SHARE_MEDIA.SINA;
			break;
		case 1:
			//朋友圈
			media = SHARE_MEDIA.WEIXIN_CIRCLE;
			break;
		case 2:
			// QQ空间
			media = SHARE_MEDIA.QZONE;
			break;
		}
		if(media!=null) {
			// Turns the service's own toast off, leaving the result messages to the listener
			// below.
			controller.getConfig().closeToast();
			// Content is set before directShare, because directShare posts whatever content the
			// service holds for that platform.
			share(activity, media, content);
			controller.directShare(activity, media, new SocializeListeners.SnsPostListener() {
				@Override
				public void onStart() {
				}
				@Override
				public void onComplete(SHARE_MEDIA platform, int eCode,
						SocializeEntity entity) {
					// 200 means success and 40000 is ignored silently. -101 adds a
					// not-authorized note; any other code just reports failure.
					if (eCode==200) {
						Toast.makeText(activity, "分享成功", Toast.LENGTH_SHORT).show();
						// The popup is dismissed only on success; after a failure it stays open
						// for another choice.
						popup.dismiss();
					} else if (eCode == 40000){
						// 此状态码不提示
					}else {
						Log.e(TAG, "Share error code :" + eCode);
						String eMsg = "";
						if (eCode == -101) {
							eMsg = ",没有授权";
						}
						Toast.makeText(activity, "分享失败" + eMsg, Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		}
	}
}
