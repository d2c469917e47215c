/*
 * Reads the application's and the default display's DisplayMetrics and keeps width, height,
 * density and densityDpi. It also works out the screen's short and long sides. When the app's
 * densityDpi is the default 160, the adapter runs in compat mode: the sides come from the window
 * metrics and scaleDp returns dp unchanged. Otherwise the sides come from the app metrics and dp
 * values are multiplied by the density. Each getInstance call builds a new adapter, or returns
 * null if reading the metrics fails.
 */
package com.ads.sdk.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * 屏幕尺寸与分辨率适配
 * 
 */
public class ScreenAdapter {

	private int screenWidth;
	private int screenHeight;
	private int appDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
	private int windowDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
	private boolean compatMode = true;
	private int shortSide;
	private int longSide;
	private float density = 1.0f;

	
	/**
	 * Both densityDpi values start at DENSITY_DEFAULT (160) and stay there if the reflective read
	 * fails.
	 */
	protected ScreenAdapter(DisplayMetrics app, DisplayMetrics window) {
		screenWidth = app.widthPixels;
		screenHeight = app.heightPixels;
		density = app.density;
		appDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
		try {
			// densityDpi is read by reflection, and any failure is swallowed, so lookup problems
			// only leave the default in place.
			Field field = app.getClass().getField("densityDpi");
			if (field != null) {
				appDensityDpi = field.getInt(app);
			}
		} catch (Throwable t) {
		}

		windowDensityDpi = DisplayMetrics.DENSITY_DEFAULT;
		try {
			Field field = window.getClass().getField("densityDpi");
			if (field != null) {
				windowDensityDpi = field.getInt(window);
			}
		} catch (Throwable t) {
		}

		// A default app density selects compat mode; here the sides are the window pixels
		// multiplied by the window density and rounded.
		if (appDensityDpi == DisplayMetrics.DENSITY_DEFAULT) {
			shortSide = Math.round(window.widthPixels * window.density);
			longSide = Math.round(window.heightPixels * window.density);
			compatMode = true;
		} else {
			shortSide = screenWidth;
			longSide = screenHeight;
			compatMode = false;
		}

		// After the swap, shortSide is at most longSide whatever the orientation.
		if (shortSide > longSide) {
			int temp = shortSide;
			shortSide = longSide;
			longSide = temp;
		}
	}

	public static ScreenAdapter getInstance(Context context) {
		return create(context);
	}

	private static ScreenAdapter create(Context context) {
		try {
			DisplayMetrics window = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(window);
			DisplayMetrics app = context.getResources().getDisplayMetrics();
			return new ScreenAdapter(app, window);
		} catch (Throwable t) {
			// Any failure, such as a missing window service, yields null, so callers must check
			// the result.
			return null;
		}
	}

	boolean isCompatMode() {
		return compatMode;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public int getDensityDpi() {
		return appDensityDpi;
	}

	public int getWindowDensityDpi() {
		return windowDensityDpi;
	}

	public float getDensity() {
		return density;
	}

	public int getShortSide() {
		return shortSide;
	}

	public int getLongSide() {
		return longSide;
	}

	public int scaleDp(int dp) {
		// Inputs of zero or below become 1 before scaling, and a result that rounds to zero also
		// becomes 1.
		if (dp <= 0)
			dp = 1;
		if (isCompatMode())
			return dp;
		// For example, 10dp at density 2.75 gives round(27.5) = 28.
		dp = Math.round(dp * density);
		if (dp <= 0)
			dp = 1;
		return dp;
	}

	/**
	 * Float version of the same rules, without rounding; for example, 10dp at density 2.75 gives
	 * 27.5.
	 */
	public float scaleDp(float dp) {
		if (dp <= 0)
			dp = 1;
		if (isCompatMode())
			return dp;
		dp = dp * density;
		if (dp <= 0)
			dp = 1;
		return dp;
	}
}
