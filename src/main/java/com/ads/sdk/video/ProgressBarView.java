/*
 * A spinner image whose FrameAnimation drawable is created on the first startAnimation call and
 * kept, so later calls restart the same animation instead of setting a new drawable.
 */
package com.ads.sdk.video;

import android.content.Context;
import android.widget.ImageView;

import com.ads.sdk.animation.FrameAnimation;

/**
 * 加载中的转圈动画
 */
public class ProgressBarView extends ImageView {

	private FrameAnimation animation = null;

	public ProgressBarView(Context context) {
		super(context);
	}

	public void startAnimation() {
		if (animation == null) {
			animation = new FrameAnimation(getContext());
			setImageDrawable(animation);
		}
		animation.start();
	}
}
