package com.ads.sdk.download;

public class DownloadInfo {
	private int status = 101;
	private String url = "";
	private String fileName = "";
	private String path = "";
	private int progress = 0;
	private boolean finished = false;

	public static final int STATUS_SUCCESS = 100;
	public static final int STATUS_FAILURE = 101;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public void setFinished(boolean finished){
		this.finished=finished;
	}
	
	public boolean isFinished(){
		return finished;
	}


}
