/*
 * A VideoView that, after the platform start, dispatches EVENT_STARTED to VideoEventCenter, so
 * every start, resumes included, is reported.
 */
package com.ads.sdk.video;

import android.content.Context;
import android.widget.VideoView;

/**
 * 播放开始时通知 VideoEventCenter
 */
public class SFVideoView extends VideoView {

	public SFVideoView(Context context) {
		super(context);
	}

	@Override
	public void start() {
		super.start();
		VideoEventCenter.getInstance().dispatch(VideoEventCenter.EVENT_STARTED, null);
	}
}
