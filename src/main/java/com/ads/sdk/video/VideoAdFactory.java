/*
 * Abstract contract for creating a VideoAd from a placement id and a full-mode flag.
 */
package com.ads.sdk.video;

import com.ads.sdk.api.VideoAd;

public abstract class VideoAdFactory {
	
	public abstract VideoAd createVideoAd(int placeId, boolean isFullMode);

}
