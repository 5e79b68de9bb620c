/*
 * Hands every caller the service that UMServiceFactory keeps under one fixed descriptor, so
 * sign-in, sign-out and sharing all use the same key.
 */
package com.lanvatia.zhuci.thirdparty;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

/**
 * The app's one Umeng social service, shared by sign-in and sharing.
 */
public class ThirdPartyUtil {

	private static final String DESCRIPTOR = "com.umeng.share";

	public static UMSocialService createSocialService() {
		return UMServiceFactory.getUMSocialService(DESCRIPTOR);
	}
}
