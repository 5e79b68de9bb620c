/*
 * Holds the summary of one competition: its id, title, thumbnail and full poster links, a text
 * read through getItself, and a joined count. Each accessor reads or writes its field directly,
 * without checks.
 */
package com.lanvatia.zhuci.data;

public class CompetitionBasicInfo {
	private int mCompetitionId;
	private String title;
	private String posterThumbnailUrl;
	private String posterUrl;
	private String mItself;
	/**
	 * Kept as a long, so counts beyond the int range fit.
	 */
	private long mJoinedNum;
	
	public int getCompetitionId() {
		return mCompetitionId;
	}
	public void setCompetitionId(int mCompetitionId) {
		this.mCompetitionId = mCompetitionId;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getPosterThumbnailUrl() {
		return posterThumbnailUrl;
	}
	public void setPosterThumbnailUrl(String posterThumbnailUrl) {
		this.posterThumbnailUrl = posterThumbnailUrl;
	}
	public String getPosterUrl() {
		return posterUrl;
	}
	public void setPosterUrl(String posterUrl) {
		this.posterUrl = posterUrl;
	}
	public String getItself() {
		return mItself;
	}
	public void setItself(String mItself) {
		this.mItself = mItself;
	}
	public long getJoinedNum() {
		return mJoinedNum;
	}
	public void setJoinedNum(long mJoinedNum) {
		this.mJoinedNum = mJoinedNum;
	}

}
