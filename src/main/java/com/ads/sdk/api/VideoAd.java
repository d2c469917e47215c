package com.ads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * 视频广告接口
 */
public interface VideoAd {

	
	/**
	 * 预下载视频资源
	 * @param activity
	 * @param asyncVideoPreLoad 接受下载过程中的回调
	 * @param isHandDown 是否手动先下载广告视频 
	 */
	public void preDownloadResource(Activity activity, VideoAdRequestListener asyncVideoPreLoad,boolean isHandDown);
	
	/**
	 * 查询当前视频是否存在
	 * @param activity
	 * @param  videoPreLoadListener 查询广告 结果的回调
	 */
	public void isHaveVideo(Activity activity,VideoAdRequestListener videoPreLoadListener);
	
	/**
	 * 当资源准备好之后播放视频
	 */
	public void playAlreadyPreparedVideo();

	/**
	 * activity暂停
	 */
	public void onPause();


	/**
	 * activity恢复
	 */
	public void onResume();

	/**
	 * Shows the ad inside the given RelativeLayout; WindowModelVideoAd exposes this as showVideo.
	 */
	public void showInLayout(Activity activity, RelativeLayout rl, VideoAdListener playDoneObserver);
	
	/**
	 * Full-screen counterpart, taking any Context; FullModelVideoAd exposes this as showVideo.
	 */
	public void showFullScreen(Context activity, VideoAdListener playDoneObserver);

}
