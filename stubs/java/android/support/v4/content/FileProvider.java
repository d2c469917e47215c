/*
 * Stand-in for the support library's FileProvider, which a host app ships and declares in its
 * manifest. Tool.installApk finds it by reflection; here it makes the content:// Uri from the
 * authority and the file.
 */
package android.support.v4.content;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileProvider {

	public static Uri getUriForFile(Context context, String authority, File file) {
		return new Uri.Builder().scheme("content").authority(authority).path(file.getAbsolutePath()).build();
	}
}
