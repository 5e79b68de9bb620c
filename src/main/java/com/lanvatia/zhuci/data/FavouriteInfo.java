/*
 * Holds one favourited topic as shown by the favourites list: its id, texts, two image paths,
 * owner, favourite time, position and order fields, and its favourite and praise counts. The
 * adapter reads the counts for display and writes them in place after a fetch or a tap, so every
 * holder of the same instance sees the new values.
 */
package com.lanvatia.zhuci.data;

public class FavouriteInfo {
	private int index;
	/**
	 * Exposed through getOrder and setOrder rather than under its own name.
	 */
	private int orderBy;
	private int topicId;
	private String title;
	private String introduction;
	private String image_a;
	private String image_b;
	private String owner;
	private String favouriteTime;
	/**
	 * Both counts start at 0 until they are set.
	 */
	private int praise = 0;
	private int favourite = 0;
	
	public void setIndex(int index) {
		this.index = index;
	}
	public int getIndex() {
		return index;
	}
	
	public void setOrder(int order) {
		this.orderBy = order;
	}
	public int getOrder() {
		return this.orderBy;
	}
	public void setTopicId(int id) {
		this.topicId = id;
	}
	public int getTopicId() {
		return topicId;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getTitle() {
		return this.title;
	}
	public void setIntroduction(String intro) {
		this.introduction = intro;
	}
	public String getIntroduction() {
		return this.introduction;
	}
	public void setImageA(String path) {
		this.image_a = path;
	}
	public String getImageA() {
		return this.image_a;
	}
	public void setImageB(String bmp) {
		image_b = bmp;
	}
	public String getImageB() {
		return this.image_b;
	}
	public void setOwner(String owner) {
		this.owner = owner;
	}
	public String getOwner() {
		return this.owner;
	}
	public void setFavouriteTime(String time) {
		favouriteTime = time;
	}
	public String getFavouriteTime() {
		return this.favouriteTime;
	}
	public void setPraise(int praise) {
		this.praise = praise;
	}
	public int getPraise() {
		return this.praise;
	}
	public void setFavourite(int favourite) {
		this.favourite = favourite;
	}
	public int getFavourite() {
		return this.favourite;
	}
}
