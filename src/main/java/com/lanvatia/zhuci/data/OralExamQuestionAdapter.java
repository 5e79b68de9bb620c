/*
 * Pages through exam questions held in a map keyed by page position. One OralEvaluteItem is built
 * per position on demand and cached in views until the pager destroys that page.
 */
package com.lanvatia.zhuci.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.lanvatia.zhuci.widget.OralEvaluteItem;

import java.util.HashMap;
import java.util.Map;

/**
 *  口语考试题目列表适配器
 */
public class OralExamQuestionAdapter extends PagerAdapter{

	private Context context;
	private Map<Integer, OralExamQuestion> data;
	private Map<Integer, OralEvaluteItem> views;
	
	@SuppressLint("UseSparseArrays")
	public OralExamQuestionAdapter(Context context, Map<Integer, OralExamQuestion> lists) {
		this.context = context;
		this.data = lists;
		views = new HashMap<Integer, OralEvaluteItem>();
	}
	
	@Override
	public int getCount() {
		// The page count is the map size, and each page 0 to size minus 1 is looked up with
		// data.get(position), so the question keys follow page positions; a null map gives no
		// pages.
		return data != null ? data.size() : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		Log.e("destroyItem", " poisition = " + position);
		OralEvaluteItem mItem = views.get(position);
		if(mItem != null){
			container.removeView(mItem);
		}
		// Dropping the cache entry means a page created again later is rebuilt from its question
		// instead of reused.
		views.remove(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		OralEvaluteItem mItem;
		// A cached item is only resumed, not reloaded from its question, and is attached to the
		// container again below.
		if(views.containsKey(position)){
			mItem = views.get(position);
			mItem.onResumeExecute();
		}else{
			mItem = new OralEvaluteItem(context, position);
			mItem.loadData(data.get(position));
			views.put(position, mItem);
		}
		container.addView(mItem);
		return mItem;
	}
	
	public OralEvaluteItem getCurrentItem(int item) {
		return views.get(item);
	}
	
}
