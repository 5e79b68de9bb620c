/*
 * Feeds a ViewPager with one page per JSON word object, followed by a final score page, and caches
 * each word view by position so that swiping back reuses it. Word pages are TopicWordItem views
 * built from arrs the first time they are shown, and the page at index mPageLength is a TopicScore
 * view. The last word page is given a listener that asks the score page to recompute. Both that
 * listener and the score page take their figures from countTopicWords, which reads the cached
 * items.
 */
package com.lanvatia.zhuci.data;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.lanvatia.zhuci.helper.ITopicScoreListener;
import com.lanvatia.zhuci.widget.TopicScore;
import com.lanvatia.zhuci.widget.TopicWordItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 话题单词条适配器
 * 
 */
public class TopicWordsAdapter extends PagerAdapter  {
    private String TAG = "TopicWordsAdapter";
    private Context context;
    private JSONArray arrs;
    /**
     * Keyed by page position. Entries survive destroyItem, so only positions shown at least once
     * are present.
     */
    private HashMap<Integer, TopicWordItem> mTopicWordItems;
    /**
     * Replaced each time the score page is instantiated, so score updates go to the most recent
     * one. It is null until the score page is first built.
     */
    private TopicScore mTopicScore;
    private ITopicScoreListener mScoreChangeListener;
    /**
     * Number of word pages. It stays 0 for a null array, which leaves the pager empty and creates
     * no listener.
     */
    private int mPageLength;
    
    public TopicWordsAdapter(Context context, JSONArray arr) {
        this.context = context;
        arrs = arr;
        mTopicWordItems = new HashMap<Integer, TopicWordItem>();
        if (arr != null) {
            mPageLength = arr.length();
            mScoreChangeListener = new TopicScoreUpdate();
        }
    }

    @Override
    public int getCount() {
        // The extra page is the score page: 4 words give 5 pages, with positions 0 to 3 for words
        // and 4 for the score.
        return mPageLength > 0 ? mPageLength + 1 : 0;
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        Log.i(TAG, "isViewFromObject();");
        // instantiateItem returns the page view itself as the key object, so identity is the test.
        return view == object;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        if (position == mPageLength) {
            Log.i("ItemId", "destroyItem()===========" + object + "==========");
            ((ViewPager) container).removeView((TopicScore) object);
        } else {
            Log.i(TAG, "destroyItem()-->position =" + position);
            TopicWordItem item = mTopicWordItems.get(position);
            // The item is recycled and detached but kept in the map, so instantiateItem later
            // resets it instead of rebuilding it.
            item.recycle();
            ((ViewPager) container).removeView(item);
        }
    }

    @Override
    public Object instantiateItem(View container, int position) {
        View view = null;
        if (position == mPageLength) {
            mTopicScore = new TopicScore(context);
            view = mTopicScore;
            Log.i("ItemId", "instantiateItem()===========" + view + "==========");
            // Filled at once from the word items that exist; words never shown count as not
            // evaluated.
            mTopicScore.updateUI(countTopicWords());
            ((ViewPager) container).addView(view);
        } else {
            Log.i(TAG, "instantiateItem()-->position =" + position);
            View mWordItem;
            if (mTopicWordItems.containsKey(position)) {
                mWordItem = mTopicWordItems.get(position);
                ((TopicWordItem) mWordItem).resetStatus();
            } else {
                mWordItem = new TopicWordItem(context);
                try {
                    // If parsing or setData throws, the error is only logged and the item is still
                    // cached, so this position is not parsed again.
                    JSONObject obj = arrs.getJSONObject(position);
                    ((TopicWordItem) mWordItem).setData(obj);
                } catch (Exception e) {
                    Log.e(TAG, "instantiateItem()-->error:" + e.toString());
                }
                mTopicWordItems.put(position, (TopicWordItem) mWordItem);
            }
            
            // Only the last word page reports score changes.
            if (position == mPageLength - 1) {
                ((TopicWordItem) mWordItem).setTopicScoreListener(mScoreChangeListener);
            }
            
            ((ViewPager) container).addView(mWordItem);
            view = mWordItem;
        }
        
        return view;
    }
    
    private class TopicScoreUpdate implements ITopicScoreListener{
        public TopicScoreUpdate() {
        }
        
        @Override
        public void updateTopicScore() {
            if(mTopicScore!=null){
                mTopicScore.updateUI(countTopicWords());
            }
        }
    }

    /**
     * Returns the total score and the number of words not yet evaluated.
     */
    private int[] countTopicWords() {
        int score = 0;
        int mCount = 0;
        Set<Map.Entry<Integer, TopicWordItem>> set = mTopicWordItems.entrySet();
        Iterator<Map.Entry<Integer, TopicWordItem>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, TopicWordItem> entry = iterator.next();
            // Sums over cached items only. For example, with 5 words of which 3 were shown, scores
            // 2, 0 and 1, and two of them evaluated, the result is {3, 3}.
            score += entry.getValue().getWordScore();
            if (entry.getValue().getIsEvaluate()) {
                mCount++;
            }
        }
        return new int[] { score, mPageLength - mCount };
    }
    
    /**
     * 查看初始单词条 
     */
    public void useCurrentItem(int pos) {
        TopicWordItem mItem = mTopicWordItems.get(pos);
        if (mItem != null) {
            // Positions never shown, and the score page, have no entry and are skipped.
            mItem.onResumeExecute();
        }
    }
    
    public TopicWordItem getCurrentItem(int pos) {
        // Word pages run from 0 to mPageLength - 1; a page never shown has no item.
        if (pos < 0 || pos >= mPageLength) {
            return null;
        }
        return mTopicWordItems.get(pos);
    }
}
