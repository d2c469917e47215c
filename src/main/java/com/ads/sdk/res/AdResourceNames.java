/*
 * Holds the fixed file and directory names for video ad resources: a zip archive name, the
 * directory name paired with it, two subdirectory names, an ordered list of frame images, and the
 * icon file names.
 */
package com.ads.sdk.res;

public class AdResourceNames {

	public static final String zipFileName = "videoAdRes.zip";
	public static final String dirName = "videoAdRes";
	public static final String copyDrawableDir = "copydrawable";
	public static final String modelDir = "adsmodel";

	/**
	 * Thirty-one names, numbered 00001 to 00031 in order, so index i holds frame number i + 1.
	 */
	public static final String[] frameImageNames = {
		"v_j00001.png","v_j00002.png","v_j00003.png","v_j00004.png","v_j00005.png","v_j00006.png",
		"v_j00007.png","v_j00008.png","v_j00009.png","v_j00010.png","v_j00011.png","v_j00012.png",
		"v_j00013.png","v_j00014.png","v_j00015.png","v_j00016.png","v_j00017.png","v_j00018.png",
		"v_j00019.png","v_j00020.png","v_j00021.png","v_j00022.png","v_j00023.png","v_j00024.png",
		"v_j00025.png","v_j00026.png","v_j00027.png","v_j00028.png","v_j00029.png","v_j00030.png",
		"v_j00031.png"};
	public static final String closeIcon = "v_close.png";
	public static final String downloadIcon = "v_download.png";
	public static final String noSoundIcon = "v_nosound.png";
	public static final String scaleIcon = "v_scale.png";
	public static final String scaleMiniIcon = "v_scalemini.png";
	public static final String skipIcon = "v_skip.png";
	public static final String soundIcon = "v_sound.png";
	public static final String playIcon = "v_play.png";
	public static final String biddingIcon = "v_biddingx.png";

}
