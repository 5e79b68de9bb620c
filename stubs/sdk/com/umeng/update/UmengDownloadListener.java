package com.umeng.update;

/**
 * Stand-in for Umeng's download listener. End codes: 0 failed, 1 done, 2 no network, 3 timed
 * out.
 */
public interface UmengDownloadListener {
	void OnDownloadStart();

	void OnDownloadUpdate(int progress);

	void OnDownloadEnd(int result, String file);
}
