/*
 * Carries a topic's id with its praise and favourite counts as plain fields; setters store values
 * as given, and unset counts read 0.
 */
package com.lanvatia.zhuci.data;

public class SimpleTopicInfo
{
	/**
	 * 话题编号
	 */
	private int mTopicId;
	
	/**
	 * 赞的次数
	 */
	private int mPraise;
	
	/**
	 * 收藏次数
	 */
	private int mFavourite;

	public int getTopicId()
	{
		return mTopicId;
	}

	public void setTopicId(int mTopicId)
	{
		this.mTopicId = mTopicId;
	}

	public int getPraise()
	{
		return mPraise;
	}

	public void setPraise(int mPraise)
	{
		this.mPraise = mPraise;
	}

	public int getFavourite()
	{
		return mFavourite;
	}

	public void setFavourite(int mFavourite)
	{
		this.mFavourite = mFavourite;
	}
}
