package com.dalrolia.util;

import android.content.Context;

import java.io.File;

/**
 * The app's cache root, the same place the image loader keeps its disk cache: the external cache
 * folder when the SD card is mounted, otherwise the internal one.
 */
public class StorageUtil {

	public static File getCacheDirectory(Context context) {
		File dir = null;
		if (FileUtil.isSDCardSetup()) {
			dir = context.getExternalCacheDir();
		}
		// The external cache can be null even when the card is mounted, so the internal one is
		// then used instead.
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return dir;
	}
}
