/*
 * An ImageView that scales its image with CENTER_INSIDE, so the whole image fits within the
 * bounds; visibility changes pass straight through to ImageView.
 */
package com.ads.sdk.widget;

import android.content.Context;
import android.widget.ImageView;

public class BiddingXImageView extends ImageView {
	public BiddingXImageView(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
	}

}
