/*
 * Fetches one video ad from the bidding server as a background task. The constructor reads
 * AdConfig from the listener and copies location, device, carrier, network and OS data into
 * fields. doInBackground checks connectivity, then sendPost builds a JSON body from those fields,
 * posts it to DeviceInfo.biddingUrl and wraps the reply in an AdResponse. onPostExecute sends a
 * null or offline result to onRequestFailed and any other result to onResponseReceived. The
 * listener and context are held weakly, so callbacks are skipped once the listener is gone. Start
 * and end times of the request go into ReportTask's static fields.
 */
package com.ads.sdk.download;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.tool.DeviceInfo;
import com.ads.sdk.tool.Md5Util;
import com.ads.sdk.tool.SimpleBackgroundTask;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.video.VideoConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告请求
 */
public class AdRequestTask extends SimpleBackgroundTask<Void, Integer, AdResponse> {

	// 状态保存
	private WeakReference<AdRequestListener> listenerRef;
	/**
	 * Held weakly so the task does not keep the context alive; once it is cleared,
	 * isNetworkAvailable reports no network.
	 */
	private WeakReference<Context> contextRef;
	// 配置信息
	private float latitude;
	private float longitude;
	/**
	 * Sent as ad_block_key in the adslot and copied onto each AdResponse that is built from a 200
	 * reply.
	 */
	private final int adBlockKey;
	
	private JSONObject requestBody = null;
	/**
	 * 1 for connected Wi-Fi and 3 for Wi-Fi that is not connected; it stays 0 for any other
	 * network type or no network at all.
	 */
	private int wirelessNetworkType;
	private boolean adTrackingEnabled;
	private String userAgent;
	private String requestId;
	private String androidId;
	
	private boolean firstLaunch;
	private String orientation;

	private String reservedE;
	private String reservedR;
	private String reservedG;
	private String reservedH;
	
	/**
	 * The defaults 5.0.1 are sent for any version part that the RELEASE parsing in the constructor
	 * does not overwrite.
	 */
	private int osMajor=5;
	private int osMinor=0;
	private int osMicro=1;

	// 设备信息
	private String manufacturer;
	
	private String locationAge;
	private boolean isTablet=false;
	
	private String locationAccuracy;
	private String detectedLanguage;
	private String installedApps;
	private String model;
	private String brand;
	
	private String mobileCountryCode;
	private String mobileNetworkCode;
	
	
	static HashSet<String> pendingKeys = null;
	private String carrierName;
	private String autoPlayFlag;
	private String clickFlag;
	
	private int adWidth = Tool.screenWidth;
	private int adHeight =Tool.screenHeight;
	private int minDuration = -1;
	private int maxDuration = -1;
	private float scale=0.0f;
	private boolean useAltTiming = false;


	
	private ArrayList<Pair<String, String>> extraParams;
	/**
	 * One shared instance that sendPost returns for a bad URL, a non-200 status or any exception,
	 * so every failure hands back the same object.
	 */
	private static final AdResponse EMPTY_RESPONSE = new AdResponse(true);


	/**
	 * Collects every request field here, so the body reflects device state at the time the task is
	 * created, not at the time it runs.
	 */
	@SuppressLint("HardwareIds")
	public AdRequestTask(final AdRequestListener listener) {
		
		listenerRef = new WeakReference<AdRequestListener>(listener);
		// The config is read through the listener at once, so the listener must return a non-null
		// AdConfig with its context set.
		final AdConfig config = listenerRef.get().getConfig();
		
		adBlockKey = config.getAdBlockKey();
		final Context context = config.getContext();
		contextRef = new WeakReference<Context>(config.getContext());
		
		Location currentLocation = null;
		// A location cached in GlobalSettings is used before a fresh lookup. Providers are queried
		// only when nothing is cached and both MobileAdSDK and GlobalSettings allow location.
		Location bestLastKnown = GlobalSettings.getLocation();
		
		if(MobileAdSDK.isLocationEnable && GlobalSettings.isLocationEnabled()){
			
			if(bestLastKnown!=null){
				currentLocation = bestLastKnown;
			}else{
				
				if((context.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) || (context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)){
					LocationManager locationManager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
					// Keeps the newest fix among the enabled providers. The first non-null fix is
					// taken, and a later one replaces it only if both timestamps are positive and
					// it is newer. Example: fixes at times 100 and 250 give 250, and a fix with
					// time 0 never replaces another.
					for (final String provider : locationManager.getProviders(true)) {
						final Location location = locationManager.getLastKnownLocation(provider);
						if(location==null){
							continue;
						}else if(currentLocation==null){
							currentLocation=location;
						}else if(location.getTime()>0&&currentLocation.getTime()>0&& location.getTime()>currentLocation.getTime()){
							currentLocation = location;
						}
					}
				}else{
					Tool.logInfo("RR.string.permissions_missing_location");
				}
			}
		}
		
		// Writes the chosen fix back for later tasks. This also runs when location is turned off,
		// in which case null is stored over a cached fix.
		if(bestLastKnown!=currentLocation){
			GlobalSettings.setLocation(currentLocation);
		}
		
		if(currentLocation!=null){
			// Coordinates are filled only when the precision is -1. Otherwise latitude and
			// longitude stay 0 and are still sent in geo, while accuracy and age are always set
			// from the fix.
			if((GlobalSettings.getLocationPrecision() == -1)){
				this.latitude=(float)currentLocation.getLatitude();
				this.longitude=(float)currentLocation.getLongitude();
			}
			
			this.locationAccuracy=currentLocation.getAccuracy()+"";
			// Age is the number of milliseconds since the fix, clamped at 0, so a fix stamped in
			// the future gives "0".
			this.locationAge = Math.max(0, (System.currentTimeMillis() - currentLocation.getTime())) + "";
		}else{
			this.locationAge="";
			this.locationAccuracy="";
		}
		
		
		int checkCallingOrSelfPermission = context.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE");
		
		// Without network-state permission the task reports failure at once and cancels itself.
		// The device and carrier fields below are then left unset.
		if (checkCallingOrSelfPermission != PackageManager.PERMISSION_GRANTED) {
			Tool.logInfo("RR.string.permissions_missing_network_state)");
			this.notifyListener();
			cancel(true);
			return;
		}
		/**
		 * 设备信息收集
		 */

		final DeviceInfo deviceInfo = DeviceInfo.getInstance();
		// Gives "h" for landscape and "v" for every other orientation value, including undefined.
		this.orientation =context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "h" : "v";
		
		this.androidId=Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
		
		this.manufacturer = deviceInfo.manufacturer;
		this.model = deviceInfo.model;
		this.brand = deviceInfo.brand;

		// advertising
		
		
		  this.adTrackingEnabled = deviceInfo.adTrackingEnabled;
		
		// carrier name
		if (deviceInfo.carrierName == null) {
			// The carrier name is cached in deviceInfo.carrierName and looked up once; a
			// SecurityException stores "" so the lookup is not repeated.
			final TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				deviceInfo.carrierName = manager.getNetworkOperatorName();
			} catch (final SecurityException e) {
				deviceInfo.carrierName = "";
			}
		}
		this.carrierName = deviceInfo.carrierName;

		this.firstLaunch=deviceInfo.firstLaunch;
		this.userAgent = deviceInfo.userAgent;
		// preferences
		
		if (useAltTiming) {
			maxDuration = config.getVideoDuration();
			minDuration = config.getImageDuration();

		} else {
			maxDuration = config.getVideoDurationLimit();
			minDuration = config.getImageDurationLimit();
		}

		// Carrier info
		if (deviceInfo.mobileCountryCode == null || deviceInfo.mobileNetworkCode == null) {
			final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			
			// CDMA phones with a ready SIM use the SIM operator instead of the network operator.
			// The first three digits become the country code and the rest the network code, so
			// "123456" gives "123" and "456". A string shorter than six characters leaves both
			// null, and the lookup is tried again by the next task.
			String netOperator = manager.getNetworkOperator();
			if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA && manager.getSimState() == TelephonyManager
								.SIM_STATE_READY) {
				netOperator = manager.getSimOperator();
			}

			if (netOperator != null && netOperator.length() >= 6) {
				deviceInfo.mobileCountryCode = netOperator.substring(0, 3);
				deviceInfo.mobileNetworkCode = netOperator.substring(3);
			}
		}
		
		this.mobileCountryCode = deviceInfo.mobileCountryCode;
		this.mobileNetworkCode = deviceInfo.mobileNetworkCode;
		
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			this.wirelessNetworkType = activeNetInfo.isConnected() ? 1 : 3;
		}
		
		// Time zone name plus Unix seconds, such as "UTC_1700000000". In the body it only decides
		// whether detected_time is sent.
		this.requestId = "" + DeviceInfo.getInstance().timeZoneName + "_" + System.currentTimeMillis() / 1000;
		
		this.autoPlayFlag = config.isAutoPlay() ? "1" : "0";
		// scale & click flags
		
		this.scale = config.getScale();
		
		// A positive scale forces clickFlag to "0"; only a scale of 0 or less lets isClickEnabled
		// decide.
		if (scale <= 0f) {
			this.clickFlag = config.isClickEnabled() ? "1" : "0";
		} else {
			this.clickFlag = "0";
		}
		
		this.extraParams = config.getExtraParams();
		
		this.mobileCountryCode = deviceInfo.mobileCountryCode;
		
		this.mobileNetworkCode = deviceInfo.mobileNetworkCode;
		this.detectedLanguage =deviceInfo.language;
		StringBuilder keybuilder = new StringBuilder();
		// Joins deviceInfo.keywords with commas: [a, b] gives "a,b", and an empty list gives "".
		for (String keyword : deviceInfo.keywords) {
			if (keybuilder.length() > 0) {
				keybuilder.append(",");
			}
			keybuilder.append(keyword);
		}
		this.installedApps=keybuilder.toString();
		
		isTablet=Tool.isTablet(context);
		
		
		// Parses RELEASE like "8.1.0" into 8, 1, 0; "9.0" keeps osMicro at 1, and a single part
		// like "11" sets only osMajor. A non-numeric part is caught, but parts parsed before it
		// are kept.
		try {
			String[] versions=  Build.VERSION.RELEASE.split("\\.");
			if(versions.length>=3){
				this.osMajor=Integer.valueOf(versions[0]);
				this.osMinor=Integer.valueOf(versions[1]);
				this.osMicro=Integer.valueOf(versions[2]);
			}else if(versions.length>=2){
				this.osMajor=Integer.valueOf(versions[0]);
				this.osMinor=Integer.valueOf(versions[1]);
			}else{
				this.osMajor=Integer.valueOf(versions[0]);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Reports failure only while the weakly held listener still exists. It is used both for the
	 * early permission exit and for null or offline results in onPostExecute.
	 */
	private void notifyListener() {
		
		final AdRequestListener listener = listenerRef.get();
		if (listener != null) {
			listener.onRequestFailed(AdRequestTask.this);
		}
	}


	String getApiUrl() {
		return DeviceInfo.biddingUrl;
	}


	String getLogUrl() {
		return DeviceInfo.sdkBaseUrl;
	}

	
	/**
	 * Returns null when there is no network, which onPostExecute turns into onRequestFailed.
	 * Otherwise it returns sendPost's result, which is never null.
	 */
	@Override
	protected AdResponse doInBackground(final Void... unused) {
		if (!isNetworkAvailable()) {
			Tool.logInfo("getString(RR.string.no_connectivity)");
			return null;
		}
		return performRequest();
	}


	// -----------------------------------------------------------------------------
	// Private

	/**
	 * 拼接json
	 * @return
	 * @throws Exception
	 */
	private String buildRequestBody() throws Exception {
		
		JSONObject rootBody = new JSONObject();
		rootBody.put("sdk_version", DeviceInfo.getInstance().sdkVersion);
		// is_test follows MobileAdSDK.isDebug only after DeviceInfo is initialized; before that it
		// is always false.
		if(DeviceInfo.getInstance().initialized){
			rootBody.put("is_test", MobileAdSDK.isDebug);
		}else{
			rootBody.put("is_test", false);
		}
		
		if (!TextUtils.isEmpty(userAgent)) {
			rootBody.put("user_agent", userAgent);
		}
		if (!TextUtils.isEmpty(detectedLanguage)) {
			rootBody.put("detected_language", detectedLanguage);
		}
		long currentTime=System.currentTimeMillis() / 1000;
		
		if (!TextUtils.isEmpty(requestId)) {
			rootBody.put("detected_time", currentTime);
		}
		
		JSONObject geo = new JSONObject();
		rootBody.put("geo", geo);
		
		geo.put("latitude", latitude);
		geo.put("longitude", longitude);
		
		JSONArray adslotArray = new JSONArray();
		JSONObject adslot = new JSONObject();
		adslot.put("ad_block_key", adBlockKey);
		adslot.put("adslot_type", 13);
		// Width and height come from Tool.screenWidth and Tool.screenHeight as they were when the
		// task was created, not when the body is built.
		adslot.put("width", adWidth);
		
		adslot.put("height",adHeight);
		adslotArray.put(adslot);
		rootBody.put("adslot", adslotArray);
		// mobile
		JSONObject mobile = new JSONObject();
		
		if (!TextUtils.isEmpty(this.androidId)) {
			mobile.put("android_id", androidId);
		}
		// device_type is 2 for tablets and 1 otherwise; platform is fixed at 2.
		mobile.put("device_type", isTablet ? 2 : 1);
		mobile.put("platform", 2);
		
		JSONObject osVersion = new JSONObject();
		osVersion.put("os_version_major", osMajor);
		osVersion.put("os_version_minor", osMinor);
		osVersion.put("os_version_micro", osMicro);
		mobile.put("os_version", osVersion);
		
		mobile.put("brand", brand);
		mobile.put("model", model);
		// Unlike the adslot size, screen_width and screen_height are read from Tool at the moment
		// the body is built.
		mobile.put("screen_width", Tool.screenWidth);
		mobile.put("screen_height", Tool.screenHeight);
		
		
		// carrier_id is the country and network codes joined and parsed, so "123" plus "45" gives
		// 12345. It stays 0 if either code is empty or the parse fails.
		int simOperator = 0;
		if(!TextUtils.isEmpty(mobileCountryCode) && !TextUtils.isEmpty(mobileNetworkCode)){
			String operatorStr = mobileCountryCode+ mobileNetworkCode;
			
			try {
				simOperator = Integer.parseInt(operatorStr);
			} catch (Exception e) {
				Tool.logInfo("parseInt "+e.toString());
			}
		}
		
		mobile.put("carrier_id", simOperator);
		mobile.put("wireless_network_type", wirelessNetworkType);
		mobile.put("for_advertising_id", DeviceInfo.getInstance().advertisingId);
		JSONObject mobileApp = new JSONObject();
		mobileApp.put("app_bundle_id", DeviceInfo.getInstance().packageName);
		
		if(TextUtils.isEmpty(VideoConfig.APP_ID)) {
			Tool.logError("appId is empty");
		}
		// Integer.valueOf throws on an empty or non-numeric APP_ID; the log above does not
		// stop it, and sendPost's catch turns the throw into EMPTY_RESPONSE.
		mobileApp.put("app_id",Integer.valueOf(VideoConfig.APP_ID));
		// The same seconds value feeds both detected_time and the sign, which is the MD5 of
		// PUBLISHER_ID, APP_SECRET and that value in this order.
		StringBuilder signSrc = new StringBuilder(VideoConfig.PUBLISHER_ID).append(VideoConfig.APP_SECRET).append(currentTime);
		String sign = Md5Util.md5(signSrc.toString());
		Tool.logInfo("MD5 sign: "+sign);
		mobileApp.put("sign", sign);
		mobileApp.put("first_launch", firstLaunch);
		mobile.put("mobile_app", mobileApp);
		rootBody.put("mobile", mobile);
		// Stored so getRequestBody can return the last body built; it stays null until
		// buildRequestBody has run, even if the post later fails.
		this.requestBody= rootBody;
		return rootBody.toString();

		
	}
	
	public JSONObject getRequestBody(){
		return this.requestBody;
	}

	private AdResponse sendPost(){
		// Marks the request start for ReportTask; requestEndTime is set only after a successful
		// read, so failures leave the previous end time.
		ReportTask.requestStartTime = System.currentTimeMillis();
		HttpURLConnection httpURLConnection = null;
		URL requestURL =null;
		try {
			requestURL = new URL(DeviceInfo.biddingUrl);
		} catch (MalformedURLException e1) {
			Tool.logInfo("String convert to URL exception");
			return EMPTY_RESPONSE;
		}
		
		 try {
			 httpURLConnection = (HttpURLConnection) requestURL.openConnection();
			// 设置不使用缓存
			httpURLConnection.setUseCaches(false);
			// 设置是否跟踪302转向
			httpURLConnection.setInstanceFollowRedirects(true); 

			 // 连接超时(毫秒)
            int connectTimeout = 60000;
            // 读取超时(毫秒)
            int readTimeout = 30000;
			 
			 httpURLConnection.setConnectTimeout(connectTimeout);
            httpURLConnection.setReadTimeout(readTimeout);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);
            // 设置POST请求方式
            httpURLConnection.setRequestMethod("POST");
            // 设置请求头
            httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
            httpURLConnection.setRequestProperty("Charset", "UTF-8");
          
            String content = buildRequestBody();
            Tool.logInfo("PostContent "+content);
            // Content-Length is the UTF-8 byte count, not the character count, which matches the
            // UTF-8 writer below. For example, a 10-character body with one three-byte character
            // gives 12.
            httpURLConnection.setRequestProperty("Content-Length", String.valueOf(content.getBytes("UTF-8").length));
            httpURLConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            httpURLConnection.setRequestProperty("User-Agent", DeviceInfo.getInstance().userAgent);
            // 连接
            httpURLConnection.connect();
            // 发送请求参数
            OutputStream out = httpURLConnection.getOutputStream();
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out, "UTF-8"));
            bw.write(content);
            bw.flush();
            // The writer is flushed before the stream is closed, so the buffered body reaches the
            // connection.
            out.close();
            bw.close();
            
            // Any status other than 200, including other 2xx codes, returns EMPTY_RESPONSE after
            // logging the error body if there is one. requestEndTime is not updated in that case.
            if (httpURLConnection.getResponseCode() != 200) {
            	Tool.logError("errorResponseCode = "+httpURLConnection.getResponseCode());
           	  if(httpURLConnection.getErrorStream()!=null){
           		 String errRes = readStream(httpURLConnection.getErrorStream(), "UTF-8");
           		 Tool.logError("errorResponseCode = "+errRes);
           	  }
           	  return EMPTY_RESPONSE;
			}
            
            Map<String, List<String>> headFields=  httpURLConnection.getHeaderFields(); 
			// 获取URLConnection对象对应的输入流
			InputStream is = httpURLConnection.getInputStream();
			// 创建字符流对象并用高效缓冲流包装它，便于缓冲
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			// 字符串缓冲
			StringBuffer sb = new StringBuffer();
			// 定义 BufferedReader输入流读取URL响应
			
			String line = null;
			// The success body is decoded with the platform default charset and its line breaks
			// are dropped, so a multi-line reply arrives as one joined string.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			br.close();
			
			String resultContent=sb.toString();
			 
			// Header fields, captured before the body was read, are passed to AdResponse together
			// with the body text.
			AdResponse resp = new AdResponse(resultContent,headFields);
			resp.setAdBlockKey(adBlockKey);
			ReportTask.requestEndTime = System.currentTimeMillis();
			return resp;
		} catch (IOException e) {
			Tool.logInfo("doPostRequest IOException"+ Log.getStackTraceString(e));
			
		} catch (Exception e) {
			Tool.logInfo("doPostRequest Exception "+Log.getStackTraceString(e));
			
		}finally{
			// Disconnects on every path, including the early return for a non-200 status.
			if(httpURLConnection!=null){
				httpURLConnection.disconnect();
			}
		}
		 return EMPTY_RESPONSE;
	}
	
	
	private AdResponse performRequest() {
		return sendPost();	
	}

	/**
	 * A network that is still connecting counts as available. A cleared context reports no
	 * network, so doInBackground returns null.
	 */
	private boolean isNetworkAvailable() {
		final Context context = contextRef.get();
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			return networkInfo != null && networkInfo.isConnectedOrConnecting();
		}
		return false;
	}

	/**
	 * Falls back to UTF-8 when the charset is null or empty, and keeps a newline after each line.
	 * On an encoding or read error it returns retStr, which is either "" or the last full line
	 * read before the error.
	 */
	private String readStream(final InputStream is, final String charset) {
		String retStr = "";
		try {
			String encoding = charset;
			
			if (null == encoding || encoding.equals("")) {
				encoding = "utf-8";
			}
			BufferedReader br = new BufferedReader(new InputStreamReader(is,encoding));
			StringBuffer sb = new StringBuffer();
			while ((retStr = br.readLine()) != null) {
				sb.append(retStr).append("\n");
			}
			return sb.toString(); 
		} catch (UnsupportedEncodingException e) {
			Tool.logInfo(e.toString());
		} catch (IOException e) {
			Tool.logInfo(e.toString());
		}
		return retStr;
	}

	/**
	 * The listener is looked up again here, so no success callback is made if it was collected
	 * while the request ran.
	 */
	@Override
	protected void onPostExecute(final AdResponse result) {
		if (result == null) {
			Tool.logInfo("check for invalid responses");
			notifyListener();
		} else if (result.isOffline()) {
			Tool.logError("result.isHttpError()");
			notifyListener();
		} else {
			final AdRequestListener listener = listenerRef.get();
			if (listener != null) {
				listener.onResponseReceived(result);
			}
		}
	}

	
}
