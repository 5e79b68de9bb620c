/*
 * Holds the fields of one topic as a plain bean, with a getter and setter for each field and no
 * checks. Adapters read its title, introduction, image path and counts to fill a row. They also
 * write the praise and favourite counts back when the user toggles them or server counts arrive.
 */
package com.lanvatia.zhuci.data;

/**
 * class using to restore every topic info
 */
public class TopicInfo {
	private String TAG = "TopicInfo";	// tag for log
	
	private int index;
	/**
	 * Used as the key in the favourite and praise id sets, as the title view's tag, and as the id
	 * parameter of server requests.
	 */
	private int topicId;
	private String title;
	private String introduction;
	/**
	 * The value handed to the image loader for both the network and the local image load.
	 */
	private String image_a;
	private String image_b;
	private String owner;
	/**
	 * Any int is stored as given; the adapters clamp toggled values at 0 before setting them.
	 */
	private int praise;
	private String createTime;
	private String nickName;
	private String avatar;
	/**
	 * Written by the adapters both from a click toggle and from the server's reply.
	 */
	private int favourite;
	
	public void setIndex(int idx) {
		index = idx;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setTopicId(int id) {
		topicId = id;
	}
	
	public int getTopicId() {
		return topicId;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setIntroduction(String intro) {
		this.introduction = intro;
	}
	
	public String getIntroduction() {
		return introduction;
	}
	
	public void setImageA(String path) {
		image_a = path;
	}
	
	public String getImageA() {
		return image_a;
	}
	
	public void setImageB(String bmp) {
		image_b = bmp;
	}
	
	public String getImageB(){
		return image_b;
	}
	
	public void setOwner(String owner) {
		this.owner = owner;
	}
	
	public String getOwner() {
		return owner;
	}
	
	public void setCreateTime(String time) {
		createTime = time;
	}
	
	public String getCreateTime() {
		return createTime;
	}
	
	public void setPraise(int praise) {
		this.praise = praise;
	}
	
	public int getPraise() {
		return praise;
	}
	
	public void setFavourite(int favourite) {
		this.favourite = favourite;
	}
	
	public int getFavourite() {
		return favourite;
	}
	
	public void setNickName(String name) {
		nickName = name;
	}
	
	public String getNickName() {
		return nickName;
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
	
	public String getAvatar() {
		return avatar;
	}
}
