package com.ads.sdk.video;

public class VideoConfig {
	public static String TYPE_FULL_SCREEN = "100";
	public static String TYPE_WINDOW = "200";
	public static int RELATIVE_CENTER_RULE = 13; 
	public static String APP_KEY = "appkey";

}
