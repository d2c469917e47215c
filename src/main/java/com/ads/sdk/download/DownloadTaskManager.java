/*
 * Shared registry that starts downloads, keeps one live task per URL and passes each outcome to
 * every listener registered under that URL. startDownload picks a system-download task for
 * ApkLoader listeners and an HTTP task for all others, starts it only when no live task has the
 * same URL, and then registers the listener. The task later calls onTaskFinished, which removes
 * it, notifies that URL's listeners with a Boolean and then drops those listeners. The listener
 * map and task list are shared state, partly guarded by a single lock.
 */
package com.ads.sdk.download;

import android.text.TextUtils;

import com.ads.sdk.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * 下载任务管理类
 */
public class DownloadTaskManager {
    /**
     * Maps a URL to its listeners; startDownload and onTaskFinished both use the download URL as
     * the key.
     */
    private HashMap<String, List<DownloadListener>> listeners = new HashMap<String, List<DownloadListener>>();
    private List<DownloadTask> tasks = new ArrayList<DownloadTask>();
    private Object lock = new Object();

    /**
     * Created lazily on the first getInstance call.
     */
    private static DownloadTaskManager instance = null;

    public static DownloadTaskManager getInstance() {
        if (null == instance) {
            instance = new DownloadTaskManager();
        }
        return instance;
    }

    /**
     * Registers a listener once per key; the same object (compared by identity) is not added
     * twice, so it is notified only once per finished download.
     */
    public void addListener(DownloadListener listener, String key) {
        synchronized (lock) {
            List<DownloadListener> array = listeners.get(key);
            if (array != null) {
                for (DownloadListener item : array) {
                    if (null != item) {
                        if (item == listener) {
                            return;
                        }
                    }
                }
                array.add(listener);
            } else {
                List<DownloadListener> newArray = new ArrayList<DownloadListener>();
                newArray.add(listener);
                listeners.put(key, newArray);
            }
        }
    }

    @Deprecated
    private void removeListener(DownloadListener listener, String url) {
        synchronized (lock) {
            List<DownloadListener> array = listeners.get(url);
            if (array == null) {
                return;
            }
            Iterator<DownloadListener> iter = array.iterator();
            while (iter.hasNext()) {
                DownloadListener item = iter.next();
                if (null != item) {
                    if (item == listener) {
                        iter.remove();
                    }
                }
            }
        }
    }

    public void clearListeners(String key) {
        listeners.remove(key);
    }

    public void startDownload(DownloadListener listener, String url, String fileName) {
        // A null listener or an empty URL or file name is only logged; nothing is started or
        // registered.
        if (listener == null || TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName)) {
            Tool.logInfo("add downloadtask is null");
            return;
        }

        DownloadTask task = null;

        // ApkLoader listeners get a task run by the system download manager; every other listener
        // gets a plain HTTP task.
        if (listener instanceof ApkLoader) {
            task = new SystemDownloadTask(url, fileName);
        } else {
            task = new HttpDownloadTask(url, fileName);
        }

        // The new task is a fresh object, so the duplicate check is by URL. A second request for a
        // URL already in progress only adds its listener, and the extra task is dropped without
        // being started.
        if (!getInstance().containsTask(task)) {
            Tool.logInfo("开始下载  " + url);
            tasks.add(task);
            task.start();
        } else {
            Tool.logInfo("已有相同的任务在下载中  " + url);
        }

        // Runs whether or not a new task was started, so callers joining an in-progress URL are
        // notified as well.
        getInstance().addListener(listener, url);
    }

    public void onTaskFinished(DownloadTask task) {
        boolean success = task.getSuccess();
        if (success) {
            Tool.logInfo("下载成功：" + task.getUrl());
        } else {
            Tool.logInfo("下载失败：" + task.getUrl());
        }

        // The task is removed first, so hasActiveTasks and hasTaskForUrl no longer see it while
        // listeners run. The URL's listener list is dropped last, so each registered listener
        // hears about this download once.
        removeTask(task);
        getInstance().onDownloadNotify(task.getUrl(), success);
        clearListeners(task.getUrl());
    }

    /**
     * Matches by identity, not by URL, and removes at most one entry; returns whether it was
     * found.
     */
    public boolean removeTask(DownloadTask task) {
        synchronized (lock) {
            Iterator<DownloadTask> iter = tasks.iterator();
            while (iter.hasNext()) {
                DownloadTask item = iter.next();
                if (item == task) {
                    iter.remove();
                    return true;
                }
            }
            return false;
        }
    }

    public boolean containsTask(DownloadTask task) {
        if (null == task) {
            return false;
        }

        return hasTaskForUrl(task.getUrl());
    }

    /**
     * For a system download the answer is its live status: true only while the download manager
     * reports it running, so a paused or pending one counts as absent and a new task may be
     * started. Checking the status can also finish the task if it has succeeded or failed. Only
     * the first task with the URL is examined.
     */
    public boolean hasTaskForUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        for (DownloadTask downloadTask : tasks) {
            if (url.equals(downloadTask.getUrl())) {
                if (downloadTask instanceof SystemDownloadTask) {
                    SystemDownloadTask task = (SystemDownloadTask) downloadTask;
                    return task.checkDownloadStatus(task.getDownloadId());
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasActiveTasks() {
        return !tasks.isEmpty();
    }

    /**
     * Passes the same data object to each listener in list order; onTaskFinished passes the
     * success flag as a Boolean. Listeners are called while the lock is held.
     */
    public void onDownloadNotify(String url, Object data) {
        synchronized (lock) {
            List<DownloadListener> array = listeners.get(url);
            if (array == null) {
                return;
            }

            for (DownloadListener item : array) {
                if (null != item) {
                    item.onDownloadNotify(url, data);
                }
            }
        }
    }

    /**
     * Drops all tasks and listeners without stopping running tasks, so when those tasks later
     * complete there are no listeners to notify.
     */
    public void clear() {
        listeners.clear();
        tasks.clear();
    }

    /**
     * Callback that receives the URL and a payload; listeners in this package check that the
     * payload is a Boolean before using it.
     */
    public interface DownloadListener {
        void onDownloadNotify(String url, Object data);
    }
}
