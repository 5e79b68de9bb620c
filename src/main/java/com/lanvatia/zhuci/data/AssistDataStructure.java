/*
 * Carries one topic fetch from a worker thread to the UI handler: the row position the fetch
 * started for, the holder captured at that time, and the raw response text, which the handler
 * parses.
 */
package com.lanvatia.zhuci.data;

import com.lanvatia.zhuci.widget.CommonViewHolder;

public class AssistDataStructure {
	private CommonViewHolder holder = null;
	private int index;
	private String content = null;
	
	public AssistDataStructure(){}
	
	public AssistDataStructure(CommonViewHolder h,int i,String c){
		holder = h;
		index = i;
		content = c;
	}
	
	public void setViewHolder(CommonViewHolder holder) {
		this.holder = holder;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public CommonViewHolder getViewHolder() {
		return holder;
	}
	public int getIndex() {
		return index;
	}
	public String getContent() {
		return content;
	}
}
