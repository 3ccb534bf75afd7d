/*
 * Builds an upload token from a fixed access key, secret key and bucket, using the JDK's HmacSHA1
 * and Android's Base64. getToken keeps no state and sets a new deadline on every call.
 */
package com.dalrolia.util;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Upload tokens for the app's Qiniu bucket. The keys and bucket are placeholders, like the other
 * service keys of the app.
 */
public class QiniuUtil {

	private static final String ACCESS_KEY = "YOUR_QINIU_ACCESS_KEY";
	private static final String SECRET_KEY = "YOUR_QINIU_SECRET_KEY";
	private static final String BUCKET = "YOUR_QINIU_BUCKET";
	/** How long a token may be used, in seconds. */
	private static final long EXPIRES = 3600;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * An upload token for the bucket, valid for an hour:
	 * accessKey:urlsafe-base64(HMAC-SHA1(secretKey, policy)):policy, where policy is the
	 * urlsafe-base64 of {"scope":bucket,"deadline":unix seconds}.
	 */
	public static String getToken() {
		try {
			JSONObject putPolicy = new JSONObject();
			putPolicy.put("scope", BUCKET);
			// The deadline is absolute unix seconds. For example, a clock of 1,000,000 s gives
			// 1,003,600.
			putPolicy.put("deadline", System.currentTimeMillis() / 1000 + EXPIRES);
			String encodedPolicy = urlsafeBase64(putPolicy.toString().getBytes(UTF8));
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(SECRET_KEY.getBytes(UTF8), "HmacSHA1"));
			// The signature covers the encoded policy text, not the raw JSON. The same encoded
			// string is then appended, so the two must match byte for byte.
			String sign = urlsafeBase64(mac.doFinal(encodedPolicy.getBytes(UTF8)));
			return ACCESS_KEY + ":" + sign + ":" + encodedPolicy;
		} catch (JSONException e) {
			// Both checked failures become unchecked, so callers never have to handle them.
			throw new IllegalStateException(e);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String urlsafeBase64(byte[] data) {
		// URL_SAFE puts '-' and '_' in place of '+' and '/'. NO_WRAP keeps the output on one line,
		// so the token contains no line breaks.
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP);
	}
}
