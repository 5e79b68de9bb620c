package com.lanvatia.zhuci;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;

import com.lanvatia.zhuci.data.CompetitionInfo;
import com.lanvatia.zhuci.data.OralMatchAdapter;
import com.lanvatia.zhuci.helper.HttpUtil;
import com.lanvatia.zhuci.helper.JSONUtil;
import com.lanvatia.zhuci.helper.NoTitleActivity;
import com.lanvatia.zhuci.helper.Util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class OralMatchListActivity.
 */
public class OralMatchListActivity extends NoTitleActivity {
	
	/** The m matches list. */
	private ListView mMatchesList;
	
	/** The m oral match list data. */
	private List<CompetitionInfo> mOralMatchListData;
	
	/** The m oral match adapter. */
	private OralMatchAdapter mOralMatchAdapter;
	
	/** The Constant TAG. */
	private final String TAG = OralMatchListActivity.class.getSimpleName();
	/** The Constant DOWNLOAD_ORAL_MATCH_LIST_OK. */
	private final int DOWNLOAD_ORAL_MATCH_LIST_OK = 1;
	/** The Constant DOWNLOAD_ORAL_MATCH_LIST_FAILED. */
	private final int DOWNLOAD_ORAL_MATCH_LIST_FAILED = 0;
	
	/* (non-Javadoc)
	 * @see com.lanvatia.zhuci.helper.NoTitleActivity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oral_match_list);
		mMatchesList = (ListView) findViewById(R.id.mOralMatchesList);
		downloadOralMatchesThread();
	}
	
	/**
	 * Download oral matches thread.
	 */
	private void downloadOralMatchesThread() {
		// The request runs off the main thread, and results go back through mHandler so the
		// ListView is only touched on the UI thread.
		new Thread(new Runnable() {
			
			/* (non-Javadoc)
			 * @see java.lang.Runnable#run()
			 */
			@Override
			public void run() {
				String url = "https://service.example/api/Competition/getCompetitionInfo";
				String allContent = HttpUtil.sendGetRequest(url);
				// Download errors post FAILED, which the handler shows as a toast.
				if(Util.isDownloadError(allContent)) {
					mHandler.sendEmptyMessage(DOWNLOAD_ORAL_MATCH_LIST_FAILED);
				} else {
					try {
						JSONObject jsonObj = new JSONObject(allContent);
						// If the response has no non-null "json", no message is posted and the list
						// stays empty with no toast. A reply or list that fails to parse posts FAILED.
						if (!jsonObj.isNull("json")){
							mOralMatchListData = JSONUtil.parseJSONCompetitionInfoList(jsonObj.getJSONArray("json"));
							mHandler.sendEmptyMessage(mOralMatchListData != null ? DOWNLOAD_ORAL_MATCH_LIST_OK : DOWNLOAD_ORAL_MATCH_LIST_FAILED);
						}
						
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(DOWNLOAD_ORAL_MATCH_LIST_FAILED);
					}
				}
			}
			
		}).start();
		
	}
	
	/** The m handler. */
	private Handler mHandler = new Handler() {
		
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case DOWNLOAD_ORAL_MATCH_LIST_FAILED:
				Util.showToast(OralMatchListActivity.this, R.string.download_exam_questions_failed);
				break;
			case DOWNLOAD_ORAL_MATCH_LIST_OK:
				// The first success creates the adapter and attaches it to the list; later
				// successes only call notifyDataSetChanged on it.
				if(mOralMatchAdapter == null) {
					mOralMatchAdapter = new OralMatchAdapter(OralMatchListActivity.this, mMatchesList, mOralMatchListData);
					mMatchesList.setAdapter(mOralMatchAdapter);
				}else {
					mOralMatchAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	/* (non-Javadoc)
	 * @see com.lanvatia.zhuci.helper.NoTitleActivity#onDestroy()
	 */
	protected void onDestroy() {
		super.onDestroy();
		if(mOralMatchAdapter != null) {
			mOralMatchAdapter = null;
		}
		// The list is cleared on destroy, after the adapter reference is dropped.
		if(mOralMatchListData != null) {
			mOralMatchListData.clear();
			mOralMatchListData = null;
		}
	}
}
