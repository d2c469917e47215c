/*
 * Stacks a web page, the video player, a snapshot image, a progress spinner and a play button,
 * plus a retry view built on first failure, in one RelativeLayout, and shows each playback state
 * by toggling which of them are visible. Player and control calls are forwarded to
 * VideoPlayWindow, and setListeners makes the VideoAdController receive the player's error and
 * completion events. The VideoPlayerCallback given to the constructor feeds the web view, the play
 * button and the retry view. It also holds at most one VideoAdDialog, cancelling any still showing
 * before a new one.
 */
package com.ads.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ads.sdk.tool.Tool;
import com.ads.sdk.widget.RetryLoadView;
import com.ads.sdk.widget.VideoAdDialog;

public class VideoWindow extends RelativeLayout {

	private ProgressBarView progressBar;


	private VideoPlayWindow playWindow;



	private PlayButton playButton;

	private VideoShot shotView;

	private Bitmap videoPicture = null;

	private RetryLoadView retryView;

	private VideoAdDialog dialog;

	/**
	 * Fixed id given to the web view so recreateWebView can find it among the children with
	 * findViewById.
	 */
	private int webViewId = 34438;

	private VideoWebView webView = null;

	private Context context = null;

	private VideoPlayerCallback listener;
	/**
	 * Last page URL loaded into the web view; loadPageUrl compares against it to skip reloading
	 * the same page.
	 */
	private String currentUrl = "";

	public VideoWindow(Context context, VideoPlayerCallback listener){
		super(context);
		this.progressBar = null;
		this.playWindow = null;
		this.playButton = null;
		this.shotView = null;
		this.videoPicture = null;
		this.listener = null;
		this.retryView = null;
		this.context = context;
		this.listener = listener;
		setBackgroundColor(Color.BLACK);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		setLayoutParams(params);
		// The listener field must already be set here, because initDetailView reads
		// listener.isLandscapeFullScreen() to size the web view.
		initViews(listener);
	}


	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		
		super.onWindowVisibilityChanged(visibility);
	}

	public VideoPlayWindow getVideoPlayWindow(){
		return this.playWindow;
	}

	/**
	 * Children are added in stacking order, later ones drawn on top: web view, player, snapshot,
	 * spinner, then play button. Only the snapshot and play button start visible.
	 */
	private void initViews(VideoCallback winlistener){
			webView = new VideoWebView(context, winlistener);
			webView.setId(webViewId);
			initDetailView();
			webView.setVisibility(View.INVISIBLE);
		
			this.playWindow = new VideoPlayWindow(context);
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			addView(this.playWindow,params);
			this.playWindow.setVisibility(View.INVISIBLE);
	        
			this.shotView = new VideoShot(context);
			LayoutParams params1 = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			params1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			addView(this.shotView ,params1);
				

			this.progressBar = new ProgressBarView(context);
			this.progressBar.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			this.progressBar.setAdjustViewBounds(true);
			this.progressBar.setMaxHeight(Tool.dpToPx(context, 100));
			this.progressBar.setMaxWidth(Tool.dpToPx(context, 100));
			this.progressBar.setScaleType(ImageView.ScaleType.CENTER);
			LayoutParams params2 = new LayoutParams(Tool.dpToPx(context, 100),Tool.dpToPx(context, 100));
			params2.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			addView(this.progressBar,params2);
			this.progressBar.setVisibility(View.INVISIBLE);
			
			this.playButton = new PlayButton(context);
			LayoutParams params3 = new LayoutParams(Tool.dpToPx(context, 50),Tool.dpToPx(context, 50));
			params3.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
			addView(this.playButton,params3);
			// Play taps go to the listener field; with a null listener the tap does nothing.
			this.playButton.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(listener != null){
						listener.onClickPlay();
					}
				}
			});
	}

	private void initDetailView(){
		DisplayMetrics dm = getResources().getDisplayMetrics();
		LayoutParams params = null;
		if(listener.isLandscapeFullScreen()){
			int needWidth = dm.widthPixels;
			int needHeight = dm.heightPixels;
			// Landscape full screen always takes the longer side as width, so a 1080 by 1920
			// reading becomes 1920 by 1080.
			if(dm.widthPixels < dm.heightPixels){
				needWidth = dm.heightPixels;
				needHeight = dm.widthPixels;
			}
			Tool.logInfo("initDetailView isLANDSCAPE true dm.widthPixels = " + needWidth + " dm.heightPixels = " + needHeight);
			params = new LayoutParams(needWidth, needHeight);
		}else{
			Tool.logInfo("initDetailView isLANDSCAPE false dm.widthPixels = " + dm.widthPixels + " heightPixels = " + Tool.dpToPx(getContext(), 300));
			// Otherwise the page spans the screen width with a fixed 300dp height.
			params = new LayoutParams(dm.widthPixels, Tool.dpToPx(getContext(), 300));
		}
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(webView ,params);
	}

	public void onVolumeChanged(){
		this.playWindow.onVolumeChanged();
	}

	public void onEnterPage(){
		this.playWindow.onEnterPage();
	}

	public void onLeavePage(){
		this.playWindow.onLeavePage();
	}

	/**
	 * Idle state: the snapshot with the play button over it; player, spinner and page are hidden.
	 */
	public void showIdleView() {
		this.playButton.setVisibility(View.VISIBLE);
		this.shotView.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.INVISIBLE);
		this.webView.setVisibility(View.INVISIBLE);
		this.playWindow.setVisibility(View.INVISIBLE);
	}

	/**
	 * Loading state: the spinner animates over the snapshot and the play button is hidden.
	 */
	public void showLoadingView(){
		this.progressBar.setVisibility(View.VISIBLE);
		this.progressBar.startAnimation();
		this.webView.setVisibility(View.INVISIBLE);
		this.playWindow.setVisibility(View.INVISIBLE);
		this.playButton.setVisibility(View.INVISIBLE);
		this.shotView.setVisibility(View.VISIBLE);
	}

	/**
	 * The retry view is built once and reused; added last, it sits above every other child, and it
	 * shares the player callback so its retry reaches the listener.
	 */
	public void showRetryView(){
		if(this.retryView == null){
			this.retryView = new RetryLoadView(context);
			this.retryView.setVisibility(View.VISIBLE);
			this.retryView.setNoticeText("播放失败，请检查网络后重试");
			this.retryView.setOnVideoViewListener(listener);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
			addView(this.retryView,params);
		}
		this.retryView.setVisibility(View.VISIBLE);
		this.progressBar.setVisibility(View.INVISIBLE);
		this.playWindow.setVisibility(View.INVISIBLE);
		this.playButton.setVisibility(View.INVISIBLE);
		this.shotView.setVisibility(View.INVISIBLE);
		this.webView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Unlike playVideo, this keeps snapshot, play button and spinner visible over the player and
	 * starts no playback.
	 */
	public void showPlayView(){
		if(retryView != null){
			this.retryView.setVisibility(View.INVISIBLE);	
		}
		this.progressBar.setVisibility(View.VISIBLE);	
		this.webView.setVisibility(View.INVISIBLE);					
		this.playWindow.setVisibility(View.VISIBLE);
		this.playButton.setVisibility(View.VISIBLE);
		this.shotView.setVisibility(View.VISIBLE);
	}

	public void showProgressBar(){
		this.progressBar.setVisibility(View.VISIBLE);
	}
	

	public void hideProgressBar(){
		this.progressBar.setVisibility(View.INVISIBLE);
	}

	/**
	 * Hides every overlay and the page, shows the player and starts the given URL.
	 */
	public void playVideo(String url){
		Tool.logInfo("开始播放视频" + url);
		this.progressBar.setVisibility(View.INVISIBLE);
		this.webView.setVisibility(View.INVISIBLE);
		this.playWindow.setVisibility(View.VISIBLE);
		this.playWindow.playVideo(url);
		this.playButton.setVisibility(View.INVISIBLE);
		this.shotView.setVisibility(View.INVISIBLE);
	}


	/**
	 * Makes the controller the player's error and completion listener; works only after initViews
	 * has built the player, which the constructor does.
	 */
	public void setListeners(VideoAdController controller){
		this.playWindow.setOnErrorListener( controller );
		this.playWindow.setOnCompleteListener(controller);
	}

	public void setVideoViewClickListener(VideoPlayerCallback listener){
		this.playWindow.setVideoViewClickListener(listener);
	}

	//设置播放视频的工作控制
	public void setPlaying(boolean isPlay){
		if(isPlay){
			this.playWindow.showControls();
		}else{
			this.playWindow.hideControls();
		}
	}

	public void pausePlayback() {
		this.playWindow.pausePlayback();

	}

	public void finishPlayback() {
		this.playWindow.finishPlayback();
		
	}
	/**
	 * Everything is hidden first. A new URL is loaded and remembered while the web view stays
	 * hidden, and showWebView can reveal it later; a repeated URL is shown at once without
	 * reloading. Deep link and display mode are updated on every call.
	 */
	public void loadPageUrl(String pageUrl, String deepLink) {
		
		webView.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		playWindow.setVisibility(View.INVISIBLE);	
		shotView.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		
		webView.setDeepLink(deepLink);
		webView.setVideoDisplayMode();
		if(!currentUrl.equals(pageUrl)){
			webView.loadUrl(pageUrl);
			currentUrl = pageUrl; 
		}else{
			webView.setVisibility(View.VISIBLE);
		}
		
	}

	public void showVideoDialog(Activity activity, String filepath, VideoAdDialog.Type type,
			OnClickListener clickListener) {
		// Nothing is shown without an activity or while this window is not VISIBLE.
		if(activity == null || getVisibility()!= VISIBLE){
			return ;
		}
		// A dialog still showing is cancelled, so at most one is on screen.
		if(dialog != null && dialog.isShowing()){
			dialog.cancel();
		}
		dialog = new VideoAdDialog(activity, type, filepath, clickListener);
		// Not cancelable, so the back key does not dismiss it.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Returns null both when no dialog was made and when it is no longer showing.
	 */
	public VideoAdDialog getVideoDialog() {
		if(dialog != null && dialog.isShowing()){
			return dialog;
		}
		return null;
	}

	public void resumePlayback() {
		this.playWindow.resumePlayback();
	}

	public void startVideo() {
		this.playWindow.startVideo();
	}

	public void resumeVideo() {
		this.playWindow.resumeVideo();
	}

	public void pauseVideo() {
		this.playWindow.pauseVideo();	
	}

	public Bitmap getVideoPicture() {
		return videoPicture;
	}

	/**
	 * A null picture is ignored and the previous one stays on the snapshot.
	 */
	public void setVideoPicture(Bitmap videoPicture) {
		
		if(videoPicture != null){
			this.videoPicture = videoPicture;
			BitmapDrawable drawable = new BitmapDrawable(this.context.getResources(), videoPicture);
			this.shotView.setImageDrawable( drawable );
		}
	}

	public void hideScaleButton() {
		this.playWindow.hideScaleButton();
	}

	public void hideDownloadButton() {
		this.playWindow.hideDownloadButton();
	}

	public void showDownloadButton() {
		this.playWindow.showDownloadButton();
	}

	public void switchToMini() {
		this.playWindow.switchToMini();
	}
	
	public void switchToFull() {
        this.playWindow.switchToFull();
    }

    public void resetProgress() {
        this.playWindow.resetProgress();
    }
    
    /**
     * Always passes 0 to the player's recordPlayTime.
     */
    public void recordPlayTime() {
        this.playWindow.recordPlayTime(0);  
    }

	/**
	 * Re-adds the same web view with layout params from the current display metrics. It is removed
	 * only when still a child, found by its id, so addView does not meet a view that already has a
	 * parent. An open dialog also relays out.
	 */
	public void recreateWebView() {
		if(webView != null){
			View view = findViewById(webViewId);
			if(view != null){
				removeView(webView);
			}
			initDetailView();
			webView.setVideoDisplayMode();
		}
		if(dialog != null){
			dialog.updateLayout();
		}
	}

	/**
	 * Shows the page without changing any other child's visibility.
	 */
	public void showWebView() {
		if(webView != null){
			webView.setVisibility(View.VISIBLE);
		}
	}

}
