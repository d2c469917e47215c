/*
 * Runs one download through Android's DownloadManager, saving it under the app's external files
 * "SVideo" directory with the APK MIME type and a notification. Two broadcast receivers are
 * registered at start: one checks the status when this download ID completes, and the other opens
 * the system downloads screen when the notification is tapped. A final status (success, failure or
 * a missing entry) calls onFinished, which unregisters both receivers and reports to
 * DownloadTaskManager. The manager also calls checkDownloadStatus when checking for a duplicate
 * URL.
 */
package com.ads.sdk.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.ads.sdk.tool.Tool;

public class SystemDownloadTask implements DownloadTask {

	String url;

	/**
	 * Holds the success flag once the download finishes; it stays false before that.
	 */
	boolean done = false;

	Context context;

	public SystemDownloadTask(String url, String saveName) {
		this.url = url;
		this.fileName = saveName;

		// Uses the app-wide context from Tool; if it is null, start does nothing and no receivers
		// are registered.
		context = Tool.appContext;
	}

	class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			long id = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Tool.logInfo("DownloadCompleteReceiver " + id);
			// DOWNLOAD_COMPLETE broadcasts arrive for every download, so only the one with this
			// task's ID is handled; -1 is the fallback when the extra is absent.
			if (id == downloadId) {
				checkDownloadStatus(downloadId);
			}
		}
	}

	class DownloadClickReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Tool.logInfo("DownloadClickReceiver");
			String action = intent.getAction();
			// Here context is the receiver's parameter, shadowing the task's field.
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
			// context.
			if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
				if (context != null) {
					Intent i = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(i);
				}
			}
		}
	}

	protected void onFinished(Boolean success) {
		done = success;
		// A null receiver marks that unregistering has already happened, so a later call does not
		// unregister again; the manager is still notified on every call.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			context.unregisterReceiver(clickReceiver);
			receiver = null;
		}
		DownloadTaskManager.getInstance().onTaskFinished(this);
	}

	String fileName;
	DownloadCompleteReceiver receiver;
	DownloadClickReceiver clickReceiver;

	protected void startDownload() {
		if (context == null) {
			return;
		}

		Uri uri = Uri.parse(url);
		DownloadManager manager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.setDestinationInExternalFilesDir(context,
				"SVideo", fileName);

		request.allowScanningByMediaScanner();// 设置可以被扫描到
		request.setDescription(url);

		// 表示下载允许的网络类型
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
				| DownloadManager.Request.NETWORK_WIFI);
		// 设置下载中通知栏的提示消息
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		// Removes every occurrence of the decimal hash of the URL path from the file name, so a
		// name built as the hash plus a suffix shows only the suffix as the title.
		request.setTitle(fileName.replace(uri.getPath().hashCode() + "", ""));

		// 设置安装的类型
		request.setMimeType("application/vnd.android.package-archive");
		receiver = new DownloadCompleteReceiver();
		clickReceiver = new DownloadClickReceiver();
		// Both receivers stay registered until onFinished unregisters them.
		context.registerReceiver(receiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		context.registerReceiver(clickReceiver, new IntentFilter(
				DownloadManager.ACTION_NOTIFICATION_CLICKED));
		Tool.logInfo("DOWNLOAd apk " + url);

		// This ID is what the completion receiver and checkDownloadStatus match against; until it
		// is assigned it is -1.
		downloadId = manager.enqueue(request);
		Tool.logInfo("开始下载！");
	}

	long downloadId = -1;

	public long getDownloadId() {
		return downloadId;
	}

	/**
	 * Returns true only while the download is running; paused and pending return false without
	 * finishing. Success, failure and a missing row (for example a cancelled download) call
	 * onFinished, which removes this task from the manager; on failure the entry is also removed
	 * from DownloadManager.
	 */
	public boolean checkDownloadStatus(long downloadId) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(downloadId);
		DownloadManager downloadManager = (DownloadManager) context
				.getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor c = downloadManager.query(query);
		boolean ret = false;
		if (c != null && c.moveToFirst()) {
			int status = c.getInt(c
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			case DownloadManager.STATUS_PAUSED:
				Tool.logInfo("Download file STATUS_PAUSED");
				break;
			case DownloadManager.STATUS_PENDING:
				Tool.logInfo("Download file STATUS_PENDING");
				break;
			case DownloadManager.STATUS_RUNNING:
				Tool.logInfo("Download file STATUS_RUNNING");
				ret = true;
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				Tool.logInfo("Download app STATUS_SUCCESSFUL");

				if (c.moveToFirst()) {
					c.close();
					onFinished(true);
				}

				break;
			case DownloadManager.STATUS_FAILED:
				Tool.logInfo("Download app STATUS_FAILED");

				onFinished(false);
				// 下载失败将下载任务移除
				downloadManager.remove(downloadId);
				break;
			}
		} else {
			Tool.logInfo("Download task cancel");

			onFinished(false);
		}
		if (c != null) {
			c.close();
		}

		return ret;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public void start() {
		startDownload();
	}

	@Override
	public Boolean getSuccess() {
		return done;
	}
}
