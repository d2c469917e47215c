/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex characters, two per byte; on any
 * failure it logs the exception and returns an empty string.
 */
package com.ads.sdk.tool;

import java.security.MessageDigest;

public class Md5Util {

	/**
	 * UTF-8 字节的 MD5, 32 位小写十六进制
	 */
	public static String md5(String src) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			Tool.logError("md5 " + e.toString());
			return "";
		}
	}
}
