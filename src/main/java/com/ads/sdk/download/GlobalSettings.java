/*
 * Static facade over the DeviceInfo singleton for the advertising identity, location use and
 * precision, and extra parameters; it stores nothing itself. A location is kept only while
 * location use is enabled, and is rounded to the configured number of decimal places.
 */
package com.ads.sdk.download;

import android.location.Location;

import com.ads.sdk.tool.DeviceInfo;

public class GlobalSettings {

	private GlobalSettings() {
	};

	/**
	 * Sets the advertising ID and the tracking flag together.
	 */
	public static void setIdentity(String identity, boolean enabled) {
		DeviceInfo.getInstance().advertisingId = identity;
		DeviceInfo.getInstance().adTrackingEnabled = enabled;
	}

	public static String getIdentity() {
		return DeviceInfo.getInstance().advertisingId;
	}

	public static void setLocationEnabled(boolean enabled) {
		DeviceInfo.getInstance().locationEnabled = enabled;
	}

	public static boolean isLocationEnabled() {
		return DeviceInfo.getInstance().locationEnabled;
	}

	public static Location getLocation() {
		return DeviceInfo.getInstance().location;
	}

	/**
	 * Rounds the given Location object in place, so the caller's object changes too. With
	 * precision 2, latitude 31.23456 becomes round(3123.456) / 100 = 31.23; precision -1 skips
	 * rounding. When location use is off, any stored location is cleared instead.
	 */
	public static void setLocation(Location location) {
		if (isLocationEnabled()) {
			if (getLocationPrecision() != -1 && location != null) {
				double roundVal = Math.pow(10, getLocationPrecision());
				location.setLatitude(Math.round(location.getLatitude()
						* roundVal)
						/ roundVal);
				location.setLongitude(Math.round(location.getLongitude()
						* roundVal)
						/ roundVal);
			}

			DeviceInfo.getInstance().location = location;
		} else {
			DeviceInfo.getInstance().location = null;
		}
	}

	/**
	 * Clamps the value to the range -1 to 6, so 9 becomes 6 and -5 becomes -1.
	 */
	public static void setLocationPrecision(int precision) {
		if (precision > 6) {
			DeviceInfo.getInstance().locationPrecision = 6;
		} else if (precision < -1) {
			DeviceInfo.getInstance().locationPrecision = -1;
		} else {
			DeviceInfo.getInstance().locationPrecision = precision;
		}
	}

	public static int getLocationPrecision() {
		return DeviceInfo.getInstance().locationPrecision;
	}

	static void putExtra(String key, String value) {
		DeviceInfo.getInstance().extraParams.put(key, value);
	}

	/**
	 * Puts null under the key rather than removing the entry.
	 */
	static void clearExtra(String key) {
		DeviceInfo.getInstance().extraParams.put(key, null);
	}
}
