/*
 * An image view that loads the v_download.png asset through BitmapLoader when it is built and
 * sizes itself to wrap its content, cropping from the center.
 */
package com.ads.sdk.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ads.sdk.tool.BitmapLoader;

public class DownloadButton extends ImageView {
	public DownloadButton(Context context) {
		super(context);
		setImageBitmap(BitmapLoader.loadBitmap(context, "v_download.png"));
		setScaleType(ImageView.ScaleType.CENTER_CROP);
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lp);
		// Lets the view's bounds follow the bitmap's aspect ratio, so wrap-content sizing keeps
		// the icon in proportion.
		setAdjustViewBounds(true);
	}
}
