/*
 * Builds the ad's prompt dialogs: a message above a row of buttons, both taken from a Type. Each
 * button gets its id from buttonIds and its label from buttonTexts at the same index, and all
 * buttons share the one click listener, which tells them apart by id. The window is sized from the
 * screen right after the content is set.
 */
package com.ads.sdk.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ads.sdk.tool.Tool;

/**
 * 视频广告的提示框, 按钮点击交给 VideoAdController.onClick
 */
public class VideoAdDialog extends Dialog {

	/**
	 * Each constant pairs a message with button ids and labels; buttonTexts must have at least as
	 * many entries as buttonIds, since the constructor indexes it by buttonIds' positions.
	 */
	public enum Type {
		ERROR_LOAD_VIDEO("视频加载失败，请检查网络", new int[] { 1049005 }, "确定"),
		EXIT_NOTICE("确定要退出视频广告吗？", new int[] { 1049773, 1050029 }, "退出", "继续观看"),
		ERROR_PLAYING("视频播放出错", new int[] { 1049005 }, "关闭"),
		DOWNLOAD_APP_NOTICE("当前不是Wi-Fi网络，确定下载应用吗？", new int[] { 1050541, 1050797 }, "取消", "下载"),
		ERROR_DOWNLOAD_APP("应用下载失败", new int[] { 1049005 }, "确定");

		final String text;
		final int[] buttonIds;
		final String[] buttonTexts;

		Type(String text, int[] buttonIds, String... buttonTexts) {
			this.text = text;
			this.buttonIds = buttonIds;
			this.buttonTexts = buttonTexts;
		}
	}

	public VideoAdDialog(Activity activity, Type type, String filepath, View.OnClickListener listener) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 16 dp converted to pixels for this activity's screen density, used on all four sides.
		int padding = Tool.dpToPx(activity, 16);
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setBackgroundColor(Color.WHITE);
		content.setPadding(padding, padding, padding, padding);
		TextView message = new TextView(activity);
		message.setText(type.text);
		message.setTextColor(Color.DKGRAY);
		message.setTextSize(16f);
		message.setGravity(Gravity.CENTER);
		content.addView(message);
		LinearLayout buttons = new LinearLayout(activity);
		buttons.setGravity(Gravity.CENTER);
		for (int i = 0; i < type.buttonIds.length; i++) {
			Button button = new Button(activity);
			// Fixed ids let the shared listener and tests find a button, for example 1049773 for
			// EXIT_NOTICE's first button.
			button.setId(type.buttonIds[i]);
			button.setText(type.buttonTexts[i]);
			button.setOnClickListener(listener);
			buttons.addView(button);
		}
		content.addView(buttons);
		setContentView(content);
		updateLayout();
	}

	/**
	 * 按当前屏幕宽度调整提示框大小
	 */
	public void updateLayout() {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Width is four fifths of the shorter screen side, so it is the same in either
		// orientation: on 1080 x 1920 it is 1080 * 4 / 5 = 864 pixels with integer division;
		// height wraps the content.
		getWindow().setLayout(Math.min(dm.widthPixels, dm.heightPixels) * 4 / 5,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
}
