/*
 * Keeps one shared in-memory set of report URI strings and mirrors it to a private
 * shared-preferences file. addReport and removeReport change the set under its lock and then
 * restart a main-thread timer. When the timer fires, the whole set is written under one key, or
 * the key is removed if the set is empty. loadReports merges what was stored into memory and
 * clears the stored key, so the next flush writes the merged set back. Tool.appContext must be set
 * before loading or flushing.
 */
package com.ads.sdk.res;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.ads.sdk.tool.Tool;

import java.util.HashSet;
import java.util.Set;

/**
 * Process-wide set of report URIs, kept until removed. Changes are written to shared preferences 3
 * seconds after the most recent add or removal.
 */
public class ReportCache
{
	/**
	 * Used as its own lock by add, remove, save and load.
	 */
	private Set<String> pendingReports = new HashSet<String>();
	private static ReportCache instance = new ReportCache();
	
	private final String prefsFileName = "sunteng_video_file";
	private final String reportKey = "report";
	
	public static ReportCache getInstance()
	{
		return instance;
	}
	
	public void addReport(String stringURI)
	{
		synchronized (pendingReports)
		{
			pendingReports.add(stringURI);
		}
		scheduleFlush();
	}

	private Handler handler = null;
	public void scheduleFlush(){
		if(handler == null){
			handler = new Handler(Looper.getMainLooper());
		}
		// Removing the pending task first makes each call restart the delay instead of queuing a
		// second write.
		handler.removeCallbacks(flushTask);
		handler.postDelayed(flushTask, 3000);
	}
	private Runnable flushTask = new Runnable() {
		@Override
		public void run() {
			saveReports();
		}
	};



	/**
	 * Returns the live set itself, so callers see later adds and removals.
	 */
	public Set<String> getReports(){
		return pendingReports;
	}

	
	private void saveReports()
	{
		// An empty set removes the stored one, so reports already resent are not loaded again.
		if(pendingReports.isEmpty()){
			Tool.appContext.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit().remove(reportKey).apply();
			return ;
		}
		Context ctx = Tool.appContext;
		synchronized (pendingReports) {
			SharedPreferences.Editor ed = ctx.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE).edit();
			ed.putStringSet(reportKey, pendingReports);
			ed.apply();
			Tool.logInfo("保存发送失败的数据");
		}
	}
	
	public void loadReports()
	{
		synchronized (pendingReports) {
			SharedPreferences sp = Tool.appContext.getSharedPreferences(prefsFileName, Context.MODE_PRIVATE);
			Set<String> reports = sp.getStringSet(reportKey, null);
			if(reports != null){
				pendingReports.addAll(reports);
				SharedPreferences.Editor editor = sp.edit();
				editor.remove(reportKey);
				editor.apply();
			}
			Tool.logInfo("读取上次发送失败的数据 " + pendingReports);
		}
	}

	public void removeReport(String stringURI) {
		synchronized (pendingReports) {
			if(pendingReports.contains(stringURI)){
				pendingReports.remove(stringURI);
			}
		}
		scheduleFlush();
	}
}
