/*
 * Lists a word's example sentences, each with an English line, a Chinese line and a play button
 * for its audio URL. The constructor flattens the example map into three parallel arrays indexed
 * by row. Each bind attaches a fresh PlayListener that builds a PhoneticPlayer for that row on
 * first use and records it in soundPool by position. cancel stops every recorded player and keeps
 * it, while clear releases each one and empties the pool.
 */
package com.lanvatia.zhuci.data;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvatia.zhuci.R;
import com.lanvatia.zhuci.helper.PhoneticPlayer;
import com.lanvatia.zhuci.helper.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 例句显示，适配器adapter
 * 
 */
public class WordDetailSentenceAdapter extends BaseAdapter {
    /**
     * Limit on recorded players, checked with <= in onClick.
     */
    private static final int MAX_SOUND = 4;
    private static final String TAG = "WordDetailSentenceAdapter";
    private LayoutInflater mInflater = null;
    private String[] mUri = null;
    private String[] mENSentence = null;
    private String[] mCNSentence = null;
    private Context context;
    private String mWord;
    /**
     * Position-to-player map shared by all listeners. Entries leave it when playback completes or
     * when clear runs.
     */
    private HashMap<Integer, PhoneticPlayer> soundPool;

    private class ViewHolder {
        private TextView mENItemTV;
        private TextView mCNItemTV;
        private ImageView mExampleItemImage;
    }

    @SuppressLint("UseSparseArrays")
    public WordDetailSentenceAdapter(Context c, String word, Map<String, HashMap<String, String>> map) {
        context = c;
        mInflater = LayoutInflater.from(c);
        mWord = word;
        soundPool = new HashMap<Integer, PhoneticPlayer>();
        change2Array(map);

    }

    private void change2Array(Map<String, HashMap<String, String>> map) {
        if (map == null) {
            mUri = new String[0];
            mENSentence = new String[0];
            mCNSentence = new String[0];
        } else {
            // The three arrays share indexes: row i plays mUri[i] and shows mENSentence[i] and
            // mCNSentence[i].
            mUri = new String[map.size()];
            mENSentence = new String[map.size()];
            mCNSentence = new String[map.size()];

            Set<String> uriSet = map.keySet();
            if (uriSet != null) {
                Iterator<String> iterator = uriSet.iterator();
                for (int i = 0; iterator.hasNext(); i++) {
                    String key = iterator.next();
                    mUri[i] = key;

                    HashMap<String, String> mContent = map.get(key);
                    if (mContent != null) {
                        Set<String> contentSet = mContent.keySet();
                        if (contentSet != null) {
                            Iterator<String> contentIterator = contentSet.iterator();
                            // Only the first pair of each inner map is used. A null or empty inner
                            // map leaves that row's sentences null.
                            if (contentIterator.hasNext()) {
                                String EnStr = contentIterator.next();
                                String CnStr = mContent.get(EnStr);
                                mENSentence[i] = EnStr;
                                mCNSentence[i] = CnStr;
                            }
                        }
                    }
                }
            }
        }
    }

    public void cancel() {
        // Locks soundPool while walking it. Players are stopped but stay recorded, unlike in
        // clear.
        synchronized (soundPool) {
            Set<Map.Entry<Integer, PhoneticPlayer>> entries = soundPool.entrySet();
            Iterator<Map.Entry<Integer, PhoneticPlayer>> iterator = entries.iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, PhoneticPlayer> entry = iterator.next();
                Log.i(TAG, "media id = " + entry.getValue().getAudioSessionId());
                entry.getValue().stop();
            }
        }
    }

    public void clear() {
        Set<Map.Entry<Integer, PhoneticPlayer>> entries = soundPool.entrySet();
        Iterator<Map.Entry<Integer, PhoneticPlayer>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, PhoneticPlayer> entry = iterator.next();
            Log.i(TAG, "media id = " + entry.getValue().getAudioSessionId());
            entry.getValue().release();
        }
        // After releasing, the entries are dropped so that a later click builds a new player.
        soundPool.clear();
    }

    @Override
    public int getCount() {
        return mUri.length;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        // Row ids equal positions.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.word_detail_examples_item, null);
            holder.mENItemTV = (TextView) convertView.findViewById(R.id.en_exmaple_tv);
            holder.mCNItemTV = (TextView) convertView.findViewById(R.id.cn_example_tv);
            holder.mExampleItemImage = (ImageView) convertView.findViewById(R.id.example_play_imageview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mENItemTV.setText(mENSentence[position]);
        holder.mCNItemTV.setText(mCNSentence[position]);
        // A new listener on each bind means a recycled row starts with no player, and its first
        // click records a new one under the same position.
        holder.mExampleItemImage.setOnClickListener(new PlayListener(mUri[position], position));
        return convertView;
    }

    private class PlayListener implements View.OnClickListener {
        private int pos = -1;
        private String path;
        private PhoneticPlayer mPlayer;

        public PlayListener(String uri, int position) {
            pos = position;
            path = uri;
        }

        @Override
        public void onClick(View v) {
            Log.i(TAG, "HashMap size = " + soundPool.size() + ";pos = " + pos);
            // With no network the click only shows a toast. The cast requires the adapter to have
            // been built with an Activity context.
            if (!Util.isNetworkAvailable(context)) {
                Util.toastMessage((Activity) context, context.getResources().getString(R.string.no_network_available));
                return;
            }
            // With 4 players recorded a new one is still made, giving 5. With 5 recorded, a click
            // on a row without its own player does nothing.
            if (mPlayer == null && soundPool.size() <= MAX_SOUND) {
                mPlayer = new PhoneticPlayer(path, (ImageView) v);
                mPlayer.setOnCompleteListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        synchronized (mPlayer) {
                            // The player is released, removed from the pool and forgotten, so the
                            // next click on this row creates a new player.
                            mPlayer.release();
                            soundPool.remove(pos);
                            mPlayer = null;
                        }
                    }
                });
                // Replaces any earlier player stored under the same position, releasing it.
                PhoneticPlayer earlier = soundPool.put(pos, mPlayer);
                if (earlier != null) {
                    earlier.release();
                }
            }
            // The same button toggles between pause and start.
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                } else {
                    mPlayer.start();
                }
            }
        }
    }

}
