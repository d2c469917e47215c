/*
 * Events the ad page and player raise, such as skip, replay, download, link and click, plus
 * queries for display mode and video details.
 */
package com.ads.sdk.video;

import org.json.JSONObject;

public interface VideoCallback {
	
	void onSkip();
	void onExitNotice();
	void onReplay();
	void onDownload(Object download);
	void onOpenUrl(Object obj);
	void onAdClicked(Object obj);
	void onDeepLinkClick(Object obj);
	void onPageFinished(Object obj);
	void onClickPlay();
	boolean isFullScreen();
	boolean isLandscapeFullScreen();
	JSONObject getVideoInfo();
	void onSendData(String data);
}
