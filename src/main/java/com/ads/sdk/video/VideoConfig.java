/*
 * Global static configuration values, all public and mutable, so any code can read or overwrite
 * them.
 */
package com.ads.sdk.video;

public class VideoConfig {
	public static String PUBLISHER_ID = "100";
	public static String APP_ID = "200";
	public static int AD_BLOCK_KEY = 13; 
	public static String APP_SECRET = "appkey";

}
