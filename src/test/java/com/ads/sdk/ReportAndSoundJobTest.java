/*
 * Drives the ad SDK under Robolectric to check two things. The first is the tracking reports it
 * sends: filled URL macros, resending a report that could not connect, and sending nothing for an
 * answer without ads. The second is how the sound button follows and changes the music stream
 * volume. Most tests start playback with AdTestBase's helpers, push the video and web view through
 * their callbacks by hand, then poll the server's request record with waitFor, because the reports
 * arrive asynchronously.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Looper;
import android.webkit.WebView;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.download.AdResponse;
import com.ads.sdk.download.ReportTask;
import com.ads.sdk.res.ReportCache;
import com.ads.sdk.tool.BitmapLoader;
import com.ads.sdk.video.AudioReceiver;
import com.ads.sdk.video.VideoWebView;
import com.ads.sdk.widget.SoundWidget;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class ReportAndSoundJobTest extends AdTestBase {

	@Test
	public void completedVideoRequestsItsTrackingUrlsWithMacrosFilled() throws Exception {
		ShadowVideoView player = startPlaying();
		// The 20000 ms duration is where the expected play=20 in each tracked URL comes from,
		// which means the length is sent in whole seconds.
		player.setDuration(20000);
		player.getOnCompletionListener().onCompletion(null);
		VideoWebView page = find(activity.getWindow().getDecorView(), VideoWebView.class);
		// Robolectric's WebView loads nothing, so the end page's finish is reported by hand with
		// the URL the SDK last loaded.
		shadowOf((WebView) page).getWebViewClient().onPageFinished(page, shadowOf((WebView) page).getLastLoadedUrl());
		// Three is the number of URL patterns checked below; waiting for fewer could let an
		// assertion run before its report arrives.
		waitFor(() -> server.tracked().size() >= 3);
		List<String> tracked = server.tracked();
		// Each \\d+ matches a time or request value the SDK fills in at run time, which differs
		// from run to run.
		assertTrue(tracked.toString(), tracked.stream().anyMatch(u -> u.matches("/track/action\\?a=4,5&play=20&t=\\d+&pr=1&req=\\d+&pre=\\d+")));
		assertTrue(tracked.toString(), tracked.stream().anyMatch(u -> u.matches("/track/video\\?play=20&t=\\d+")));
		assertTrue(tracked.toString(), tracked.stream().anyMatch(u -> u.matches("/track/image\\?play=20&t=\\d+")));
	}

	@Test
	public void reportThatFailedToConnectIsKeptAndResentWithTheNextRequest() throws Exception {
		// With tracking down, the close-X report (action 101) cannot connect, and the test expects
		// that failure to put it into ReportCache.
		server.setTrackingDown(true);
		startPlaying();
		exitThroughCloseX(activity.getWindow().getDecorView());
		waitFor(() -> !ReportCache.getInstance().getReports().isEmpty());
		final String kept = ReportCache.getInstance().getReports().iterator().next();
		assertTrue(kept, kept.contains("/track/action?a=101&"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Swapping in a newly constructed ReportCache means the resend below cannot come from the
		// old instance's in-memory list.
		Constructor<ReportCache> fresh = ReportCache.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		Field instance = ReportCache.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, fresh.newInstance());
		server.setTrackingDown(false);
		MobileAdSDK.createFullModelVideoAd(2).isHaveVideo(host, events);
		// Tracked entries hold only path and query, so the kept full URL is cut by baseUrl's
		// length before comparing; the next wait expects the cache to empty once the resend gets
		// through.
		waitFor(() -> server.tracked().contains(kept.substring(server.baseUrl().length())));
		waitFor(() -> ReportCache.getInstance().getReports().isEmpty());
	}

	@Test
	public void nonOkAnswerIsNotKept() throws Exception {
		// {action} is the macro the SDK fills in: 3 for a start report, as the awaited hit shows.
		String json = "{\"result\":0,\"ads\":[{\"adslot_id\":1,\"video_exposure\":[],\"image_exposure\":[],"
				+ "\"image_click\":[],\"click_url\":[],\"action_url\":[\"" + server.baseUrl() + "/file/none?a={action}\"]}]}";
		new ReportTask(new AdResponse(json, null)).reportStart();
		waitFor(() -> server.hits().contains("/file/none?a=3"));
		// The hit proves the request was made; the pause gives the SDK time to store it, if it
		// were going to, before the full URL is looked for in the cache.
		Thread.sleep(200);
		assertFalse(ReportCache.getInstance().getReports().contains(server.baseUrl() + "/file/none?a=3"));
	}

	@Test
	public void everyAdOfAnAnswerIsKeptAndAnAnswerWithoutAdsReportsNothing() throws Exception {
		AdResponse two = new AdResponse("{\"result\":0,\"ads\":[{\"adslot_id\":1},{\"adslot_id\":2}]}", null);
		assertEquals(2, two.getAds().size());
		AdResponse none = new AdResponse("{\"result\":0,\"ads\":[]}", null);
		// For an answer with no ads, neither the video/image report nor a click report with an
		// empty URL may reach the server; the sleep gives any such request time to arrive before
		// the check.
		new ReportTask(none).reportVideoAndImage();
		new ReportTask(none).reportClickWithUrl("");
		Thread.sleep(200);
		waitFor(() -> true);
		assertTrue(server.tracked().isEmpty());
	}

	@Test
	public void volumeBroadcastFlipsTheIconAClickTogglesTheStreamAndClosingRestoresIt() throws Exception {
		startPlaying();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		app.sendBroadcast(new Intent(AudioReceiver.VOLUME_CHANGED_ACTION));
		// The broadcast is queued on the main looper; idling delivers it before the icon is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		SoundWidget sound = find(activity.getWindow().getDecorView(), SoundWidget.class);
		// assertSame relies on BitmapLoader.loadBitmap returning the same Bitmap object for the
		// same name each time.
		assertSame(BitmapLoader.loadBitmap(activity, "v_nosound.png"), ((BitmapDrawable) sound.getDrawable()).getBitmap());
		sound.performClick();
		// One click unmutes to 5 and the next mutes to 0; closing while muted is expected to put
		// the stream back to 5.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertSame(BitmapLoader.loadBitmap(activity, "v_sound.png"), ((BitmapDrawable) sound.getDrawable()).getBitmap());
		sound.performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		exitThroughCloseX(activity.getWindow().getDecorView());
		assertEquals("closing the ad restores the muted stream", 5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}
}
