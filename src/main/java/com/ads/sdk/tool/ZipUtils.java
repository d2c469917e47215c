/*
 * Extracts a zip archive into a folder, streaming each entry through one 8 KB buffer and closing
 * every stream in finally blocks.
 */
package com.ads.sdk.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtils {

	/**
	 * 解压 zipPath 到 folder 目录
	 */
	public static void unzip(String zipPath, String folder) throws IOException {
		ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
		try {
			byte[] buffer = new byte[8 * 1024];
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Entry names are resolved against folder, so nested entry paths recreate their
				// subfolders under it.
				File target = new File(folder, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				// Parent folders are made first, since an archive may list a file before its
				// directory entry or leave that entry out.
				target.getParentFile().mkdirs();
				OutputStream out = new FileOutputStream(target);
				try {
					int read;
					// read returns -1 at the end of the current entry rather than of the whole
					// archive, so this loop copies exactly one file.
					while ((read = zis.read(buffer)) > 0) {
						out.write(buffer, 0, read);
					}
				} finally {
					out.close();
				}
			}
		} finally {
			zis.close();
		}
	}
}
