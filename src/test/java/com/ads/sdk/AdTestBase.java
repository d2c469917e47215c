/*
 * Shared setup for SDK tests under Robolectric. Before each test it resets the SDK's static
 * singletons by reflection, starts the ad-server stub, grants network-state permission, mounts
 * external storage, points the SDK at the stub and builds a plain host activity; after each test
 * it stops the stub and pauses any playing window. Subclasses then use the SDK as a host app
 * would, show ads through showFullScreen or startPlaying, act as player, network and dialogs
 * through Robolectric shadows, and wait for outcomes with waitFor, which keeps the main looper
 * running. Events records every listener callback as a string such as finished:1:208.
 */
package com.ads.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.VideoAdListener;
import com.ads.sdk.api.VideoAdRequestListener;
import com.ads.sdk.download.DownloadTaskManager;
import com.ads.sdk.res.ReportCache;
import com.ads.sdk.tool.DeviceInfo;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.video.AudioReceiver;
import com.ads.sdk.video.InstallReceiver;
import com.ads.sdk.video.SFVideoView;
import com.ads.sdk.video.VideoActivity;
import com.ads.sdk.video.VideoPlayWindow;
import com.ads.sdk.video.VideoEventCenter;
import com.ads.stub.AdServerStub;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

/** Starts the ad-server stand-in and a host activity, as a host app would, for every test. */
public abstract class AdTestBase {

	protected AdServerStub server;
	protected Application app;
	protected Activity host;
	/**
	 * One recorder per test, handed to the SDK as both request and ad listener.
	 */
	protected final Events events = new Events();

	@Before
	public void startHost() throws Exception {
		// The SDK keeps process-wide singletons; each test starts as a fresh process would.
		setStatic(DeviceInfo.class, "instance", null);
		setStatic(DownloadTaskManager.class, "instance", null);
		setStatic(VideoEventCenter.class, "instance", null);
		setStatic(InstallReceiver.class, "receiver", null);
		setStatic(AudioReceiver.class, "receiver", null);
		setStatic(Tool.class, "videoRootPath", null);
		// ReportCache gets a new instance, built through its no-argument constructor even if that
		// is private, instead of being set to null like the others.
		setStatic(ReportCache.class, "instance", newInstance(ReportCache.class));
		Tool.resetPlayCount();
		server = AdServerStub.start();
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Set before any request, so this test's requests go to this test's stub.
		DeviceInfo.biddingUrl = server.bidUrl();
		MobileAdSDK.setDebug(true);
		MobileAdSDK.setLocationEnable(true);
		// Cleared so each test starts with the SDK's default file-provider authority; a test that
		// needs another one sets it itself.
		MobileAdSDK.fileProviderAuthorities = null;
		MobileAdSDK.initSDKWithPublishedID("pub7-1001-5", "s3cret");
		// A bare Activity; ads shown from it start VideoActivity, which tests read from its shadow
		// as the next started activity.
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
		// A playing window's skip timer would run on into the next test.
		for (Activity shown : new Activity[] { host, activity }) {
			VideoPlayWindow playing = shown == null ? null : find(shown.getWindow().getDecorView(), VideoPlayWindow.class);
			if (playing != null) {
				playing.pausePlayback();
			}
		}
	}

	protected void wifi() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Makes getActiveNetworkInfo report a connected Wi-Fi network.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	protected void noNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, getActiveNetworkInfo returns null.
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	/** The close X, then "exit" in the dialog it opens. */
	protected static void exitThroughCloseX(View root) {
		// 1001 is the close view's id and 1049773 the first button id of
		// VideoAdDialog.Type.EXIT_NOTICE.
		root.findViewById(1001).performClick();
		ShadowDialog.getLatestDialog().findViewById(1049773).performClick();
	}

	/** Runs the main looper until the condition holds, while background work goes on. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// The looper is idled before each check, so even a condition that is already true runs
		// pending main-thread work once; completeDownload relies on this with a condition of true.
		// After 10 s it fails and lists the events seen so far.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("timed out; events so far: " + events);
	}

	protected void waitForEvent(final String event) throws Exception {
		waitFor(() -> events.contains(event));
	}

	/**
	 * Set by showFullScreen; stopServer also looks for a playing window in it.
	 */
	protected VideoActivity activity;
	protected SFVideoView video;

	/** Shows a full-screen ad as the host does and plays the device: VideoActivity started. */
	protected void showFullScreen(FullModelVideoAd ad) {
		ad.showVideo(host, events);
		// Robolectric records the start instead of launching it, so the test builds VideoActivity
		// from the recorded intent.
		Intent intent = shadowOf(host).getNextStartedActivity();
		activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
		// The ad's player view, found by type in the new activity's views.
		video = find(activity.getWindow().getDecorView(), SFVideoView.class);
	}

	/** As showFullScreen, then the video prepared. */
	protected ShadowVideoView startPlaying() throws Exception {
		showFullScreen(MobileAdSDK.createFullModelVideoAd(1));
		// A non-null path means the SDK has handed the video to the player, so firing onPrepared
		// acts like the device finishing preparation.
		waitFor(() -> shadowOf(video).getVideoPath() != null);
		ShadowVideoView player = shadowOf(video);
		player.getOnPreparedListener().onPrepared(new MediaPlayer());
		// Runs what onPrepared posted, so playback state has settled before tests check it.
		shadowOf(Looper.getMainLooper()).idle();
		return player;
	}

	/**
	 * Depth-first search starting with root itself, returning the first match in child order, or
	 * null.
	 */
	protected static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		// getDeclaredField finds private fields of this class only, not inherited ones; passing
		// null to set works only because the field is static.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Object newInstance(Class<?> type) throws Exception {
		java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}

	/** Every callback the SDK gives, in order, as "name:id[:code]". */
	public static class Events implements VideoAdRequestListener, VideoAdListener {
		/**
		 * Guarded by this object's lock, so callbacks arriving on another thread and reads from
		 * the test thread in waitFor do not race on the list.
		 */
		private final List<String> list = new ArrayList<String>();

		public synchronized boolean contains(String event) {
			return list.contains(event);
		}

		@Override
		public synchronized String toString() {
			return list.toString();
		}

		private synchronized void add(String event) {
			list.add(event);
		}

		@Override
		public void onRequestSucceed(int id) {
			add("succeed:" + id);
		}

		@Override
		public void onRequestFail(int id, int code) {
			add("fail:" + id + ":" + code);
		}

		@Override
		public void onAdResourceReady(int id) {
			add("resourceReady:" + id);
		}

		@Override
		public void onVideoAdFinished(int id, int code) {
			add("finished:" + id + ":" + code);
		}

		@Override
		public void onReadyPlay(int id) {
			add("readyPlay:" + id);
		}

		@Override
		public void onVideoAdError(int id, int code) {
			add("error:" + id + ":" + code);
		}
	}
}
