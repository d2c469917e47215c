/*
 * Loads an ad image from a local cache file, or downloads it through DownloadTaskManager when the
 * file is missing, and reports the outcome to an AdCallback. setInfo must run before start,
 * because it supplies the item and its decoded image URL. The cache file name is the hash of the
 * URL path plus ".png", so the cached case and the download-completion case build the same path.
 */
package com.ads.sdk.download;

import android.net.Uri;

import com.ads.sdk.tool.Tool;

import java.io.File;
import java.net.URI;

public class ImageLoadTask implements DownloadTaskManager.DownloadListener {
    AdCallback callback = null;

    public ImageLoadTask(AdCallback callback) {
        this.callback = callback;
    }

    protected DownloadResult runTask(Void... params) {
        return fetchImage();
    }

    protected void onPostResult(DownloadResult result) {
        if (callback != null) {
            if (result.getCode() == DownloadResult.STATUS_SUCCESS) {
                callback.onPictureLoaded(result);
            } else {
                callback.onPictureFailed(this);
            }
        }
    }

    public void start() {
        runTask();
    }

    private String fileName = "";
    private DownloadResult result = null;
    private String url = "";

    private DownloadResult fetchImage() {
        result = new DownloadResult();
        // A failure caused by setInfo never having been called is only returned, not posted to the
        // callback.
        if (assetInfo == null) {
            result.setCode(DownloadResult.STATUS_FAILURE);
            return result;
        }

        try {
            URI uri = new URI(url);
            // The name comes from the hash of the URL path only, so URLs that differ only in their
            // query string share one cached file. A negative hash gives a name such as "-123.png".
            int code = uri.getPath().hashCode();
            fileName = code + ".png";
            String path = Tool.getVideoRootPath() + File.separator + fileName;
            Tool.logInfo("png path = " + path);
            // On a cache hit the callback fires synchronously inside start, with cached set to
            // true.
            if (Tool.fileExists(path)) {
                result.setCode(DownloadResult.STATUS_SUCCESS);
                result.setPath(path);
                result.setCached(true);
                Tool.logInfo("exist png path = " + path);

                onPostResult(result);
            } else {
                // Registers this object as a listener. The outcome arrives later through
                // onDownloadNotify, which fills in the result object created above.
                DownloadTaskManager.getInstance().startDownload(this, url, fileName);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Tool.logInfo(e.toString());
            if (result != null) {
                result.setCode(DownloadResult.STATUS_FAILURE);
            }

            onPostResult(result);
        }

        return result;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Uri.decode turns percent-escapes back into characters, for example "%20" into a space,
     * before the URL is parsed and downloaded.
     */
    private void decodeUrl(String url) {
        Tool.logInfo("decode before " + url);
        this.url = Uri.decode(url);
        Tool.logInfo("decode after " + url);
    }

    private AdResponse.AdItem assetInfo = null;

    public void setInfo(AdResponse.AdItem assetInfo) {
        this.assetInfo = assetInfo;
        decodeUrl(assetInfo.imageUrl);
    }

    /**
     * Ignores payloads that are not Boolean. On success the path is rebuilt from the same root and
     * file name that fetchImage used.
     */
    @Override
    public void onDownloadNotify(String url, Object data) {
        Tool.logInfo("onDownloadNotify " + url + " " + data);
        if (data instanceof Boolean) {
            boolean success = (Boolean) data;
            if (result != null) {
                if (success) {
                    result.setCode(DownloadResult.STATUS_SUCCESS);
                    result.setPath(Tool.getVideoRootPath() + File.separator + fileName);
                } else {
                    result.setCode(DownloadResult.STATUS_FAILURE);
                }

                onPostResult(result);
            }
        }
    }
}
