/*
 * Sends tracking GET requests for ad events on a background task. Each report method builds one
 * event's URL list from the AdResponse, stores it in pendingUrls and calls execute. Values filled
 * in include the play time, current time in seconds, play count, request duration and image
 * duration, all read from static fields. doInBackground then requests each URL up to three times.
 * URLs that fail at the network level are saved in ReportCache; reportLastRecords later resends
 * them and removes each one that succeeds. Some methods start extra ReportTask instances, each
 * with its own URL list, for companion events.
 */
package com.ads.sdk.download;

import android.text.TextUtils;

import com.ads.sdk.res.ReportCache;
import com.ads.sdk.tool.DeviceInfo;
import com.ads.sdk.tool.SimpleBackgroundTask;
import com.ads.sdk.tool.Tool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ReportTask extends SimpleBackgroundTask<Void, Integer, Void> {
	public static final int MAX_RETRIES = 15;
	private AdResponse adResponse = null;
	/**
	 * Static, so it is shared by every instance and read when URLs are built, not when they are
	 * sent.
	 */
	public static int playTime = 0;

	public ReportTask(AdResponse adResponse) {
		this.adResponse = adResponse;
	}

	private List<String> pendingUrls = null;

	@Override
	protected Void doInBackground(Void... params) {
		if (pendingUrls != null) {
			for (String url : pendingUrls) {
				if (TextUtils.isEmpty(url)) {
					continue;
				}
				// Starts as SEND_FAILED, so an entry whose every request throws is treated as a
				// network failure.
				int res = SEND_FAILED;
				// 失败重发
				for (int i = 0; i < 3; ++i) {
					res = sendRequest(url);
					if (res == HTTP_OK) {
						break;
					}
				}

				// Only network-level failures (a malformed URL or an I/O error) are cached for a
				// later retry; a non-200 reply is logged and dropped.
				if (res == SEND_FAILED) {
					ReportCache.getInstance().addReport(url);
					Tool.logInfo("发送失败保存本条发送数据" + url);
				} else if (res == HTTP_SERVER_ERROR) {
					Tool.logInfo("发送失败，因为是服务器错误，所以不保存");
				}
				// In retry mode a URL that now succeeds is removed from the cache; failed ones
				// stay.
				if (retryMode) {
					if (res == HTTP_OK) {
						ReportCache.getInstance().removeReport(url);
						Tool.logInfo("report last record success");
					}
				}
			}
		}

		return null;
	}

	private long currentTimeSeconds() {
		return System.currentTimeMillis() / 1000;
	}

	private int getPlayCount() {
		return Tool.playCount;
	}

	/**
	 * Static timestamps set elsewhere; their difference is reported as the request duration.
	 */
	public static long requestStartTime = 0;
	public static long requestEndTime = 0;

	/**
	 * Clamps a negative difference, such as when the end mark has not been set yet, to 0, then
	 * narrows it to int.
	 */
	private int getRequestDuration() {
		long dur = requestEndTime - requestStartTime;
		if (dur < 0)
			dur = 0;

		return (int) dur;
	}

	public static long imageStartTime = 0;
	public static long imageEndTime = 0;

	private int getImageDuration() {
		long dur = imageEndTime - imageStartTime;
		if (dur < 0)
			dur = 0;

		return (int) dur;
	}

	/**
	 * The event code is passed as a string action, so 6 becomes "6".
	 */
	private List<String> buildEventUrls(int eventType) {
		List<String> urls = null;
		if (adResponse != null) {
			String action = eventType + "";
			urls = adResponse.getActionUrls(action, playTime + "",
					currentTimeSeconds() + "", getPlayCount() + "",
					getRequestDuration() + "", getImageDuration() + "");
		}

		return urls;
	}

	private List<String> buildEventUrlsWithParam(int eventType, String request) {
		List<String> urls = null;
		if (adResponse != null) {
			// Appends the request string directly after the code with no separator; code 6 and
			// request "abc" give the action "6abc".
			String action = eventType + request;
			urls = adResponse.getActionUrls(action, playTime + "",
					currentTimeSeconds() + "", getPlayCount() + "",
					getRequestDuration() + "", getImageDuration() + "");
		}

		return urls;
	}

	/**
	 * Passes the action through unchanged, which lets callers supply a composite action such as
	 * "7,5".
	 */
	private List<String> buildUrlsFromString(String action) {
		List<String> urls = null;
		if (adResponse != null) {
			urls = adResponse.getActionUrls(action, playTime + "",
					currentTimeSeconds() + "", getPlayCount() + "",
					getRequestDuration() + "", getImageDuration() + "");
		}

		return urls;
	}

	/**
	 * Public, unlike the other builders; it only builds the click URLs and sends nothing.
	 */
	public List<String> buildClickUrls(int eventType) {
		List<String> urls = null;
		if (adResponse != null) {
			String action = eventType + "";
			urls = adResponse.getClickUrls(action, playTime + "",
					currentTimeSeconds() + "", getPlayCount() + "",
					getRequestDuration() + "", getImageDuration() + "");
		}

		return urls;
	}

	private List<String> buildImageExposureUrls(int eventType) {
		List<String> urls = null;
		if (adResponse != null) {
			String action = eventType + "";
			urls = adResponse.getImageExposureUrls(action, playTime + "",
					currentTimeSeconds() + "", getPlayCount() + "",
					getRequestDuration() + "", getImageDuration() + "");
		}

		return urls;
	}

	private List<String> buildVideoExposureUrls(int eventType) {
		List<String> urls = null;
		if (adResponse != null) {
			String action = eventType + "";
			urls = adResponse.getVideoExposureUrls(action, playTime + "",
					currentTimeSeconds() + "", getPlayCount() + "",
					getRequestDuration() + "", getImageDuration() + "");
		}

		return urls;
	}

	private List<String> buildImageClickUrls(int eventType) {
		List<String> urls = null;
		if (adResponse != null) {
			String action = eventType + "";
			urls = adResponse.getImageClickUrls(action, playTime + "",
					currentTimeSeconds() + "", getPlayCount() + "",
					getRequestDuration() + "", getImageDuration() + "");
		}

		return urls;
	}

	// 开始下载事件
	public void reportDownload() {
		// Event code 1. If there is no AdResponse the list is null, and doInBackground sends
		// nothing.
		pendingUrls = buildEventUrls(1);
		Tool.logInfo("reportDownload :" + pendingUrls);
		execute();
	}

	// 开始安装事件
	public void reportInstall() {
		pendingUrls = buildEventUrls(2);
		Tool.logInfo("reportInstall :" + pendingUrls);
		execute();
	}

	// 开始事件
	public void reportStart() {
		pendingUrls = buildEventUrls(3);
		Tool.logInfo("reportStart :" + pendingUrls);
		execute();
	}

	// 点击事件
	public void reportClickWithUrl(String url) {
		pendingUrls = buildEventUrlsWithParam(6, url);
		Tool.logInfo("reportClick :" + pendingUrls);
		execute();
		// Also starts a second task for the image click URLs, using the same AdResponse.
		new ReportTask(adResponse).reportImageClick();
	}

	// 点击事件
	public void reportClick() {
		pendingUrls = buildEventUrls(6);
		Tool.logInfo("reportClick: " + pendingUrls);
		execute();
	}

	// 图片大图事件
	public void reportScalePicture(String url) {
		// Sends the given URL as is, with no AdResponse substitution.
		pendingUrls = new ArrayList<String>();
		pendingUrls.add(url);
		Tool.logInfo("reportScalePictureInDetail :" + pendingUrls);
		execute();
	}

	// 关闭事件
	public void reportCloseVideo() {
		pendingUrls = buildEventUrls(101);
		execute();
		Tool.logInfo("reportCloseVideo :");
	}

	public void reportInteraction() {
		pendingUrls = buildEventUrls(8);
		execute();
	}

	// 视频转全屏
	public void reportWindowToFull() {
		pendingUrls = buildUrlsFromString("102");
		execute();
		Tool.logInfo("reportWindowToFull!");
	}

	public void reportSkipAndImage() {
		// The composite action "7,5" is sent here; the image exposure URLs go through a separate
		// task.
		pendingUrls = buildUrlsFromString("7,5");

		execute();
		new ReportTask(adResponse).reportImageExposure();
		Tool.logInfo("reportSkipAndImage!");
	}

	public void reportVideoAndImage() {
		// Sends action "4,5" here, plus separate tasks for the video and image exposure URLs.
		pendingUrls = buildUrlsFromString("4,5");

		execute();
		new ReportTask(adResponse).reportVideoExposure();
		new ReportTask(adResponse).reportImageExposure();
		Tool.logInfo("reportVideoAndImage!");
	}

	public void reportImageExposure() {
		pendingUrls = buildImageExposureUrls(5);

		execute();
		Tool.logInfo(" reportImageExposure " + pendingUrls);
	}

	public void reportVideoExposure() {
		pendingUrls = buildVideoExposureUrls(4);
		execute();
	}

	public void reportImageClick() {
		pendingUrls = buildImageClickUrls(6);
		execute();
	}

	private boolean retryMode = false;

	public void reportLastRecords() {
		Tool.logInfo("reportLastReport!");
		// Set before execute so that doInBackground removes successful URLs from the cache.
		retryMode = true;
		Set<String> lastRecords = ReportCache.getInstance().getReports();
		pendingUrls = new ArrayList<String>();
		for (String string : lastRecords) {
			pendingUrls.add(string);
		}

		execute();
	}

	/**
	 * Return codes of sendRequest; HTTP_SERVER_ERROR stands for any non-200 reply, not only 400.
	 */
	private final int HTTP_OK = 200;
	private final int SEND_FAILED = 100;
	private final int HTTP_SERVER_ERROR = 400;

	/**
	 * 发送请求，并返回结果
	 */
	private int sendRequest(String url) {
		// Returns HTTP_OK for a 200 and HTTP_SERVER_ERROR for any other status, after logging the
		// error body. Returns SEND_FAILED for a malformed URL or a thrown exception. The
		// connection is disconnected in every case; redirects are followed, with a 60-second
		// connect timeout and a 30-second read timeout.
		Tool.logInfo("report url " + url + (retryMode ? "(上次发送失败本次重发)" : ""));

		URL requestUrl = null;
		HttpURLConnection conn = null;

		try {
			requestUrl = new URL(url);
		} catch (MalformedURLException e) {
			Tool.logInfo("String convert to URL exception");
			return SEND_FAILED;
		}

		try {
			conn = (HttpURLConnection) requestUrl.openConnection();
			conn.setUseCaches(false);
			conn.setInstanceFollowRedirects(true);

			conn.setConnectTimeout(60000);
			conn.setReadTimeout(30000);

			conn.setDoInput(true);

			conn.setRequestProperty("User-Agent",
					DeviceInfo.getInstance().userAgent);
			// getResponseCode sends the request; it is called again below only for logging.
			if (conn.getResponseCode() == HTTP_OK) {
				Tool.logInfo("report success!");
				return HTTP_OK;
			} else {
				Tool.logInfo("errorResponseCode = " + conn.getResponseCode());
				if (conn.getErrorStream() != null) {
					String error = readStream(conn.getErrorStream(), "UTF-8");
					Tool.logInfo("errorResponseCode = " + error);
				}
				return HTTP_SERVER_ERROR;
			}
		} catch (Exception e) {
			Tool.logInfo("doGetRequest " + e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}

		return SEND_FAILED;
	}

	/**
	 * 根据Inputstream生成String
	 */
	private String readStream(InputStream is, String charset) {
		String str = "";

		try {
			// A null or empty charset falls back to UTF-8. Lines are joined with "\n" after each
			// one, and on an error the partly built buffer is discarded.
			charset = (charset == null || charset.equals("")) ? "utf-8" : charset;
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, charset));
			StringBuffer stringBuffer = new StringBuffer();
			while ((str = reader.readLine()) != null) {
				stringBuffer.append(str).append("\n");
			}

			str = stringBuffer.toString();
		} catch (UnsupportedEncodingException e) {
			Tool.logInfo(e.toString());
		} catch (IOException e) {
			Tool.logInfo(e.toString());
		}

		return str;
	}

}
