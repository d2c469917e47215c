/*
 * Hosts one video ad full screen. The ad comes through the static currentAd, which must be set
 * before the activity starts; onCreate copies it and finishes at once when it is null. The ad
 * builds its window into a RelativeLayout, and the activity then passes pause, resume, back and
 * rotation on to the ad and its controller. The FROM_WINDOW_EXTRA extra set to 1 marks an ad
 * enlarged from an inline window: such an ad starts playing at once, and back shrinks it instead
 * of the usual back handling.
 */
package com.ads.sdk.video;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

/**
 * 全屏播放广告的Activity, 由 VideoAdImpl 启动
 */
public class VideoActivity extends Activity {

	public static VideoAdImpl currentAd = null;

	private VideoAdImpl videoAd = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		videoAd = currentAd;
		if (videoAd == null) {
			finish();
			return;
		}
		// Window features must be requested before setContentView below, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);
		VideoWindow window = (VideoWindow) videoAd.attachToLayout(this, layout);
		layout.addView(window);
		videoAd.getController().setFullScreen(true);
		if (isFromWindow()) {
			window.startVideo();
		}
	}

	/** 窗口模式的广告放大到全屏 */
	private boolean isFromWindow() {
		return getIntent().getIntExtra(VideoAdImpl.FROM_WINDOW_EXTRA, 0) == 1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A pause caused by finishing is not passed on, so leaving the ad does not also pause it.
		if (videoAd != null && !isFinishing()) {
			videoAd.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (videoAd != null) {
			videoAd.onResume();
		}
	}

	@Override
	public void onBackPressed() {
		// Without an ad or controller, back falls through to the platform, which closes the
		// activity.
		VideoAdController controller = videoAd == null ? null : videoAd.getController();
		if (controller == null) {
			super.onBackPressed();
			return;
		}
		if (isFromWindow()) {
			controller.onScaleClick();
		} else {
			controller.onBackPressed();
		}
		// Runs after either branch.
		controller.onExitNotice();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		VideoAdController controller = videoAd == null ? null : videoAd.getController();
		if (controller != null) {
			// Any orientation other than portrait is treated as landscape.
			if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
				controller.setPortrait();
			} else {
				controller.setLandscape();
			}
		}
		VideoEventCenter.getInstance().dispatch(VideoEventCenter.EVENT_CONFIG_CHANGED, null);
	}
}
