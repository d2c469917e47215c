/*
 * Adds player-window events to VideoCallback: touch, scale, show, action, back press and retry.
 */
package com.ads.sdk.video;

public interface VideoPlayerCallback extends VideoCallback{

	public void onVideoTouch();
	public void onScaleClick();
	public void onShowPlayer();
	public void onActionClick();
	public void onBackPressed();
	public void onRetry();
}
