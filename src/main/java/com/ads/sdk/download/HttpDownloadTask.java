/*
 * Downloads one URL into a file opened through Tool.openVideoOutputStream on a background task,
 * then reports to DownloadTaskManager. start calls execute. doInBackground returns true only after
 * an HTTP 200 body has been copied in full, and false for a malformed URL, any other status or any
 * exception. onPostExecute stores that flag for getSuccess before handing the task back to the
 * manager. Tasks are equal when their URLs are equal, whatever their save paths.
 */
package com.ads.sdk.download;

import com.ads.sdk.tool.SimpleBackgroundTask;
import com.ads.sdk.tool.Tool;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

// 把一个url下载到本地文件的任务
public class HttpDownloadTask extends SimpleBackgroundTask<Void, Void, Boolean> implements DownloadTask {

    String url = null;
    String savePath = null;
    /**
     * Holds false until onPostExecute runs, so getSuccess reads false while the download is in
     * progress.
     */
    boolean success = false;

    public HttpDownloadTask(String url, String targetPath) {
        this.url = url;
        this.savePath = targetPath;
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {

        // The flag is stored before the manager is notified, so getSuccess already returns the
        // final value when the manager is told.
        success = aBoolean;
        DownloadTaskManager.getInstance().onTaskFinished(this);
    }


    @Override
    protected Boolean doInBackground(Void... params) {

        Tool.logInfo("download: " + url);
        HttpURLConnection conn = null;
        URL uri = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            // A malformed URL fails before any connection opens, so the finally block below is not
            // reached.
            uri = new URL(url);
        } catch (MalformedURLException e) {
            Tool.logInfo(" String convert to URL exception");

            return false;
        }


        try {


            conn = (HttpURLConnection) uri.openConnection();

            conn.setInstanceFollowRedirects(true);

            // Waits up to 60 s to connect and 30 s between reads; a timeout arrives as an
            // IOException and the method returns false.
            conn.setConnectTimeout(60 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setDoInput(true);
            conn.connect();
            Tool.logInfo("开始下载！");

            // Only 200 counts as success; any other code, such as 204 or 206, returns false.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                inputStream = conn.getInputStream();
                byte[] buffer = new byte[8 * 1024];
                int read;
                outputStream = Tool.openVideoOutputStream(savePath);

                // read returns -1 at the end of the stream, which ends the loop; each write is at
                // most one 8 KB buffer.
                while ((read = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, read);
                }
                Tool.closeOutputStream(outputStream);

            } else {

                // 输出获取数据错误 buffer
                Tool.logError("errorResponseCode = " + conn.getResponseCode());

                // The error body is only logged and does not change the false result.
                if (conn.getErrorStream() != null) {
                    String errorBuffer = readStream(conn.getErrorStream(), "UTF-8");
                    Tool.logError("errorResponseCode = " + errorBuffer);
                }


                return false;

            }

        } catch (FileNotFoundException e) {

            Tool.logInfo("download exception FileNotFoundException: " + e.toString());

            return false;

        } catch (IOException e) {
            e.printStackTrace();
            Tool.logInfo("download IOException: " + e.toString());

            return false;
        } catch (Exception e) {

            e.printStackTrace();
            Tool.logInfo("download exception: " + e.toString());

            return false;
        } finally {

            // Runs on every path once the URL has parsed, so the file stream is closed and the
            // connection released on failures too.
            Tool.closeOutputStream(outputStream);
            if (conn != null) {
                conn.disconnect();
            }

        }

        return true;
    }

    private String readStream(InputStream is, String encoding) {

        BufferedReader reader = null;
        StringBuffer sb = null;
        String data = "";
        // 默认的为UTF-8编码
        try {
            data = "";
            // A null or empty encoding falls back to UTF-8.
            encoding = (encoding == null || encoding.equals("")) ? "utf-8" : encoding;

            reader = new BufferedReader(new InputStreamReader(is, encoding));
            sb = new StringBuffer();

            while ((data = reader.readLine()) != null) {

                // A newline is added after each line, so the text ends with one even when the
                // stream did not.
                sb.append(data).append("\n");
            }

            data = sb.toString();


        } catch (UnsupportedEncodingException e) {
            // An unknown encoding returns the empty string set above.
            Tool.logInfo(e.toString());
            return data;
        } catch (IOException e) {
            // An IOException while reading leaves data holding the last line read, or an empty
            // string if none was read, and that value is returned instead of the collected text.
            Tool.logInfo(e.toString());
        }

        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HttpDownloadTask that = (HttpDownloadTask) o;

        // Only the URL counts: two tasks for the same URL with different save paths are equal, and
        // hashCode matches this.
        return url != null ? url.equals(that.url) : that.url == null;

    }

    @Override
    public int hashCode() {
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Boolean getSuccess() {
        return success;
    }

    @Override
    public void start() {
        execute();
    }
}
