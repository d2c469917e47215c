/*
 * Tests the full-screen ad flow from request to close, checking the code each path reports to the
 * listener, as events such as finished:1:208 or error:1:402. Tests start playback through
 * AdTestBase, then act as player, web view and user: completion listeners end the video, endPage
 * reports the end page's load, shouldOverrideUrlLoading plays link clicks, and dialog buttons are
 * pressed by their VideoAdDialog ids. Some tests also hold the stub's answers, rotate through
 * qualifiers or set another publisher id to change what the SDK receives.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.ads.sdk.animation.FrameAnimation;
import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.video.ProgressBarView;
import com.ads.sdk.video.SFVideoView;
import com.ads.sdk.video.VideoActivity;
import com.ads.sdk.video.VideoPlayWindow;
import com.ads.sdk.video.VideoWebView;
import com.ads.sdk.widget.DownloadButton;
import com.ads.sdk.widget.ScaleButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class FullScreenJobTest extends AdTestBase {

	/**
	 * Asserts the end page was loaded from a local file ending in android.html, reports that load
	 * as finished and runs what it posted; returns the page.
	 */
	private VideoWebView endPage() {
		VideoWebView page = find(activity.getWindow().getDecorView(), VideoWebView.class);
		String url = shadowOf((WebView) page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("file://") && url.endsWith("android.html"));
		shadowOf((WebView) page).getWebViewClient().onPageFinished(page, url);
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	@Test
	public void playsToTheEndPageAndClosesWith208() throws Exception {
		ShadowVideoView player = startPlaying();
		// While the video plays the spinner must run its 31 frames, the close view 1001 and
		// download button show, and the scale button is gone.
		FrameAnimation spinner = (FrameAnimation) find(activity.getWindow().getDecorView(), ProgressBarView.class).getDrawable();
		assertTrue(spinner.isRunning());
		assertEquals(31, spinner.getNumberOfFrames());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(View.VISIBLE, activity.findViewById(1001).getVisibility());
		assertEquals(View.GONE, find(activity.getWindow().getDecorView(), ScaleButton.class).getVisibility());
		assertEquals(View.VISIBLE, find(activity.getWindow().getDecorView(), DownloadButton.class).getVisibility());
		player.getOnCompletionListener().onCompletion(null);
		VideoWebView page = endPage();
		assertEquals(View.VISIBLE, page.getVisibility());
		// Once the page has finished loading, the SDK hands it data through a javascript: URL.
		assertTrue(shadowOf((WebView) page).getLastLoadedUrl().startsWith("javascript:Bid_M.setData("));
		shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "video://close");
		waitForEvent("finished:1:208");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void showsFromAnApplicationContextInANewTask() throws Exception {
		// Shown from the application context; starting an activity from a non-activity context
		// needs FLAG_ACTIVITY_NEW_TASK.
		MobileAdSDK.createFullModelVideoAd(1).showVideo(app, events);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		video = find(activity.getWindow().getDecorView(), SFVideoView.class);
		waitFor(() -> shadowOf(video).getVideoPath() != null);
	}

	@Test
	public void endPageLinksSendDataOpenTheStoreReplayAndOpenTheClickUrlWith206() throws Exception {
		ShadowVideoView player = startPlaying();
		player.getOnCompletionListener().onCompletion(null);
		VideoWebView page = endPage();
		WebViewClient client = shadowOf((WebView) page).getWebViewClient();
		client.shouldOverrideUrlLoading(page, "senddata://" + Uri.encode(server.baseUrl() + "/track/sent?x=1"));
		waitFor(() -> server.tracked().contains("/track/sent?x=1"));
		// market links are handed to the system unchanged.
		client.shouldOverrideUrlLoading(page, "market://details?id=com.example.game");
		assertEquals("market://details?id=com.example.game", shadowOf(app).getNextStartedActivity().getDataString());
		// replay shows the play window again and hides the page; a second completion brings the
		// page back.
		client.shouldOverrideUrlLoading(page, "video://replay");
		assertEquals(View.VISIBLE, find(activity.getWindow().getDecorView(), VideoPlayWindow.class).getVisibility());
		assertEquals(View.INVISIBLE, page.getVisibility());
		player.getOnCompletionListener().onCompletion(null);
		assertEquals(View.VISIBLE, page.getVisibility());
		client.shouldOverrideUrlLoading(page, "https://example.com/landing");
		assertEquals("download://" + server.baseUrl() + "/zip/app.apk", shadowOf(app).getNextStartedActivity().getDataString());
		waitForEvent("finished:1:206");
	}

	@Test
	public void deepLinkLaunchesTheAppAndClosesWith203() throws Exception {
		startPlaying().getOnCompletionListener().onCompletion(null);
		VideoWebView page = endPage();
		shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "dplink://com.example.game");
		waitForEvent("finished:1:203");
		waitFor(() -> server.tracked().stream().anyMatch(u -> u.startsWith("/track/action?a=3&")));
	}

	@Test
	public void skipTextAfterVSkipSecondsLeadsToTheEndPageAnd202() throws Exception {
		ShadowVideoView player = startPlaying();
		// View id 2 in the play window is the skip text, empty at the start of playback.
		final TextView skip = (TextView) find(activity.getWindow().getDecorView(), VideoPlayWindow.class).findViewById(2);
		assertEquals("", skip.getText().toString());
		// Moves the position to 3000 ms; the skip text fills in once the SDK sees enough played.
		video.seekTo(3000);
		waitFor(() -> skip.getText().length() > 0);
		skip.performClick();
		VideoWebView page = endPage();
		assertEquals(View.VISIBLE, page.getVisibility());
		shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "video://close");
		// Skipping, then closing the end page, reports error 202 rather than finished.
		waitForEvent("error:1:202");
	}

	@Test
	public void closeXAsksAndExitCloses402ContinuePlaysOn() throws Exception {
		ShadowVideoView player = startPlaying();
		// Position 5000 ms is set so resuming can be shown to keep it.
		video.seekTo(5000);
		activity.findViewById(1001).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		// 1050029, EXIT_NOTICE's second button, closes the dialog and resumes at the same
		// position.
		dialog.findViewById(1050029).performClick();
		assertTrue(!dialog.isShowing());
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(5000, video.getCurrentPosition());
		// Back opens the same notice; its first button exits with error 402, sends an a=101 report
		// and no a=6 one.
		activity.onBackPressed();
		dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(1049773).performClick();
		waitForEvent("error:1:402");
		assertTrue(activity.isFinishing());
		waitFor(() -> server.tracked().stream().anyMatch(u -> u.startsWith("/track/action?a=101&")));
		assertTrue(server.tracked().stream().noneMatch(u -> u.startsWith("/track/action?a=6&")));
	}

	@Test
	public void backWhileLoadingExitCloses402ContinueKeepsLoadingAndPlaysWhatBecameReady() throws Exception {
		// Held answers keep the ad loading, so back is pressed before any video exists.
		server.setHeld(true);
		showFullScreen(MobileAdSDK.createFullModelVideoAd(1));
		activity.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(1049773).performClick();
		waitForEvent("error:1:402");
		assertTrue(activity.isFinishing());
		// A second ad; this time the notice stays open while the stub's answers are released.
		showFullScreen(MobileAdSDK.createFullModelVideoAd(2));
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		server.setHeld(false);
		// The SDK unpacks the ad's zips under FULL into a folder named from the two zip paths'
		// hash codes; style.css there means loading has finished.
		final File unzipped = new File(Tool.getVideoRootPath(), "FULL/" + "/zip/web.zip".hashCode() + "_" + "/zip/res.zip".hashCode() + "/style.css");
		waitFor(() -> unzipped.isFile());
		// Extra time and an idle pass give the SDK the chance to start playback, which must not
		// happen while the dialog shows.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("nothing plays under the dialog", shadowOf(video).getVideoPath());
		// Continue then starts the video that became ready under the dialog.
		dialog.findViewById(1050029).performClick();
		assertTrue(!dialog.isShowing());
		waitFor(() -> shadowOf(video).getVideoPath() != null);
	}

	@Test
	public void adAskedForEarlierIsLaidOutAndStoredForLandscapeFullScreen() throws Exception {
		// Landscape is set before the request, so the ad is laid out and stored for landscape.
		RuntimeEnvironment.setQualifiers("+land");
		FullModelVideoAd ad = MobileAdSDK.createFullModelVideoAd(1);
		// Requested before showing; the stored copy under FULL is the one played.
		ad.isHaveVideo(host, events);
		waitForEvent("succeed:1");
		showFullScreen(ad);
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		assertTrue(shadowOf(video).getVideoPath(), shadowOf(video).getVideoPath().contains("/FULL/"));
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		// In landscape the end page spans the longer screen side.
		assertEquals(Math.max(dm.widthPixels, dm.heightPixels), find(activity.getWindow().getDecorView(), VideoWebView.class).getLayoutParams().width);
	}

	@Test
	public void emptyAnswerEndsAfterTheLoadErrorDialogWith204() throws Exception {
		// Another publisher id, for which the stub sends an empty answer; the load error dialog's
		// 1049005 button then ends the ad with 204.
		MobileAdSDK.initSDKWithPublishedID("pub7-1001-9", "s3cret");
		showFullScreen(MobileAdSDK.createFullModelVideoAd(1));
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		ShadowDialog.getLatestDialog().findViewById(1049005).performClick();
		waitForEvent("error:1:204");
	}

	@Test
	public void playerErrorDialogClosesWith401() throws Exception {
		ShadowVideoView player = startPlaying();
		// A player error opens a dialog whose 1049005 button closes the ad with 401 and finishes
		// the activity.
		player.getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		ShadowDialog.getLatestDialog().findViewById(1049005).performClick();
		waitForEvent("error:1:401");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void rotationRelaysTheEndPage() throws Exception {
		startPlaying().getOnCompletionListener().onCompletion(null);
		endPage();
		// Rotates after the end page is up; the config change must widen the page to the longer
		// side and send it switchScenes(2).
		RuntimeEnvironment.setQualifiers("+land");
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		shadowOf(Looper.getMainLooper()).idle();
		VideoWebView page = find(activity.getWindow().getDecorView(), VideoWebView.class);
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		assertEquals(Math.max(dm.widthPixels, dm.heightPixels), page.getLayoutParams().width);
		assertEquals("javascript:Bid_M.switchScenes(2);", shadowOf((WebView) page).getLastLoadedUrl());
	}
}
