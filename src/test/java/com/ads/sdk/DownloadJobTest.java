/*
 * Tests the ad's download button and download links against Robolectric's DownloadManager, package
 * manager and connectivity shadows. Each test plays an ad through startPlaying, clicks the
 * download control, then acts as the system: completeDownload fetches the enqueued URL from the
 * stub into the request's destination and broadcasts completion, after which the install intent,
 * launch intent or tracking calls are checked. On Wi-Fi the click downloads at once; otherwise
 * DOWNLOAD_APP_NOTICE opens first, and its buttons 1050541 and 1050797 cancel or confirm.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.video.VideoWebView;
import com.ads.sdk.widget.DownloadButton;
import com.ads.sdk.widget.RoundProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class DownloadJobTest extends AdTestBase {

	/**
	 * Package name these tests give the ad's app when installing it, launching it or naming its
	 * APK.
	 */
	private static final String PACKAGE = "com.example.game";

	private String apkUrl() {
		// The APK the stub serves; download links and enqueued requests are compared with this
		// URL.
		return server.baseUrl() + "/zip/app.apk";
	}

	private void clickDownload() {
		find(activity.getWindow().getDecorView(), DownloadButton.class).performClick();
	}

	/** The one download asked of DownloadManager. */
	private ShadowDownloadManager.ShadowRequest onlyDownload() {
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// An empty Query lists every enqueued download; the count check makes a second request
		// fail the test.
		Cursor all = dm.query(new DownloadManager.Query());
		assertEquals(1, all.getCount());
		all.moveToFirst();
		// The first row's id maps back to the shadow request the SDK enqueued.
		return Shadow.extract(((ShadowDownloadManager) Shadow.extract(dm)).getRequest(all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID))));
	}

	/** Plays DownloadManager: fetches the file to its destination and reports it done. */
	private void completeDownload() throws Exception {
		// The shadow only records requests, so the test copies the file over HTTP into the
		// destination the SDK asked for.
		ShadowDownloadManager.ShadowRequest shadowRequest = onlyDownload();
		try (InputStream in = new URL(shadowRequest.getUri().toString()).openStream();
				OutputStream out = new FileOutputStream(shadowRequest.getDestination().getPath())) {
			in.transferTo(out);
		}
		shadowRequest.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// Completion reaches the SDK only through this broadcast, matched by the download id.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowRequest.getId()));
		// A condition that is already true idles the looper exactly once, running what the
		// broadcast posted.
		waitFor(() -> true);
	}

	@Test
	public void wifiDownloadInstallsThroughFileProviderAndTheInstallClosesWith201() throws Exception {
		// On Wi-Fi no notice opens, so completeDownload can follow the click directly.
		wifi();
		startPlaying();
		clickDownload();
		completeDownload();
		// No receiver for download completion may remain registered once the download has
		// finished.
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The APK is offered through a content URI with the default authority, package name plus
		// .download.fileProvider, because fileProviderAuthorities was cleared in setup.
		assertEquals("content", install.getData().getScheme());
		assertEquals(app.getPackageName() + ".download.fileProvider", install.getData().getAuthority());
		assertTrue(new File(install.getData().getPath()).isFile());
		// Acts as the system announcing the install, which InstallReceiver turns into an
		// app-installed event.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + PACKAGE)));
		waitForEvent("finished:1:201");
		// Tracking calls run in the background, so the a=2 report is waited for; by then an a=1
		// report with play=0 must also have been sent.
		waitFor(() -> server.tracked().stream().anyMatch(u -> u.startsWith("/track/action?a=2&")));
		assertTrue(server.tracked().toString(), server.tracked().stream().anyMatch(u -> u.startsWith("/track/action?a=1&play=0&")));
	}

	@Test
	public void installedAppIsLaunchedAndNothingDownloaded() throws Exception {
		// Registers the package and a launcher activity for it, so the app counts as installed and
		// launchable.
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(info);
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = PACKAGE;
		launcher.activityInfo.name = PACKAGE + ".Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE), launcher);
		wifi();
		startPlaying();
		clickDownload();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(new ComponentName(PACKAGE, PACKAGE + ".Main"), launch.getComponent());
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Nothing is enqueued when the app is already installed, and an a=3 report follows.
		assertEquals(0, ((ShadowDownloadManager) Shadow.extract(dm)).getRequestCount());
		waitFor(() -> server.tracked().stream().anyMatch(u -> u.startsWith("/track/action?a=3&")));
	}

	@Test
	public void apkTheSdkDownloadedIsInstalledAtOnceOnAnyNetwork() throws Exception {
		// No network is set here, so the click opens the notice, which is confirmed with 1050797.
		startPlaying();
		// Set after playback starts; install intents must then use this authority instead of the
		// default.
		MobileAdSDK.setFileProviderAuthorities("com.host.files");
		clickDownload();
		ShadowDialog.getLatestDialog().findViewById(1050797).performClick();
		// The download is titled with the package name plus .apk.
		assertEquals(PACKAGE + ".apk", onlyDownload().getTitle().toString());
		completeDownload();
		String apk = shadowOf(activity).getNextStartedActivity().getData().getPath();
		PackageInfo info = new PackageInfo();
		info.packageName = PACKAGE;
		// Gives the downloaded file a package name, as the real package manager would read it from
		// the archive.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk, info);
		VideoWebView page = find(activity.getWindow().getDecorView(), VideoWebView.class);
		// The same download link is clicked with no network set, on Wi-Fi and with no network;
		// each time the APK already on disk is installed at once, and the single request counted
		// below shows nothing new was enqueued.
		for (Runnable network : new Runnable[] { () -> {}, this::wifi, this::noNetwork }) {
			network.run();
			shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "download://" + apkUrl());
			Intent install = shadowOf(activity).getNextStartedActivity();
			assertEquals("com.host.files", install.getData().getAuthority());
			assertEquals(apk, install.getData().getPath());
		}
		assertEquals(1, ((ShadowDownloadManager) Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE))).getRequestCount());
	}

	@Test
	public void offWifiAsksFirstCancelPlaysOnConfirmDownloads() throws Exception {
		// No wifi() call, so the click opens the notice and the video pauses under it.
		ShadowVideoView player = startPlaying();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager downloads = Shadow.extract(dm);
		clickDownload();
		assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancel resumes the video and enqueues nothing; the second click, confirmed, enqueues the
		// APK URL.
		dialog.findViewById(1050541).performClick();
		assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
		assertEquals(0, downloads.getRequestCount());
		clickDownload();
		ShadowDialog.getLatestDialog().findViewById(1050797).performClick();
		assertEquals(Uri.parse(apkUrl()), onlyDownload().getUri());
	}

	@Test
	public void downloadNoticeOverTheEndPageStartsNoPlayback() throws Exception {
		// Finishing the video first puts up the end page; whichever notice button is pressed, the
		// progress ring must stay invisible.
		startPlaying().getOnCompletionListener().onCompletion(null);
		VideoWebView page = find(activity.getWindow().getDecorView(), VideoWebView.class);
		RoundProgressBar ring = find(activity.getWindow().getDecorView(), RoundProgressBar.class);
		for (int button : new int[] { 1050541, 1050797 }) {
			shadowOf((WebView) page).getWebViewClient().shouldOverrideUrlLoading(page, "download://" + apkUrl());
			ShadowDialog.getLatestDialog().findViewById(button).performClick();
			assertEquals(View.INVISIBLE, ring.getVisibility());
		}
		// Only the confirm press enqueued a download.
		assertEquals(Uri.parse(apkUrl()), onlyDownload().getUri());
	}
}
