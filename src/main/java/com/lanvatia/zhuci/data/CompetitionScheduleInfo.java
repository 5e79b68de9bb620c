/*
 * Plain data holder for one stage of a competition schedule, filled through its setters and read
 * back through its getters. Fields start at 0 or null, and the setters store any value without
 * checks.
 */
package com.lanvatia.zhuci.data;

/**
 * One stage of a competition's schedule: its title, start and end times, and whether it is the
 * highlighted (current) stage.
 */
public class CompetitionScheduleInfo {

	private int scheduleId;
	private String title;
	private long startTime;
	private long endTime;
	private int highlight;

	public int getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(int scheduleId) {
		this.scheduleId = scheduleId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	public int getHighlight() {
		return highlight;
	}

	public void setHighlight(int highlight) {
		this.highlight = highlight;
	}
}
