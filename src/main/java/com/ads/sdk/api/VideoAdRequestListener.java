package com.ads.sdk.api;

/**
 * 视频广告请求的回调
 */
public interface VideoAdRequestListener {

	/**
	 * 广告请求成功时回调
	 * @param videoId
	 */
	public void onRequestSucceed(int videoId);
	
	/**
	 * 获取资源失败
	 * @param videoId
	 */
	public void onRequestFail(int videoId, int errorCode);
	
	/**
	 * 视频资源准备好时回调
	 * @param videoId
	 */
	public void onAdResourceReady(int videoId);
	
}
