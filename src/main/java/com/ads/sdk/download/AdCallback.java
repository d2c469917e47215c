/*
 * Interface for image load results, with one method for failure and one for success.
 */
package com.ads.sdk.download;

public interface AdCallback {
    public void onPictureFailed(ImageLoadTask imageLoadTask);
    public void onPictureLoaded(DownloadResult result);
}
