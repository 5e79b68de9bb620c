/*
 * Data holder for one oral exam item, set field by field and copied with clone so a caller can
 * change a copy without touching the source.
 */
package com.lanvatia.zhuci.data;

/**
 * One item of an oral exam: its part (1 words, 2 sentences, 3 paragraph), the part's name, the
 * text to read and the score it is worth.
 */
public class OralExamQuestion implements Cloneable {

	private int type;
	private String name;
	private String content;
	private int scheduledScore;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getScheduledScore() {
		return scheduledScore;
	}

	public void setScheduledScore(int scheduledScore) {
		this.scheduledScore = scheduledScore;
	}

	/**
	 * Returns a distinct copy; all fields are immutable values, so a shallow copy suffices.
	 */
	@Override
	public Object clone() {
		try {
			// Object.clone copies all four fields into a new instance of the runtime class.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen: this class implements Cloneable.
			OralExamQuestion copy = new OralExamQuestion();
			copy.type = type;
			copy.name = name;
			copy.content = content;
			copy.scheduledScore = scheduledScore;
			return copy;
		}
	}
}
