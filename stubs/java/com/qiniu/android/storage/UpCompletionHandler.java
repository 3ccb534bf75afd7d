/*
 * Stand-in for the Qiniu upload SDK's completion callback (the real SDK cannot reach Qiniu's cloud
 * from here): UploadManager calls it on the main thread when an upload ends.
 */
package com.qiniu.android.storage;

import org.json.JSONObject;

import com.qiniu.android.http.ResponseInfo;

public interface UpCompletionHandler {
	/** response is {"key":..,"hash":..} after a stored upload, null after a failed one. */
	public void complete(String key, ResponseInfo info, JSONObject response);
}
