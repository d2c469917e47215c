/*
 * Full-screen video ad. The constructor passes its videoId and true to VideoAdImpl, and showVideo
 * forwards the context and listener to the inherited showFullScreen. The two deprecated overrides
 * only call the superclass versions.
 */
package com.ads.sdk.api;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

import com.ads.sdk.video.VideoAdImpl;

/**
 * 全屏视频广告
 */
public class FullModelVideoAd extends VideoAdImpl{

	public FullModelVideoAd(int videoId) {
		super(videoId,true);
	}
	/**
	 * 全屏展示视频
	 * @param context 传入activity的Context
	 * @param videoStateListener 视频状态监听
	 */
	public void showVideo(Context context,VideoAdListener videoStateListener){
		super.showFullScreen(context, videoStateListener);
	}
	
	@Override
	@Deprecated
	public void showInLayout(Activity activity, RelativeLayout rl, VideoAdListener videoInitListener) {
		super.showInLayout(activity,rl, videoInitListener);
	}
	
	@Override
	@Deprecated
	public void showFullScreen(Context activity, VideoAdListener videoInitListener) {
		super.showFullScreen(activity, videoInitListener);
	}
	
}
