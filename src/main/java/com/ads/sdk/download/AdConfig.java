/*
 * Holds per-ad display options (auto play, skip and close offsets, scale, image and video
 * durations, click enabling, size) plus an ordered list of extra name/value parameters. Most
 * fields default to an unset value of -1, false or 0. Most accessors are package-private, so only
 * code in this package can read or change them.
 */
package com.ads.sdk.download;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.ads.sdk.video.VideoConfig;

import java.util.ArrayList;

public class AdConfig {

	private Context context;

	/**
	 * Starts from the value in VideoConfig rather than from -1 like the other numeric fields.
	 */
	private int adBlockKey = VideoConfig.AD_BLOCK_KEY;

	private boolean autoPlay = false;

	private boolean started = false;

	private int skipOffset = -1;

	private int closeOffset = -1;

	private float scale = 0.0f;

	private int imageDuration = -1;

	private int videoDuration = -1;

	private boolean clickEnabled = false;

	private int width = -1;
	private int height = -1;

	/**
	 * Kept as a list of pairs, so insertion order is preserved and the same name can appear more
	 * than once.
	 */
	private ArrayList<Pair<String, String>> extraParams = new ArrayList<Pair<String, String>>();

	public AdConfig(Context context) {
		this.context = context;
	}

	int getAdBlockKey() {
		return adBlockKey;
	}

	void setAdBlockKey(int adBlockKey) {
		this.adBlockKey = adBlockKey;
	}

	Context getContext() {
		return context;
	}

	void setContext(Context context) {
		this.context = context;
	}

	void setSkipOffset(int offset) {
		skipOffset = offset;
	}

	int getSkipOffset() {
		return -1;
	}

	void setCloseOffset(int offset) {
		closeOffset = offset;
	}

	int getCloseOffset() {
		return -1;
	}

	void setStarted(boolean started) {
		this.started = started;
	}

	boolean isStarted() {
		return false;
	}

	void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	int getImageDuration() {
		return imageDuration;
	}

	int getVideoDuration() {
		return videoDuration;
	}

	void setImageDuration(int duration) {
		imageDuration = duration;
	}

	/**
	 * Reads the same field as getImageDuration; no separate limit is stored.
	 */
	int getImageDurationLimit() {
		return imageDuration;
	}

	void setVideoDuration(int duration) {
		videoDuration = duration;
	}

	int getVideoDurationLimit() {
		return videoDuration;
	}

	void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	boolean isAutoPlay() {
		return autoPlay;
	}

	void setScale(float scale) {
		this.scale = scale;
	}

	float getScale() {
		return scale;
	}

	/**
	 * Drops the pair when the name is null or empty or the value is null. An empty-string value is
	 * still accepted, and duplicate names are not checked.
	 */
	void addExtraParam(String name, String value) {
		if (TextUtils.isEmpty(name) || value == null) {
			return;
		}

		extraParams.add(new Pair<String, String>(name, value));
	}

	void removeExtraParam(String name) {
		if (TextUtils.isEmpty(name)) {
			return;
		}

		// Removes only the first pair whose name matches, so later duplicates stay. The break also
		// stops the index loop before the element that shifted into slot i would be skipped.
		for (int i = 0; i < extraParams.size(); ++i) {
			Pair<String, String> item = extraParams.get(i);
			if (((String) item.first).equals(name)) {
				extraParams.remove(i);
				break;
			}
		}
	}

	void clearExtraParams() {
		extraParams.clear();
	}

	/**
	 * Returns the field itself, so a caller's changes to the list alter this config.
	 */
	ArrayList<Pair<String, String>> getExtraParams() {
		return extraParams;
	}

	void setClickEnabled(boolean enable) {
		clickEnabled = enable;

	}

	public boolean isClickEnabled() {
		return clickEnabled;
	}
}
