/*
 * Contract for one download run by DownloadTaskManager: start begins it, getUrl is its
 * deduplication key, and getSuccess is read once it finishes.
 */
package com.ads.sdk.download;

public interface DownloadTask {
	void start();

	Boolean getSuccess();

	String getUrl();
}
