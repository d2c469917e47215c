/*
 * Wraps typed reads and writes of one private shared-preferences file named adsmodel. The file is
 * opened once through the application context of the first caller and reused after that. Writes
 * use apply, so the new value can be read at once while the disk write happens later.
 */
package com.ads.sdk.tool;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

	private static SharedPreferences sharedPrefs = null;

	private static SharedPreferences getPrefs(Context ctx) {
		if (sharedPrefs == null)
			sharedPrefs = ctx.getApplicationContext().getSharedPreferences(
					"adsmodel", Context.MODE_PRIVATE);
		return sharedPrefs;
	}

	/**
	 * Parameters are boxed but are unboxed for the call, so a null default or value throws
	 * NullPointerException; the same holds for every typed method here.
	 */
	public static Boolean getBoolean(Context ctx, String key,
			Boolean defaultValue) {
		return getPrefs(ctx).getBoolean(key, defaultValue);
	}

	public static void putBoolean(Context ctx, String key, Boolean value) {
		getPrefs(ctx).edit().putBoolean(key, value).apply();
	}

	public static String getString(Context ctx, String key, String defaultValue) {
		return getPrefs(ctx).getString(key, defaultValue);
	}

	public static void putString(Context ctx, String key, String value) {
		getPrefs(ctx).edit().putString(key, value).apply();
	}

	public static Integer getInteger(Context ctx, String key, Integer defaultValue) {
		return getPrefs(ctx).getInt(key, defaultValue);
	}

	public static void putInteger(Context ctx, String key, Integer value) {
		getPrefs(ctx).edit().putInt(key, value).apply();
	}

	public static Float getFloat(Context ctx, String key, Float defaultValue) {
		return getPrefs(ctx).getFloat(key, defaultValue);
	}

	public static void putFloat(Context ctx, String key, Float value) {
		getPrefs(ctx).edit().putFloat(key, value).apply();
	}

	public static Long getLong(Context ctx, String key, Long defaultValue) {
		return getPrefs(ctx).getLong(key, defaultValue);
	}

	public static void putLong(Context ctx, String key, Long value) {
		getPrefs(ctx).edit().putLong(key, value).apply();
	}
}
