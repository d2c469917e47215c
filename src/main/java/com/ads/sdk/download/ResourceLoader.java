/*
 * Prepares an ad's video and HTML page on disk. It looks for unpacked folders first, falls back to
 * cached zip files, and downloads any missing zip through DownloadTaskManager as a .temp file that
 * is renamed on success. Once the video, web template and web resource zips are all present,
 * UnzipTask unpacks them in the background and notifyVideoReady reports the video file and
 * android.html paths. The fullScreen flag chooses the FULL or SCALE subfolder, so the two modes
 * keep separate unpacked copies. setAdItem must come before start; start and onDownloadNotify
 * share three downloaded flags that decide when unzipping begins, and dispatch reports to the
 * listener at most once.
 */
package com.ads.sdk.download;

import android.net.Uri;
import android.text.TextUtils;

import com.ads.sdk.tool.BackgroundTask;
import com.ads.sdk.tool.Tool;
import com.ads.sdk.tool.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

// 下载外联资源类
public class ResourceLoader implements DownloadTaskManager.DownloadListener {

    LoadListener listener = null;

    private AdResponse.AdItem adItem = null;
    private Uri uri;
    private DownloadInfo result = null;

    /**
     * Hashes of each URL's path part; they name the zip files and folders, so the same path always
     * maps to the same cache entry.
     */
    private int webTempHash;
    private int webResHash;
    private int videoHash;

    private String videoZipName;   //zip文件名
    private String videoZipPath;   //资源zip的完整路径
    private String webTempZipName;
    private String webTempZipPath;
    private String webResZipName;
    private String webResZipPath;

    private String videoFolder;  //视频资源解压后目录
    private String webFolder;    //web模版资源解压后目录

    /**
     * Set to true when the zip exists locally or its download succeeded; unzipping starts only
     * when all three are true.
     */
    private boolean videoDownloaded = false;
    private boolean webTempDownloaded = false;
    private boolean webResDownloaded = false;

    /**
     * True when the unpacked folder already existed at start, which lets start skip both
     * downloading and unzipping.
     */
    private boolean videoFolderReady = false;  // 视频解压目录已存在时为true
    private boolean webFolderReady = false;
    private boolean fullScreen = false;

    public static final String MODE_FULL = "FULL";
    public static final String MODE_SCALE = "SCALE";
    /**
     * Downloads are written under this suffix and renamed on success, so the fileExists checks do
     * not mistake an interrupted download for a finished file.
     */
    public static final String TEMP_SUFFIX = ".temp";

    public ResourceLoader(Boolean fullScreen, LoadListener loadListener) {
        listener = loadListener;
        // 标识资源放在全屏目录还是缩放目录
        this.fullScreen = fullScreen;
    }

    protected void dispatch(DownloadInfo downloadResult) {
        Tool.logInfo("postExecute code :" + downloadResult.getCode());
        if (listener != null) {

            LoadListener target = listener;
            // Clearing the listener before calling it makes dispatch one-shot: after the first
            // failure or success, later results from other downloads or from the unzip are
            // dropped.
            listener = null; // 一次加载只回调一次
            if (downloadResult.getCode() == DownloadInfo.STATUS_SUCCESS) {
                target.onSuccess(downloadResult);
            } else {
                target.onFailure(downloadResult);
            }

        }
    }

    // 在视频文件没有下载完成前不能清理
    private void cleanCache() {
        // Deleting the root folder would remove files that a running download writes to, so
        // cleanup is skipped while any task is active.
        if (DownloadTaskManager.getInstance().hasActiveTasks()) {
            return;
        }
        File dir = new File(Tool.getVideoRootPath());
        if (dir.exists()) {
            long dirSizeMb = Tool.getDirSizeMb(dir);
            // 文件夹大小超过可用容量的1/8时整个删除
            long availableMb = Tool.getUsableSpaceMb(dir);
            Tool.logInfo("设备可用容量:" + availableMb + "MB");
            Tool.logInfo("视频文件夹大小为 " + dirSizeMb + "mb ");
            // Integer division: with 4000 MB free the limit is 500 MB, so a 600 MB folder is
            // deleted whole, with every cached zip and unpacked folder in it.
            if (dirSizeMb > (availableMb / 8)) {
                Tool.deleteRecursively(dir);
                Tool.logInfo("删除了整个文件夹 " + dirSizeMb + "mb ");
            }

        }

    }

    // logo未隐藏且本地不存在时下载logo
    private void downloadLogo() {
        if (adItem.logoPosition == AdResponse.AdItem.LOGO_HIDDEN) {
            // 不需要下载logo
            Tool.logInfo("无需下载logo ");
            return;
        }

        if (TextUtils.isEmpty(adItem.logoUrl)) {
            Tool.logInfo("logo_url为空");
            return;
        }

        // The logo is cached as the hash of its URL plus .png; the download goes to the same name
        // with the temp suffix, and onDownloadNotify renames it.
        String logoPath = Tool.getVideoRootPath() + File.separator + adItem.logoUrl.hashCode()
                + ".png";
        if (!Tool.fileExists(logoPath)) {
            // 不存在加到下载队列
            Tool.logInfo("不存在logo 需下载" + logoPath);
            DownloadTaskManager.getInstance().startDownload(this, adItem.logoUrl,
                    adItem.logoUrl.hashCode() + ".png" + TEMP_SUFFIX);
        }
    }

    // 第一步确定资源是否存在 不存在下载 存在直接解压,
    public void start() {

        result = new DownloadInfo();
        if (adItem == null) {
            // adItem 错误
            result.setCode(DownloadInfo.STATUS_FAILURE);
            dispatch(result);
            return;
        }

        // Cleanup runs before the existence checks, so any files it deletes are seen as missing
        // and downloaded again.
        cleanCache();
        // The logo is not part of the readiness flags, so the ad can be reported ready while its
        // logo download is still running.
        downloadLogo();
        prepareVideo(); // 下载或者准备video
        prepareWeb();   // 下载或者准备web的资源
        // If both folders are present there is nothing to fetch or unpack, so success is reported
        // at once. Otherwise, if every zip was already local, no download was started and
        // unzipping must begin here; if not, onDownloadNotify starts it when the last download
        // completes.
        if (webFolderReady && videoFolderReady) {
            notifyVideoReady();
        } else if (videoDownloaded && webResDownloaded && webTempDownloaded) {
            new UnzipTask().execute();
        }
    }

    // Task 执行步骤
    // 1.下载资源文件，下载到以.temp结尾缓存文件
    // 2.当下载完成后，将文件重命名为正常文件
    // 3.开启线程，执行文件的解压缩操作
    // 4.解压缩后进行dispatch

    // 检查视频解压目录和zip，都不存在时开始下载
    private void prepareVideo() {
        uri = Uri.parse(adItem.videoFile);
        videoHash = uri.getPath().hashCode();

        // Example: a path whose hash is 12345 gives 12345_video.zip in the root and the folder
        // FULL/12345 or SCALE/12345.
        videoZipName = videoHash + "_video.zip";
        videoZipPath = Tool.getVideoRootPath() + File.separator + videoZipName;

        if (fullScreen) {
            videoFolder = Tool.getVideoRootPath() + File.separator + MODE_FULL + File.separator+videoHash;
        } else {
            videoFolder = Tool.getVideoRootPath() + File.separator + MODE_SCALE + File.separator+videoHash;
        }

        // 解压目录是否存在
        if (!Tool.fileExists(videoFolder)) {
            videoFolderReady = false;
            Tool.logInfo("不存在视频资源文件夹");
        } else {
            // An existing folder also counts as downloaded, so the all-downloaded checks can pass;
            // in that case the zip is not checked.
            videoFolderReady = true;
            videoDownloaded = true;
            return;
        }

        // 是否这个资源zip文件已经在本地
        if (Tool.fileExists(videoZipPath)) {
            videoDownloaded = true;
            Tool.logInfo("存在视频资源zip");
        } else {
            videoDownloaded = false;
            // 不存在就进行网络下载，如果存在就进行解压
            Tool.logInfo("不存在视频zip，所以先进行下载 " + adItem.videoFile);
            // 启动下载
            DownloadTaskManager.getInstance().startDownload(this, adItem.videoFile, videoZipName + TEMP_SUFFIX);

        }

    }

    // 是否存在webTemp 和webRes文件夹
    private void prepareWeb() {

        webTempHash = Uri.parse(adItem.webTemplate).getPath().hashCode();
        webResHash = Uri.parse(adItem.webResource).getPath().hashCode();

        webTempZipName = webTempHash + "_web_temp.zip";
        webTempZipPath = Tool.getVideoRootPath() + File.separator + webTempZipName;

        webResZipName = webResHash + "_web_res" + ".zip";
        webResZipPath = Tool.getVideoRootPath() + File.separator + webResZipName;

        if (fullScreen) {
            // The template and the resources share one folder named after both hashes, so a new
            // version of either one gives a new folder; unzipAll unpacks both into it.
            webFolder = Tool.getVideoRootPath() + File.separator + MODE_FULL  + File.separator + webTempHash + "_" + webResHash;
        } else {
            webFolder = Tool.getVideoRootPath() + File.separator + MODE_SCALE + File.separator + webTempHash + "_" + webResHash;
        }

        // 解压目录是否存在
        if (!Tool.fileExists(webFolder)) {
            Tool.logInfo("不存在模板和资源的文件夹");
            webFolderReady = false;

        } else {
            webFolderReady = true;
            webResDownloaded = true;
            webTempDownloaded = true;
            return;
        }

        // 是否WebTemp这个资源zip文件已经在本地
        if (Tool.fileExists(webTempZipPath)) {
            Tool.logInfo("存在WebTemp资源zip");
            webTempDownloaded = true;
        } else {
            webTempDownloaded = false;
            Tool.logInfo("进行下载webTemp模板zip");
            DownloadTaskManager.getInstance().startDownload(this, adItem.webTemplate, webTempZipName + TEMP_SUFFIX);
        }

        // 是否WebRes这个资源zip文件已经在本地
        if (Tool.fileExists(webResZipPath)) {
            Tool.logInfo("存在WebRes资源zip");
            webResDownloaded = true;

        } else {
            webResDownloaded = false;
            Tool.logInfo("进行下载WebRes资源");
            DownloadTaskManager.getInstance().startDownload(this, adItem.webResource, webResZipName + TEMP_SUFFIX);
        }

    }

    public void setAdItem(AdResponse.AdItem item) {
        adItem = item;
        Tool.logInfo("videoParam " + adItem);
    }


    @Override
    public void onDownloadNotify(String url, Object result) {
        Tool.logInfo("下载资源任务：onDownloadNotify " + url + " " + result);

        if (result instanceof Boolean) {


            Boolean ret = (Boolean) result;
            Tool.logInfo("下载广告视频资源: " + url + " 任务result：" + ret);
            // Notifications that arrive before start created result are ignored. The URL is then
            // compared with the ad's fields in this order, and only the first match is handled.
            if (this.result != null) {

                if (url.equals(adItem.logoUrl)) {
                    if (ret) {
                        // Turns root/<hash>.png.temp into root/<hash>.png; a failed logo download
                        // does not fail the load.
                        Tool.renameFile(Tool.getVideoRootPath() + File.separator + adItem.logoUrl.hashCode(), ".png" + TEMP_SUFFIX, ".png");
                    }
                } else if (url.equals(adItem.webResource)) {
                    if (ret) {
                        Tool.renameFile(webResZipPath, TEMP_SUFFIX, "");
                        webResDownloaded = true;
                    } else {
                        // A failed zip download removes its partial temp file and reports failure.
                        // Because dispatch is one-shot, the other downloads are not cancelled
                        // here, but their results reach no listener.
                        Tool.deleteFilePath(webResZipPath + TEMP_SUFFIX);
                        webResDownloaded = false;
                        this.result.setCode(DownloadInfo.STATUS_FAILURE);
                        dispatch(this.result);
                    }


                } else if (url.equals(adItem.webTemplate)) {
                    if (ret) {
                        Tool.renameFile(webTempZipPath, TEMP_SUFFIX, "");
                        webTempDownloaded = true;

                    } else {
                        Tool.deleteFilePath(webTempZipPath + TEMP_SUFFIX);
                        webTempDownloaded = false;
                        this.result.setCode(DownloadInfo.STATUS_FAILURE);
                        dispatch(this.result);
                    }


                } else if (url.equals(adItem.videoFile)) {
                    if (ret) {
                        Tool.renameFile(videoZipPath, TEMP_SUFFIX, "");
                        videoDownloaded = true;
                    } else {
                        Tool.deleteFilePath(videoZipPath + TEMP_SUFFIX);
                        videoDownloaded = false;
                        this.result.setCode(DownloadInfo.STATUS_FAILURE);
                        dispatch(this.result);
                    }

                }
            }

        }
        // Runs after each zip notification, so the last of the three completions starts the unzip;
        // logo notifications never start it.
        if (!url.equals(adItem.logoUrl) && videoDownloaded && webTempDownloaded && webResDownloaded) {
            new UnzipTask().execute();
        }
    }

    private boolean unzipAll() throws Throwable {

        // An empty path means prepareVideo or prepareWeb did not run, so there is nothing to
        // unpack.
        if (TextUtils.isEmpty(videoZipPath) || TextUtils.isEmpty(webTempZipPath) ||
                TextUtils.isEmpty(webResZipPath)) {
            return false;
        }

        // All three zips are unpacked even if one folder already existed; the template goes into
        // the shared web folder before the resources.
        ZipUtils.unzip(videoZipPath, videoFolder);
        ZipUtils.unzip(webTempZipPath, webFolder);
        ZipUtils.unzip(webResZipPath, webFolder);

        return true;
    }

    // 解压文件的task
    class UnzipTask extends BackgroundTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {

            try {
                return unzipAll();
            } catch (final Throwable e) {

                // The stack trace is written into a string so it can go through Tool.logInfo, and
                // the task then returns false.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                PrintStream pout = new PrintStream(out);

                try {
                    e.printStackTrace(pout);
                } finally {

                    try {
                        out.close();
                    } catch (IOException e1) {

                        e1.printStackTrace();
                    }

                }
                Tool.logInfo("解压出现异常 " + out.toString());

            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            Tool.logInfo("UnZipTask done ：" + aBoolean);
            // Success still depends on notifyVideoReady finding a file in the video folder.
            if (aBoolean) {
                notifyVideoReady();
            } else {
                result.setCode(DownloadInfo.STATUS_FAILURE);
                dispatch(result);
            }

        }
    }

    private void notifyVideoReady() {

        Tool.logInfo("videoFolderPath" + videoFolder);
        // The first entry in the video folder is taken as the video, and its name is not checked.
        String videoFile = Tool.getFirstChildName(videoFolder);

        if (videoFile != null) {
            // 继续显示广告
            result.setCode(DownloadInfo.STATUS_SUCCESS);
            result.setFilePath(videoFolder + File.separator + videoFile);
            // The page path is android.html inside the shared web folder, and whether that file
            // exists is not checked here.
            result.setPagePath(webFolder + File.separator + "android.html");
            dispatch(result);
        } else {
            // 代表资源文件不完整情况
            Tool.logInfo(" videoFile is error");
            result.setCode(DownloadInfo.STATUS_FAILURE);
            // Deleting the empty or incomplete video folder makes the next start treat it as
            // missing, so it unpacks or downloads the video again.
            Tool.deleteFilePath(videoFolder); // 把和视频有关资源删除
            dispatch(result);
        }

    }

}
