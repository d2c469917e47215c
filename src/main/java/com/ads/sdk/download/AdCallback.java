package com.ads.sdk.download;

public interface AdCallback {
    public void onResponse(ImageLoadTask imageLoadTask);
    public void onPictureLoaded(DownloadResult result);
}
