/*
 * Windowed video ad shown inside a RelativeLayout that the caller supplies. The constructor passes
 * videoId and false to VideoAdImpl, and showVideo hands the activity, layout and listener to the
 * inherited showInLayout. The deprecated overrides of showInLayout and showFullScreen only
 * delegate to the superclass.
 */
package com.ads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.ads.sdk.video.VideoAdImpl;

/**
 * 窗口模式的视频广告
 */
public class WindowModelVideoAd extends VideoAdImpl{

	public WindowModelVideoAd(int videoId) {
		super(videoId,false);
	}
	
	/**
	 * 展示视频，会在RelativeLayout中显示广告
	 * @param activity
	 * @param rl
	 * @param videoStateListener  视频状态监听
	 */
	public void showVideo( Activity activity, RelativeLayout rl,VideoAdListener videoStateListener ){
		super.showInLayout(activity,rl, videoStateListener);
	}
	
	
	@Override
	@Deprecated
	public void showInLayout(Activity activity, RelativeLayout rl, VideoAdListener videoInitListener) {
		super.showInLayout(activity, rl, videoInitListener);
	}
	
	@Override
	@Deprecated
	public void showFullScreen(Context activity, VideoAdListener videoInitListener) {
		super.showFullScreen(activity, videoInitListener);
	}
	
}
