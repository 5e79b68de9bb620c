package com.umeng.socialize.controller;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.nio.charset.Charset;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Umeng's social service (no platform is reachable here). Signing in with QQ or SINA
 * authorises that platform with a stand-in account of it (a user id and open id derived from the
 * platform's name, a fresh token per sign-in, a nickname and no avatar); the other platforms only
 * share. The authorisations live in memory until deleteOauth. directShare posts the text set with
 * setShareContent: it is logged and handed back in the SocializeEntity. Answers come on the main
 * thread.
 */
class StandInSocialService implements UMSocialService {

	private static final String TAG = "UMSocialService";
	private static final int OK = 200;
	private static final int NOT_AUTHORISED = -101;
	private static final int NOTHING_TO_SHARE = -102;

	private final String descriptor;
	private final SocializeConfig config = new SocializeConfig();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<SHARE_MEDIA, String> shareContents = new EnumMap<SHARE_MEDIA, String>(SHARE_MEDIA.class);
	private final Map<SHARE_MEDIA, Bundle> authorisations = new EnumMap<SHARE_MEDIA, Bundle>(SHARE_MEDIA.class);

	StandInSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	@Override
	public SocializeConfig getConfig() {
		return config;
	}

	@Override
	public synchronized void setShareContent(SHARE_MEDIA platform, String content) {
		shareContents.put(platform, content);
	}

	@Override
	public void directShare(final Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SnsPostListener listener) {
		final String content;
		synchronized (this) {
			content = shareContents.get(platform);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onStart();
				}
				int code = OK;
				if (TextUtils.isEmpty(content)) {
					code = NOTHING_TO_SHARE;
				} else {
					Log.i(TAG, "shared to " + platform + ": " + content);
				}
				if (config.isShowToast() && context != null) {
					Toast.makeText(context, code == OK ? "分享成功" : "分享失败", Toast.LENGTH_SHORT).show();
				}
				if (listener != null) {
					listener.onComplete(platform, code, new SocializeEntity(descriptor, platform, content));
				}
			}
		});
	}

	@Override
	public void doOauthVerify(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMAuthListener listener) {
		if (listener != null) {
			listener.onStart(platform);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (platform != SHARE_MEDIA.QQ && platform != SHARE_MEDIA.SINA) {
					if (listener != null) {
						listener.onError("no sign-in with " + platform, platform);
					}
					return;
				}
				Bundle value = new Bundle();
				value.putString("uid", userId(platform));
				value.putString("openid", openId(platform));
				value.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
				value.putString("expires_in", "7776000");
				synchronized (StandInSocialService.this) {
					authorisations.put(platform, value);
				}
				if (listener != null) {
					listener.onComplete(new Bundle(value), platform);
				}
			}
		});
	}

	@Override
	public void getPlatformInfo(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.UMDataListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Bundle auth;
				synchronized (StandInSocialService.this) {
					auth = authorisations.get(platform);
				}
				if (listener == null) {
					return;
				}
				if (auth == null) {
					listener.onComplete(NOT_AUTHORISED, null);
					return;
				}
				Map<String, Object> info = new HashMap<String, Object>();
				String uid = auth.getString("uid");
				info.put("uid", uid);
				info.put("openid", auth.getString("openid"));
				info.put("access_token", auth.getString("access_token"));
				info.put("screen_name", nickname(platform, uid));
				listener.onComplete(OK, info);
			}
		});
	}

	@Override
	public void deleteOauth(Context context, final SHARE_MEDIA platform,
			final SocializeListeners.SocializeClientListener listener) {
		if (listener != null) {
			listener.onStart();
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (StandInSocialService.this) {
					authorisations.remove(platform);
				}
				if (listener != null) {
					listener.onComplete(OK, new SocializeEntity(descriptor, platform, null));
				}
			}
		});
	}

	/** A numeric user id, the same for every sign-in with the platform. */
	private static String userId(SHARE_MEDIA platform) {
		long bits = UUID.nameUUIDFromBytes(("uid:" + platform.name()).getBytes(Charset.forName("UTF-8")))
				.getMostSignificantBits();
		return String.valueOf(100000000L + (bits & 0x7fffffffffffffffL) % 900000000L);
	}

	private static String openId(SHARE_MEDIA platform) {
		return UUID.nameUUIDFromBytes(("openid:" + platform.name()).getBytes(Charset.forName("UTF-8")))
				.toString().replace("-", "").toUpperCase();
	}

	private static String nickname(SHARE_MEDIA platform, String uid) {
		String name = platform == SHARE_MEDIA.SINA ? "微博用户" : "QQ用户";
		return name + uid.substring(uid.length() - 4);
	}
}
