package com.umeng.update;

/**
 * Stand-in for Umeng's update listener. Codes: 0 an update exists, 1 none, 2 no Wi-Fi, 3 timed
 * out.
 */
public interface UmengUpdateListener {
	void onUpdateReturned(int updateStatus, UpdateResponse response);
}
