package com.umeng.socialize.bean;

/**
 * Stand-in for Umeng's platform list: the platforms the app signs in with (QQ, SINA) and shares
 * to (SINA, WEIXIN_CIRCLE, QZONE).
 */
public enum SHARE_MEDIA {
	QQ, SINA, WEIXIN_CIRCLE, QZONE
}
