package com.ads.sdk.video;

public interface VideoPlayerCallback extends VideoCallback{

	public void onPlay();
	public void onPause();
	public void onShowPlayer();
	public void onActionClick();
	public void onBackPressed();
	public void onShowLoading();
}
