package com.ads.sdk.api;

/**
 * 监听视频播放的状态
 */
public interface VideoAdListener {

	/**
	 * 视频广告结束时回调
	 * @param requestId 请求广告的id 
	 * @param errorCode 结果码
	 */
	public void onVideoAdFinished(int requestId,int errorCode);


	/**视频准备好时被调用
	 * @param videoId
	 */
	public void onReadyPlay(int videoId);
	
	/**
	 * 当视频播放错误时会调用该方法
	 * @param videoId
	 */
	public void onVideoAdError(int videoId, int errorCode);

}
