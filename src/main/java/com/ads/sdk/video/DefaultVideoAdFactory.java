/*
 * Builds the concrete ad for a placement: a FullModelVideoAd when isFullMode is true, otherwise a
 * WindowModelVideoAd, each given the placement id.
 */
package com.ads.sdk.video;

import com.ads.sdk.api.FullModelVideoAd;
import com.ads.sdk.api.VideoAd;
import com.ads.sdk.api.WindowModelVideoAd;

public class DefaultVideoAdFactory extends VideoAdFactory {

    @Override
    public VideoAd createVideoAd(int placeId, boolean isFullMode) {
       VideoAd videoAd;
		if (isFullMode) {
			videoAd = new FullModelVideoAd(placeId);
		} else {
			videoAd = new WindowModelVideoAd(placeId);
		}
        return videoAd;
    }
    
}
