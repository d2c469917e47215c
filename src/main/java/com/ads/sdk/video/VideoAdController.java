/*
 * Runs a video ad as a state machine. Player callbacks, view clicks, request and download results,
 * lifecycle calls and event-center notices are each turned into an event code and passed to
 * dispatchEvent, which routes it to the handler for currentState. A normal run goes from idle, to
 * loading after a play click (requesting an ad if none is held, then downloading the picture and
 * video), to playing once the video file is ready, to install after completion, where the landing
 * page is loaded and the app download or launch is handled. Preload mode fetches everything in
 * advance through STATE_PRELOAD and STATE_PRELOADED, and an expiry check there can throw the held
 * response away. Handlers often call sendEvent on themselves, so an event re-enters dispatchEvent
 * at once and is handled by whatever state was set just before.
 */
package com.ads.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.VideoAd;
import com.ads.sdk.api.VideoAdListener;
import com.ads.sdk.api.VideoAdRequestListener;
import com.ads.sdk.download.AdConfig;
import com.ads.sdk.download.AdCallback;
import com.ads.sdk.download.AdRequestListener;
import com.ads.sdk.download.AdRequestTask;
import com.ads.sdk.download.AdResponse;
import com.ads.sdk.download.ApkLoader;
import com.ads.sdk.download.DownloadInfo;
import com.ads.sdk.download.DownloadResult;
import com.ads.sdk.download.DownloadTaskManager;
import com.ads.sdk.download.ImageLoadTask;
import com.ads.sdk.download.LoadListener;
import com.ads.sdk.download.ReportTask;
import com.ads.sdk.download.ResourceLoader;
import com.ads.sdk.res.ReportCache;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.widget.VideoAdDialog;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

/**
 * One instance receives player, click, request, download, picture, event-center and window
 * callbacks; most of them only map the callback to an event code and send it through
 * dispatchEvent.
 */
public class VideoAdController implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnErrorListener, View.OnClickListener, AdRequestListener, AdCallback,
		LoadListener, VideoEventCenter.EventListener, VideoPlayerCallback {
	
	//状态
	public static final int STATE_IDLE = 1;
	public static final int STATE_LOADING = 2;
	/**
	 * The 2xx states cover the preload and "ready but hidden" paths. dispatchEvent has one case
	 * for each of the ten state constants, and any other value drops every event.
	 */
	public static final int STATE_PRELOAD = 202;
	public static final int STATE_DISPLAY = 201;//预显示
	public static final int STATE_PRELOADED = 203;
	public static final int STATE_PLAYING = 3;
	public static final int STATE_INSTALL = 4;
	public static final int STATE_DOWNLOAD_ERROR = 5;
	public static final int STATE_PAUSED = 6;
	public static final int STATE_DIALOG = 7;
	
	private int currentState = STATE_IDLE;//当前状态
	/**
	 * Restored by returnFromDialog when a dialog closes, so it must be set before currentState
	 * becomes STATE_DIALOG. While it is STATE_LOADING, the dialog state keeps forwarding loading
	 * events.
	 */
	private int previousState = STATE_IDLE;//上一状态
	
	//事件
	public static final int EVENT_ENTER = 100;
	/**
	 * Event codes are plain ints compared with ==, so every value, public or private, must stay
	 * distinct from all the others.
	 */
	public static final int EVENT_VIDEO_READY = 101; //广告物料下载完成
	public static final int EVENT_VIDEO_COMPLETE = 102;//视频播放完成
	public static final int EVENT_VIEW_SHOWN = 103;//控件显示
	public static final int EVENT_EXIT_NOTICE = 104;
	public static final int EVENT_BACK_PRESSED = 1041;
	public static final int EVENT_DIALOG_EXIT = 1042;
	public static final int EVENT_REPLAY = 105;
	public static final int EVENT_SKIP = 106;
	public static final int EVENT_SHOW_PLAYER = 107;
	public static final int EVENT_HIDE_PLAYER = 108;
	public static final int EVENT_ERROR = 110;
    public static final int EVENT_DOWNLOAD_APP = 111;//下载广告
    public static final int EVENT_ADS_READY = 112;//一个广告请求完成
    public static final int EVENT_DOWNLOAD_DONE = 113;
    public static final int EVENT_BACKGROUND = 114;
    public static final int EVENT_FOREGROUND = 115;
    public static final int EVENT_INSTALL_DONE = 116;
    public static final int EVENT_OPEN_URL = 117;
    public static final int EVENT_LAUNCH_APP = 118;
    public static final int EVENT_PLAYER_STARTED = 119;
    public static final int EVENT_GET_DATA = 120;
    public static final int EVENT_CONFIG_CHANGE = 121;
    public static final int EVENT_VOLUME_CHANGE = 122;
    public static final int EVENT_OPEN_DETAIL = 123;
    public static final int EVENT_CLICK_PLAY = 124;
    public static final int EVENT_PRELOAD = 125;
    public static final int EVENT_DOWNLOAD_START = 126;
    public static final int EVENT_ENTER_FULL = 127;
    public static final int EVENT_EXIT_FULL = 128;
    public static final int EVENT_SEND_DATA = 129;
    public static final int EVENT_DIALOG_CONTINUE = 130;
    public static final int EVENT_CLICK_AD = 131;//广告点击
    public static final int EVENT_ROTATE_LANDSCAPE = 132;//广告横屏
    public static final int EVENT_ROTATE_PORTRAIT = 133;//广告竖屏
    public static final int EVENT_CANCEL_DOWNLOAD = 134;
    public static final int EVENT_CONFIRM_DOWNLOAD = 135;
    public static final int EVENT_NET_ERROR = 136;
    public static final int EVENT_RETRY = 137;
    public static final int EVENT_PRELOAD_PLAY = 138;
    public static final int EVENT_PRELOAD_START = 140;
    /**
     * Sent only from onResponseReceived, once the outcome of an AdRequestTask is known.
     */
    private static final int EVENT_REQUEST_SUCCESS = 141;
    private static final int EVENT_REQUEST_FAILED = 143;
    
    //视频形式
    public static final int MODE_FULL_SCREEN = 1;//全屏
    public static final int MODE_WINDOW = 2;//WINDOW
    /**
     * MODE_FULL_SCREEN turns idle EVENT_ENTER straight into a play click and skips the Wi-Fi
     * pre-request. Completion loads the end page only for MODE_FULL_SCREEN or MODE_WINDOW.
     */
    private int videoProperty = MODE_FULL_SCREEN;
    
    /**
     * Set through setVideoWindow. Several handlers (for example idle EVENT_CLICK_PLAY) use it
     * without a null check, so it must be set before those events arrive.
     */
    public VideoWindow videoWindow = null;
    
    public Context context;
    
    /**
     * Chooses FULL or SCALE cache folders in deleteAdResources, is passed to ResourceLoader, picks
     * the close call in closeAd and exitAd, and feeds the tp value in getTypeParam.
     */
    private boolean fullScreen;
    
    /**
     * Held as VideoAdImpl; the constructor cast fails with ClassCastException for any other
     * VideoAd type.
     */
    private VideoAdImpl videoAd = null;
    
    private boolean landscape = true;//默认是横屏
    
    //广告过期时间，单位为毫秒，为0时物料不过期
    private long adExpireMillis = 0;
    //成功接收到广告的时间
    private long adReceiveTime = 0;
    /**
     * True once onReadyPlay has been sent; finishAd clears it outside full video mode, and
     * isReadyPlay reads it.
     */
    private boolean readyPlay = false;
    /**
     * Set by EVENT_PRELOAD. Once true, idle entry skips its pre-request, a request error in idle
     * reports ERROR_NO_VIDEO instead of ready-play, and a successful request moves to
     * STATE_PRELOAD.
     */
    private boolean preloading = false;
    
    /**
     * Copied from the current ad's autoRotate whenever a non-empty response arrives.
     */
    private boolean fullScreenRotate = false;
    
    /**
     * 构造函数，进行一些初始工作
     * @param context 上下文
     * @param videoAd VideoAd实例
     */
	public VideoAdController(Context context, VideoAd videoAd) {
		// Four event-center topics are routed to onEvent. The install and audio receivers are
		// registered only if not yet registered, so a second controller does not register them
		// twice; releaseResources undoes both.
		this.context = context;
		this.videoAd = (VideoAdImpl) videoAd;
		VideoEventCenter.getInstance().addListener(this, VideoEventCenter.EVENT_APP_INSTALLED);
		VideoEventCenter.getInstance().addListener(this, VideoEventCenter.EVENT_STARTED);
		VideoEventCenter.getInstance().addListener(this, VideoEventCenter.EVENT_CONFIG_CHANGED);
		VideoEventCenter.getInstance().addListener(this, VideoEventCenter.EVENT_VOLUME_CHANGED);
		
		if(!InstallReceiver.isRegistered())
			InstallReceiver.register(context);
		
		if(!AudioReceiver.isRegistered())
			AudioReceiver.register(context);
	}
	
	/**
	 * 设置视频播放形式
	 */
	public void setVideoProperty(int videoProperty) {
		// The value is stored as given, with no check; an unknown value matches neither mode
		// branch in the handlers.
		this.videoProperty = videoProperty;
		Tool.logInfo("setVideoProperty " + videoProperty);
	}
	
	/**
	 * 获得视频播放形式
	 */
	public int getVideoProperty() {
		return videoProperty;
	}
	
	public void setVideoWindow(VideoWindow window) {
		this.videoWindow = window;
		// Makes this controller both the window's callback target and its click listener, so
		// dialog buttons shown by the window reach onClick.
		this.videoWindow.setListeners(this);
		this.videoWindow.setVideoViewClickListener(this);
	}
	
	private Activity activity = null;
	
	/**
	 * 设置当前Activity
	 * @param activity 当前Activity对象
	 */
	public void setActivity(Activity activity) {
		// Many handlers skip dialogs, closing and installs while this is null.
		this.activity = activity;
	}
	
	private VideoAdListener videoAdListener = null;
	
	/**
	 * 设置广告回调监听器
	 * @param videoAdListener VideoAdListener实例
	 */
	public void setVideoAdListener(VideoAdListener videoAdListener) {
		this.videoAdListener = videoAdListener;
	}
	
	/**
	 * 获取广告回调监听器
	 */
	public VideoAdListener getVideoAdListener() {
		return videoAdListener;
	}
	
	private VideoAdRequestListener requestListener = null;
	
	/**
	 * 得到请求回调监听器
	 */
	public VideoAdRequestListener getVideoAdRequestListener() {
		return requestListener;
	}
	
	/**
	 * 设置请求回调监听器
	 * @param videoAdRequestListener VideoAdRequestListener实例
	 */
	public void setVideoAdRequestListener(VideoAdRequestListener videoAdRequestListener) {
		this.requestListener = videoAdRequestListener;
	}
	
	private void skipVideo() {
		// skipped is set first, so a later finishAd reports PLAYDONE_SKIPVIDEO instead of the
		// return code. Playback is paused even when no ad is held; the end page is loaded only
		// when an ad exists.
		skipped = true;
		videoWindow.pausePlayback();
		if (getCurrentVideoAd() == null) {
			Tool.logError("skip video getCurrentVideoAd is null.");
			return;
		}
		videoWindow.loadPageUrl(getCurrentVideoAd().pageUrl,
				getCurrentVideoAd().deepLink);
	}
	
	/**
	 * 事件处理
	 * @param event 事件参数
	 */
	public void sendEvent(int event) {
		// Runs synchronously on the caller's thread with a null param.
		dispatchEvent(event, null);
	}
	
	/**
	 * Set when playback completes or an APK download finishes. finishAd then calls
	 * onVideoAdFinished and clears it, but only when a listener is set. reportExposure also reads
	 * it.
	 */
	private boolean finishedFlag = false;
	private boolean skipped = false;
	/**
	 * Set by enterPlayWindow; while true, reportExposure sends no report for a finished video.
	 */
	private boolean replayed = false;
	/**
	 * The last failure code, later passed to closeAd or exitAd from the dialog paths.
	 */
	private int errorCode = MobileAdSDK.ERROR_DOWNLOAD;
	
	/**
	 * 关闭广告
	 * @param returnCode 返回Callback错误码
	 */
	private void closeAd(int returnCode) {
		// finishAd runs first, so the listener callback and any activity finish happen before the
		// views are removed and the cached template and video files are deleted.
		finishAd(returnCode);
		if(!isFullVideoMode()) {
			if(isFullScreen()) {
				videoAd.closeInFullActivity(activity);
			} else {
				videoAd.closeVideo();
			}
		}
		videoAd.removeVideoViews();
		deleteAdResources();
	}
	
	private void finishAd(int returnCode) {
		
		Tool.logInfo("finish " + returnCode + " isFullVideoMode " + isFullVideoMode() + " gVideoAdListener " + videoAdListener);
		if(videoWindow != null)
			videoWindow.onLeavePage();
		// In full video mode the host activity is finished. Otherwise only the ready and auto-play
		// flags are cleared, so isReadyPlay reports false until the next onReadyPlay.
		if(isFullVideoMode()) {
			if(activity != null)
				activity.finish();
		}
		else {
			readyPlay = false;
			autoPlayPending = false;
		}
			
		// Callback precedence is finished, then skipped, then returnCode. For example, a skip
		// followed by a dialog exit with ERROR_CLOSEVIDEO reports PLAYDONE_SKIPVIDEO unless the
		// video had already completed.
		if(videoAdListener != null) {
			if(finishedFlag) {
				videoAdListener.onVideoAdFinished(videoAd.getPlaceId(), returnCode);
			} else if(skipped){
				videoAdListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.PLAYDONE_SKIPVIDEO);
			} else {
				videoAdListener.onVideoAdError(videoAd.getPlaceId(), returnCode);
			}
			finishedFlag = false;
		}
		skipped = false;
	}
	
	/**
	 * 退出广告
	 * @param returnCode 返回Callback错误码
	 */
	private void exitAd(int returnCode) {
		// Same order as closeAd, but closes through closeFullActivity or onCloseClicked; it is
		// reached from cancelDialogAndExit.
		finishAd(returnCode);
		if(!isFullVideoMode()) {
			if(isFullScreen()) {
				videoAd.closeFullActivity(activity);
			} else {
				videoAd.onCloseClicked();
			}
		}
		videoAd.removeVideoViews();
		deleteAdResources();
	}
	
	/**
	 * 初始状态事件处理
	 */
	private void handleIdleState(int event, Object param) {
		// Entering idle: check storage, show the idle view with any cached picture, maybe
		// pre-request, and in full-screen property start playing at once.
		if (event == EVENT_ENTER) {
			Tool.logInfo("stateIdle EVENT_ENTER");
			//检查sdcard
            if(!Tool.isExternalStorageMounted()) {
            	// Without mounted external storage, entry stops here: no idle view, no request and
            	// no auto play.
            	Tool.showDebugToast(activity, "No SDcard!");
            	return;
            }
            if (videoWindow != null) {
				AdResponse.AdItem info = getCurrentVideoAd();
				if (info != null) {
					videoWindow.setVideoPicture(info.image);
					videoWindow.getVideoPlayWindow().setVideoAd(info);
				}
            	videoWindow.showIdleView();
            }
            // The pre-request leaves the state at IDLE, so its EVENT_REQUEST_SUCCESS is handled in
            // idle, which fetches only the picture and signals onReadyPlay; the video waits for a
            // play click.
            if(!preloading && getVideoProperty() != MODE_FULL_SCREEN 
            		&& adResponse == null && Tool.isWifiConnected(Tool.appContext)) {
            	Tool.logInfo("为准备自动播放预先请求广告");
            	//预先请求广告
            	startAdRequest();
    			requestAd();
            }
            if (getVideoProperty() == MODE_FULL_SCREEN) {
				sendEvent(EVENT_CLICK_PLAY);
			}
		}
		else if (event == EVENT_CLICK_PLAY) {
			// The state switches to LOADING before the request starts, so the later
			// EVENT_REQUEST_SUCCESS is handled by handleLoadingState, which downloads the video.
			// With a response already held, EVENT_DOWNLOAD_START goes to the loading handler at
			// once.
			videoWindow.showLoadingView();//显示正在加载
			setCurrentState(STATE_LOADING);
			if(adResponse == null) {
				Tool.logInfo("EVENT_CLICK_PLAY 还没有广告先请求广告");
				startAdRequest();
    			requestAd();
			}
			else {
				Tool.logInfo("EVENT_CLICK_PLAY 已经有广告直接下载");
				dispatchEvent(EVENT_DOWNLOAD_START, adResponse);
				//设置缓存图片路径给WINDOW
				videoWindow.getVideoPlayWindow().setVideoAd(getCurrentVideoAd());
			}
		} else if (event == EVENT_PRELOAD_START) {
			// requestAd only re-sends cached reports; the ad request itself is issued by
			// startAdRequest.
			requestAd();
			startAdRequest();
		} else if (event == EVENT_PRELOAD) {
			// preloading must be true before EVENT_PRELOAD_START is handled, so that the coming
			// success moves the state to STATE_PRELOAD.
			preloading = true;
			sendEvent(EVENT_PRELOAD_START);//开始预加载
			Tool.logInfo("预加载广告资源");
		} else if (event == EVENT_ADS_READY) {
			// In idle only the preview picture is fetched; the video download starts after a play
			// click.
			startPictureDownload(adResponse);
			if(videoAdListener != null && videoWindow != null && !isFullVideoMode() &&
		   			videoWindow.getVisibility() == View.VISIBLE) {
	        	readyPlay = true;
	        	videoAdListener.onReadyPlay(videoAd.getPlaceId());
	        }
		} else if (event == EVENT_ERROR) {
			Tool.logError("stateIdle 广告资源请求失败");
			if (requestListener != null) {
				requestListener.onRequestFail(videoAd.getPlaceId(), MobileAdSDK.ERROR_DOWNLOAD);
			}
			// When preloading, a request error is only reported. Otherwise a visible window-mode
			// view still gets onReadyPlay and then EVENT_NET_ERROR, which shows the retry view
			// only if an auto play is pending.
			if(preloading) {
				if (videoAdListener != null) {
					videoAdListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.ERROR_NO_VIDEO);
				}
			} else {
				if(videoAdListener != null && videoWindow != null && !isFullVideoMode() &&
			   			videoWindow.getVisibility() == View.VISIBLE) {
		        	readyPlay = true;
		        	videoAdListener.onReadyPlay(videoAd.getPlaceId());
		        	//广告请求失败
		            sendEvent(EVENT_NET_ERROR);
		        }
			}
		}
		 else if (event == EVENT_NET_ERROR) {
			// The retry view appears only for a pending auto play; the ERROR_NO_VIDEO callback is
			// sent whenever activity and window exist outside full video mode.
			if (activity != null && videoWindow != null && !isFullVideoMode()) {
				//只有自动播放时才显示网络错误提示
				if(isAutoPlayPending()) {
					videoWindow.showRetryView();//显示网络错误重试 
				}
				if(videoAdListener != null)
	            	videoAdListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.ERROR_NO_VIDEO);
			}
        } 
		else if (event == EVENT_RETRY) {
			// Without a network connection the retry is only logged. Otherwise the window is reset
			// to the pre-play view and a play click is replayed in idle.
			if(Tool.isNetworkConnected(Tool.appContext)) {
				if(videoWindow != null) {
					AdResponse.AdItem info = getCurrentVideoAd();
					if (info != null) {
						videoWindow.setVideoPicture(info.image);
						videoWindow.getVideoPlayWindow().setVideoAd(info);
					}
					videoWindow.showPlayView();//显示开始前的界面
					sendEvent(EVENT_CLICK_PLAY);
				}
        	}
        	else {
        		Tool.logInfo("当前网络不可用，重试请求失败");
        	}
        }
		else if (event == EVENT_REQUEST_SUCCESS) {
			Tool.logInfo("成功请求到广告");
			if(requestListener != null) {
				// -1 stands for the place id when no VideoAd is held.
				int placeId = -1;
				if (videoAd != null) {
					placeId = videoAd.getPlaceId();
				}
				requestListener.onRequestSucceed(placeId);
			}
			// With preloading on, the state moves to STATE_PRELOAD before EVENT_ADS_READY is sent.
			// handlePreloadState then downloads both picture and video, where idle would fetch
			// only the picture.
			if(preloading) {
	    		setCurrentState(STATE_PRELOAD);
	    		Tool.logInfo("切换到预加载状态");
			}
			sendEvent(EVENT_ADS_READY);//下载图片
		}
		else if (event == EVENT_REQUEST_FAILED) {
			// An empty response arrives here and becomes EVENT_ERROR in the same state.
			Tool.logInfo("广告预请求失败，重新请求广告");
			sendEvent(EVENT_ERROR);
		}
         else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
        	// Rotation rebuilds the window's web view and records the orientation; every state
        	// handles the two rotate events the same way.
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = true;
        	}
        }
        else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = false;
        	}
        }
	}
	
	/**
	 * Set by a preload download error and cleared when a preloaded video becomes ready; loading
	 * uses it to decide whether EVENT_PRELOAD_PLAY must restart the request or download.
	 */
	boolean preloadFailed = false;
	
	/**
	 * 加载时事件处理
	 */
	private void handleLoadingState(int event, Object param) {
		// Reached from a preload play click after a failed preload, once the state is already
		// LOADING. Without a response it requests again; otherwise it restarts the downloads.
		if (event == EVENT_PRELOAD_PLAY) {
			if(preloading && preloadFailed) {
				Tool.logInfo("从预加载模式失败切换过来，重新请求广告");
				if(adResponse == null) {//如果首次请求还没有返回
	    	    	startAdRequest();
	    			requestAd();
	    	    }
	    	    else {
	    	    	dispatchEvent(EVENT_DOWNLOAD_START, adResponse);
	    	    	//设置缓存图片路径给WINDOW
	    	    	videoWindow.getVideoPlayWindow().setVideoAd(getCurrentVideoAd());
	    	    }
			}
			
		}
		// If the window is hidden (windowVisible false after EVENT_BACKGROUND), the ready video is
		// parked in STATE_DISPLAY; EVENT_FOREGROUND there replays EVENT_VIDEO_READY in loading and
		// starts playback.
		if (event == EVENT_VIDEO_READY) {
			// 进入可播放的WINDOW
			if (windowVisible) {
				// The current ad is assumed present here, since the video download started from
				// it.
				videoWindow.playVideo(getCurrentVideoAd().videoPath);//播放视频
				refreshVideoPicture();
				videoWindow.onEnterPage();
				Tool.logInfo("enterPlayWindow");
				setCurrentState(STATE_PLAYING);
			} else {
				setCurrentState(STATE_DISPLAY);
			}
			// Paired with imageStartTime, set in onResponseReceived, to measure the load time.
			ReportTask.imageEndTime = System.currentTimeMillis();
		} else if (event == EVENT_ERROR) {
			Tool.logError("stateLoading 广告请求失败");
			if (activity != null && videoWindow != null) {
				// Full video mode shows an error dialog. Window mode goes to EVENT_NET_ERROR in
				// loading, which shows the retry view and reports ERROR_MANUAL_DOWNLOAD.
				if (isFullVideoMode()) {
					videoWindow.showVideoDialog(
							activity,
							"",
							VideoAdDialog.Type.ERROR_LOAD_VIDEO,
							this);
				} else {
					sendEvent(EVENT_NET_ERROR);
				}
			}
		}
		// With no response held, loading starts a request; its success comes back here as
		// EVENT_ADS_READY and then takes the download branch.
		if (event == EVENT_ADS_READY) {
    		if(adResponse == null) {
    	    	Tool.logInfo("stateLoading 还没有广告先请求广告");
    			startAdRequest();
    			requestAd();
    	    }
    	    else {
    	    	Tool.logInfo("stateLoading 已经有广告直接下载");
    	    	dispatchEvent(EVENT_DOWNLOAD_START, adResponse);
    	    	//设置缓存图片路径给WINDOW
    	    	videoWindow.getVideoPlayWindow().setVideoAd(getCurrentVideoAd());
    	    }
		} else if(event == EVENT_DOWNLOAD_START) {
			// The picture uses the adResponse field and the video uses param; every call shown
			// passes that same field.
			startPictureDownload(adResponse);
			startVideoDownload((AdResponse)param);//下载视频
		} else if (event == EVENT_EXIT_NOTICE) {
			if (activity != null && videoWindow != null) {
				// LOADING is recorded so that, while the exit dialog is up, handleDialogState
				// keeps forwarding download events to the loading handler.
				previousState = STATE_LOADING;
				setCurrentState(STATE_DIALOG);
				videoWindow.showVideoDialog(activity, "",
						VideoAdDialog.Type.EXIT_NOTICE, this);
			}
		} else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = true;
        	}
        }
        else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = false;
        	}
        }
		else if (event == EVENT_NET_ERROR) {
			Tool.logInfo("stateLoading EVENT_ERROR_NET");
			if (activity != null && videoWindow != null) {
				videoWindow.showRetryView();//显示网络错误重试 
				if(videoAdListener != null)
	            	videoAdListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.ERROR_MANUAL_DOWNLOAD);
			}
        }
		else if (event == EVENT_RETRY) {
			// Dropping back to IDLE first lets the play click below be handled by handleIdleState,
			// which shows loading and requests or downloads again.
			setCurrentState(STATE_IDLE);
			if (Tool.isNetworkConnected(Tool.appContext)) {
				if (videoWindow != null) {
					AdResponse.AdItem info = getCurrentVideoAd();
					if (info != null) {
						videoWindow.setVideoPicture(info.image);
						videoWindow.getVideoPlayWindow().setVideoAd(info);
					}
					videoWindow.showPlayView();// 显示开始前的界面
					sendEvent(EVENT_CLICK_PLAY);
				}
			} else {
				Tool.logInfo("当前网络不可用，重试请求失败");
			}
		}
		else if (event == EVENT_REQUEST_SUCCESS) {
			Tool.logInfo("成功请求到广告");
			if(requestListener != null) {
				int placeId = -1;
				if (videoAd != null) {
					placeId = videoAd.getPlaceId();
				}
				requestListener.onRequestSucceed(placeId);
			}
			// Success here goes through EVENT_ADS_READY in loading and then EVENT_DOWNLOAD_START,
			// which fetches picture and video.
			sendEvent(EVENT_ADS_READY);//下载视频
		}
		else if (event == EVENT_REQUEST_FAILED) {
			Tool.logInfo("广告预请求失败，重新请求广告");
			sendEvent(EVENT_ERROR);
		}
	}
	
	/**
	 * 预加载状态事件处理
	 */
	private void handlePreloadState(int event, Object param) {
		// Both downloads start at once. In full video mode with a window and activity, the state
		// moves to LOADING, so the coming EVENT_VIDEO_READY starts playback instead of stopping at
		// STATE_PRELOADED.
		if(event == EVENT_ADS_READY) {
			Tool.logInfo("预下载广告资源");
			startPictureDownload(adResponse);
			startVideoDownload(adResponse);
			if(isFullVideoMode()) {
				if(videoWindow != null && activity != null) {
					videoWindow.showLoadingView();//显示正在加载
					setCurrentState(STATE_LOADING);
					Tool.logInfo("预加载中进入了全屏模式");
				}
			}
		}
		else if(event == EVENT_VIDEO_READY) {
			Tool.logInfo("预加载视频成功");
			// A successful video download clears any earlier preload failure before the
			// resource-ready callback.
			preloadFailed = false;
			if(requestListener != null) {
				int placeId = -1;
				if (videoAd != null) {
					placeId = videoAd.getPlaceId();
				}
				requestListener.onAdResourceReady(placeId);
			}
			setCurrentState(STATE_PRELOADED);
			// Full video mode plays at once: the click is handled by handlePreLoadedState, which
			// plays the cached file.
			if(isFullVideoMode() && videoWindow != null) {
				sendEvent(EVENT_CLICK_PLAY);//自动播放
			}
		}
		else if(event == EVENT_CLICK_PLAY) {
			// Switching to LOADING means the still-running download's EVENT_VIDEO_READY starts
			// playback. After a failed preload, EVENT_PRELOAD_PLAY makes loading request or
			// download again.
			videoWindow.showLoadingView();//显示正在加载
			setCurrentState(STATE_LOADING);
			Tool.logInfo("预加载中点击了播放按钮");
			if(preloadFailed) {
				sendEvent(EVENT_PRELOAD_PLAY);
			}
		}
		else if(event == EVENT_ENTER) {
			refreshVideoPicture();
			//设置缓存图片路径给WINDOW
			if(videoWindow != null) 
				videoWindow.getVideoPlayWindow().setVideoAd(getCurrentVideoAd());
			// onReadyPlay is sent only for a non-full-screen property whose window is visible.
			if(videoAdListener != null && getVideoProperty() != MODE_FULL_SCREEN && videoWindow != null && videoWindow.getVisibility() == View.VISIBLE) {
	        	readyPlay = true;
	        	videoAdListener.onReadyPlay(videoAd.getPlaceId());
	        }
		}
		else if (event == EVENT_ERROR) {
			Tool.logInfo("预加载时下载资源遇到错误");
			// preloadFailed is set before EVENT_NET_ERROR, so a later play click knows to restart.
			preloadFailed = true;
			if (requestListener != null) {
				int placeId = -1;
				if (videoAd != null) {
					placeId = videoAd.getPlaceId();
				}
				requestListener.onRequestFail(placeId, MobileAdSDK.ERROR_DOWNLOAD);
			}
			sendEvent(EVENT_NET_ERROR);
		}
		else if (event == EVENT_NET_ERROR) {
			if (activity != null && videoWindow != null && !isFullVideoMode()) {
				// Only a pending auto play in window mode reacts: it sends ERROR_MANUAL_DOWNLOAD,
				// shows the retry view, then sends ERROR_NO_VIDEO.
				if(isAutoPlayPending()) {
					Tool.logInfo("手动加载播放遇到网络错误");
					if(videoAdListener != null)
		            	videoAdListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.ERROR_MANUAL_DOWNLOAD);
					videoWindow.showRetryView();//显示网络错误重试 
					if(videoAdListener != null)
		            	videoAdListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.ERROR_NO_VIDEO);
				}
			}
        }
		else if (event == EVENT_RETRY) {
			// Same reset-to-idle retry as in loading; the click is then handled by
			// handleIdleState.
			setCurrentState(STATE_IDLE);
			
			if (Tool.isNetworkConnected(Tool.appContext)) {
				if (videoWindow != null) {
					AdResponse.AdItem info = getCurrentVideoAd();
					if (info != null) {
						videoWindow.setVideoPicture(info.image);
						videoWindow.getVideoPlayWindow().setVideoAd(info);//将广告单位信息塞入视图，便于加载缓存图片
					}
					videoWindow.showPlayView();// 显示开始前的界面
					sendEvent(EVENT_CLICK_PLAY);
				}
			} else {
				Tool.logInfo("当前网络不可用，重试请求失败");
			}
		}
		else if (event == EVENT_REQUEST_SUCCESS) {
			Tool.logInfo("成功请求到广告");
			if(requestListener != null) {
				int placeId = -1;
				if (videoAd != null) {
					placeId = videoAd.getPlaceId();
				}
				requestListener.onRequestSucceed(placeId);
			}
			sendEvent(EVENT_ADS_READY);//下载图片或者视频
		}
		else if (event == EVENT_REQUEST_FAILED) {
			Tool.logInfo("广告预请求失败，重新请求广告");
			sendEvent(EVENT_ERROR);
		}
        else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = true;
        	}
        }
        else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = false;
        	}
        }
	}
	
	/**
	 * 预加载完成状态事件处理
	 */
	private void handlePreLoadedState(int event, Object param) {
		//准备启动播放时也需要判断物料是否过期
		Tool.logInfo("statePreLoaded 预加载完成状态 : " + event);
		// Player-start notices are ignored before the expiry check, so they never trigger a new
		// request.
		if(event == EVENT_PLAYER_STARTED)
			return;
		// Example: expireTime 30 minutes gives adExpireMillis 1,800,000, so any event 31 minutes
		// after receipt discards the response. ENTER or CLICK_PLAY go to LOADING with the loading
		// view; other events go to STATE_PRELOAD. The triggering event is not handled further. An
		// expiry of 0 never expires.
		if(adExpireMillis > 0 && (System.currentTimeMillis() - adReceiveTime) >= adExpireMillis) {
			Tool.logInfo("statePreLoaded 物料过期，重新请求ad");
			adResponse = null;
			if(event != EVENT_ENTER && event != EVENT_CLICK_PLAY) {
				setCurrentState(STATE_PRELOAD);
			} else {
				videoWindow.showLoadingView();//显示正在加载
				setCurrentState(STATE_LOADING);
			}
			startAdRequest();
    		return;
		}
		// Only the request listener is told; the downloaded files are already in place.
		if(event == EVENT_REQUEST_SUCCESS) {
			if(requestListener != null) {
				int placeId = -1;
				if (videoAd != null) {
					placeId = videoAd.getPlaceId();
				}
				requestListener.onRequestSucceed(placeId);
			}
		}
		else if(event == EVENT_ENTER) {
			refreshVideoPicture();
			//设置缓存图片路径给WINDOW
			if(videoWindow != null) 
				videoWindow.getVideoPlayWindow().setVideoAd(getCurrentVideoAd());
			if(videoAdListener != null && getVideoProperty() != MODE_FULL_SCREEN && videoWindow != null && videoWindow.getVisibility() == View.VISIBLE) {
	        	readyPlay = true;
	        	videoAdListener.onReadyPlay(videoAd.getPlaceId());
	        }
		}
		else if (event == EVENT_FOREGROUND) {
			// Only full video mode restarts on return to the foreground: loading view, then
			// request or download exactly as an idle play click does.
			if(isFullVideoMode() && videoWindow != null) {
				videoWindow.showLoadingView();//显示正在加载
				setCurrentState(STATE_LOADING);
				if (adResponse == null) {
					Tool.logInfo("EVENT_CLICK_PLAY 还没有广告先请求广告");
					startAdRequest();
					requestAd();
				} else {
					Tool.logInfo("EVENT_CLICK_PLAY 已经有广告直接下载");
					dispatchEvent(EVENT_DOWNLOAD_START, adResponse);
					// 设置缓存图片路径给WINDOW
					videoWindow.getVideoPlayWindow().setVideoAd(getCurrentVideoAd());
				}
			} 
		}
		else if (event == EVENT_CLICK_PLAY) {
			// 进入可播放的WINDOW
			if (videoWindow != null && getCurrentVideoAd() != null) {
				videoWindow.playVideo(getCurrentVideoAd().videoPath);
				videoWindow.onEnterPage();
				Tool.logInfo("setStatePreLoaded enterPlayWindow");
				setCurrentState(STATE_PLAYING);
			}
		}
		else if (event == EVENT_NET_ERROR) {
			// Unlike the other states, the error callback here needs no activity and carries
			// ERROR_DOWNLOAD.
			if (videoWindow != null
					&& !isFullVideoMode()) {
				if(isAutoPlayPending()) {
					videoWindow.showRetryView();//显示网络错误重试 
				}
				if(videoAdListener != null)
	            	videoAdListener.onVideoAdError(videoAd.getPlaceId(), MobileAdSDK.ERROR_DOWNLOAD);
			}
        }
		else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = true;
        	}
        }
        else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = false;
        	}
        }
	}
	
	/**
	 * 视频缓冲完成，进入播放状态前事件处理
	 */
	private void handleDisplayState(int event, Object param) {
		// Back to LOADING, then EVENT_VIDEO_READY again. handleLifecycleEvent has already set
		// windowVisible to true, so loading plays the video.
		if(event == EVENT_FOREGROUND) {
			setCurrentState(STATE_LOADING);
			sendEvent(EVENT_VIDEO_READY);
		}
		else if(event == EVENT_VIDEO_READY) {
			// A repeated ready event while hidden only shows the loading view and returns to
			// LOADING.
			videoWindow.showLoadingView();//显示正在加载
			setCurrentState(STATE_LOADING);
		}
		else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = true;
        	}
        }
        else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = false;
        	}
        }
	}
	
	/**
	 * 视频播放阶段事件处理
	 */
	private void handlePlayingState(int event, Object param) {
		if (EVENT_VIDEO_COMPLETE == event) {
			// finishPlayback records the play time as the full video length. finishedFlag is set
			// for any mode, but the end page loads only for the two known modes.
			videoWindow.finishPlayback();//按视频总时长记录播放时间
			if(getVideoProperty() == MODE_FULL_SCREEN || getVideoProperty() == MODE_WINDOW) {
				setCurrentState(STATE_INSTALL);
				videoWindow.showProgressBar();// 加载缓冲进度条
				videoWindow.loadPageUrl(getCurrentVideoAd().pageUrl,
						getCurrentVideoAd().deepLink);
				videoWindow.showDownloadButton();
			}
			finishedFlag = true;
			Tool.logInfo("getVideoProperty " + getVideoProperty());
		}else if (EVENT_BACK_PRESSED == event) {//返回键，点CLOSE按钮
			// Playback pauses behind the exit dialog. previousState keeps PLAYING, so
			// EVENT_DIALOG_CONTINUE resumes it.
			previousState = currentState;
			setCurrentState(STATE_DIALOG);
			if(activity != null && videoWindow != null) {
				videoWindow.showVideoDialog(activity, "", VideoAdDialog.Type.EXIT_NOTICE, this);
				videoWindow.getVideoPlayWindow().pausePlayback();
				videoWindow.resetProgress();
			}
		}
		else if (event == EVENT_DIALOG_EXIT) {
			// Reports the user cancel and closes with ERROR_CLOSEVIDEO; without an activity only
			// errorCode changes and the state stays PLAYING.
			reportUserCancel();
			errorCode = MobileAdSDK.ERROR_CLOSEVIDEO;//用户主动取消
			if (activity != null) {
				closeAd(errorCode);
				setCurrentState(STATE_IDLE);
            }
		} else if (EVENT_SKIP == event) {//点击跳过广告
			// INSTALL is set before skipVideo loads the end page, so page and download callbacks
			// are handled by handleInstallState.
			setCurrentState(STATE_INSTALL);
			skipVideo();
		} else if (EVENT_SHOW_PLAYER == event) {
			// View changes are posted to the main looper, so they run on the UI thread whichever
			// thread sent the event.
			mainHandler.post(showPlayWindowTask);
		} else if (EVENT_HIDE_PLAYER == event) {
			mainHandler.post(showPlayWindowTask);
		} else if (EVENT_FOREGROUND == event) {//应用恢复到前台
			// Resumes both the inner play window and the outer window after the app returns to the
			// foreground.
			videoWindow.getVideoPlayWindow().resumePlayback();
			videoWindow.resumePlayback();
			Tool.logInfo("EVENT_FOREGROUND");
		} else if (EVENT_BACKGROUND == event) {//应用退到后台
			videoWindow.getVideoPlayWindow().pausePlayback();
			videoWindow.resetProgress();
			Tool.logInfo("EVENT_BACKGROUND");
		} else if (EVENT_PLAYER_STARTED == event) {
			videoWindow.onVolumeChanged();
		} else if (EVENT_ERROR == event) {
			if (activity != null && videoWindow != null) {
				videoWindow.showVideoDialog(activity, "", 
						VideoAdDialog.Type.ERROR_PLAYING, this);
			}
		} else if (EVENT_CONFIG_CHANGE == event) {
			videoWindow.getVideoPlayWindow().onConfigChanged();
		} else if (EVENT_VOLUME_CHANGE == event) {
			videoWindow.getVideoPlayWindow().onVolumeChanged();
		} else if (EVENT_OPEN_DETAIL == event) {
			// The full activity opens in every mode, but the window-to-full report is sent only
			// outside full video mode.
			videoAd.openFullActivity(activity);
			if(!isFullVideoMode()) {//视频切到全屏模式时上报
				reportWindowToFull(); 
			}
		}
		else if(event == EVENT_ENTER_FULL) {
			if(activity != null && videoWindow != null) {
				videoWindow.hideScaleButton();
				mainHandler.post(showPlayWindowTask);
			}
		}
		else if(event == EVENT_EXIT_FULL) {
			if(activity != null && videoWindow != null) {
				videoWindow.hideDownloadButton();
				mainHandler.post(showPlayWindowTask);
			}
		}
		else if(event == EVENT_CLICK_AD) {
			if (activity != null) {
				// The first click URL of the current ad drives the installed check, download or
				// launch.
				handleDownloadAction(getCurrentVideoAd().clickUrls.get(0));
			}
		}
		else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = true;
        	}
        }
        else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = false;
        	}
        }
		else if (event == EVENT_INSTALL_DONE) {
			Tool.logInfo("安装成功 " + param);
			// The package name comes from the install broadcast through onEvent; non-String params
			// are ignored.
			if (param != null && param instanceof String) {
				onAppInstalled((String) param);
			}
        }else if (EVENT_DOWNLOAD_DONE == event) { //下载完成，等待安装
			if (videoWindow != null) {
				// The end page is loaded and the state set to INSTALL after onDownloadDone has
				// dispatched its download event.
				onDownloadDone();
				loadEndPage();
				setCurrentState(STATE_INSTALL);
			}
		}
	}
	
	private void showDownloadAppNotice() {
		if (activity != null && videoWindow != null) {
			videoWindow.showVideoDialog(activity, "", VideoAdDialog.Type.DOWNLOAD_APP_NOTICE, this);
			// Playback is paused only if the dialog interrupts a playing video; progress is reset
			// either way.
			if (previousState == STATE_PLAYING)
				videoWindow.getVideoPlayWindow().pausePlayback();
			videoWindow.resetProgress();
		}
	}
	
	private void onAppInstalled(String packageName) {
		if(packageName.equals(getCurrentVideoAd().deepLink.replace("open://", ""))) {
			new ReportTask(adResponse).reportInstall();
			if(activity != null) {
				Toast.makeText(activity.getApplicationContext(), "安装成功", Toast.LENGTH_SHORT).show();
				closeAd(MobileAdSDK.INSTALL_APK_DONE);
			}
		}
	}
	
	/**
	 * Marks the ad finished so finishAd reports onVideoAdFinished, then dispatches
	 * EVENT_DOWNLOAD_APP with the first click URL.
	 */
	private void onDownloadDone() {
		videoWindow.pausePlayback();
		finishedFlag = true;
		Tool.logInfo("getVideoProperty " + getVideoProperty());
		dispatchEvent(EVENT_DOWNLOAD_APP, getCurrentVideoAd().clickUrls.get(0));
	}
	
	private void loadEndPage() {
		videoWindow.loadPageUrl(getCurrentVideoAd().pageUrl,
				getCurrentVideoAd().deepLink);
	}
	
	private void playAfterInstall() {
		if(videoWindow != null) {
			videoWindow.loadPageUrl(getCurrentVideoAd().pageUrl, getCurrentVideoAd().deepLink);
			finishedFlag = true;
			Tool.logInfo("getVideoProperty " + getVideoProperty());
			dispatchEvent(EVENT_DOWNLOAD_APP, getCurrentVideoAd().clickUrls.get(0));
		}
	}
	
	/**
	 * 视频播放完成安装阶段事件处理
	 */
	private void handleInstallState(int event, Object param) {
		// Closing from the install page reports the interaction and returns to IDLE even when no
		// activity is set.
		if (event == EVENT_EXIT_NOTICE) {
			if (activity != null) {
				closeAd(MobileAdSDK.PLAYDONE_CLOSEDETAIL);
				reportInteraction();
            }
			setCurrentState(STATE_IDLE);
		} else if (event == EVENT_REPLAY) {
			// A replay plays the cached file again; enterPlayWindow sets replayed, which stops a
			// second exposure report.
			enterPlayWindow();
		} else if (event == EVENT_DOWNLOAD_APP) {
			if (activity != null) {
				// The event param is ignored; the current ad's first click URL is always the one
				// used.
				handleDownloadAction(getCurrentVideoAd().clickUrls.get(0));
			}
		} else if (event == EVENT_INSTALL_DONE) {
			Tool.logInfo("安装成功 " + param);
			if (param != null && param instanceof String) {
				onAppInstalled((String) param);
			}
		} else if (event == EVENT_OPEN_URL) {//打开浏览器
			if (activity != null) {
				closeAd(MobileAdSDK.OPEN_WEB);
			}
		} else if (event == EVENT_LAUNCH_APP) {
			if (activity != null) {
				closeAd(MobileAdSDK.LAUNCH_APP);//唤醒应用
			}
		} else if (event == EVENT_GET_DATA) {
			// Sent by onPageFinished once the end page has loaded.
			reportExposure();
		} else if(event == EVENT_SEND_DATA) {
			// param must be a String; any other type fails at the cast.
			reportAdEvent((String)param);
		}
		else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = true;
        	}
        }
        else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = false;
        	}
        }
	}
	
	/**
	 * 提示框显示阶段事件处理
	 */
	private void handleDialogState(int event, Object param) {
		// Reports the cancel, dismisses the dialog and closes with ERROR_CLOSEVIDEO. Without
		// activity or window, the state stays DIALOG.
		if (event == EVENT_DIALOG_EXIT) {
			reportUserCancel();
			errorCode = MobileAdSDK.ERROR_CLOSEVIDEO;
			if (activity != null && videoWindow != null) {
				cancelDialogAndClose();
				setCurrentState(STATE_IDLE);
			}
		} else if (event == EVENT_DIALOG_CONTINUE) {
			// Continue restores previousState, resuming paused playback or starting a video that
			// became ready meanwhile.
			if (videoWindow != null) {
				returnFromDialog();
			}
		} else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
			if(videoWindow != null) {
				videoWindow.recreateWebView();
				landscape = true;
			}
		} else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
			if(videoWindow != null) {
				videoWindow.recreateWebView();
				landscape = false;
			}
		} else if (event == EVENT_CANCEL_DOWNLOAD) {
			if (videoWindow != null) {
				returnFromDialog();
			}
		} else if (event == EVENT_CONFIRM_DOWNLOAD && activity != null && videoWindow != null) {
			returnFromDialog();
			startApkDownload(getCurrentVideoAd().clickUrls.get(0).replace("download://", ""));
		} else if (event == EVENT_VIDEO_READY && previousState == STATE_LOADING) {
			previousState = STATE_DISPLAY;//提示框关闭后再播放
		} else if (previousState == STATE_LOADING) {
			handleLoadingState(event, param);//提示框显示时继续加载
		}
	}
	
	/**
	 * 关闭提示框回到之前的状态：只继续被提示框暂停的视频，或播放提示框显示时就绪的视频
	 */
	private void returnFromDialog() {
		// Example: with previousState DISPLAY, the state becomes DISPLAY, EVENT_FOREGROUND moves
		// it to LOADING and EVENT_VIDEO_READY starts playback.
		dismissVideoDialog();
		setCurrentState(previousState);
		if (previousState == STATE_PLAYING) {
			videoWindow.resumePlayback();
		} else if (previousState == STATE_DISPLAY) {
			sendEvent(EVENT_FOREGROUND);
		}
	}
	
	private void dismissVideoDialog() {
		VideoAdDialog dialog = videoWindow.getVideoDialog();
		if (dialog != null) {
			dialog.cancel();
		}
	}
	
	private void enterPlayWindow() {
		// playCount is a global count that releaseResources resets; replayed stops a further
		// exposure report.
		Tool.playCount += 1;
		replayed = true;
		videoWindow.playVideo(getCurrentVideoAd().videoPath);//播放视频
		mainHandler.post(showPlayWindowTask);
		setCurrentState(STATE_PLAYING);
		videoWindow.onEnterPage();
	}
	
	/**
	 * 暂停状态事件处理
	 */
	private void handlePausedState(int event, Object param) {
		if(event == EVENT_VIDEO_COMPLETE) {
			// When the video completes while paused, a full-screen activity is closed and the idle
			// view shown.
			if(fullScreen) {
				videoAd.finishActivity(activity);
			}
			videoWindow.showIdleView();
		}
		else if (event == EVENT_CLICK_PLAY) {
			enterPlayWindow();
		}
		else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = true;
        	}
        }
        else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = false;
        	}
        }
	}
	
	/**
	 * 应用下载出错阶段事件处理
	 */
	private void handleDownloadErrorState(int event, Object param) {
		// A download error shows a dialog and returns to INSTALL. An exit notice or a finished
		// download also returns to INSTALL.
		if (EVENT_ERROR == event) {
			if (activity != null && videoWindow != null) {
				videoWindow.hideProgressBar();// 隐藏加载进度条
				videoWindow.showVideoDialog(activity, "", VideoAdDialog.Type.ERROR_DOWNLOAD_APP, this);
				setCurrentState(STATE_INSTALL);
			}
		} else if (EVENT_EXIT_NOTICE == event) {
			setCurrentState(STATE_INSTALL);
		} else if (EVENT_DOWNLOAD_DONE == event) {
			videoWindow.hideProgressBar();// 隐藏加载进度条
			setCurrentState(STATE_INSTALL);
		}
		else if(event == EVENT_ROTATE_LANDSCAPE) {//横屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = true;
        	}
        }
        else if(event == EVENT_ROTATE_PORTRAIT) {//竖屏
        	if(videoWindow != null) {
        		videoWindow.recreateWebView();
        		landscape = false;
        	}
        }
	}
	
	/**
	 * 按当前状态分发事件
	 */
	public void dispatchEvent(int event, Object param) {
		// Handlers run synchronously and may change currentState part way through, so a nested
		// sendEvent sees the new state.
		switch (currentState) {
			case STATE_IDLE:
				handleIdleState(event, param);
				break;
			case STATE_LOADING:
				handleLoadingState(event, param);
				break;
			case STATE_PLAYING:
				handlePlayingState(event, param);
				break;
			case STATE_INSTALL:
				handleInstallState(event, param);
				break;
			case STATE_DOWNLOAD_ERROR:
				handleDownloadErrorState(event, param);
				break;
			case STATE_PAUSED:
				handlePausedState(event, param);
				break;
			case STATE_DIALOG:
				handleDialogState(event, param);
				break;
			case STATE_DISPLAY:
				handleDisplayState(event, param);
				break;
			case STATE_PRELOAD:
				handlePreloadState(event, param);
				break;
			case STATE_PRELOADED:
				handlePreLoadedState(event, param);
				break;
			default:
				break;
		}
	}
	
	/**
	 * 广告请求
	 */
	private void requestAd() {
		// Does not ask for an ad: it loads cached report records and re-sends the last ones.
		// startAdRequest is what issues the request.
		ReportCache.getInstance().loadReports();
		new ReportTask(null).reportLastRecords();
	}
	
	private void reportInteraction() {
		new ReportTask(adResponse).reportInteraction();
	}
	
	private void reportUserCancel() {
		new ReportTask(adResponse).reportCloseVideo();
	}
	
	private void reportExposure() {
		// skipped takes priority, so a skipped video is reported as skip-and-image; a replay or an
		// unfinished video sends nothing.
		if(skipped) {
			new ReportTask(adResponse).reportSkipAndImage();
			return;
		}
		if(replayed) {
			return;
		}
		if(finishedFlag) {
			new ReportTask(adResponse).reportVideoAndImage();
		}
	}
	
	private void reportAdEvent(String eventType) {
		new ReportTask(adResponse).reportScalePicture(eventType);
	}
	
	/**
	 * 全屏打开上报
	 */
	private void reportWindowToFull() {
		new ReportTask(adResponse).reportWindowToFull();
	}
	
	private AdRequestTask adRequestTask = null;
	
	private void startAdRequest() {
		// A new task is made on each call. The field keeps the latest for getVideoInfo, and
		// results return through onResponseReceived or onRequestFailed.
		adRequestTask = new AdRequestTask(this);
		adRequestTask.execute();
	}
	
	/**
	 * 启动视频下载
	 */
	private void startVideoDownload(AdResponse adResponse) {
		Tool.logInfo("startDownload ");
		// Only the first ad item is downloaded; an empty list raises EVENT_ERROR in the current
		// state.
		if(adResponse.getAds().size() > 0) {
			ResourceLoader downloader = new ResourceLoader(fullScreen, this);
			downloader.setAdItem(adResponse.getAds().get(0));
			downloader.start();
		} else {
			Tool.logInfo("no videoads!! ");
			sendEvent(EVENT_ERROR);
		}
	}
	
	/**
	 * 下载图片
	 */
	private void startPictureDownload(AdResponse adResponse) {
		// An empty ad list only logs; no error event is raised for a missing picture.
		if(adResponse.getAds().size() > 0) {
			ImageLoadTask loader = new ImageLoadTask(this);
			loader.setInfo(adResponse.getAds().get(0));
			loader.start();
		} else
			{
			Tool.logInfo("startDownloadPicture no videoads!! ");
		}
	}
	
	private void handleDownloadAction(String clickUrl) {
		// Checks run in order: already installed leads to launch; an active download task leads to
		// a toast; an existing local file is validated; then network type decides between
		// downloading now and asking first.
		String packageName = getCurrentVideoAd().deepLink.replace("open://", "");
		if(Tool.isPackageInstalled(Tool.appContext, packageName)) {
			Tool.showDebugToast(Tool.appContext, "应用已存在");
			if(videoWindow != null)
				videoWindow.pausePlayback();
			onAdClicked(null);
			reportLaunch();
			Tool.launchApp(Tool.appContext, packageName);
			return;
		}
		
		String clickUrlActual = clickUrl.replace("download://", "");
		// A non-null path is treated as an existing local APK. If it is not a valid archive it is
		// taken as still downloading; otherwise it is installed and EVENT_DOWNLOAD_DONE sent.
		String clickUrlFilePath = Tool.getApkPath(getCurrentVideoAd().pageName, clickUrlActual);
		
		DownloadTaskManager taskManager = DownloadTaskManager.getInstance();
		if (taskManager.hasTaskForUrl(clickUrlActual)) {
			Tool.showToast(Tool.appContext, "正在下载中");
			reportDownloadEnd();
			return;
		}
		
		if (clickUrlFilePath != null) {
			if (!Tool.isValidApkArchive(Tool.appContext, clickUrlFilePath)) {
				Tool.logInfo("已经存在安装文件，但是文件并不完整，apk正在下载中");
				Tool.showToast(Tool.appContext, "正在下载中");
			} else {
				reportDownloadEnd();
				apkPath = clickUrlFilePath;
				Tool.installApk(activity, apkPath);
				sendEvent(EVENT_DOWNLOAD_DONE);
			}
			return;
		}
		if (Tool.isNetworkConnected(Tool.appContext)) {
			if(Tool.isWifiConnected(Tool.appContext)) {
				startApkDownload(clickUrlActual);
			}
			else{
				// Off Wi-Fi the user must confirm first; EVENT_CONFIRM_DOWNLOAD in the dialog
				// state starts the download.
				previousState = currentState;
				setCurrentState(STATE_DIALOG);
				showDownloadAppNotice();//下载APP提示
			}
		} else {
			Tool.showToast(Tool.appContext, "当前网络不可用，请检查网络");
		}
	}
	
	private void reportDownloadEnd() {
		new ReportTask(adResponse).reportCloseVideo();
	}

	private void startApkDownload(final String clickUrl) {
		// 启动HTTP下载
		ApkLoader downloader = new ApkLoader(context, this);
		// Uses the first ad item; onAdClicked(null) then sends the click report once, with the tp
		// parameter.
		downloader.setAdItem(adResponse.getAds().get(0));
		downloader.parseUrl(clickUrl);
		downloader.start();
		onAdClicked(null);
	}
	
	private void setCurrentState(int state) {
		this.currentState = state;
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called
		// afterwards.
		errorCode = MobileAdSDK.ERROR_PLAYING_VIDEO;
		sendEvent(EVENT_ERROR);
		return true;
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		sendEvent(EVENT_VIDEO_COMPLETE);
	}
	
    /**
     * Posted through mainHandler. Every branch shows the download button; in full-screen property
     * the scale button is hidden and layout is requested.
     */
    private Runnable showPlayWindowTask = new Runnable() {
		@Override
		public void run() {
			if (videoWindow != null) {
				videoWindow.setPlaying(true);
				if(videoProperty == MODE_FULL_SCREEN) {
					videoWindow.hideScaleButton();
					videoWindow.requestLayout();
				}
				// Needs a held ad, since the first click URL is read without a null check.
				String clickUrl = getCurrentVideoAd().clickUrls.get(0);
				if (!TextUtils.isEmpty(clickUrl)) {
					if (clickUrl.indexOf("download://") != 0) {
						videoWindow.getVideoPlayWindow().showDownloadButton();
					} else {
						videoWindow.getVideoPlayWindow().showDownloadButton();
					}
				} else {
					videoWindow.getVideoPlayWindow().showDownloadButton();
					Tool.logInfo("downloadClickUrl is null");
				}
				if(videoProperty == MODE_FULL_SCREEN) {
					videoWindow.requestLayout();
				}
			}
		}
	};
	
	private Runnable hidePlayWindowTask = new Runnable() {
		@Override
		public void run() {
			if(videoWindow != null)
				videoWindow.setPlaying(false);
		}
	};
	
	/**
	 * Bound to the main looper so posted view work runs on the UI thread.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	@Override
	public void onVideoTouch() {
		sendEvent(EVENT_HIDE_PLAYER);
	}
	
	/**
	 * 处理点击事件
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Dialog buttons are told apart by their view ids. Any id not listed falls to
		// cancelDialogAndExit, just like the first case.
		switch (v.getId()) {
		case 1049005:
			cancelDialogAndExit();
			break;
		case 1049773:
			Tool.logInfo("VideoDialog退出播放");
			sendEvent(EVENT_DIALOG_EXIT);
			break;
		case 1050029:
			Tool.logInfo("VideoDialog继续播放");
			sendEvent(EVENT_DIALOG_CONTINUE);
			break;
		case 1050541:
			Tool.logInfo("VideoDialog取消下载");
			sendEvent(EVENT_CANCEL_DOWNLOAD);
			break;
		case 1050797:
			Tool.logInfo("VideoDialog确定下载");
			sendEvent(EVENT_CONFIRM_DOWNLOAD);
			break;
		default:
			cancelDialogAndExit();
			break;
		}
	}
	
	/**
	 * 取消提示框并关闭广告
	 */
	private void cancelDialogAndClose() {
		// Dismisses any dialog and closes through closeAd with the stored errorCode; nothing
		// happens without an activity.
		if(activity != null) {
			Tool.logInfo("VideoDialog cancel and finish");
			VideoAdDialog dialog = videoWindow.getVideoDialog();
			if (dialog != null) {
				dialog.cancel();
			}
			closeAd(errorCode);
		}
    }
	
	/**
	 * Same as cancelDialogAndClose, but closes through exitAd.
	 */
	private void cancelDialogAndExit() {
		if(activity != null) {
			Tool.logInfo("VideoDialog cancel and finish");
			VideoAdDialog dialog = videoWindow.getVideoDialog();
			if (dialog != null) {
				dialog.cancel();
			}
			exitAd(errorCode);
		}
    }
	
	private void cancelDialog() {
		if(activity != null) {
			Tool.logInfo("VideoDialog cancel");
			VideoAdDialog dialog = videoWindow.getVideoDialog();
			if (dialog != null) {
				dialog.cancel();
			}
		}
    }
	
	@Override
	public void onScaleClick() {
		sendEvent(EVENT_OPEN_DETAIL);
	}
	
	/**
	 * Makes onAdClicked send at most one click report per controller.
	 */
	private boolean clickReported = false;
	
	@Override
	public void onEvent(int event, Object param) {
		if (event == VideoEventCenter.EVENT_APP_INSTALLED) {
			Tool.logInfo("mCurState" + currentState
					+ " onNotify NOTIFICATION_APP_INSTALL_DONE: "
					+ param);
			// The install param is passed as the package name to whatever state is current;
			// playing and install states act on it.
			dispatchEvent(EVENT_INSTALL_DONE, param);
			Tool.logInfo("COMMAND_LAUNCH_APP");
		} else if (event == VideoEventCenter.EVENT_STARTED) {
			sendEvent(EVENT_PLAYER_STARTED);
		} else if (event == VideoEventCenter.EVENT_CONFIG_CHANGED) {
			sendEvent(EVENT_CONFIG_CHANGE);
		} else if (event == VideoEventCenter.EVENT_VOLUME_CHANGED) {
			sendEvent(EVENT_VOLUME_CHANGE);
		}
	}
	
	@Override
	public void onExitNotice() {
		sendEvent(EVENT_EXIT_NOTICE);
	}
	
	@Override
	public void onBackPressed() {
		sendEvent(EVENT_BACK_PRESSED);
	}
	
	@Override
	public void onActionClick() {
		sendEvent(EVENT_CLICK_AD);
	}

	@Override
	public void onRetry() {
		Tool.logInfo("自动播放失败，点击重试 mCurState:" + currentState);
		sendEvent(EVENT_RETRY);
	}

	@Override
	public void onReplay() {
		String localPath = getCurrentVideoAd().videoPath.replace("file://", "");
		if(!Tool.fileExists(localPath)) {
			Tool.logInfo("重播视频时，文件资源不存在！ " + localPath);
			if (activity != null && videoWindow != null && videoWindow.getVisibility() == View.VISIBLE) {
				videoWindow.showVideoDialog(activity, "", VideoAdDialog.Type.ERROR_PLAYING, this);
				return;
			}
		}
		sendEvent(EVENT_REPLAY);
	}

	@Override
	public void onDownload(Object data) {
		dispatchEvent(EVENT_DOWNLOAD_APP, data);
	}
	
	@Override
	public void onOpenUrl(Object data) {
		// Opens the first built click URL. If none is built, nothing opens and no EVENT_OPEN_URL
		// is sent.
		List<String> clickUrls = new ReportTask(adResponse).buildClickUrls(6);
		if(clickUrls == null || clickUrls.isEmpty())
			return;
		Tool.openUrl(context, clickUrls.get(0));
		dispatchEvent(EVENT_OPEN_URL, data);
	}

	@Override
	public void onAdClicked(Object data) {
		if(!clickReported) {
			ReportTask reportTask = new ReportTask(adResponse);
			// A non-null data reports a picture click; null reports a URL click carrying the tp
			// value.
			if(data != null)
				reportTask.reportImageClick();
			else {
				reportTask.reportClickWithUrl(getTypeParam());
			}
			clickReported = true;
		}
		Tool.logInfo("COMMAND_STAT_CLICK");
	}
	
	private String getTypeParam() {
		// Example: full video mode while playing gives "&tp=1"; window mode in a full-screen
		// activity, not playing, gives "&tp=6"; plain window mode while playing gives "&tp=3".
		int type = 0;
		if(isFullVideoMode()) {
			type = (currentState == STATE_PLAYING) ? 1 : 2;
		} else {
			if(isFullScreen())
				type = (currentState == STATE_PLAYING) ? 5 : 6;
			else 
				type = (currentState == STATE_PLAYING) ? 3 : 4;
		}
		return "&tp=" + type;
	}
	
	private boolean launchReported = false;
	
	private void reportLaunch() {
		// Sends the launch report at most once per controller.
		if(launchReported)
			return;
		launchReported = true;
		new ReportTask(adResponse).reportStart();
	}
	
	@Override
	public void onDeepLinkClick(Object data) {
		reportLaunch();
		dispatchEvent(EVENT_LAUNCH_APP, data);
		Tool.logInfo("COMMAND_LAUNCH_APP");
	}

	@Override
	public void onPageFinished(Object data) {
		// Triggers the exposure report first, then shrinks the player and shows the web view.
		dispatchEvent(EVENT_GET_DATA, data);
		if(videoWindow != null) {
			videoWindow.switchToMini();
			videoWindow.showWebView();
		}
	}
	
	@Override
	public void onClickPlay() {
		sendEvent(EVENT_CLICK_PLAY);
	}
	
	@Override
	public boolean isFullScreen() {
		return fullScreen;
	}
	
	@Override
	public boolean isLandscapeFullScreen() {
		// True only for a full-screen controller with an activity currently in landscape
		// orientation.
		if (activity != null && fullScreen
				&& activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return 物料和设备信息JSON
	 */
	@Override
	public JSONObject getVideoInfo() {
		// Holds the ad array and request body when present; returns null only if putting a value
		// throws.
		JSONObject adJSON = new JSONObject();
		try {
			if(adResponse != null)
				adJSON.putOpt("adsInfo", adResponse.getAdsArray());
			if(adRequestTask != null)
				adJSON.putOpt("deviceInfo", adRequestTask.getRequestBody());
			return adJSON;
		} catch (Exception e) {
            e.printStackTrace();
            Tool.logInfo("getJSData " + e.toString());
        }
		return null;
	}
	
	@Override
	public void onSendData(String data) {
		dispatchEvent(EVENT_SEND_DATA, data);
	}

	@Override
	public void onSkip() {
		// Skip is accepted only while the play window reports ad text.
		if (videoWindow.getVideoPlayWindow().hasAdText()) {
			sendEvent(EVENT_SKIP);
		}
	}
	
	@Override
	public void onShowPlayer() {
		sendEvent(EVENT_SHOW_PLAYER);
	}
	
	@Override
	public void onRequestFailed(AdRequestTask adRequestTask) {
		Tool.logInfo("requesterror " + adRequestTask.getStatus());
		// A failed request is handled as EVENT_ERROR in the current state, with ERROR_NO_VIDEO
		// stored.
		errorCode = MobileAdSDK.ERROR_NO_VIDEO;
		sendEvent(EVENT_ERROR);
	}

	private AdResponse adResponse = null;
	
	@Override
	public void onResponseReceived(AdResponse adResponse) {
		// On an empty ad list the stored response is left unchanged. The result code picks the
		// failure code; RESULT_OK or an unknown result still gives ERROR_NO_VIDEO.
		if (adResponse.getAds().size() <= 0) {
			Tool.logInfo("接收到广告内容为空");
			int returnCode = MobileAdSDK.ERROR_NO_VIDEO;
			switch (adResponse.getResult()) {
				case AdResponse.RESULT_OK:
					Tool.logInfo("response result code is 0, request resources success.");//成功
					break;
				case AdResponse.RESULT_FAILED:
					Tool.logInfo("response result code is 1, bidding fail and return blank resources.");//竞价失败返回空物料
					returnCode = MobileAdSDK.BLANK_RESPONSE;
					break;
				case AdResponse.RESULT_EMPTY:
					Tool.logInfo("response result code is 2, bidding fail and back amount.");//竞价失败返回备量
					returnCode = MobileAdSDK.BACK_AMOUNT_RESPONSE;
					break;
				default:
					Tool.logInfo("response result unknown.");//未知结果
					break;
			}
			if (requestListener != null) {
				int placeId = -1;
				if (videoAd != null) {
					placeId = videoAd.getPlaceId();
				}
				requestListener.onRequestFail(placeId, returnCode);
			}
			errorCode = MobileAdSDK.ERROR_NO_VIDEO;
			sendEvent(EVENT_REQUEST_FAILED);
		} else {
			// The response is stored before dispatch, so handlers reached from
			// EVENT_REQUEST_SUCCESS see the new ad.
			this.adResponse = adResponse;
			fullScreenRotate = getCurrentVideoAd().autoRotate;
			Tool.logInfo("全屏是否旋转屏幕 " + fullScreenRotate);
			setScreenOrientation(fullScreenRotate);
			//本地记录开始加载图片的时间和结束时间，两者之差即为图片加载时间
			ReportTask.imageStartTime = System.currentTimeMillis();
			dispatchEvent(EVENT_REQUEST_SUCCESS, adResponse);
			//设置缓存图片路径给WINDOW
			if(videoWindow != null) 
				videoWindow.getVideoPlayWindow().setVideoAd(getCurrentVideoAd());
			//有效期，单位为分钟
			adExpireMillis = getCurrentVideoAd().expireTime * 60 * 1000;
			adReceiveTime = System.currentTimeMillis();
			Tool.logInfo("成功接收到广告，开始计算物料保质期 ：" + adExpireMillis);
		}
	}
	
	private void setScreenOrientation(boolean autoRotate) {
		// Acts only for a full-screen controller hosted in VideoActivity. Auto-rotate follows the
		// sensor and sends the rotate event for the current orientation; otherwise landscape is
		// forced.
		if(isFullScreen() && activity != null && activity instanceof VideoActivity) {
			if(autoRotate) {//如果支持自动旋转，切换到自动旋转
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
				if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
    			{
					Tool.logInfo("需要自动旋屏 changedToPortrait");
    				setPortrait();
    			} else {
    				Tool.logInfo("需要自动旋屏 changedToLandScape");
    				setLandscape();
    			}
				Tool.logInfo("需要自动旋屏");
			} else {//否则使用横屏模式
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				Tool.logInfo("不需要自动旋屏");
			}
        }
	}
	
	@Override
	public void onRequestCancelled() {
		
	}
	
	@Override
	public long adjustTimestamp(long expectedMillis) {
		// Always 0, whatever the expected time.
		return 0;
	}
	
	@Override
	public AdConfig getConfig() {
		// Needs a non-null activity to reach its Application.
		return new AdConfig(activity.getApplication());
	}
	
	@Override
	public void onFailure(DownloadInfo info) {
		// Only info type 101 raises EVENT_ERROR; any other type is only logged.
		if(info.getType() == 101)
		{
			Tool.logInfo("下载视频失败");
			errorCode = MobileAdSDK.ERROR_DOWNLOAD;
			sendEvent(EVENT_ERROR);
		} else {
			Tool.logInfo("下载apk失败");
		}
	}

	private AdResponse.AdItem getCurrentVideoAd() {
		// The current ad is always the first item of the held response, or null when there is
		// none.
		if (adResponse == null) {
			Tool.logError("getCurrentVideoAd mCurAdResponse is null");
			return null;
		}
		return adResponse.getAds().get(0);
	}
	
	private String apkPath = "";
	
	@Override
	public void onSuccess(DownloadInfo info) {
		if(info.getType() == 101)
		{
			Tool.logInfo("下载视频成功 " + info.getFilePath());
			getCurrentVideoAd().pageUrl = "file://" + info.getPagePath();
			getCurrentVideoAd().videoPath = "file://" + info.getFilePath();
			sendEvent(EVENT_VIDEO_READY);
		} else {
			// 是否是预下载
			if(!info.isPreDownload()) {
				new ReportTask(adResponse).reportDownload();
				Tool.logInfo("报告下载成功 " + info.getFilePath());
			}
			apkPath = info.getFilePath();
			Tool.installApk(activity, apkPath);
			sendEvent(EVENT_DOWNLOAD_DONE);
		}
	}
 	
 	/**
 	 * Cleared by EVENT_BACKGROUND; loading reads it to park a ready video in STATE_DISPLAY.
 	 */
 	private boolean windowVisible = true;
 	
 	public void handleLifecycleEvent(int event) {
    	// The flag changes before the event is sent, so handlers see the new visibility.
    	if(event == EVENT_BACKGROUND) {
    		// 窗口隐藏
    		windowVisible = false;
    		sendEvent(EVENT_BACKGROUND);
    	} else if(event == EVENT_FOREGROUND){
    		// 窗口显示
    		windowVisible = true;
    		sendEvent(EVENT_FOREGROUND);
    	}
    }
    
    public void releaseResources(Context context) {
    	// 释放所有的事件监听
    	VideoEventCenter.getInstance().clear();
    	InstallReceiver.unregister(context);
    	AudioReceiver.unregister(context);
    	Tool.resetPlayCount();
    }
    
    private void deleteAdResources() {
    	try {
			AdResponse.AdItem adItem = getCurrentVideoAd();
			if (adItem != null) {
				// The cache names come from hash codes of the URL paths: the template folder is
				// "templateHash_resourceHash" and the video file is named by its own hash, under
				// FULL or SCALE. A malformed URL is caught and nothing is deleted.
				URL tmURL = new URL(adItem.webTemplate);
				URL rsURL = new URL(adItem.webResource);
				URL cfURL = new URL(adItem.videoFile);
				String templatePathName = tmURL.getPath().hashCode() + "_"
						+ rsURL.getPath().hashCode();
				String templatePath;
				String configPath;
				if(fullScreen) {
					templatePath = Tool.getVideoRootPath() + File.separator
							+ "FULL" + File.separator + templatePathName;
					configPath = Tool.getVideoRootPath() + File.separator
							+ "FULL" + File.separator + cfURL.getPath().hashCode();
				} else {
					templatePath = Tool.getVideoRootPath() + File.separator
							+ "SCALE" + File.separator + templatePathName;
					configPath = Tool.getVideoRootPath() + File.separator
							+ "SCALE" + File.separator + cfURL.getPath().hashCode();
				}
				Tool.deleteFilePath(templatePath);
				Tool.deleteFilePath(configPath);
				Tool.logInfo("删除了本次的资源 " + templatePath + " 视频" + configPath);
			}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
	public boolean isFullVideoMode() {
		return fullVideoMode;
	}
    
    private boolean fullVideoMode = false;
	
    /**
     * Full video mode means the controller owns its activity: finishAd finishes it, and close
     * calls skip the window close paths.
     */
    public void setFullVideoMode(boolean fullVideoMode) {
		this.fullVideoMode = fullVideoMode;
    }
    
    public void setFullScreen(boolean fullScreen) {
		this.fullScreen = fullScreen;
	}
	
	@Override
	public void onPictureFailed(ImageLoadTask task) {
	}
	
	/**
	 * A null bitmap, for example when decoding fails, leaves the current picture in place.
	 */
	private void setPrePicture(Bitmap picture) {
		AdResponse.AdItem item = getCurrentVideoAd();
		if (item == null) {
			Tool.logError("setPrePicture getCurrentVideoAd is null.");
			return;
		}
		if (picture != null) {
			item.image = picture;
			if (videoWindow != null) {
				videoWindow.setVideoPicture(item.image);
			}
		}
	}
	
	@Override
	public void onPictureLoaded(DownloadResult info) {
		Tool.logInfo("预展示缩略图path " + info.getPath());
		// decodeFile returns null when the file cannot be decoded; setPrePicture ignores that
		// case.
		setPrePicture(BitmapFactory.decodeFile(info.getPath()));
	}
	
	public void switchFullScreen(boolean enter) {
		// Handled only in the playing state; other states ignore the two events.
		if (enter) {
			sendEvent(EVENT_ENTER_FULL);
		} else {
			sendEvent(EVENT_EXIT_FULL);
		}
	}
	
	public void setLandscape() {
		sendEvent(EVENT_ROTATE_LANDSCAPE);
	}
	
	public void setPortrait() {
		sendEvent(EVENT_ROTATE_PORTRAIT);
	}
	
	public void refreshVideoPicture() {
		if (videoWindow != null) {
			AdResponse.AdItem item = getCurrentVideoAd();
			if (item != null) {
				videoWindow.setVideoPicture(item.image);
			}
		}
	}
	
	private boolean autoPlayPending = false;
	
	public void playAlreadyPreparedVideo() {
		// The flag is set first. On Wi-Fi it is cleared in the posted task just before the click;
		// off Wi-Fi it stays set, so later net-error handlers show the retry view.
		autoPlayPending = true;
		Tool.logInfo("auto playAlreadyPreparedVideo mCurState: " + currentState);
		if (Tool.isWifiConnected(Tool.appContext)) {
			if (autoPlayPending) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						autoPlayPending = false;
						sendEvent(EVENT_CLICK_PLAY);
					}
				});
			}
		} else {
			Tool.logInfo("wifi网络下才能自动播放");
		}
	}
	
	public boolean isAutoPlayPending() {
		return autoPlayPending;
	}
	
	public boolean isReadyPlay() {
		// Ready only after onReadyPlay, with the window visible and an activity set.
		if (readyPlay && videoWindow != null && activity != null && videoWindow.getVisibility() == View.VISIBLE) {
			Tool.logInfo("is ReadyPlay!");
			return true;
		}
		Tool.logInfo("is not ReadyPlay!");
		return false;
	}
	
	public boolean isRotateSupported() {
		// Reports the current ad's autoRotate, or false when no ad is held.
		if (getCurrentVideoAd() != null) {
			Tool.logInfo("全屏模式下，视频播放是否支持屏幕旋转 "
					+ getCurrentVideoAd().autoRotate);
			return getCurrentVideoAd().autoRotate;
		}
		Tool.logInfo("getCurrentVideoAd is null");
		return false;
	}
}
