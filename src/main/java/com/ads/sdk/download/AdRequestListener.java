package com.ads.sdk.download;

/**
 * 从服务器获取广告的监听者
 */
public interface AdRequestListener {

	/**
	 * 获取广告配置
	 * @return
	 */
	public AdConfig getConfig();

	/**
	 * Lets the listener return its own corrected form of the given timestamp.
	 */
	public long adjustTimestamp(long timestamp);

	/**
	 * 请求成功
	 * @param response
	 */
	public void onResponseReceived(AdResponse response);

	/**
	 * 请求失败
	 * @param requestTask
	 */
	public void onRequestFailed(AdRequestTask requestTask);

	/**
	 * 请求取消
	 */
	public void onRequestCancelled();

}
