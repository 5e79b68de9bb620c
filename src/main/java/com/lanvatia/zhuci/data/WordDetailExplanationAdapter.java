/*
 * Turns a word's explanation map and its related-forms map into display strings once, in the
 * constructor, and lists them through one adapter. Explanation rows come first, sorted by key,
 * followed by related rows in the map's own iteration order. getView picks the array by comparing
 * the position with explanationArr.length. Both arrays are sized from the map sizes before
 * initData fills them, and a null map gives an empty array.
 */
package com.lanvatia.zhuci.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.helper.Util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 释义和相关显示，适配器
 * 
 */
public class WordDetailExplanationAdapter extends BaseAdapter {
    private Context context = null;
    private LayoutInflater mInflater = null;
    /**
     * Holds explanations ready to show; its length equals the explanation map's size.
     */
    private String[] explanationArr = null;
    private String[] relatedArr = null;

    /**
     * Caches the row's TextView so findViewById runs once per inflated row.
     */
    private class ViewHolder {
        private TextView detailItem;
    }

    public WordDetailExplanationAdapter(Context context, Map<String, String> explanation, Map<String, String> relate) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        if (explanation == null) {
            explanationArr = new String[0];
        } else {
            explanationArr = new String[explanation.size()];
        }
        if (relate == null) {
            relatedArr = new String[0];
        } else {
            relatedArr = new String[relate.size()];
        }

        initData(explanation, relate);

    }

    private void initData(Map<String, String> explanation, Map<String, String> relate) {
        if (explanation != null) {
            Set<String> explanationKeySet = explanation.keySet();
            if (explanationKeySet != null) {
                Iterator<String> iterator = explanationKeySet.iterator();
                // Copying the keys into an array lets them be sorted. The array has exactly the
                // map's size, so the loop fills every slot.
                String[] mSortedKeys = new String[explanationArr.length];
                for (int i = 0; iterator.hasNext(); i++) {
                    mSortedKeys[i] = iterator.next();
                }
                // Sorting is in lexical string order, so "10" comes before "2".
                Arrays.sort(mSortedKeys);
                for (int i = 0; i < mSortedKeys.length; i++) {
                    String key = mSortedKeys[i];
                    StringBuilder sb = new StringBuilder();
                    // Keys that Util.isNumber accepts show only the value; any other key is
                    // printed first as a label.
                    if (Util.isNumber(key)) {
                        sb.append(explanation.get(key));
                    } else {
                        // A key of length 2 gets 4 spaces of padding to reach width 6; keys of 6
                        // or more characters get none.
                        sb.append(key).append(generateSpace(key.length())).append(explanation.get(key));
                    }
                    explanationArr[i] = sb.toString();
                }
            }
        }

        if (relate != null) {
            Set<String> relatedKeySet = relate.keySet();
            if (relatedKeySet != null) {
                Iterator<String> iterator = relatedKeySet.iterator();
                for (int i = 0; iterator.hasNext(); i++) {
                    String key = iterator.next();
                    StringBuilder sb = new StringBuilder();
                    // Each row reads label:value. A key with no label from change2Chinese gives a
                    // row starting with ":".
                    sb.append(change2Chinese(key)).append(":").append(relate.get(key));
                    relatedArr[i] = sb.toString();
                }
            }
        }
    }

    /**
     * Returns 6 minus length spaces, or an empty string when length is 6 or more.
     */
    private String generateSpace(int length) {
        int maxLength = 6;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < maxLength - length; i++) {
            builder.append(" ");
        }
        return builder.toString();
    }

    /**
     * Only seven related keys have labels; any other key, such as KEY_RELATED_BASIC, maps to an
     * empty string.
     */
    private String change2Chinese(String key) {
        String value = "";
        if (WordInfo.KEY_RELATED_NUM.equals(key)) {
            value = context.getString(R.string.word_pl);
        } else if (WordInfo.KEY_RELATED_WORD_DONE.equals(key)) {
            value = context.getString(R.string.word_done);
        } else if (WordInfo.KEY_RELATED_WORD_ED.equals(key)) {
            value = context.getString(R.string.word_past);
        } else if (WordInfo.KEY_RELATED_WORD_ER.equals(key)) {
            value = context.getString(R.string.word_er);
        } else if (WordInfo.KEY_RELATED_WORD_EST.equals(key)) {
            value = context.getString(R.string.word_est);
        } else if (WordInfo.KEY_RELATED_WORD_ING.equals(key)) {
            value = context.getString(R.string.word_ing);
        } else if (WordInfo.KEY_RELATED_WORD_THIRD.equals(key)) {
            value = context.getString(R.string.word_third);
        }

        return value;
    }

    @Override
    public int getCount() {
        return explanationArr.length + relatedArr.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.word_detail_explanation_item, null);
            holder.detailItem = (TextView) convertView.findViewById(R.id.word_detail_explanation_item);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions below explanationArr.length show explanations. For example, with 3
        // explanations and 2 related rows, position 4 shows relatedArr[1].
        if (position < explanationArr.length) {
            holder.detailItem.setText(explanationArr[position]);
        } else {
            holder.detailItem.setText(relatedArr[position - explanationArr.length]);
        }

        return convertView;
    }

}
