/*
 * Runs one full-screen ad from request to close inside a Robolectric test. run starts the
 * ad-server stub, hands its bid URL to HostActivity through the static bidUrl, and builds the
 * activity, whose onCreate starts the SDK and asks for ad 1. On success the listener shows the ad,
 * which starts VideoActivity; run catches that intent by pumping the main looper, builds the
 * activity from it, and fires the player and web view callbacks itself. The static done flag is
 * set by any ending callback and is the shared stop signal for run's loops and for pump.
 */
package com.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.VideoAdListener;
import com.ads.sdk.api.VideoAdRequestListener;
import com.ads.sdk.tool.DeviceInfo;
import com.ads.sdk.video.SFVideoView;
import com.ads.sdk.video.VideoActivity;
import com.ads.sdk.video.VideoWebView;
import com.ads.stub.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;

/**
 * A host app's part, under Robolectric: HostActivity asks the ad-server stand-in for a full-screen
 * ad and shows it; the rest of this class plays the device (video prepared and completed, end page
 * loaded and closed). Every callback the SDK gives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	/**
	 * Must be set before HostActivity is built, since its onCreate copies it into
	 * DeviceInfo.biddingUrl.
	 */
	static String bidUrl;
	/**
	 * Set by the request-fail, finished and error callbacks; both loops in run and the loop in
	 * pump stop waiting once it is true.
	 */
	static boolean done;

	public static class HostActivity extends Activity implements VideoAdRequestListener, VideoAdListener {
		private FullModelVideoAd ad;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Set before the request below starts, so the SDK's ad request address points at the
			// stub.
			DeviceInfo.biddingUrl = bidUrl;
			MobileAdSDK.initSDKWithPublishedID("pub7-1001-5", "s3cret");
			ad = MobileAdSDK.createFullModelVideoAd(1);
			// This activity is both the request listener and the ad listener, so the answer comes
			// back through onRequestSucceed or onRequestFail below.
			ad.isHaveVideo(this, this);
		}

		@Override
		public void onRequestSucceed(int videoId) {
			System.out.println("onRequestSucceed(" + videoId + ")");
			// Showing only after a successful request; the SDK starts VideoActivity from this
			// activity, and run picks that up as its next started activity.
			ad.showVideo(this, this);
		}

		@Override
		public void onRequestFail(int videoId, int errorCode) {
			System.out.println("onRequestFail(" + videoId + ", " + errorCode + ")");
			done = true;
		}

		@Override
		public void onAdResourceReady(int videoId) {
			System.out.println("onAdResourceReady(" + videoId + ")");
		}

		@Override
		public void onReadyPlay(int videoId) {
			System.out.println("onReadyPlay(" + videoId + ")");
		}

		@Override
		public void onVideoAdFinished(int videoId, int code) {
			System.out.println("onVideoAdFinished(" + videoId + ", " + code + ")");
			done = true;
		}

		@Override
		public void onVideoAdError(int videoId, int code) {
			System.out.println("onVideoAdError(" + videoId + ", " + code + ")");
			done = true;
		}
	}

	@Test
	public void run() throws Exception {
		AdServerStub server = AdServerStub.start();
		bidUrl = server.bidUrl();
		// Network-state permission and mounted external storage are set before the activity is
		// built, because its onCreate starts the SDK and requests an ad.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
		Intent shown = null;
		// Each pump call runs the looper for up to 10 s; the loop goes on until VideoActivity's
		// intent appears or a failure callback sets done.
		while (shown == null && !done) {
			shown = pump(() -> shadowOf(host).getNextStartedActivity());
		}
		if (shown != null) {
			// Built from the captured intent so the activity gets the extras the SDK put in it.
			VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, shown).setup().get();
			View root = activity.getWindow().getDecorView();
			SFVideoView video = find(root, SFVideoView.class);
			// Waits until the SDK has given the player a video path, so the prepared and
			// completion callbacks below act on a player that has its source.
			pump(() -> shadowOf(video).getVideoPath());
			ShadowVideoView player = shadowOf(video);
			// Acts as the device: the video reports prepared, then reports it has played to the
			// end, which brings up the end page.
			player.getOnPreparedListener().onPrepared(new MediaPlayer());
			player.getOnCompletionListener().onCompletion(null);
			WebView page = find(root, VideoWebView.class);
			// Reports the end page's load as finished with the URL the SDK last loaded, then
			// clicks its close link as a user would.
			shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
			shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "video://close");
			// Closing ends through a callback that may need more looper turns, so the looper is
			// pumped until done is set.
			while (!done) {
				pump(() -> null);
			}
		}
		System.out.println("tracking requests: " + server.tracked());
		server.stop();
	}

	/** Runs the main looper for up to 10 s, until the step gives something. */
	private static <T> T pump(java.util.concurrent.Callable<T> step) throws Exception {
		// The step is called first, so a value already there returns at once without idling;
		// otherwise the looper is idled every 20 ms until a value appears, the 10 s deadline
		// passes or done is set, and null comes back on timeout.
		long end = System.currentTimeMillis() + 10000;
		T value;
		while ((value = step.call()) == null && System.currentTimeMillis() < end && !done) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return value;
	}

	/**
	 * Depth-first search starting with root itself; returns the first view of the type in child
	 * order, or null.
	 */
	private static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		// The loop condition ends at once for a view that is not a ViewGroup, so leaves need no
		// separate branch.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
