/*
 * Outcome of a download or cache lookup: the local path, a code compared against STATUS_SUCCESS or
 * STATUS_FAILURE, and whether the file was already on disk.
 */
package com.ads.sdk.download;

public class DownloadResult {
	private String path = "";
	private int code = 0;
	/**
	 * ImageLoadTask sets this to true only when the image file already exists and no download is
	 * started.
	 */
	private boolean cached = false;
	
	public static final int STATUS_SUCCESS=100;
	public static final int STATUS_FAILURE=101;
	
	public void setCached(boolean cached){
		this.cached=cached;
	}
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public boolean isCached() {
		return cached;
	}
	

}
