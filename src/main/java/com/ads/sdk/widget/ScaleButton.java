/*
 * An image view that loads the v_scale.png asset when built and fits it whole inside its bounds.
 */
package com.ads.sdk.widget;

import android.content.Context;
import android.widget.ImageView;

import com.ads.sdk.tool.BitmapLoader;

public class ScaleButton extends ImageView {

	public ScaleButton(Context context) {
		super(context);
		setImageBitmap(BitmapLoader.loadBitmap(context, "v_scale.png"));
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}

}
