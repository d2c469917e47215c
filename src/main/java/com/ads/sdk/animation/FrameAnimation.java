/*
 * Builds a looping frame animation from the bitmaps named in AdResourceNames.frameImageNames. The
 * constructor stores the context, then loads each named bitmap through BitmapLoader in array order
 * and adds it as a 50 ms frame. The context must be stored before loadFrames runs, because loading
 * uses it.
 */
package com.ads.sdk.animation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.ads.sdk.res.AdResourceNames;
import com.ads.sdk.tool.BitmapLoader;

public class FrameAnimation  extends AnimationDrawable {

	@Override
	public void addFrame(Drawable frame, int duration) {
		super.addFrame(frame, duration);
	}

	private Context context=null;
	
	public FrameAnimation(Context context) {
		super();
		this.context=context;
		loadFrames();
	}
	
	private void loadFrames() {
		String imageName = "";
		Bitmap bmp = null;
		for(int i=0; i<AdResourceNames.frameImageNames.length; i++ ){
			imageName = AdResourceNames.frameImageNames[i];
			
			bmp = BitmapLoader.loadBitmap(context, imageName);
			this.addFrame(new BitmapDrawable(bmp), 50);
		}
		
		this.setOneShot(false);
		
	}
}
