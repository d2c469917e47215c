/*
 * Checks the ad request the SDK builds and what follows from the answer. Each test sets up
 * GlobalSettings or MobileAdSDK, asks for a full-screen ad through askFor, and waits for the
 * listener event string. It then inspects the last JSON body the server received, or the URLs it
 * served and the files written under Tool.getVideoRootPath(). Event strings, as the tests write
 * them, read kind:placeId, with a code appended for failures.
 */
package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Build;
import android.webkit.WebSettings;

import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.download.GlobalSettings;
import com.ads.sdk.tool.Md5Util;
import com.ads.sdk.tool.Tool;

import java.io.File;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestJobTest extends AdTestBase {

	/**
	 * Returns the newest request body the server recorded, or null when none was sent, so tests
	 * whose ask fails before any request can still call it.
	 */
	private JSONObject askFor(int placeId, String event) throws Exception {
		FullModelVideoAd ad = MobileAdSDK.createFullModelVideoAd(placeId);
		ad.isHaveVideo(host, events);
		waitForEvent(event);
		return server.requests().isEmpty() ? null : server.requests().get(server.requests().size() - 1);
	}

	@Test
	public void servedAdCarriesTheConfiguredFields() throws Exception {
		// Precision -1 is the setting under which the exact coordinates below are expected in the
		// geo object.
		Location location = new Location("gps");
		location.setLatitude(31.25);
		location.setLongitude(121.5);
		GlobalSettings.setLocationPrecision(-1);
		GlobalSettings.setLocation(location);
		GlobalSettings.setIdentity("adid-42", true);
		JSONObject body = askFor(1, "succeed:1");
		JSONObject mobile = body.getJSONObject("mobile");
		JSONObject mobileApp = mobile.getJSONObject("mobile_app");
		assertEquals(1001, mobileApp.getInt("app_id"));
		// The expected sign is the MD5 of the publisher and secret strings followed by this
		// request's own detected_time, so it differs between requests.
		assertEquals(Md5Util.md5("pub7s3cret" + body.getLong("detected_time")), mobileApp.getString("sign"));
		assertEquals(5, body.getJSONArray("adslot").getJSONObject(0).getInt("ad_block_key"));
		assertEquals(31.25, body.getJSONObject("geo").getDouble("latitude"), 0.001);
		assertEquals(121.5, body.getJSONObject("geo").getDouble("longitude"), 0.001);
		assertEquals("adid-42", mobile.getString("for_advertising_id"));
		assertEquals(Build.MODEL, mobile.getString("model"));
		assertEquals(Build.BRAND, mobile.getString("brand"));
		assertEquals(Integer.parseInt(Build.VERSION.RELEASE.split("\\.")[0]), mobile.getJSONObject("os_version").getInt("os_version_major"));
		assertEquals(Locale.getDefault().getLanguage(), body.getString("detected_language"));
		assertEquals(WebSettings.getDefaultUserAgent(app), body.getString("user_agent"));
		assertEquals(app.getPackageName(), mobileApp.getString("app_bundle_id"));
		assertEquals(host.getResources().getDisplayMetrics().widthPixels, mobile.getInt("screen_width"));
		assertEquals(host.getResources().getDisplayMetrics().heightPixels, mobile.getInt("screen_height"));
		assertTrue(body.getBoolean("is_test"));
		// After the success event, the SDK is expected to go on and fetch /file/picture.png.
		waitFor(() -> server.hits().contains("/file/picture.png"));
	}

	@Test
	public void locationIsSentOnlyWhenEnabledAndAtFullPrecision() throws Exception {
		Location location = new Location("gps");
		location.setLatitude(31.256);
		location.setLongitude(121.5);
		// At precision 2 the stored latitude 31.256 becomes 31.26, yet the request carries 0, so
		// the location is sent only at precision -1.
		GlobalSettings.setLocationPrecision(2);
		GlobalSettings.setLocation(location);
		JSONObject body = askFor(1, "succeed:1");
		assertEquals(0, body.getJSONObject("geo").getDouble("latitude"), 0);
		assertEquals(31.26, GlobalSettings.getLocation().getLatitude(), 0.0001);
		// With location disabled, even precision -1 sends latitude 0.
		MobileAdSDK.setLocationEnable(false);
		GlobalSettings.setLocationPrecision(-1);
		body = askFor(2, "succeed:2");
		assertEquals(0, body.getJSONObject("geo").getDouble("latitude"), 0);
	}

	@Test
	public void initKeepsItsSettingsOnWrongIdsAndTheRestOnANonNumericKey() throws Exception {
		// These calls are malformed in turn: a missing part, an empty id, an empty secret, a
		// non-numeric last part. The request below must still carry ad_block_key 5, the value the
		// first test sees.
		MobileAdSDK.initSDKWithPublishedID("pub8-2002", "other");
		MobileAdSDK.initSDKWithPublishedID("", "other");
		MobileAdSDK.initSDKWithPublishedID("pub8-2002-6", "");
		MobileAdSDK.initSDKWithPublishedID("pub7-1001-x", "s3cret");
		JSONObject body = askFor(1, "succeed:1");
		assertEquals(5, body.getJSONArray("adslot").getJSONObject(0).getInt("ad_block_key"));
	}

	@Test
	public void emptySlotsFailWith201And202AndAWrongSecretWith400() throws Exception {
		// Only the last dash-separated part and the secret change between these calls; each is
		// expected to fail with the code in its event and never succeed.
		MobileAdSDK.initSDKWithPublishedID("pub7-1001-9", "s3cret");
		askFor(1, "fail:1:201");
		MobileAdSDK.initSDKWithPublishedID("pub7-1001-6", "s3cret");
		askFor(2, "fail:2:202");
		MobileAdSDK.initSDKWithPublishedID("pub7-1001-5", "wrong");
		askFor(3, "fail:3:400");
		assertFalse(events.toString(), events.contains("succeed:3"));
	}

	@Test
	public void noNetworkPermissionOrNoNetworkFailsThroughTheListener() throws Exception {
		// Both the missing permission and, once it is granted, the missing network fail with 400,
		// and the empty request list shows neither reached the server.
		shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
		askFor(1, "fail:1:400");
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_NETWORK_STATE);
		noNetwork();
		askFor(2, "fail:2:400");
		assertTrue(server.requests().isEmpty());
	}

	@Test
	public void preloadOnWifiDownloadsAndUnzipsOnceAndReusesTheCache() throws Exception {
		// Wi-Fi matters here: the next test shows that off Wi-Fi a preload with false requests
		// nothing.
		wifi();
		MobileAdSDK.createFullModelVideoAd(1).preDownloadResource(host, events, false);
		waitForEvent("resourceReady:1");
		File scale = new File(Tool.getVideoRootPath(), "SCALE");
		// Unpacked folders are named by the String hashCode of the zip path: video.zip alone, and
		// web and res joined with an underscore, the latter folder holding android.html.
		assertTrue(new File(scale, String.valueOf("/zip/video.zip".hashCode())).isDirectory());
		assertTrue(new File(scale, "/zip/web.zip".hashCode() + "_" + "/zip/res.zip".hashCode() + "/android.html").isFile());
		// The logo is saved flat under the video root as the hashCode of its full URL plus .png.
		final File logo = new File(Tool.getVideoRootPath(), (server.baseUrl() + "/file/logo.png").hashCode() + ".png");
		waitFor(() -> logo.isFile());
		int zips = countZipHits();
		// Three zips are fetched once; the second preload below must add no zip hits, so it reuses
		// what is already on disk.
		assertEquals(3, zips);
		MobileAdSDK.createFullModelVideoAd(2).preDownloadResource(host, events, false);
		waitForEvent("resourceReady:2");
		assertEquals(zips, countZipHits());
	}

	@Test
	public void preloadOffWifiRequestsNothingUnlessHandDown() throws Exception {
		MobileAdSDK.createFullModelVideoAd(1).preDownloadResource(host, events, false);
		// The sleep leaves time for any request to reach the server before the check that none
		// did.
		Thread.sleep(300);
		waitFor(() -> true);
		assertTrue(server.hits().isEmpty());
		MobileAdSDK.initSDKWithPublishedID("pub7-1001-8", "s3cret");
		// Passing true makes the preload ask the server even off Wi-Fi; the test expects success
		// and then a 400 failure.
		MobileAdSDK.createFullModelVideoAd(2).preDownloadResource(host, events, true);
		waitForEvent("fail:2:400");
		assertTrue(events.contains("succeed:2"));
	}

	/**
	 * Counts only hits whose path starts with /zip/, so ad requests and pictures are left out.
	 */
	private int countZipHits() {
		int count = 0;
		for (String hit : server.hits()) {
			if (hit.startsWith("/zip/")) {
				count++;
			}
		}
		return count;
	}
}
