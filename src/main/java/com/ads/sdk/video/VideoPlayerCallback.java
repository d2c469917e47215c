package com.ads.sdk.video;

public interface VideoPlayerCallback extends VideoCallback{

	public void onPlay();
	public void onPause();
	public void onResetPlayer();
	public void onPlayerStateChanged(int playerTime);
	public void onVideoFinished();
	public void onVideoReady();
	public void onShowLoading();
    public void onHideLoading();
}
