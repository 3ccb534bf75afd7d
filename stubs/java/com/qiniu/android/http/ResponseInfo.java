/*
 * Stand-in for the Qiniu upload SDK's ResponseInfo (the real SDK cannot reach Qiniu's cloud from
 * here): how an upload ended. statusCode is 200 for a stored file, 401 for a token the upload was
 * refused for, -4 for a file that cannot be read; error says why.
 */
package com.qiniu.android.http;

public class ResponseInfo {

	public static final int INVALID_TOKEN = 401;
	public static final int INVALID_FILE = -4;
	public static final int WRITE_FAILED = 500;

	public final int statusCode;
	/** Why the upload failed, null when it succeeded. */
	public final String error;

	public ResponseInfo(int statusCode, String error) {
		this.statusCode = statusCode;
		this.error = error;
	}

	public boolean isOK() {
		return statusCode == 200 && error == null;
	}

	@Override
	public String toString() {
		return "{statusCode:" + statusCode + ", error:" + error + "}";
	}
}
