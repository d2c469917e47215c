/*
 * Turns URLs coming from the VideoWebView into actions by scheme prefix, mostly by calling the
 * VideoCallback listener; open, market and dplink targets are also launched directly. It relays
 * page-finished to the listener and answers display-mode and video-info queries, falling back to
 * false or null when no listener is set.
 */
package com.ads.sdk.video;

import android.net.Uri;

import com.ads.sdk.tool.Tool;

import org.json.JSONObject;

public class VideoUrlHandler {
	private VideoWebView webView;
	public VideoUrlHandler(VideoWebView webView){
		this.webView = webView;
	}

	/**
	 * Prefixes are tried in order and only the first match acts; a URL that matches none is
	 * ignored, and a null url throws NullPointerException.
	 */
	public void handleUrl(String url){
		if(url.startsWith("video://close")){
			if (listener != null) {
				listener.onExitNotice();
			}
		}else if(url.startsWith("video://replay")){
			if (listener != null) {
				listener.onReplay();
			}
		}else if(url.startsWith("http")){
			if (listener != null) {
				listener.onOpenUrl(url);
				listener.onAdClicked(1);
			}
		}else if(url.startsWith("download://")){
			url = url.replace("download://", "");
			Tool.logInfo("DownloadUrl - "+url);
			if (listener != null) {
				listener.onDownload(url);
			}
		}else if(url.startsWith("open://")){
			url = url.replace("open://", "");
			Tool.launchApp(webView.getContext(), url);
		}else if(url.startsWith("market://")){
			if(webView!=null){
				Tool.openUrl(webView.getContext(), url);
			}
			if (listener != null) {
				listener.onAdClicked(null);
			}
		}else if(url.startsWith("dplink://")){
			url = Uri.decode(url);
			url = url.replace("dplink://", "");
			Tool.launchApp(webView.getContext(), url);
			if(listener != null){
				listener.onAdClicked(null);
				listener.onDeepLinkClick(null);
			}
		}else if(url.startsWith("senddata://")){
			url = Uri.decode(url);
			url = url.replace("senddata://", "");
			if(listener != null){
				listener.onSendData(url);
			}
		}
	}
	public void onPageError() {
	}
	public void onPageStarted() {
	}
	public void onLoadFinished() {
		if (listener != null) {
			listener.onPageFinished(null);
		}
	}
	
	private VideoCallback listener = null;
	public void setWebviewListener(VideoCallback winlistener){
		this.listener = winlistener;
	}
	public boolean isFullScreen() {
		if (listener != null) {
			return listener.isFullScreen();
		}
		return false;
	}
	public boolean isLandscapeFullScreen() {
		// True only when the listener reports both full screen and landscape.
		if (listener != null && listener.isFullScreen() && listener.isLandscapeFullScreen()) {
			return true;
		}
		return false;
	}
	public JSONObject getVideoInfo() {
		if (listener != null) {
			return listener.getVideoInfo();
		}
		return null;
	}
}
