/*
 * Holds the full description of one competition: its id, title, poster links, brief and detail
 * texts, contestant property codes with a text map, a joined count, a limit, and schedule entries
 * keyed by Integer. The setters store the given array and maps by reference, and the getters
 * return them as held. A change made through either side is therefore seen by the other. Nothing
 * is copied or checked.
 */
package com.lanvatia.zhuci.data;

import java.util.Map;

public class CompetitionInfo {
	private int mCompetitionId;
	private String title;
	private String posterThumbnailUrl;
	private String posterUrl;
	private String brief;
	private String detail;
	private int[] contestantProperty;
	private Map<String,String> contestantPropertyInfo;
	private long joinedNum;
	/**
	 * Read and written through getLimitedNum and setLimitedNum, not under its own name.
	 */
	private int limited;
	/**
	 * Keys are Integers, and the iteration order is that of whatever Map the caller supplies.
	 */
	private Map<Integer,CompetitionScheduleInfo> competitionSchedule;
	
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
	public String getBrief() {
		return brief;
	}
	public void setBrief(String brief) {
		this.brief = brief;
	}
	public String getDetail() {
		return detail;
	}
	public void setDetail(String detail) {
		this.detail = detail;
	}
	public int[] getContestantProperty() {
		return contestantProperty;
	}
	public void setContestantProperty(int[] contestantProperty) {
		this.contestantProperty = contestantProperty;
	}
	public Map<String, String> getContestantPropertyInfo() {
		return contestantPropertyInfo;
	}
	public void setContestantPropertyInfo(Map<String, String> contestantPropertyInfo) {
		this.contestantPropertyInfo = contestantPropertyInfo;
	}
	public Map<Integer, CompetitionScheduleInfo> getCompetitionSchedule() {
		return competitionSchedule;
	}
	public void setCompetitionSchedule(
			Map<Integer, CompetitionScheduleInfo> competitionSchedule) {
		this.competitionSchedule = competitionSchedule;
	}
	public long getJoinedNum() {
		return joinedNum;
	}
	public void setJoinedNum(long joinedNum) {
		this.joinedNum = joinedNum;
	}
	public int getLimitedNum() {
		return limited;
	}
	public void setLimitedNum(int limited) {
		this.limited = limited;
	}
	
}
