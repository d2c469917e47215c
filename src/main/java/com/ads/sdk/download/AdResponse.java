/*
 * Turns an ad server's JSON reply into a result code, an id and a list of AdItem entries with
 * duplicates removed, then builds tracking URL lists from the first entry. The string and
 * HttpResponse constructors both log the headers and run parse, which fills the fields in place.
 * The other two constructors set only the offline flag, or the slot name and size. Every get*Urls
 * method reads only ads.get(0), fills in six {macro} placeholders through replaceMacros and
 * returns a new list, or null while ads is empty. The ads list, the extras map and adsArray are
 * returned by reference, so callers share them with this object.
 */
package com.ads.sdk.download;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.ads.sdk.api.MobileAdSDK;
import com.ads.sdk.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdResponse {

    /**
     * Stays empty unless parseJson runs, and optString gives an empty string when the key "id" is
     * missing.
     */
    private String id = ""; // 服务器返回的id号
    /**
     * Codes that callers can compare with getResult; parseJson copies the server's integer
     * unchanged and does not check it against these.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_FAILED = 1;
    public static final int RESULT_EMPTY = 2;
    /**
     * Holds 0, the same value as RESULT_OK, until parseJson reads it; optInt also gives 0 when the
     * key is missing.
     */
    private int result; // 服务器返回的result值

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    /**
     * One entry from the "ads" array; equals and hashCode use only adId, and parseJson relies on
     * that to drop duplicates.
     */
    public static class AdItem {

        /**
         * Filled from the JSON key "adslot_id".
         */
        public int adId;                 //广告ID
        public int productId;            //广告产品类型
        public String pageUrl;
        public String description;
        public String videoName;            // 广告的备注名称
        public String webTemplate;        //广告模版地址
        public String webResource;        //广告资源地址
        public String deepLink;               //深度链接
        // 几个广告点击地址
        public List<String> clickUrls = new ArrayList<String>();
        public String videoFile;         //视频地址
        public String videoPath;         //本地视频文件
        public int videoDuration;        //视频播放的时长
        public int videoControl;
        public int videoSkip;            //视频激励播放
        public int clickType;            //点击广告的操作类型
        public int expireTime;           // 服务器返回的过期时间
        public String pageName;

        /**
         * parseJson rebuilds each of these lists from its own JSON array, and a missing key gives
         * an empty list, not null.
         */
        public List<String> videoExposureUrls = new ArrayList<String>();           //视频已曝光
        public List<String> imageExposureUrls = new ArrayList<String>();           //图片已曝光
        public List<String> imageClickUrls = new ArrayList<String>();              //图片点击
        public List<String> actionUrls = new ArrayList<String>();

        public String imageUrl;          // 广告图片地址
        public String logoUrl; // 广告logo图url

        /**
         * parseJson overwrites this initial value; optInt gives 0 for a missing key, which is
         * LOGO_TOP_RIGHT anyway. ResourceLoader skips the logo download when the value is
         * LOGO_HIDDEN.
         */
        public int logoPosition = LOGO_TOP_RIGHT;   // logo位置
        public static final int LOGO_TOP_RIGHT = 0;
        public static final int LOGO_BOTTOM_RIGHT = 1;
        public static final int LOGO_BOTTOM_LEFT = 2;
        public static final int LOGO_TOP_LEFT = 3;

        public static final int LOGO_HIDDEN = 9; // logo隐藏

        public Bitmap image;

        public boolean autoRotate = false; // 是否允许自动横竖屏旋转


        @Override
        public String toString() {
            // Debug text that covers only some fields; the URL lists, the image and the logo
            // fields are left out.
            return "ad_id " + adId + " vender_id  product_id " + productId + " v_name "
                    + videoName + "web_temp " + webTemplate + " web_res " + webResource
                    + " deep_url " + deepLink + " v_file " + videoFile + " v_duration "
                    + videoDuration + " v_control " + videoControl + " auto_rotate " + autoRotate;
        }

        @Override
        public int hashCode() {
            // The hash comes from adId alone, to match equals; adId 7 gives 31 * 1 + 7 = 38.
            final int prime = 31;
            int result = 1;
            result = prime * result + adId;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // The classes must match exactly, so an instance of a subclass never equals an AdItem.
            if (getClass() != obj.getClass())
                return false;
            AdItem other = (AdItem) obj;
            // Only adId decides, so two items with different URLs but the same adId are equal.
            if (adId != other.adId)
                return false;
            return true;
        }

    }

    private String name;  //广告位标记名字
    private int width;  // 广告位宽度
    private int height; // 广告位高度

    private String url;

    /**
     * Free-form values added through putExtra; nothing in this class reads them.
     */
    private HashMap<String, Object> extras = new HashMap<String, Object>();

    private boolean ready = false;
    private boolean offline = false;  //是否为离线广告
    private List<AdItem> ads = new ArrayList<AdItem>(); // 返回的广告内容
    /**
     * Only stored and returned through setAdBlockKey and getAdBlockKey; no logic in this class
     * uses it.
     */
    private int adBlockKey = 0;

    /**
     * The raw "ads" array from the last parse, which gives access to fields that AdItem does not
     * copy; null when nothing was parsed.
     */
    private JSONArray adsArray = null;

    public AdResponse(String body, Map<String, List<String>> headers) {

        // A null or empty body leaves every field at its default and skips header logging.
        if (TextUtils.isEmpty(body)) {
            return;
        }
        Tool.logInfo("服务器返回数据： " + body);
        logHeaders(headers);
        parse(body);
    }

    public AdResponse(HttpResponse response) {
        // Unlike the string constructor, this one parses an empty body too; the JSONObject
        // constructor then throws, and parseJson returns false inside its catch.
        logHeaders(response.getHeaders());
        parse(response.getBody());
    }

    /**
     * Builds a response with no ads that records only the offline flag.
     */
    public AdResponse(boolean offline) {
        this.offline = offline;
    }

    protected AdResponse(String name, int height, int width) {
        this.name = name;
        this.height = height;
        this.width = width;
    }

    private void logHeaders(Map<String, List<String>> headers) {

        // Headers are printed only when MobileAdSDK.isDebug is set.
        if (headers == null)
            return;

        if (MobileAdSDK.isDebug) {
            Tool.logInfo("服务器返回Headers:  " + headers.toString());
        }
    }

    private List<String> parseStringList(JSONArray array) {

        List<String> list = new ArrayList<String>();
        // A null array, which is what a missing key gives, yields an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    // 服务器返回数据 转换成AdResponse
    private void parse(String body) {
        // The boolean from parseJson is dropped, so a failed parse shows only through getResult,
        // getId and getAds.
        parseJson(body);
    }

    private boolean parseJson(String body) {

        try {
            JSONObject json = new JSONObject(body);
            // id and result are stored before the ads loop, so they keep their values if parsing
            // an entry throws later.
            id = json.optString("id");
            result = json.optInt("result");
            Tool.logInfo("request result: " + result);

            JSONArray array = json.optJSONArray("ads");
            adsArray = array;
            // If "ads" is missing, array is null and length() throws, so the catch returns false
            // with no ads added. An element that is not an object gives a null obj, which also
            // ends the loop there, and entries already added are kept.
            for (int i = 0; i < array.length(); i++) {

                JSONObject obj = array.optJSONObject(i);
                AdItem item = new AdItem();
                // The keys below map the server's short names to AdItem fields; a missing key
                // gives 0 or an empty string.
                item.adId = obj.optInt("adslot_id");
                item.videoName = obj.optString("v_name");
                item.webTemplate = obj.optString("web_temp");
                item.webResource = obj.optString("web_res");
                item.deepLink = obj.optString("deep_url");
                item.videoFile = obj.optString("v_file");
                item.videoDuration = obj.optInt("v_duration");
                item.videoControl = obj.optInt("v_control");
                item.videoSkip = obj.optInt("v_skip");
                item.clickType = obj.optInt("click_type");
                item.expireTime = obj.optInt("expired");
                item.pageName = obj.optString("p_name");

                item.imageUrl = obj.optString("v_img");
                item.logoPosition = obj.optInt("logo_position");

                item.logoUrl = obj.optString("logo_url");

                item.autoRotate = obj.optBoolean("auto_rotate", false);

                item.videoExposureUrls = parseStringList(obj.optJSONArray("video_exposure"));
                item.imageExposureUrls = parseStringList(obj.optJSONArray("image_exposure"));
                item.imageClickUrls = parseStringList(obj.optJSONArray("image_click"));
                item.actionUrls = parseStringList(obj.optJSONArray("action_url"));
                item.clickUrls = parseStringList(obj.optJSONArray("click_url"));

                // Duplicates by adId are dropped and the first one wins: entries with adslot_id 5,
                // 8, 5 leave two items, 5 and then 8.
                if (!ads.contains(item)) {
                    ads.add(item);
                }

            }
            return true;
        } catch (Exception e) {
            // Any parse error ends up here, and the method reports it only through its false
            // return.
            e.printStackTrace();
        }

        return false;
    }

    // Ad相关属性
    public String getName() {
        // Returns an empty string instead of null when the constructor that sets the name was not
        // used.
        return name != null ? name : "";
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isOffline() {
        return offline;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    public void putExtra(String key, Object object) {
        extras.put(key, object);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }


    /**
     * 替换url列表中的宏 {action} {play_time} {time} {process} {req_time} {pre_play_time}.
     *
     * @param action      行为类型
     * @param playTime    视频播放时长
     * @param time        触发时间点
     * @param process     播放进度
     * @param reqTime     请求发出时间点
     * @param prePlayTime 前次播放总时长
     */
    private List<String> replaceMacros(List<String> list, String action, String playTime, String time, String process, String reqTime, String prePlayTime) {

        // Builds a new list, so the item's stored URLs keep their placeholders for the next call.
        List<String> newList = new ArrayList<String>();
        for (String item : list) {
            // Each placeholder is replaced at every occurrence, in this fixed order.
            // String.replace throws on a null replacement, so all six arguments must be non-null.
            // A value that contains a placeholder replaced later in the chain is replaced again.
            // Example: "t={time}&a={action}" with action "click" and time "12" becomes
            // "t=12&a=click".
            item = item.replace("{action}", action)
                    .replace("{play_time}", playTime)
                    .replace("{time}", time)
                    .replace("{process}", process)
                    .replace("{req_time}", reqTime)
                    .replace("{pre_play_time}", prePlayTime);
            newList.add(item);
        }

        return newList;
    }

    // 返回替换过宏的 actionUrl 列表，没有广告时返回null
    public List<String> getActionUrls(String action, String playTime, String time, String process, String reqTime, String prePlayTime) {

        // Only the first ad's list is used, and null rather than an empty list means no ad was
        // parsed.
        if (ads.isEmpty()) {
            return null;
        }
        return replaceMacros(ads.get(0).actionUrls, action, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * 返回替换过宏的 clickUrl 列表，没有广告时返回null.
     */
    public List<String> getClickUrls(String action, String playTime, String time, String process, String reqTime, String prePlayTime) {
        if (ads.isEmpty()) {
            return null;
        }

        return replaceMacros(ads.get(0).clickUrls, action, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * 返回替换过宏的 imageExposureUrl 列表. 图片已曝光
     *
     * @param action      行为类型
     * @param playTime    视频已播放时长
     * @param time        触发时间点时间码
     * @param process     播放进度
     * @param reqTime     广告请求时间点
     * @param prePlayTime 触发时，前次播放的的时间
     */
    public List<String> getImageExposureUrls(String action, String playTime, String time, String process, String reqTime, String prePlayTime) {

        if (ads.isEmpty()) {
            return null;
        }
        return replaceMacros(ads.get(0).imageExposureUrls, action, playTime, time, process, reqTime, prePlayTime);

    }

    /**
     * 返回替换过宏的 videoExposureUrl 列表.
     *
     * @param action      行为类型
     * @param playTime    视频已播放时长
     * @param time        触发时间点时间码
     * @param process     播放进度
     * @param reqTime     广告请求时间点
     * @param prePlayTime 触发时，前次播放的的时间
     */
    public List<String> getVideoExposureUrls(String action, String playTime, String time, String process, String reqTime, String prePlayTime) {

        if (ads.isEmpty()) {
            return null;
        }
        return replaceMacros(ads.get(0).videoExposureUrls, action, playTime, time, process, reqTime, prePlayTime);
    }

    /**
     * 返回替换过宏的 imageClickUrls 列表. 图片点击
     */
    public List<String> getImageClickUrls(String action, String playTime, String time, String process, String reqTime, String prePlayTime) {

        if (ads.isEmpty()) {
            return null;
        }
        return replaceMacros(ads.get(0).imageClickUrls, action, playTime, time, process, reqTime, prePlayTime);
    }

    public List<AdItem> getAds() {
        // Returns the live list, so a caller's changes alter what the get*Urls methods read.
        return ads;
    }

    public JSONArray getAdsArray() {
        return adsArray;
    }

    /**
     * Replaces the list outright; the get*Urls methods then read the first element of the new
     * list.
     */
    public void setAds(List<AdItem> ads) {
        this.ads = ads;
    }

    public void setAdBlockKey(int adBlockKey) {
        this.adBlockKey = adBlockKey;
    }

    public int getAdBlockKey() {
        return adBlockKey;
    }

}
