/*
 * Helpers that check external storage state and work with the cache directory supplied by
 * StorageUtil. They provide image and small-picture subfolders, report the cache's total size in
 * megabytes and clear its contents. Size and clearing both walk the tree recursively.
 */
package com.dalrolia.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class FileUtil {

	public static boolean isSDCardSetup() {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * If the "images" subfolder cannot be created, the cache directory itself is returned instead.
	 */
	public static File getImageCacheDir(Context context) {
		String imgcache = File.separator + "images";
		File cacheDir = StorageUtil.getCacheDirectory(context);
		File dir = new File(cacheDir, imgcache);
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				dir = cacheDir;
			}
		}
		return dir;
	}

	public static File getSmallpicDir(Context context) {
		String headImgCache = File.separator + "smallpic";
		File cacheDir = StorageUtil.getCacheDirectory(context);
		File dir = new File(cacheDir, headImgCache);
		if (!dir.exists()) {
			if (!dir.mkdir()) {
				dir = cacheDir;
			}
		}
		return dir;
	}
	
	public static long getCahceSize(Context context) {
		File cacheDir = StorageUtil.getCacheDirectory(context);
		long byte_size = getFileSize(cacheDir);
		// Integer division truncates, e.g. 3,500,000 bytes gives 3, and anything under 1,048,576
		// bytes gives 0.
		return byte_size / (1024 * 1024);
	}

	private static long getFileSize(File f) {
		long size = 0;
		if (f.isDirectory()) {
			File flist[] = f.listFiles();
			if (flist != null) {
				for (File ff : flist) {
					size += getFileSize(ff);
				}
			}
		} else {
			size += f.length();
		}
		return size;
	}
	
	public static void clearCache(Context context) {
		File cacheDir = StorageUtil.getCacheDirectory(context);
		deleteFile(cacheDir);
	}
	
	/**
	 * Deletes files only; directories, including the cache root, are left in place, now empty of
	 * files.
	 */
	private static void deleteFile(File f) {
		if (f.isDirectory()) {
			File flist[] = f.listFiles();
			if (flist != null) {
				for (File ff : flist) {
					deleteFile(ff);
				}
			}
		} else {
			f.delete();
		}
	}
}
