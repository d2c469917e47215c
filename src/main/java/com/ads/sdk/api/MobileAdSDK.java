package com.ads.sdk.api;

import android.os.Build;
import android.text.TextUtils;

import com.ads.sdk.tool.Tool;
import com.ads.sdk.video.DefaultVideoAdFactory;
import com.ads.sdk.video.VideoConfig;

/**
 * SDK入口类，包含所有供外部调用的API
 */
public class MobileAdSDK {
	/**
	 * 视频播放相关信息
	 */
	public static final int ERROR_PLAYING_VIDEO = 401;			// 播放视频错误
	public static final int ERROR_CLOSEVIDEO = 402;				// 关闭视频错误
	public static final int ERROR_AUTO_PLAY = 403;				// 自动播放错误
	public static final int PLAYDONE = 200;						// 播放完成
	public static final int INSTALL_APK_DONE = 201;				// 安装应用完成
	public static final int PLAYDONE_SKIPVIDEO = 202;			// 跳过视频
	public static final int LAUNCH_APP = 203;					// 启动应用
	public static final int OPEN_WEB = 206;						// 打开网页
	public static final int PLAYDONE_CLOSEDETAIL = 208;			// 关闭了广告详情页
	public static final int ERROR_NO_VIDEO = 204;				// 没有视频
	public static final int ERROR_DOWNLOAD = 400;				// 下载视频文件失败
    public static final int ERROR_MANUAL_DOWNLOAD = 404;        // 手动下载错误

	/**
	 * Shares 201 and 202 with INSTALL_APK_DONE and PLAYDONE_SKIPVIDEO, so a code alone does not
	 * tell which group it came from.
	 */
	public static final int BLANK_RESPONSE = 201;			// 广告返回空响应
	public static final int BACK_AMOUNT_RESPONSE = 202;
	// =========================================================================
	// debug log
	public static boolean isDebug=false;

	/**
	 * 是否打开debug log
	 * @param debug true 打开log debug false 关闭log
	 */
	public static void setDebug(boolean debug) {
		isDebug = debug;
	}
	
	
	/**
	 * 是否在全屏展示视频时，关闭按钮可用
	 * false 关闭按钮不可用，默认可用
	 */
	public static boolean isCloseVideoEnable = true;
	
	/**
	 * 关闭按钮是否可用
	 * @param enable false 关闭按钮不可用，默认可用 
	 */
	public static void setCloseVideoEnable(boolean enable){
		isCloseVideoEnable = enable;
	}
	// =========================================================================
	// location
	public static boolean isLocationEnable = true;
	public static void setLocationEnable( boolean enable ) {
		MobileAdSDK.isLocationEnable = enable;
	}
	
	
	/**
	 * Expects publishedId as three dash-separated parts, e.g. "a-12-3": part one goes to
	 * PUBLISHER_ID, part two to APP_ID, part three to AD_BLOCK_KEY. Empty input
	 * or API level below 14 changes nothing.
	 */
	public static void initSDKWithPublishedID(String publishedId, String appSecret) {

		if (TextUtils.isEmpty(publishedId) || TextUtils.isEmpty(appSecret)) {
			
			Tool.logError("adUnitID or appSecret is null");
			return ;
		}
		
		//不支持Android4.0以下
		if(Build.VERSION.SDK_INT<Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			Tool.logError("暂时不支持android4.0以下机型");
			return ;
		}
		
		String[] ids=publishedId.split("-");
		
		// A wrong part count returns before APP_SECRET is stored, so the previous key stays.
		if(ids.length!=3){
			Tool.logError("AdUnitID maybe not right");
			return ;
		}else {
			VideoConfig.PUBLISHER_ID=(ids[0]);
			VideoConfig.APP_ID=(ids[1]);
			try {
				// A non-numeric third part is only logged; the first two parts and APP_SECRET are
				// still stored.
				VideoConfig.AD_BLOCK_KEY=(Integer.parseInt(ids[2]));
			} catch (NumberFormatException e) {
				Tool.logError("AdUnitID maybe not right");
			}
		}
		
		VideoConfig.APP_SECRET = appSecret;
			 
	}
	
	
    public static String fileProviderAuthorities = null;
    
    /**
     * 设置FileProvider的authorities
     * @param authorities FileProvider的authorities
     */
    public static void setFileProviderAuthorities(String authorities) {
        // Null or empty input keeps the previous value rather than clearing it.
        if (TextUtils.isEmpty(authorities)) {
        	Tool.logError("setFileProviderAuthorities is null.");
            return;
        }
        fileProviderAuthorities = authorities;
    }
	
	private static DefaultVideoAdFactory videoAdFactory;
	
	/**
	 * 创建一个全屏模式的视频广告。
	 * @param videoId 视频位置id
	 * @return
	 */
	public static FullModelVideoAd createFullModelVideoAd(int videoId){
	    // The lock keeps two concurrent first calls from creating two factories; both create
	    // methods share this one instance.
	    synchronized (MobileAdSDK.class) {
	        if(videoAdFactory==null){ //只生成1个实例
	            videoAdFactory = new DefaultVideoAdFactory();
	        }
	        // The cast throws ClassCastException unless the factory returns a FullModelVideoAd for
	        // true.
	        return (FullModelVideoAd) videoAdFactory.createVideoAd(videoId, true);
        }
	}
	
	/**
	 * 创建一个窗口模式的广告，需要1个ui容器RelativeLayout来放置该广告
	 * @param videoId 视频位置id
	 * @return
	 */
	public static WindowModelVideoAd createWindowModelVideoAd(int videoId){
	    synchronized (MobileAdSDK.class) {
    		if(videoAdFactory==null){
    			videoAdFactory = new DefaultVideoAdFactory();
    		}
    		return (WindowModelVideoAd) videoAdFactory.createVideoAd(videoId, false);
	    }
	}
	

	
	
}
