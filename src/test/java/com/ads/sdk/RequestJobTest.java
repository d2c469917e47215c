package com.ads.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.MobileAdSDK;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestJobTest extends AdTestBase {

	@Test
	public void servedAdReachesOnRequestSucceed() throws Exception {
		FullModelVideoAd ad = MobileAdSDK.createFullModelVideoAd(1);
		ad.isHaveVideo(host, events);
		waitForEvent("succeed:1");
		JSONObject body = server.requests().get(0);
		assertEquals(5, body.getJSONArray("adslot").getJSONObject(0).getInt("ad_block_key"));
		assertEquals(1001, body.getJSONObject("mobile").getJSONObject("mobile_app").getInt("app_id"));
		assertTrue(events.toString(), !events.toString().contains("fail"));
	}
}
