/*
 * Stand-in for the Qiniu upload SDK's ResponseInfo (the real SDK cannot reach Qiniu's cloud from
 * here): how an upload ended. statusCode is 200 for a stored file, 401 for a token the upload was
 * refused for, -4 for a file that cannot be read, 500 when storing failed.
 */
package com.qiniu.android.http;

public class ResponseInfo {

	public static final int INVALID_TOKEN = 401;
	public static final int INVALID_FILE = -4;
	public static final int WRITE_FAILED = 500;

	public final int statusCode;

	public ResponseInfo(int statusCode) {
		this.statusCode = statusCode;
	}
}
