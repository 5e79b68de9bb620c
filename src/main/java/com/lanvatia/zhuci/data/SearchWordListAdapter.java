/*
 * Lists search words, each read from the "word" key of a map in the caller's list, which is used
 * directly and not copied. The row whose position equals HotWordsActivity.mSelectedPos is shaded
 * gray and every other row white.
 */
package com.lanvatia.zhuci.data;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvatia.zhuci.HotWordsActivity;
import com.lanvatia.zhuci.R;

import java.util.HashMap;
import java.util.List;

public class SearchWordListAdapter extends BaseAdapter
{
	private Context c = null;
	private LayoutInflater inflater = null;
	private List<HashMap<String, String>> mWords = null;
	
	public SearchWordListAdapter(Context context, List<HashMap<String, String>> data)
	{
		this.c = context;
		inflater = LayoutInflater.from(context);
		this.mWords = data;
	}

	@Override
	public int getCount()
	{
		return mWords.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the whole map for the row, not just the word.
		return mWords.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder mHolder;
		if(convertView == null)
		{
			mHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.basic_word_search_list_item, null);
			mHolder.wordTV = (TextView) convertView.findViewById(R.id.basic_word_tv);
			
			convertView.setTag(mHolder);
		}else
		{
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		if(mWords.size() > 0)
		{
			mHolder.wordTV.setText(mWords.get(position).get("word"));
			// Both branches set the background because a recycled row keeps its old color; if
			// mSelectedPos is 2, only row 2 is gray, and a former row 2 reused at row 5 turns
			// white again. mSelectedPos is read at draw time, so a change shows only on rows drawn
			// afterwards.
			if(position == HotWordsActivity.mSelectedPos)
			{
				convertView.setBackgroundColor(c.getResources()
						.getColor(R.color.gray_bg));
			}else
			{
				convertView.setBackgroundColor(Color.WHITE);
			}
		}
		
		return convertView;
	}
	
	private class ViewHolder
	{
		private TextView wordTV;
	}

}
