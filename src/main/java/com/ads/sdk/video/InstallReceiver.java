/*
 * Turns package-added broadcasts into EVENT_APP_INSTALLED events on VideoEventCenter, carrying the
 * installed package name. Its single static registration works as in AudioReceiver, with register,
 * isRegistered and unregister all acting on the receiver field.
 */
package com.ads.sdk.video;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 应用安装完成, 以包名通知 VideoEventCenter
 */
public class InstallReceiver extends BroadcastReceiver {

	private static InstallReceiver receiver = null;

	public static boolean isRegistered() {
		return receiver != null;
	}

	public static void register(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: URI, so a filter without this scheme would match
		// none of them.
		filter.addDataScheme("package");
		receiver = new InstallReceiver();
		context.getApplicationContext().registerReceiver(receiver, filter);
	}

	public static void unregister(Context context) {
		if (receiver != null) {
			context.getApplicationContext().unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getData() != null) {
			// For data such as package:com.example.game the scheme-specific part is
			// com.example.game, the name listeners receive.
			VideoEventCenter.getInstance().dispatch(VideoEventCenter.EVENT_APP_INSTALLED, intent.getData().getSchemeSpecificPart());
		}
	}
}
