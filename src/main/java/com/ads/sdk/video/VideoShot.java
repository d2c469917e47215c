/*
 * An ImageView subclass that adds only a Context constructor.
 */
package com.ads.sdk.video;

import android.content.Context;
import android.widget.ImageView;

public class VideoShot extends ImageView{

	public VideoShot(Context context) {
		super(context);
	}

}
