package com.dalrolia.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * A small disk cache of strings and JSON objects, each kept for a given number of seconds. Every
 * key is one file under the app's cache folder ("ACache", named by the key's MD5): its first line is the moment (ms) the
 * value expires, the rest is the value. An expired entry is deleted when it is read.
 */
public class ACache {

	/**
	 * One static lock serves all instances, since get() makes a new one on each call and they all
	 * share one folder.
	 */
	private static final Object LOCK = new Object();
	private final File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
	}

	public static ACache get(Context ctx) {
		// Nothing is created on disk here. put makes the folder on its first write.
		return new ACache(new File(ctx.getCacheDir(), "ACache"));
	}

	public void put(String key, String value, int saveTime) {
		File file = newFile(key);
		synchronized (LOCK) {
			cacheDir.mkdirs();
			Writer out = null;
			try {
				out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
				// Example: saveTime 3600 at time t writes t + 3600000. The 1000L keeps saveTime *
				// 1000 from overflowing int.
				out.write((System.currentTimeMillis() + saveTime * 1000L) + "\n");
				out.write(value);
			} catch (IOException e) {
				MyLog.e("ACache", e.getMessage());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						MyLog.e("ACache", e.getMessage());
					}
				}
			}
		}
	}

	public void put(String key, JSONObject value, int saveTime) {
		put(key, value.toString(), saveTime);
	}

	/** The value under key, or null when there is none or it has expired. */
	public String getAsString(String key) {
		File file = newFile(key);
		synchronized (LOCK) {
			if (!file.exists()) {
				return null;
			}
			BufferedReader in = null;
			try {
				in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
				long deadline = Long.parseLong(in.readLine());
				// An entry counts as expired from its deadline onward, the deadline itself
				// included.
				if (System.currentTimeMillis() >= deadline) {
					in.close();
					in = null;
					file.delete();
					return null;
				}
				StringBuilder sb = new StringBuilder();
				char[] buf = new char[4096];
				int n;
				// read returns -1 at the end of the file, which stops the loop.
				while ((n = in.read(buf)) > 0) {
					sb.append(buf, 0, n);
				}
				return sb.toString();
			} catch (IOException e) {
				MyLog.e("ACache", e.getMessage());
				return null;
			} catch (NumberFormatException e) {
				// not written by put (or cut short): treat as absent
				file.delete();
				return null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						MyLog.e("ACache", e.getMessage());
					}
				}
			}
		}
	}

	/** The JSON object under key, or null when there is none or it has expired. */
	public JSONObject getAsJSONObject(String key) {
		String value = getAsString(key);
		if (value == null) {
			return null;
		}
		try {
			return new JSONObject(value);
		} catch (JSONException e) {
			MyLog.e("ACache", e.getMessage());
			return null;
		}
	}

	private File newFile(String key) {
		// Hashing turns any key into a valid file name, including keys that contain slashes.
		return new File(cacheDir, Utils.md5Encode(key));
	}
}
