/*
 * Lays a VideoView over the whole area and stacks ad controls on top of it: a close button, a skip
 * text with a progress ring at top right, a scale button, a download button, a sound widget and an
 * optional logo. Clicks and touches on these are passed to a VideoPlayerCallback. pauseVideo saves
 * the position, and startVideo seeks back to it; the seek's completion resumes playback when the
 * paused flag is set. Once the player is prepared, a one-second Timer decides on its own thread
 * whether the skip text should show. switchToMini and switchToFull rebuild the bottom buttons with
 * rules for the current mode, using layoutMode to keep a hidden download button hidden.
 */
package com.ads.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.download.ReportTask;
import com.ads.sdk.download.AdResponse.AdItem;
import com.ads.sdk.tool.BitmapLoader;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.widget.BiddingXImageView;
import com.ads.sdk.widget.DownloadButton;
import com.ads.sdk.widget.RoundProgressBar;
import com.ads.sdk.widget.ScaleButton;
import com.ads.sdk.widget.SoundWidget;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 视频区域组件
 */
public class VideoPlayWindow extends RelativeLayout implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		View.OnClickListener, View.OnTouchListener {


	// 各个UI控件的id
	private final int videoViewId = 1;
	/**
	 * onClick matches on these ids and the RelativeLayout rules refer to them, so each must stay
	 * distinct among this layout's children.
	 */
	private final int skipTextId = 2;
	private final int scaleButtonId = 3;
	private final int downloadButtonId = 4;
	private final int progressBarId = 85;
	private final int soundWidgetId = 6;
	// 关闭按钮
	private final int closeButtonId = 1001;
	// LOGO
	private final int adImageId = 7;
	// 视频播放控件
	private VideoView videoView = null;
	// 声音控件
	private SoundWidget soundWidget = null;
	// 缩放按钮
	private ScaleButton scaleButton = null;
	// 下载按钮
	private DownloadButton downloadButton = null;
	private TextView adTextView = null;
	// 进度条
	private RoundProgressBar progressBar = null;
	// 关闭按钮
	private ImageView closeImage = null;
	// LOGO
	private BiddingXImageView adImage = null;
	// 图标大小
	private final float iconSizeDp = 23;
	// 各控件边距
	private final float smallMarginDp = 8;

	// 布局模式
	private boolean miniMode = false;

	/**
	 * 0 while the download button is shown and 4 after hideDownloadButton; initSoundWidget reads
	 * it to place the sound widget, and the mode switches read it to keep the download button
	 * GONE.
	 */
	private int layoutMode = 0;

	private Context context = null;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	// 回调的listener
	private VideoPlayerCallback listener = null;

	/**
	 * Set by pauseVideo and cleared by onSeekComplete or resumeVideo, so only a seek that follows
	 * a pause restarts playback.
	 */
	private boolean paused = false;

	/**
	 * Position in milliseconds kept by pauseVideo for startVideo's seek; playVideo resets it to 0,
	 * and showControls starts the ring only while it is 0.
	 */
	private int savedPosition = 0;

	/**
	 * Set through setVideoAd and read by the skip timer and the logo code; switchToMini reads its
	 * logoUrl, so it must be set before switching to mini mode.
	 */
	private AdItem ad = null;

	/**
	 * Builds every child with full-screen rules, because miniMode is still false here: the sound
	 * widget is GONE, the scale button sits at bottom right and the download button at bottom
	 * left. The close button exists only when MobileAdSDK.isCloseVideoEnable is true, which is why
	 * closeImage is null-checked elsewhere.
	 */
	public VideoPlayWindow(Context context) {
		super(context);
		this.context = context;
		initVideoView(context);
		if (MobileAdSDK.isCloseVideoEnable) {
			initCloseButton(context);
		}
		initScaleButton(context);
		if (scaleButton != null) {
			scaleButton.setVisibility(INVISIBLE);
		}
		initDownloadButton(context);
		if (downloadButton != null) {
			downloadButton.setVisibility(INVISIBLE);
		}
		initTextView(context);
		if (progressBar != null) {
			progressBar.setVisibility(INVISIBLE);
		}
		initSoundWidget(context);
		if (soundWidget != null) {
			soundWidget.setVisibility(INVISIBLE);
		}
	}

	private void initVideoView(Context context) {
		videoView = new SFVideoView(context);
		videoView.setId(videoViewId);
		// 设置布局，是ViewGroup的内部类
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		this.addView(videoView, lp);
		// Touches go to onTouch, and preparation goes to onPrepared, which starts the skip timer.
		videoView.setOnTouchListener(this);
		videoView.setOnPreparedListener(this);
	}

	/**
	 * In mini mode the sound widget sits left of the download button while layoutMode is 0, or at
	 * the right edge for any other layoutMode once the download button is hidden; outside mini
	 * mode it is added but GONE.
	 */
	private void initSoundWidget(Context context) {
		soundWidget = new SoundWidget(context);
		soundWidget.setId(soundWidgetId);
		int size = dpToPx(context, iconSizeDp);
		LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		// 设置属性
		soundWidget.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		soundWidget.setMaxHeight(size);
		soundWidget.setMaxWidth(size);
		soundWidget.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// 设置大小自适应
		soundWidget.setAdjustViewBounds(true);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		if (miniMode) {
			if (layoutMode == 0) {
				lp.addRule(RelativeLayout.LEFT_OF, downloadButtonId);
				lp.rightMargin = dpToPx(context, 16);
			} else {
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				lp.rightMargin = dpToPx(context, smallMarginDp);
			}
		}
		// 小窗口模式下才显示
		else {
			soundWidget.setVisibility(GONE);
		}
		lp.bottomMargin = dpToPx(context, smallMarginDp);
		this.addView(soundWidget, lp);
		
	}

	/**
	 * The 39 dp touch area at top left has 10 dp of padding on every side, leaving 19 dp for the
	 * image; it stays INVISIBLE until showControls.
	 */
	private void initCloseButton(Context context) {
		closeImage = new ImageView(context);
		closeImage.setId(closeButtonId);
		Bitmap bitmap = BitmapLoader.loadBitmap(context, "v_close.png");
		closeImage.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		int padding = dpToPx(context, 10);
		closeImage.setPadding(padding, padding, padding, padding);
		closeImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		closeImage.setAdjustViewBounds(true);
		closeImage.setVisibility(INVISIBLE);
		closeImage.setImageBitmap(bitmap);
		int sizeSmall = dpToPx(context, 19);
		closeImage.setMaxHeight(sizeSmall);
		closeImage.setMaxWidth(sizeSmall);
		int size = dpToPx(context, 39);
		RelativeLayout.LayoutParams lpClose = new RelativeLayout.LayoutParams(
				size, size);
		lpClose.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		lpClose.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		addView(closeImage, lpClose);
		closeImage.setOnClickListener(this);
	}

	/**
	 * In mini mode the scale button sits left of the sound widget with the mini icon; otherwise it
	 * sits at bottom right with the full icon.
	 */
	private void initScaleButton(Context context) {
		scaleButton = new ScaleButton(context);
		scaleButton.setId(scaleButtonId);
		int size = dpToPx(context, iconSizeDp);
		LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		scaleButton.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		scaleButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		scaleButton.setAdjustViewBounds(true);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin = dpToPx(context, smallMarginDp);
		if (miniMode) {
			lp.addRule(RelativeLayout.LEFT_OF, soundWidgetId);
			lp.rightMargin = dpToPx(context, 16);
			scaleButton
					.setImageBitmap(BitmapLoader.loadBitmap(this.context, "v_scalemini.png"));
		} else {
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.rightMargin = dpToPx(context, smallMarginDp);
			scaleButton
					.setImageBitmap(BitmapLoader.loadBitmap(this.context, "v_scale.png"));
		}
		this.addView(scaleButton, lp);
		scaleButton.setOnClickListener(this);
	}

	/**
	 * Adds the logo only when an ad is set, its position is not LOGO_HIDDEN and it has a logo URL.
	 * A second call reuses the existing view and only reloads the bitmap, whose cached file name
	 * is the URL's hashCode plus .png. A logoPosition that matches no corner adds no alignment
	 * rule, so the logo falls to the top left.
	 */
	private void initAdImage(Context context) {
		if (ad == null) {
			return;
		}
		// 9 不显示
		if (ad.logoPosition == AdItem.LOGO_HIDDEN || TextUtils.isEmpty(ad.logoUrl)) {
			return;
		}
		if (adImage != null) {
			adImage.setImageBitmap(BitmapLoader.loadVideoBitmap(context, ad.logoUrl.hashCode() + ".png"));
			adImage.setVisibility(View.VISIBLE);
			return;
		}
		adImage = new BiddingXImageView(context);
		adImage.setId(adImageId);
		int width = dpToPx(context, 46);
		int height = dpToPx(context, 16);
		LayoutParams lp = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		adImage.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The logo is capped at 46 by 16 dp; adjustViewBounds keeps its aspect ratio within that
		// box.
		adImage.setMaxWidth(width);
		adImage.setMaxHeight(height);
		adImage.setAdjustViewBounds(true);
		// 左下
		if (ad.logoPosition == AdItem.LOGO_BOTTOM_LEFT) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		// 左上
		else if (ad.logoPosition == AdItem.LOGO_TOP_LEFT) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		}
		// 右上
		else if (ad.logoPosition == AdItem.LOGO_TOP_RIGHT) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		// 右下
		else if (ad.logoPosition == AdItem.LOGO_BOTTOM_RIGHT) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		lp.leftMargin = dpToPx(context, 0);
		lp.bottomMargin = dpToPx(context, 0);
		if (ad != null) {
			adImage.setImageBitmap(BitmapLoader.loadVideoBitmap(context, ad.logoUrl.hashCode() + ".png"));
		}
		this.addView(adImage, lp);
		// 除了不显示其他都显示
		if (ad.logoPosition != AdItem.LOGO_HIDDEN) {
			adImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A square icon of iconSizeDp at the bottom, on the right edge in mini mode and on the left
	 * otherwise; the mode switches remove and recreate it so that its rules match the mode.
	 */
	private void initDownloadButton(Context context) {
		downloadButton = new DownloadButton(context);
		downloadButton.setId(downloadButtonId);
		int size = Tool.dpToPx(context, iconSizeDp);
		LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		lp.bottomMargin = dpToPx(context, smallMarginDp);
		if (miniMode) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			lp.rightMargin = dpToPx(context, smallMarginDp);
		} else {
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			lp.leftMargin = dpToPx(context, smallMarginDp);
		}
		this.addView(downloadButton, lp);
		downloadButton.setOnClickListener(this);
	}

	/**
	 * The skip text and the 28 dp ring share a horizontal LinearLayout pinned to the top right,
	 * with the text added first so the ring sits to its right. The text stays empty until the skip
	 * timer sets it, so hasAdText reports false before then.
	 */
	private void initTextView(Context context) {
		LinearLayout linearLayout = new LinearLayout(context);
		adTextView = new TextView(context);
		adTextView.setTextColor(Color.WHITE);
		adTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		int padding = dpToPx(context, 4);
		adTextView.setPadding(padding, padding, padding, padding);
		adTextView.setId(skipTextId);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		adTextView.setOnClickListener(this);
		lp.topMargin = dpToPx(context, 4);
		lp.rightMargin = dpToPx(context, 4);
		linearLayout.addView(adTextView, lp);
		LinearLayout.LayoutParams lpr = new LinearLayout.LayoutParams(
				Tool.dpToPx(context, 28), Tool.dpToPx(context, 28));
		progressBar = new RoundProgressBar(context);
		progressBar.setId(progressBarId);
		linearLayout.addView(progressBar,lpr);
		RelativeLayout.LayoutParams lpe = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		lpe.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		lpe.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		int margin=dpToPx(context, 8);
		lpr.rightMargin=margin;
		lpr.topMargin=margin;
		this.addView(linearLayout, lpe);
	}

	// 播放视频
	public void playVideo(String path) {
		// A new path clears the saved position and the reported play time, so a later showControls
		// can start the ring from the beginning.
		videoView.setVideoPath(path);
		savedPosition = 0;
		videoView.start();
		ReportTask.playTime = 0;
	}

	/**
	 * Only seeks; playback restarts in onSeekComplete when pauseVideo set paused, so this call
	 * does not itself start the player.
	 */
	public void startVideo() {
		Tool.logInfo("startVideo " + savedPosition);
		videoView.seekTo(savedPosition);
	}

	public void setOnCompleteListener(MediaPlayer.OnCompletionListener listener) {
		videoView.setOnCompletionListener(listener);
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		videoView.setOnErrorListener(listener);
	}

	// 隐藏控件
	public void hideControls() {
		if (closeImage != null) {
			closeImage.setVisibility(View.INVISIBLE);
		}
		adTextView.setVisibility(INVISIBLE);
		scaleButton.setVisibility(INVISIBLE);
		progressBar.setVisibility(INVISIBLE);
	}

	/**
	 * The ring starts only when it is not already running and no position has been saved, that is,
	 * before the first pause; after a resume, resumePlayback starts it through showProgress
	 * instead.
	 */
	public void showControls() {
		if (closeImage != null) {
			closeImage.setVisibility(View.VISIBLE);
		}
		adTextView.setVisibility(VISIBLE);
		adTextView.setOnClickListener(this);
		scaleButton.setVisibility(VISIBLE);
		if (!progressBar.isRunning()) {
			if (savedPosition == 0) {
				progressBar.startProgress(videoView.getCurrentPosition(),
						getVideoDuration());
				progressBar.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Milliseconds left, from the VideoView's duration minus its position.
	 */
	public int getRemainTime() {
		return videoView.getDuration() - videoView.getCurrentPosition();
	}

	private int getVideoDuration() {
		return videoView.getDuration();
	}

	// 获取当前视频播放的时间,秒为单位
	public float getCurPlayTimeBySeconds() {
		// Both operands are int, so the division truncates before the float conversion: 2500 ms
		// gives 2.0.
		final float time = videoView.getCurrentPosition() / 1000;
		Tool.logInfo("getCurPlayTimeBySeconds  " + time);
		return time;
	}

	public void setVideoViewClickListener(VideoPlayerCallback back) {
		this.listener = back;
	}

	/**
	 * Converts using the display density and truncates: at density 2.0, 8 dp gives 16 px; at 1.5,
	 * 23 dp gives 34 px.
	 */
	private int dpToPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only ACTION_DOWN is reported, and returning false leaves the event to the VideoView.
		if (MotionEvent.ACTION_DOWN == event.getAction() && listener != null) {
			listener.onVideoTouch();
		}
		return false;
	}

	@Deprecated
	public void resumeVideo() {
		Tool.logInfo("resumeVideo " + savedPosition);
		videoView.seekTo(savedPosition);
		videoView.resume();
		paused = false;
	}

	/**
	 * Records play time first, then returns when the position is not above 0, so no zero position
	 * is saved and paused stays false. Otherwise it saves the position, pauses, stops the ring and
	 * cancels the skip timer; paused = true lets the seek in startVideo resume playback. Player
	 * exceptions are logged and swallowed.
	 */
	public void pauseVideo() {
		try {
			int temp = videoView.getCurrentPosition();
			recordPlayTime(temp);
			Tool.logInfo("pauseVideo temp" + temp);
			if (temp <= 0) {
				return;
			}
			savedPosition = videoView.getCurrentPosition();
			Tool.logInfo("pauseVideo " + savedPosition);
			videoView.pause();
			progressBar.setVisibility(INVISIBLE);
			resetProgress();
			stopTimer();
			paused = true;
		} catch (Exception e) {
			Tool.logInfo(e.toString());
		}
	}

	public void showProgress() {
		if (progressBar != null) {
			progressBar.startProgress(videoView.getCurrentPosition() , getVideoDuration());
			progressBar.setVisibility(VISIBLE);
		}
	}

	/**
	 * Like pauseVideo, but leaves savedPosition and paused unchanged, so a later seek does not
	 * restart playback; resumePlayback continues from the player's position.
	 */
	public void pausePlayback() {
		try {
			recordPlayTime(videoView.getCurrentPosition());
			videoView.pause();
			progressBar.setVisibility(INVISIBLE);
			resetProgress();
			stopTimer();
		} catch (Exception e) {
			Tool.logInfo(e.toString());
		}
	}

	// 按视频总时长记录播放时间
	public void finishPlayback() {
		// The player is not paused here; only the ring and the skip timer are stopped.
		try {
			recordPlayTime(videoView.getDuration());
			progressBar.setVisibility(INVISIBLE);
			resetProgress();
			stopTimer();
		} catch (Exception e) {
			Tool.logInfo(e.toString());
		}
	}

	/**
	 * A value of 0 is replaced by the current position, and the result is stored in whole seconds:
	 * 15800 ms becomes 15. ReportTask.playTime is static, so the last call from any window wins.
	 */
	public void recordPlayTime(int temp) {
		if (temp == 0) {
			temp = videoView.getCurrentPosition();
		}
		Tool.logInfo("Duration : " + videoView.getDuration());
		ReportTask.playTime = temp / 1000;
		Tool.logInfo("gPlayTime : " + ReportTask.playTime);
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			switch (v.getId()) {
			case skipTextId:
				listener.onSkip();
				break;
			case scaleButtonId:
				listener.onScaleClick();
				break;
			case downloadButtonId:
				listener.onActionClick();
				break;
			case closeButtonId:
				listener.onBackPressed();
			}

		}
	}

	/**
	 * timer and timerTask are both non-null while the skip check runs and both null after
	 * stopTimer; callers test both before starting another.
	 */
	Timer timer = null;

	TimerTask timerTask = null;

	@Override
	public void onPrepared(MediaPlayer mp) {
		if (listener != null) {
			listener.onShowPlayer();
			mp.setOnSeekCompleteListener(this);
			if (timer==null&&timerTask==null) {
				startTimer();
				timer.schedule(timerTask, 0, 1000);
			}
			
		}
	}

	public void onLeavePage() {
		if (soundWidget != null) {
			soundWidget.onLeavePage();
		}
		// Stops the ring and the skip timer, but not the video itself.
		resetProgress();
		stopTimer();
	}

	public void onEnterPage() {
		if (soundWidget != null) {
			soundWidget.onEnterPage();
		}
	}

	public void onVolumeChanged() {
		if (soundWidget != null) {
			soundWidget.onVolumeChanged();
		}
	}

	public void onHandsetPlugged() {
		if (soundWidget != null) {
			soundWidget.onHandsetPlugged();
		}
	}

	public void onHandsetUnplugged() {
		if (soundWidget != null) {
			soundWidget.onHandsetUnplugged();
		}
	}

	public void setVideoAd(AdItem ad) {
		this.ad = ad;
	}

	public boolean hasAdText() {
		if (adTextView != null) {
			return !TextUtils.isEmpty(this.adTextView.getText());
		}
		return false;
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	public void hideScaleButton() {
		scaleButton.setVisibility(GONE);
	}

	public void hideDownloadButton() {
		// layoutMode 4 marks the download button as hidden so later rebuilds keep it GONE; in mini
		// mode the rebuild also moves the sound widget to the right edge.
		downloadButton.setVisibility(GONE);
		layoutMode = 4;
		if (miniMode) {
			switchToMini();
		}
	}

	public void showDownloadButton() {
		downloadButton.setVisibility(VISIBLE);
		layoutMode = 0;
	}

	public void resetProgress() {
		if (progressBar != null) {
			progressBar.stop();
		}
	}

	/**
	 * Removes and recreates the download button, sound widget and scale button so their rules take
	 * the mini positions, and adds or refreshes the logo. The download button is rebuilt first
	 * because the sound widget is placed left of it, and the scale button left of the sound
	 * widget. A hidden download button is set GONE again after its rebuild.
	 */
	public void switchToMini() {
		miniMode = true;
		removeView(downloadButton);
		initDownloadButton(context);
		soundWidget.setVisibility(VISIBLE);
		
		if(!TextUtils.isEmpty(ad.logoUrl)) {
			initAdImage(context);
		}
		
		if (downloadButton != null && layoutMode == 4) {
			downloadButton.setVisibility(GONE);
		}
		removeView(soundWidget);
		initSoundWidget(context);
		removeView(scaleButton);
		initScaleButton(context);
	}

	/**
	 * Hides the sound widget and logo rather than removing them, rebuilds the scale and download
	 * buttons with full-screen rules, and restores the download button's visibility from
	 * layoutMode.
	 */
	public void switchToFull() {
		miniMode = false;
		if (soundWidget != null) {
			soundWidget.setVisibility(INVISIBLE);
		}
		if(adImage != null) {
			adImage.setVisibility(INVISIBLE);
		}
		removeView(scaleButton);
		initScaleButton(context);
		removeView(downloadButton);
		initDownloadButton(context);
		if (downloadButton != null) {
			if (layoutMode == 4) {
				downloadButton.setVisibility(GONE);
			} else {
				downloadButton.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Only creates the timer and its task; callers must schedule it right after, with no delay and
	 * a one-second period. The task runs on the Timer's own thread, so the text reaches the UI
	 * thread through updateAdText.
	 */
	private void startTimer() {
		timer =  new Timer();
		timerTask = new TimerTask() {
		
			@Override
			public void run() {
				if (ad != null) {
					String text = "";
					// The skip text appears only when skipping is enabled and the skip delay in
					// seconds has passed (or Tool.playCount is above 1); the timer then stops so
					// the text stays.
					if (ad.videoControl == 1 && ad.videoSkip > 0) {
						// With videoSkip of 5, the text stays empty at 4 s and becomes the skip
						// text at 5 s, after which the timer is cancelled.
						if (getCurPlayTimeBySeconds() >= ad.videoSkip || Tool.playCount > 1) {
							text = skipAdText;
							stopTimer();
						} else if (getCurPlayTimeBySeconds() < 0) {
							stopTimer();
							text = "";
						} else {
							text = "";
						}
					} else {
						text = "";
					}
					currentAdText = text;
					updateAdText();
				}
				
			}
		};
		
	}

	private void stopTimer() {
		if (timer!=null) {
			timer.cancel();
			timer=null;
		}
		if (timerTask!=null) {
			timerTask.cancel();
			timerTask=null;
		}
	}
	
	/**
	 * Static, so every window shares the latest text set by any timer.
	 */
	private static String currentAdText = "";
	
	public static final String skipAdText = "跳过广告";
	
	/**
	 * Casts the context to Activity to reach its UI thread, so the window must be built with an
	 * Activity. The view is touched only when the text differs, and its click listener is set
	 * again at the same time.
	 */
	private void updateAdText() {
		if (context!=null) {
			((Activity)context).runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (adTextView!=null) {
						if (!currentAdText.equals(adTextView.getText().toString())) {
							adTextView.setText(currentAdText);
							adTextView.setOnClickListener(VideoPlayWindow.this);
						}
					}
				}
			});
		}
	}
	  
	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Tool.logInfo("onSeekComplete ");
		// Only a seek that follows pauseVideo restarts playback; clearing paused first stops later
		// seeks from doing so again.
		if (paused) {
			paused = false;
			resumePlayback();
		}
	}

	/**
	 * Plays on from where the player stands, with the progress ring and the skip timer.
	 */
	public void resumePlayback() {
		videoView.start();
		showProgress();
		// The timer starts only when none is running; both pause methods cancel it, so a resume
		// restarts the skip check at once.
		if (timer==null&&timerTask==null) {
			startTimer();
			timer.schedule(timerTask, 0, 1000);
		}
	}

	public void onConfigChanged() {
		requestLayout();
	}

}
