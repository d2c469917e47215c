package com.ads.sdk.video;

import org.json.JSONObject;

public interface VideoCallback {
	
	void onClose();
	void onExitNotice();
	void onReplay();
	void onDownload(Object download);
	void onOpenUrl(Object obj);
	void onMarketClick(Object obj);
	void onDeepLinkClick(Object obj);
	void onAdClick(Object obj);
	void onClickPlay();
	boolean isVideoReady();
	boolean isLandscapeFullScreen();
	JSONObject getVideoInfo();
	void onSendData(String data);
}
