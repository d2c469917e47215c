/*
 * Forwards system volume-change broadcasts to VideoEventCenter as EVENT_VOLUME_CHANGED with no
 * payload. The static receiver field holds the single registration: register creates and registers
 * a receiver on the application context, isRegistered reports whether one is held, and unregister
 * removes it and clears the field, doing nothing when none is held.
 */
package com.ads.sdk.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 音量改变, 通知 VideoEventCenter
 */
public class AudioReceiver extends BroadcastReceiver {

	public static final String VOLUME_CHANGED_ACTION = "android.media.VOLUME_CHANGED_ACTION";

	private static AudioReceiver receiver = null;

	public static boolean isRegistered() {
		return receiver != null;
	}

	public static void register(Context context) {
		receiver = new AudioReceiver();
		// Registered on the application context, so it lives on past any single activity;
		// unregister uses the application context as well.
		context.getApplicationContext().registerReceiver(receiver, new IntentFilter(VOLUME_CHANGED_ACTION));
	}

	public static void unregister(Context context) {
		if (receiver != null) {
			context.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		VideoEventCenter.getInstance().dispatch(VideoEventCenter.EVENT_VOLUME_CHANGED, null);
	}
}
