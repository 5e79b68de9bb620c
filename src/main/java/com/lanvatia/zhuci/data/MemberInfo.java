/*
 * Holds one member's profile and contest standing as plain mutable fields with getters and
 * setters. No value is checked, so whatever a caller sets, including a null name or a negative
 * score, is returned unchanged.
 */
package com.lanvatia.zhuci.data;

public class MemberInfo
{
	//姓名
	private String name = null;

	//头像链接
	private String iconUrl = null;
	
	//头像本地资源
	private int iconId;
	
	//竞赛编号
	private int mCompetitionId = 1;
	
	//时间戳
	private long mTimeStamp;
	
	//总得分
	private int mScores;
	
	//当前排名
	private int mCurrentRank;
	
	//历史最好成绩
	private int mTopRecord;
	
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public void setIconUrl(String iconUrl)
	{
		this.iconUrl = iconUrl;
	}
	
	public void setIconId(int id)
	{
		iconId = id;
	}
	
	public int getIconId()
	{
		return iconId;
	}

	public int getScores()
	{
		return mScores;
	}

	public void setScores(int mScores)
	{
		this.mScores = mScores;
	}

	public int getCurrentRank()
	{
		return mCurrentRank;
	}

	public void setCurrentRank(int mCurrentRank)
	{
		this.mCurrentRank = mCurrentRank;
	}

	public int getTopRecord()
	{
		return mTopRecord;
	}

	public void setTopRecord(int mTopRecord)
	{
		this.mTopRecord = mTopRecord;
	}
	
	@Override
	public String toString()
	{
		// The text lists the name, icon URL, scores, rank and top record only; the icon resource
		// id, contest id and timestamp are left out.
		return "Member info:name = "+name+",iconUrl ="+iconUrl+",mScores = "+mScores+",mCurrentRank = "+mCurrentRank+",mTopRecord = "+mTopRecord;
	}

	/**
	 * Starts at 1 until setCompetitionId is called, so a member never given a contest reads as
	 * contest 1.
	 */
	public int getCompetitionId()
	{
		return mCompetitionId;
	}

	public void setCompetitionId(int mCompetitionId)
	{
		this.mCompetitionId = mCompetitionId;
	}

	public long getTimeStamp()
	{
		return mTimeStamp;
	}

	public void setTimeStamp(long mTimeStamp)
	{
		this.mTimeStamp = mTimeStamp;
	}
}
