/*
 * Exercises the window-mode video ad, which plays inside a RelativeLayout of the host activity
 * rather than in its own activity. show() puts a fresh layout into the host and calls showVideo
 * for place 2. playToPrepared() presses play and fires the prepared callback by hand, since
 * Robolectric's VideoView never prepares media. The tests then drive completion, closing, scaling
 * to full screen, pausing and network retry, checking views, shadow player state and listener
 * events.
 */
package com.ads.sdk;

import static com.ads.sdk.FullScreenJobTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.WindowModelVideoAd;
import com.ads.sdk.video.PlayButton;
import com.ads.sdk.video.SFVideoView;
import com.ads.sdk.video.VideoActivity;
import com.ads.sdk.video.VideoPlayWindow;
import com.ads.sdk.video.VideoWebView;
import com.ads.sdk.video.VideoWindow;
import com.ads.sdk.widget.RetryLoadView;
import com.ads.sdk.widget.ScaleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class WindowJobTest extends AdTestBase {

	/**
	 * Set by show(), which every test calls first.
	 */
	private RelativeLayout layout;
	private WindowModelVideoAd ad;

	private void show() {
		layout = new RelativeLayout(host);
		host.setContentView(layout);
		ad = MobileAdSDK.createWindowModelVideoAd(2);
		ad.showVideo(host, layout, events);
	}

	private SFVideoView playToPrepared() throws Exception {
		// The video path is handed to the player asynchronously after the click, so the wait must
		// pass before the prepared callback is fired.
		find(layout, PlayButton.class).performClick();
		final SFVideoView video = find(layout, SFVideoView.class);
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		// Idling runs whatever the SDK queued on the main looper in response to onPrepared.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return video;
	}

	@Test
	public void playsInTheLayoutToTheEndPageAndClosesWith208() throws Exception {
		// On Wi-Fi the ad is expected to become ready by itself, shown by readyPlay, while the
		// play button stays visible.
		wifi();
		show();
		assertEquals(View.VISIBLE, find(layout, PlayButton.class).getVisibility());
		waitForEvent("readyPlay:2");
		SFVideoView video = playToPrepared();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(View.VISIBLE, find(layout, ScaleButton.class).getVisibility());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		VideoWebView page = find(layout, VideoWebView.class);
		String url = shadowOf((WebView) page).getLastLoadedUrl();
		shadowOf((WebView) page).getWebViewClient().onPageFinished(page, url);
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "video://close");
		waitForEvent("finished:2:208");
	}

	@Test
	public void closeXExitRemovesTheAdFromTheLayoutWith402() throws Exception {
		show();
		playToPrepared();
		exitThroughCloseX(layout);
		assertTrue(events.toString(), events.contains("error:2:402"));
		// Unlike a full-screen close, the host activity keeps running and the layout is left
		// empty.
		assertEquals(0, layout.getChildCount());
		assertFalse(host.isFinishing());
	}

	@Test
	public void eachAdTypeRefusesTheOthersShowCall() throws Exception {
		show();
		// Clearing the layout first lets the child count below show whether the full-screen ad's
		// showInLayout added anything.
		layout.removeAllViews();
		ad.showFullScreen(host, events);
		assertNull(shadowOf(host).getNextStartedActivity());
		MobileAdSDK.createFullModelVideoAd(3).showInLayout(host, layout, events);
		assertEquals(0, layout.getChildCount());
	}

	@Test
	public void playAlreadyPreparedVideoNeedsReadyPlay() throws Exception {
		wifi();
		show();
		// Before readyPlay the call only reports 403; after readyPlay the same call starts
		// playback.
		ad.playAlreadyPreparedVideo();
		assertTrue(events.contains("error:2:403"));
		waitForEvent("readyPlay:2");
		ad.playAlreadyPreparedVideo();
		final SFVideoView video = find(layout, SFVideoView.class);
		waitFor(() -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.START);
	}

	@Test
	public void scalesToFullScreenAndBackStillPlaying() throws Exception {
		show();
		SFVideoView video = playToPrepared();
		VideoWindow window = find(layout, VideoWindow.class);
		// Seeking to 4000 ms first lets both moves check that the position survives.
		video.seekTo(4000);
		find(layout, ScaleButton.class).performClick();
		// Scaling detaches the same VideoWindow and starts VideoActivity; building that activity
		// from the recorded intent reattaches the window there, as assertSame shows.
		assertNull(window.getParent());
		Intent intent = shadowOf(host).getNextStartedActivity();
		VideoActivity full = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		assertSame(window, find(full.getWindow().getDecorView(), VideoWindow.class));
		// The shadow player never completes a seek itself, so onSeekComplete is called by hand;
		// playback must then be running at the kept position.
		find(window, VideoPlayWindow.class).onSeekComplete(new MediaPlayer());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(4000, video.getCurrentPosition());
		// Going full screen is expected to send a tracking report with action 102.
		waitFor(() -> server.tracked().stream().anyMatch(u -> u.startsWith("/track/action?a=102")));
		find(window, ScaleButton.class).performClick();
		// Scaling back finishes VideoActivity; idling lets the window return to the original
		// layout.
		assertTrue(full.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertSame(layout, window.getParent());
		find(window, VideoPlayWindow.class).onSeekComplete(new MediaPlayer());
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(4000, video.getCurrentPosition());
	}

	@Test
	public void pauseAndResumeKeepThePosition() throws Exception {
		show();
		SFVideoView video = playToPrepared();
		video.seekTo(6000);
		// The position set at 6000 ms must survive a pause and resume.
		ad.onPause();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
		ad.onResume();
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
		assertEquals(6000, video.getCurrentPosition());
	}

	@Test
	public void networkErrorShowsTheRetryViewWhichPlaysOnceTheNetworkIsBack() throws Exception {
		show();
		// With no network, pressing play is expected to report 404 and show RetryLoadView instead
		// of playing.
		noNetwork();
		find(layout, PlayButton.class).performClick();
		waitFor(() -> find(layout, RetryLoadView.class) != null);
		RetryLoadView retry = find(layout, RetryLoadView.class);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertTrue(events.toString(), events.contains("error:2:404"));
		wifi();
		// Clicking the child with id 5638 retries; with Wi-Fi back the video starts and the retry
		// view is hidden again.
		retry.findViewById(5638).performClick();
		final SFVideoView video = find(layout, SFVideoView.class);
		waitFor(() -> shadowOf(video).getCurrentVideoState() == ShadowVideoView.START);
		assertEquals(View.INVISIBLE, retry.getVisibility());
	}
}
