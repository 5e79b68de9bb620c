package com.lanvatia.zhuci.data;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.lanvatia.zhuci.widget.HotWordViewItem;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Pager that cycles through the JSON entries without end. Every pager position shows array index
 * position % length; view items are keyed by the position, so neighbouring positions showing the
 * same entry (with one or two entries) still get views of their own.
 */
public class HotWordAdapter extends PagerAdapter
{
	private String TAG = "HotWordAdapter";
	private Context c = null;
	private JSONArray mjsArr = null;
	private HashMap<Integer, HotWordViewItem> mViewItems = null;
	
	private int length;
	
	//标识是否已经初始化过界面
	private boolean isInited = false;
	private int currentItem = 0;
	
	public HotWordAdapter(Context c, JSONArray mjsArr)
	{
		this.c = c;
		this.mjsArr = mjsArr;
		mViewItems = new HashMap<Integer, HotWordViewItem>();
		length = mjsArr != null ? mjsArr.length() : 0;
	}
	
	public int getTotalNumber()
	{
		return length;
	}
	
	public void setCurrentItem(int curIndex)
	{
		// Needs a non-empty array, because the modulo throws ArithmeticException when length is 0.
		// For example, 7 % 5 stores index 2.
		currentItem = curIndex % length;
	}
	
	public void setInitedFlag(boolean inited)
	{
		isInited = inited;
	}

	@Override
	public int getCount()
	{
		// Integer.MAX_VALUE lets the pager scroll almost without limit. An empty or null array gives
		// no pages, since every position is reduced with % length.
		return length > 0 ? Integer.MAX_VALUE : 0;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}
	
	@Override
	public void destroyItem(View container, int position, Object object)
	{
		// Until the init flag is set, destroy calls for positions 0 and 1 are ignored, so their
		// cached items survive.
		if(!isInited && (position == 0 || position == 1))
		{
			return;
		}

		HotWordViewItem item = mViewItems.get(position);
		Log.i(TAG, "destroyItem()-->position =" + position);
		if(item != null)
		{
			item.recycle();
			((ViewPager)container).removeView(item);
		}
		mViewItems.remove(position);
	}
	
	@Override
	public Object instantiateItem(View container, int pos)
	{
		Log.i(TAG, "instantiateItem()-->position =" + pos);
		HotWordViewItem mItem;
		// An item still cached for this position is reset and shown again. Otherwise a new item is
		// built and filled from its JSON entry.
		if(mViewItems.containsKey(pos))
		{
			mItem = mViewItems.get(pos);
			mItem.resetStatus();
		}else
		{
			mItem = new HotWordViewItem(c);
			try
			{
				JSONObject obj = mjsArr.getJSONObject(pos % length);
				mItem.setData(obj);
			} catch (Exception e)
			{
				// A failing entry is only logged. The item is still cached and added without data.
				Log.e(TAG,"instantiateItem()-->error:"+e.toString());
			}
			mViewItems.put(pos, mItem);
		}
		
		// An item whose destroy was skipped (positions 0 and 1 before init) is still attached.
		if(mItem.getParent() == null)
		{
			((ViewPager) container).addView(mItem);
		}
		return mItem;
	}
	
	@Override
	public Parcelable saveState()
	{
		Log.i(TAG, "saveState();");
		// Returning null means the pager keeps no adapter state when it is recreated.
		return null;
	}
	
	public void useCurrentItem(int pos)
	{
		HotWordViewItem mItem = mViewItems.get(pos);
		if(mItem != null)
		{
			mItem.onResumeExecute();
		}
	}
	
	public HotWordViewItem getCurrentItem(int position)
	{
		return mViewItems.get(position);
	}
}
