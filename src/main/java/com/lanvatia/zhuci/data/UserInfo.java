/*
 * Holds a signed-in user's account fields as plain get and set pairs, with no checks and no link
 * between fields; every field except competitionId stays null until set.
 */
package com.lanvatia.zhuci.data;

import android.graphics.Bitmap;

/**
 * User information entity
 */
public class UserInfo {
    private String mAccessToken;
    private String mOpenId;
    private String mUserId;
    private String mType;
    private String mNickName;
    private String mLogoUrl;
    /**
     * Kept apart from mLogoUrl; setting either one does not change the other.
     */
    private Bitmap mLogoBmp;
    /**
     * Starts at 1 rather than 0, so a caller reading it before any set gets 1.
     */
    private int competitionId = 1;

    public void setAccessToken(String token) {
        mAccessToken = token;
    }
    public String getAccessToken() {
        return mAccessToken;
    }
    public void setOpenId(String id) {
        mOpenId = id;
    }
    public String getOpenId() {
        return mOpenId;
    }
    public void setUserId(String id) {
        mUserId = id;
    }
    public String getUserId() {
        return mUserId;
    }
    public void setType(String type) {
        mType = type;
    }
    public String getType() {
        return mType;
    }
    public void setNickName(String name) {
        mNickName = name;
    }
    public String getNickName() {
        return mNickName;
    }
    public void setLogoUrl(String url) {
        mLogoUrl = url;
    }
    public String getLogoUrl() {
        return mLogoUrl;
    }
    public void setLogoBitmap(Bitmap bmp) {
        mLogoBmp = bmp;
    }
    public Bitmap getLogoBitmap() {
        return mLogoBmp;
    }
	public int getCompetitionId() {
		return competitionId;
	}
	public void setCompetitionId(int competitionId) {
		this.competitionId = competitionId;
	}
}
