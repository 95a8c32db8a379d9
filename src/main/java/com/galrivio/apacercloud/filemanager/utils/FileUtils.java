package com.galrivio.apacercloud.filemanager.utils;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.galrivio.apacercloud.utils.Logger;

import java.io.File;
import java.text.DecimalFormat;

/**
 * Helpers for local storage paths, file names and size text.
 */
public class FileUtils {
	
	private static final String TAG = "FileUtils";
	
	/**
	 * Get local file system download path of specific cloud.
	 * @return download path string
	 */
	public static String getDefaultDownloadPath() {
		String state = Environment.getExternalStorageState();
		// This fallback is returned whenever external storage is not mounted for writing.
		String strPath = "/.apacercloud/";
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			strPath = dir.toString() + "/";
			
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			Logger.d(TAG, "***Storage is available just for reading");
			
		} else {
			// Something else is wrong. It may be one of many other states,
			// but all we need to know is we can neither read nor write
			Logger.d(TAG, "***Storage is not available");
		}
		
		// mkdir creates only the last path element and its result is only logged, so the returned
		// path may not exist.
		if(!(new File(strPath).exists())){
			boolean bRes = new File(strPath).mkdir();
			Logger.d(TAG, "mkdir: " + bRes);
		}
		
		Logger.d(TAG, "default download path: " + strPath);
		return strPath;
	}
	
	public static String getOfflineDownloadPath() {
		String state = Environment.getExternalStorageState();
		// Unlike the default download path, this one has no trailing "/", so callers must add it
		// before a file name.
		String strPath = "/.apacercloud";
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			File dir = Environment.getExternalStorageDirectory();
			strPath = dir.toString() + strPath;
			
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			Logger.d(TAG, "***Storage is available just for reading");
			
		} else {
			// Something else is wrong. It may be one of many other states,
			// but all we need to know is we can neither read nor write
			Logger.d(TAG, "***Storage is not available");
		}

		if(!(new File(strPath).exists())){
			boolean bRes = new File(strPath).mkdir();
			Logger.d(TAG, "mkdir: " + bRes);
		}
		
		Logger.d(TAG, "default download path: " + strPath);
		return strPath;
		
	}
	
	public static String getPathByUri(Context ctx, Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		// ctx must be an Activity, or the cast throws ClassCastException.
		Cursor cursor = ((Activity) ctx).managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();

		return cursor.getString(column_index);
	}
	
	public static String getFilenameWithoutPath(String fullPath) {
		String fileName = null;
		// Null or empty input gives null; a path without "/" comes back whole, since lastIndexOf
		// returns -1.
		if (!TextUtils.isEmpty(fullPath))
			fileName = fullPath.substring(fullPath.lastIndexOf("/") + 1, fullPath.length());

		return fileName;
	} 
	
	public static String readableFileSize(long size) {
	    // Zero and negative sizes print "0" with no unit.
	    if(size <= 0) return "0";
	    final String[] units = new String[] { "B", "KB", "MB", "GB", "TB" };
	    // digitGroups is the whole power of 1024 in size: 1536 gives 1, so the result is "1.5 KB".
	    int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
	    return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}
	
}
