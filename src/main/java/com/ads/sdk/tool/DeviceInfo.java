/*
 * Holds device and app facts for ad requests in one lazily created shared instance, next to the
 * static request and report URLs. init stores the application context and screen size in Tool on
 * every call, but fills the device fields only on its first call, guarded by initialized. The
 * first-launch flag is read from PreferenceStore, defaulting to true, and then written back as
 * false, so only an init with no earlier stored value sees true.
 */
package com.ads.sdk.tool;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.webkit.WebSettings;

import com.ads.sdk.widget.ScreenAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * 设备信息, 广告请求中的设备字段
 */
public class DeviceInfo {

	/** 广告请求地址, 由接入方设置 */
	public static String biddingUrl = "";
	/** 日志上报地址 */
	public static String sdkBaseUrl = "";

	public final String sdkVersion = "1.0";
	public boolean initialized = false;

	public String manufacturer;
	public String model;
	public String brand;
	public String language;
	public String userAgent;
	public String packageName;
	public String timeZoneName;
	/** 首次启动 */
	public boolean firstLaunch;
	/** 运营商名称 */
	public String carrierName;
	/** MCC */
	public String mobileCountryCode;
	/** MNC */
	public String mobileNetworkCode;
	public List<String> keywords = new ArrayList<String>();

	public String advertisingId;
	public boolean adTrackingEnabled;
	/** 是否允许定位 */
	public boolean locationEnabled = true;
	public Location location;
	/** 定位精度 */
	public int locationPrecision = -1;
	public Map<String, String> extraParams = new HashMap<String, String>();

	private static DeviceInfo instance = null;

	/**
	 * Synchronized so two threads calling it together cannot each create their own instance.
	 */
	public static synchronized DeviceInfo getInstance() {
		if (instance == null) {
			instance = new DeviceInfo();
		}
		return instance;
	}

	public void init(Context context) {
		// Context and screen size are written before the initialized check, so each call updates
		// Tool even after the device fields are filled.
		Tool.appContext = context.getApplicationContext();
		ScreenAdapter screen = ScreenAdapter.getInstance(context);
		Tool.screenWidth = screen.getScreenWidth();
		Tool.screenHeight = screen.getScreenHeight();
		if (initialized) {
			return;
		}
		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		brand = Build.BRAND;
		language = Locale.getDefault().getLanguage();
		userAgent = WebSettings.getDefaultUserAgent(context);
		packageName = context.getPackageName();
		timeZoneName = TimeZone.getDefault().getID();
		// Reading before writing matters: swapping these two lines would make firstLaunch false on
		// every call.
		firstLaunch = PreferenceStore.getBoolean(context, "first_launch", true);
		PreferenceStore.putBoolean(context, "first_launch", false);
		initialized = true;
	}
}
