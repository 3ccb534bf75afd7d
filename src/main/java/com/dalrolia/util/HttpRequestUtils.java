package com.dalrolia.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Requests to the app's server and the reading of its answer codes.
 */
public class HttpRequestUtils {

	/** Answers of HttpRequest, delivered on the UI thread. */
	public interface ResponseListener {
		/**
		 * The server answered: code and msg are read from the answer, o is the whole answer and
		 * tag the one given to HttpRequest.
		 */
		void getResponseData(String code, String msg, JSONObject o, String tag);

		/** The request failed or the answer was not the server's JSON. */
		void returnException(Exception e);
	}

	/**
	 * Sends a request on a new thread. method is "GET" or "POST"; a POST sends params (may be
	 * null) as its UTF-8 JSON body. With withToken the login token of the "account" preferences
	 * goes in the "Bearer" header. The answer goes to listener on the UI thread.
	 */
	public static void HttpRequest(final Context context, final String tag, final String url,
			final JSONObject params, final boolean withToken, final String method,
			final ResponseListener listener) {
		// Each call starts its own thread.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpRequestBase request;
					if ("POST".equals(method)) {
						HttpPost post = new HttpPost(url);
						if (params != null) {
							// When params is null, the POST goes out with no body.
							post.setEntity(new StringEntity(params.toString(), "UTF-8"));
						}
						request = post;
					} else {
						request = new HttpGet(url);
					}
					if (withToken) {
						// If no one is logged in, the token is "" and the header is still sent.
						String token = context.getSharedPreferences("account",
								Context.MODE_PRIVATE).getString("token", "");
						// The header is named "Bearer" and its value is the bare token.
						request.addHeader("Bearer", token);
					}
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(request);
					// The HTTP status is not looked at. A body that is not JSON fails in the parse
					// below and goes to returnException.
					String ret = EntityUtils.toString(response.getEntity(), "UTF-8");
					Log.d("test", tag + " ret = " + ret);
					final JSONObject o = new JSONObject(ret);
					// getString throws when "code" is missing, so such an answer is reported
					// through returnException. msg defaults to "".
					final String code = o.getString("code").trim();
					final String msg = o.optString("msg", "");
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.getResponseData(code, msg, o, tag);
						}
					});
				} catch (final Exception e) {
					// The listener gets exactly one call per request: either the data or the
					// exception.
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							listener.returnException(e);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * True for the server's success code "100". On "102" (the login has expired) it also does
	 * what the screens do for that code: on an Activity it offers "去登录", which forgets the
	 * login and opens the login screen. Callable from any thread.
	 */
	public static boolean isSuccessCode(Context context, String code) {
		// The dialog needs an Activity. With any other context, "102" simply returns false.
		if ("102".equals(code) && context instanceof Activity) {
			final Activity activity = (Activity) context;
			ThreadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A finishing Activity has no window left to show a dialog in.
					if (!activity.isFinishing()) {
						showLoginExpired(activity);
					}
				}
			});
		}
		return "100".equals(code);
	}

	private static void showLoginExpired(final Activity activity) {
		// An array lets the listeners, which are built before the dialog exists, reach it.
		final Dialog[] dialog = new Dialog[1];
		dialog[0] = ToastUtils.showDialogDelete(activity, "登录信息已过期！\n去重新登录", "不登录",
				"去登录", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog[0].dismiss();
					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog[0].dismiss();
						// commit writes synchronously, so the cleared login is stored before the
						// login screen opens.
						activity.getSharedPreferences("account", Context.MODE_PRIVATE).edit()
								.putString("FType", "0").putString("userID", "")
								.putString("token", "").commit();
						// by name: util is built before the screens
						activity.startActivity(new Intent().setClassName(activity,
								"com.dalrolia.user.LoginActivity2"));
					}
				});
	}
}
