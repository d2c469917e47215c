package com.ads.sdk.download;

public interface AdCallback {
    public void onResponse(ImageLoadTask imageLoadTask);
    public void onError2(DownloadResult result);
}
