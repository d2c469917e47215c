package com.ads.sdk.download;

// 下载回调，包括apk下载的回调 以及广告视频下载的回调
public interface LoadListener {

    public void onSuccess(DownloadInfo result);  // 加载成功回调

    public void onFailure(DownloadInfo result);  // 加载失败回调

}
