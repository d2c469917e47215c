package com.ads.sdk.video;

import org.json.JSONObject;

public interface VideoCallback {
	
	void onClose();
	void onReplay();
	void onDownload(Object download);
	void onOpenUrl(Object obj);
	void onMarketClick(Object obj);
	void onDeepLinkClick(Object obj);
	void onAdClick(Object obj);
	void onPlayClick();
	boolean isVideoReady();
	boolean isPageReady();
	JSONObject getVideoInfo();
	void onSendData(String data);
}
