/*
 * Hosts an ad page in a WebView with JavaScript and DOM storage turned on, and hands every
 * navigation except javascript: URLs to a VideoUrlHandler built around this view. When a page
 * finishes loading, the handler is told first; then the page is marked loaded and three scripts
 * are posted to the main thread in order: the scene mode from the handler's landscape state, a
 * deep-link status when the link's package is installed, and the handler's video info as JSON.
 * setVideoDisplayMode does nothing until that first load, and setDeepLink must be called before
 * loading finishes for the link to be checked.
 */
package com.ads.sdk.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ads.sdk.tool.Tool;

/**
 * 扩展的WebView, 用来处理JS Bridge请求
 */
public class VideoWebView extends WebView {

	/**
	 * Created in setup during construction, so PageClient can use it from the first navigation on.
	 */
	private VideoUrlHandler jsBridge = null;


	public VideoWebView(Context context,VideoCallback listener) {
		super(context);
		configureSettings();
		setup(listener);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureSettings() {
		WebSettings settings = getSettings();
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAllowFileAccess(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setSupportMultipleWindows(false);
		settings.setUseWideViewPort(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(false);
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDomStorageEnabled(true);
		setHorizontalScrollbarOverlay(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollbarOverlay(false);
		setVerticalScrollBarEnabled(false);
		setBackgroundColor(0x00000000);
		setScrollBarStyle(SCROLLBARS_INSIDE_OVERLAY);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * An override must still create jsBridge, because PageClient calls it on every navigation and
	 * every finished load.
	 */
	protected void setup(VideoCallback listener) {
		jsBridge = new VideoUrlHandler(this);
		jsBridge.setWebviewListener(listener);
		setWebViewClient(new PageClient());
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	protected void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
	}

	private class PageClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Tool.logInfo("shouldOverrideUrlLoading " + Uri.decode(url));
			// Returning true keeps the WebView from navigating to URLs the handler receives;
			// javascript: URLs return false and load normally.
			if (url.startsWith("javascript:")) {
				return false;
			} else {
				jsBridge.handleUrl(url);
				return true;
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			jsBridge.onLoadFinished();
			// pageLoaded is set before onPageLoaded so that its setVideoDisplayMode call goes
			// through.
			pageLoaded=true;
			onPageLoaded();
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public void onReceivedSslError(WebView view,
				SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
		}
	}
	
	private boolean pageLoaded = false;
	
	public void setDeepLink(String link) {
		this.deepLink=link;
	}
	
	private String deepLink = "";

	private void onPageLoaded() {
		setVideoDisplayMode();
		handler.post(new Runnable() {

			@Override
			public void run() {
				if(!TextUtils.isEmpty(deepLink)) {
					String link=deepLink.replace("open://", "");
					boolean isInstalled=Tool.isPackageInstalled(getContext(),link);
					if(isInstalled) {
						loadUrl("javascript:Bid_M.parasitifer({'status':'dplink'});");
					}
				}
			}
		});
		handler.post(new Runnable() {

			@Override
			public void run() {
				pushJsData();
			}
		});
	}
	
	private void pushJsData() {
		String json=this.jsBridge.getVideoInfo().toString();
		Tool.logInfo("setJsData " + json);
		// The JSON text is placed directly into the script as the argument to Bid_M.setData.
		loadUrl("javascript:Bid_M.setData(" + json + ");");
	}

	public void setVideoDisplayMode() {
		if(pageLoaded) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					Tool.logInfo("setVideoDisplayMode isLandScapeInFullVideo " + jsBridge.isLandscapeFullScreen());
					String mode="";
					// 2 for landscape full screen, 1 otherwise.
					int status= (jsBridge.isLandscapeFullScreen())?2:1;
					mode = "javascript:Bid_M.switchScenes("+status+");";
					loadUrl(mode);
				}
			});
		}
	}

	/**
	 * Initialized with the other fields when the view is constructed, so it is ready before any
	 * page can finish loading.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());
}
