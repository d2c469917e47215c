/*
 * Plain holder for one download: its URL, local file path, page path, result code and pre-download
 * flag. Strings default to empty so the getters return non-null values until a setter stores
 * something else.
 */
package com.ads.sdk.download;

public class DownloadInfo {
	/**
	 * Defaults to 101, the same number as STATUS_FAILURE, while code starts at 0, which matches
	 * neither status constant.
	 */
	private int type = 101;
	private String url = "";
	private String filePath = "";
	private String pagePath = "";
	private int code = 0;
	private boolean preDownload = false;

	public static final int STATUS_SUCCESS = 100;
	public static final int STATUS_FAILURE = 101;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getPagePath() {
		return pagePath;
	}

	public void setPagePath(String pagePath) {
		this.pagePath = pagePath;
	}
	
	public void setPreDownload(boolean preDownload){
		this.preDownload=preDownload;
	}
	
	public boolean isPreDownload(){
		return preDownload;
	}


}
