/*
 * Drives one video ad placement in either full-screen or window mode. It pairs a lazily built
 * VideoAdController with a VideoWindow view that the controller drives. Full mode hands this
 * object to VideoActivity through its static currentAd and starts that activity, while window mode
 * places the window inside a host RelativeLayout. A window-mode view can move into VideoActivity
 * and back, tracked by isDetached and originalParent. Close paths take the view out of every known
 * parent and drop both controller and window, so the next show builds fresh ones; two of them then
 * rebuild the window on the main thread.
 */
package com.ads.sdk.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.api.VideoAd;
import com.ads.sdk.api.VideoAdListener;
import com.ads.sdk.api.VideoAdRequestListener;
import com.ads.sdk.tool.DeviceInfo;
import com.ads.sdk.tool.Tool;

public class VideoAdImpl implements VideoAd {
	
	private  int currentState = 0;
	private int initialState = 1;
	
	
	/**
	 * Current window view; null before the first show and again after removeVideoViews.
	 */
	protected VideoWindow videoWindow = null;
    /**
     * Built on first use by isHaveVideo, preDownloadResource or createVideoView, and set back to
     * null by removeVideoViews, after which those paths build a new one.
     */
    protected VideoAdController controller = null;
	protected int placeId = -1;

	/**
	 * Both fields set here override their declared defaults, since field initializers run before
	 * the constructor body.
	 */
	public VideoAdImpl (int placeId, boolean fullMode) {
	    this.placeId = placeId;
	    this.isFullMode = fullMode;
	}
	
	public void setPlaceId(int placeId) {
		this.placeId = placeId;
	}

	public int getPlaceId() {
		return placeId;
	}

	@Override
	public void playAlreadyPreparedVideo() {
		// Plays only a video the controller reports ready; otherwise the ad listener gets
		// ERROR_AUTO_PLAY with this placement id. Without a controller it only logs, so no
		// listener hears anything.
		if (controller != null) {
            if(controller.isReadyPlay()){
                controller.playAlreadyPreparedVideo();
            }else{
                Tool.logError("Ad video not ready to play");
                controller.getVideoAdListener().onVideoAdError(getPlaceId(), MobileAdSDK.ERROR_AUTO_PLAY);
            }
        
        } else {
        	Tool.logInfo("mVideoController is null 请在播放窗口准备完成后调用");
        }

	}

	@Override
	public void isHaveVideo(Activity context, VideoAdRequestListener listener) {
		// Creating a controller first wipes every registration in the shared VideoEventCenter and
		// initialises DeviceInfo with this activity.
		if(controller == null) {
	    	VideoEventCenter.getInstance().clear();
            DeviceInfo.getInstance().init(context);
	        controller = new VideoAdController(context, this);
	        this.controller.setFullVideoMode(isFullMode());
	    }
		// Activity and request listener are replaced on every call, so the most recent caller's
		// values are the ones used.
		controller.setActivity(context);
		this.controller.setVideoAdRequestListener(listener);
		this.controller.sendEvent(VideoAdController.EVENT_PRELOAD_START);
	}

	@Override
	public void preDownloadResource(Activity context, VideoAdRequestListener listener, boolean isHandDown) {
		if(controller == null) {
	    	VideoEventCenter.getInstance().clear();
            DeviceInfo.getInstance().init(context);
	        controller = new VideoAdController(context, this);
	        this.controller.setFullVideoMode(isFullMode());
	    }
		controller.setActivity(context);
	    
		this.controller.setVideoAdRequestListener(listener);
		// Unless isHandDown is true, preloading needs Wi-Fi; when it is skipped, the controller
		// and request listener are still set up but no event is sent.
		if (!isHandDown && !Tool.isWifiConnected(Tool.appContext)) {
			Tool.logInfo("未连接Wi-Fi, 不进行预加载");
			return;
		}
		this.controller.sendEvent(VideoAdController.EVENT_PRELOAD);
		
	}

	@Override
	public void onPause() {
		// Before a controller exists, pause and resume do nothing.
		if(this.controller != null){
			this.controller.handleLifecycleEvent(VideoAdController.EVENT_BACKGROUND);
		}
	}

	@Override
	public void onResume() {
		if(this.controller != null){
			this.controller.handleLifecycleEvent(VideoAdController.EVENT_FOREGROUND);
		}
	}

	@Override
	public void showFullScreen(Context context, VideoAdListener listener) {
		if (context == null) {
			Tool.logError("context is null");
			return;
		}
		// ICE_CREAM_SANDWICH is API 14, so older devices are refused with only a log line.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Tool.logError("暂时不支持android4.0以下机型");
			return;
		}
		// A window-mode ad cannot be shown full screen; showInLayout has the mirror check.
		if (!isFullMode) {
			Tool.logError("当前videoAd属于WindowModel, 只能播放Window模式视频");
			return;
		}
		setListener(listener);
		this.setFullMode(true);
		// The Intent carries no ad reference, so VideoActivity reads this ad from the static
		// currentAd.
		VideoActivity.currentAd = this;
		Intent intent = new Intent(context, VideoActivity.class);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
		// Android.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);	
		
	}

	@Override
	public void showInLayout(Activity context, RelativeLayout layout, VideoAdListener listener) {
		if (context == null) {
			Tool.logError("context is null");
			return;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Tool.logError("暂时不支持android4.0以下机型");
			return;
		}
		if (isFullMode) {
			Tool.logError("当前videoAd属于FullModel, 只能播放全屏模式视频");
			return;
		}
		setListener(listener);
		addVideoView(context, layout, listener);
	}

	/**
	 * Remembers overlayLayout as the parent the view returns to after full screen, and clears
	 * isDetached. Each call creates a new VideoWindow and makes it the controller's window; the
	 * controller is marked full screen only when the host activity is VideoActivity.
	 */
	private RelativeLayout createVideoView(Activity context, ViewGroup overlayLayout) {
	    Tool.logInfo("VideoFactory.createVideoView");
	    this.originalParent = overlayLayout;
	    this.isDetached = false;
	    if(this.controller == null) {
	    	VideoEventCenter.getInstance().clear();
            DeviceInfo.getInstance().init(context);
	        this.controller = new VideoAdController(context, this);
	        this.controller.setFullVideoMode(isFullMode());
	    }
	    this.controller.setActivity(context);
	    this.controller.setFullScreen(context instanceof VideoActivity);
	    this.videoWindow = new VideoWindow(context, this.controller);
	    this.controller.setVideoWindow(this.videoWindow);
	    return this.videoWindow;
	}


	private RelativeLayout createFullView(Activity context,ViewGroup overlayLayout) {
	    this.createVideoView(context,overlayLayout);
	    this.controller.setVideoProperty(VideoAdController.MODE_FULL_SCREEN);
	    // A listener already on the controller is kept; the stored one is used only when none is
	    // set.
	    if (this.controller.getVideoAdListener() == null) {
			this.controller.setVideoAdListener(listener);
		}
	    this.controller.sendEvent(VideoAdController.EVENT_ENTER);
	    return videoWindow;
	}

	private RelativeLayout createWindowView(Activity context,ViewGroup overlayLayout) {
		this.createVideoView(context,overlayLayout);
		this.controller.setVideoProperty(VideoAdController.MODE_WINDOW);
	    this.controller.sendEvent(VideoAdController.EVENT_ENTER);
	    return videoWindow;
	}
	

	/**
	 * Host activity and layout from the last addVideoView, reused by recreateWindow to rebuild the
	 * window in the same place.
	 */
	private Activity activity = null;
	private RelativeLayout container = null;

	public void addVideoView(Activity context, RelativeLayout layout, VideoAdListener listener) {
	    this.activity = context;
	    this.container = layout;
	    
	    // getVideoView reuses an existing window, so it is taken out of its old parents first;
	    // addView throws IllegalStateException for a view that already has a parent.
	    RelativeLayout view = this.getVideoView(context, layout);
	    this.removeFromParents();
	    this.setListener(listener);
	    layout.addView(view);
    }

	public VideoAdController getController() {
		return controller;
	}


	/**
	 * Layout the window was placed in by attachToLayout; the removal paths take the window out of
	 * it.
	 */
	private RelativeLayout overlayLayout = null;


	/**
	 * Creates a window-mode view only when none exists; otherwise returns the current one, which
	 * may still sit in another parent, after pointing the controller at the given activity.
	 */
	public RelativeLayout getVideoView(Activity context, RelativeLayout layout) {
	    if(videoWindow == null) {
	        this.createWindowView(context, layout);
	    }
	    if(controller != null) {
	        controller.setActivity(context);
	    }
	    
	    return videoWindow;
	    
	}
	
	/**
	 * Used for the full-screen host. When a window-mode view already exists, createFullView is
	 * skipped, so originalParent still names the window-mode layout that recoverVideoView later
	 * returns it to.
	 */
	public RelativeLayout attachToLayout(Activity context, RelativeLayout layout) {
		 if(videoWindow == null) {
		        this.createFullView(context, layout);
		    }
		    if(controller != null) {
		        controller.setActivity(context);
		    }
		    overlayLayout = layout; 
		    return videoWindow;
	}

	/**
	 * True while the window-mode view is out of its layout and shown in VideoActivity;
	 * openFullActivity uses it to toggle back instead of opening again.
	 */
	private boolean isDetached = false;

	private ViewGroup originalParent = null;


	/**
	 * Pauses playback, then removes the view; a null parent leaves both the view and isDetached
	 * unchanged.
	 */
	private void detachFromParent(ViewGroup parent) {
	    if(parent != null) {
	        videoWindow.getVideoPlayWindow().pauseVideo();
	        parent.removeView(videoWindow);
	        isDetached = true;
	    }

	}







	/**
	 * Moves the view from the full-screen overlay back into originalParent, which must be
	 * non-null, so this depends on a window-mode view created earlier.
	 */
	private void recoverVideoView() {
	    videoWindow.getVideoPlayWindow().pauseVideo();
	    if(overlayLayout != null) {
	        overlayLayout.removeView(videoWindow);
	    }
	    originalParent.addView(videoWindow);
	    isDetached = false;
	    Tool.logInfo("recoverVideoView");
	}

	/**
	 * Main-thread handler, so posted view changes run on the UI thread whichever thread calls.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Extra key put on the VideoActivity intent by openFullActivity, with value 1.
	 */
	public static final String FROM_WINDOW_EXTRA = "placeid";


	public void finishActivity(Activity context) {

        if(context == null) {
		    return;
		}
		
		// The activity is finished first; the view moves are posted so they run on later main-loop
		// turns.
		context.finish();
		
		handler.post(new Runnable() {
		    @Override
		    public void run() {
			 	recoverVideoView();
	            // Restart is posted one more turn after the view is back in its layout; then the
	            // controller is pointed at the window's own activity and taken out of full-screen
	            // mode.
	            handler.post(new Runnable() {	
				    @Override
				    public void run() {
					    videoWindow.startVideo();
						Context currentContext = videoWindow.getContext();
						if(currentContext instanceof Activity){
							controller.setActivity((Activity)currentContext);
						}
						controller.setFullScreen(false);
				    }
		        });
		    }
		});
	}

	public void openFullActivity(Activity context) {
	      // Acts as a toggle: a call while detached returns to the window instead of opening
	      // another activity.
	      if(isDetached) {
	          finishActivity(context);
	          return;
	      }
	      Tool.logInfo("ScaleActivity pauseVideo ()");
	      detachFromParent(originalParent);
	      VideoActivity.currentAd = this;
	      Intent intent = new Intent (context, VideoActivity.class);
	      // No NEW_TASK flag is added here, since context is an Activity.
	      intent.putExtra(FROM_WINDOW_EXTRA, 1);
	      context.startActivity(intent);
	  }

	/**
	 * Closes the full-screen host and tears the ad down without rebuilding; closeFullActivity does
	 * the same and then rebuilds a window-mode view.
	 */
	public void closeInFullActivity(Activity context) {

        if(context == null) {
            return;
        }
        context.finish();
        removeVideoViews();
        Tool.logInfo("clickCloseVideoInFullActivity");
        
    }

	public void closeVideo() {
	    removeVideoViews();
        Tool.logInfo("clickCloseVideo");
    }

	public void closeFullActivity(Activity context) {
       
        if(context == null) {
            return;
        }
        
        context.finish();
        removeVideoViews();
        Tool.logInfo("clickCloseVideoInFullActivity");
        recreateWindow();
    }

	/**
	 * Window-mode close that rebuilds a fresh window in the remembered container, unlike
	 * closeVideo.
	 */
	public void onCloseClicked() {
        removeVideoViews();
        Tool.logInfo("clickCloseVideo");
        recreateWindow();

    }
	/**
	 * Posted so it runs after the current teardown. With controller and window both null,
	 * addVideoView builds them anew, which also clears the VideoEventCenter registrations. It
	 * needs activity and container from an earlier addVideoView.
	 */
	private void recreateWindow() {
         handler.post(new Runnable() {
             @Override
             public void run() {             
            
                 addVideoView(activity, container, listener);
                 Tool.logInfo("createNewVideoAdWindows");
                 
             }
         });
	}

	/**
	 * Removes the view only from the full-screen overlay; context is not used and no state
	 * changes.
	 */
	public void detachWindow(Context context) {
	    if(overlayLayout != null) {
	        overlayLayout.removeView(videoWindow);
	    }
	}

	/**
	 * Removes the view from every parent it may be in, resets the play count and drops controller
	 * and window, so the next show starts from nothing. isDetached and the remembered layouts are
	 * left as they are.
	 */
	public void removeVideoViews() {
	    
	  
	    if(overlayLayout != null) {
	        overlayLayout.removeView(videoWindow);
	    }
        if(container != null) {
            container.removeView(videoWindow);
        }
        
        if(originalParent != null) {
            originalParent.removeView(videoWindow);
        }
        Tool.resetPlayCount();
        controller = null;
        videoWindow = null;

    	
	}

	/**
	 * Kept here so it can be handed to a controller created later, as createFullView and
	 * recreateWindow do.
	 */
	private VideoAdListener listener = null;





	public void setListener(VideoAdListener listener){
		this.listener = listener;
		if(controller != null){
    	    controller.setVideoAdListener(listener);
	    }
	}

	
	/**
	 * Leaves container alone; when addVideoView created the window, container and originalParent
	 * are the same layout.
	 */
	public void removeFromParents() {
	    
	    if(overlayLayout != null) {
            overlayLayout.removeView(videoWindow);
        }
        
        if(originalParent != null) {
            originalParent.removeView(videoWindow);
        }
	}
	
	/**
	 * Decides which show method works: true allows only showFullScreen, false only showInLayout.
	 */
	private boolean isFullMode = true;

	
	public void setFullMode(boolean fullMode) {
	    this.isFullMode = fullMode;
	}



	public boolean isFullMode() {
	    return this.isFullMode;
	}

}
