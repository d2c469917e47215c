/*
 * An image button that shows the bundled v_play.png bitmap centred, scaled down only when it is
 * larger than the view.
 */
package com.ads.sdk.video;

import android.content.Context;
import android.widget.ImageView;

import com.ads.sdk.tool.BitmapLoader;

/**
 * 播放按钮
 */
public class PlayButton extends ImageView {

	public PlayButton(Context context) {
		super(context);
		setImageBitmap(BitmapLoader.loadBitmap(context, "v_play.png"));
		setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	}
}
