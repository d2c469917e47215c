/*
 * Provides an APK file for an ad: it reuses a cached copy under the video root when one exists,
 * and otherwise starts a download through DownloadTaskManager and reports when notified. Callers
 * set the ad item with setAdItem and the URL with parseUrl before calling start, because start
 * reads both and isApkCached builds the file name from them. The outcome goes to the LoadListener
 * as one DownloadInfo, which start creates and which is completed either in start or in
 * onDownloadNotify.
 */
package com.ads.sdk.download;

import android.content.Context;
import android.net.Uri;

import com.ads.sdk.tool.Tool;

import java.io.File;

// 下载APK类
public class ApkLoader implements DownloadTaskManager.DownloadListener {

    LoadListener listener = null;
    Context context;
    private String fileName = "";
    private String url = "";
    private String apkPath;

    public static final int STATUS_SUCCESS = 100;
    public static final int STATUS_FAILED = 101;

    private AdResponse.AdItem adItem = null;
    /**
     * start copies this into the result's type; no code here changes it from STATUS_SUCCESS.
     */
    private int status = STATUS_SUCCESS;

    private DownloadInfo result;

    private ApkLoader() {
    }

    public ApkLoader(Context context, LoadListener loadListener) {

        this.context = context;
        listener = loadListener;
    }

    protected void dispatch(DownloadInfo downloadResult) {
        if (listener != null) {
            // Only STATUS_SUCCESS counts as success, and any other code goes to onFailure. The
            // listener is kept afterwards, so every later notification dispatches again.
            if (downloadResult.getCode() == DownloadInfo.STATUS_SUCCESS) {

                listener.onSuccess(downloadResult);

            } else {
                listener.onFailure(downloadResult);
            }

        }
    }

    public void start() {

        result = new DownloadInfo();
        result.setType(status);

        if (adItem == null) {
            // adItem 错误
            result.setCode(DownloadInfo.STATUS_FAILURE);
            dispatch(result);
        } else {

            // isApkCached also sets fileName and apkPath, and the download call below needs
            // fileName, so the check must run first.
            if (isApkCached(url)) {
                result.setCode(DownloadInfo.STATUS_SUCCESS);
                result.setFilePath(apkPath);
                result.setPreDownload(true);
                Tool.logInfo("exist apk path = " + apkPath);
                dispatch(result);
            } else {
                // 开始下载
                Tool.showToast(Tool.appContext,"开始下载");
                // The download reports back through onDownloadNotify on this object.
                DownloadTaskManager.getInstance().startDownload(this, url, fileName);
            }

        }
    }

    // 判断是否缓存apk
    public boolean isApkCached(String urlTxt) {

        String origin = Uri.parse(urlTxt).getPath();
        int hash = origin.hashCode();
        // File.getName keeps only the part after the last separator, so a pageName that contains a
        // slash loses its leading part. Example: pageName "game" and a URL path whose hash is 42
        // give "game42.apk".
        fileName = new File(adItem.pageName + hash + ".apk").getName();

        // 缓存的apk文件的完整路径
        apkPath = Tool.getVideoRootPath() + File.separator + fileName;
        Tool.logInfo("apk path = " + apkPath);
        if (Tool.fileExists(apkPath)) {
            return true;
        } else {
            return false;
        }
    }

    public String getUrl() {
        return url;
    }

    // 解析下载后缀
    public void parseUrl(String downloadUrl) {
        Tool.logInfo("decode before " + downloadUrl);
        url = Uri.decode(downloadUrl).replace("download://", "");
        Tool.logInfo("decode after " + url);
    }

    public void setAdItem(AdResponse.AdItem item) {
        adItem = item;
    }


    @Override
    public void onDownloadNotify(String url, Object msg) {
        Tool.logInfo("下载资源任务：onDownloadNotify " + url + " " + msg);
        // Messages that are not Boolean are ignored; a Boolean that arrives before start has run
        // finds result null and is ignored as well.
        if (msg instanceof Boolean) {

            Boolean result = (Boolean) msg;

            if (result) {
                // 下载完成
                if (this.result != null) {
                    Tool.logInfo("下载Apk任务完成");
                    this.result.setCode(DownloadInfo.STATUS_SUCCESS);
                    // This is the same path that isApkCached built, so a later start finds the
                    // file cached.
                    this.result.setFilePath(Tool.getVideoRootPath() + File.separator + fileName);
                    dispatch(this.result);
                }

            } else {
                if (this.result != null) {
                    this.result.setCode(DownloadInfo.STATUS_FAILURE);
                    dispatch(this.result);
                }
            }


        }
    }
}
