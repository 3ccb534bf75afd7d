/*
 * Collects free-text feedback, shows a live character count, and posts the text with device
 * details on a background thread. The request carries the saved account token as a header and a
 * JSON body. When the reply's code counts as success, the result goes back to the UI thread, which
 * shows a dialog whose button closes the screen. commitFeedback reads the text on the calling
 * thread before it starts the worker, so the worker never touches the EditText.
 */
package com.dalrolia.user.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.ToastUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 意见反馈
 * 
 */
public class FeedbackActivity extends BaseActivity {

	private EditText edtFeedback;

	/**
	 * Written by commitFeedback on the UI thread and read by the worker it starts; a second tap
	 * overwrites it, which also affects any earlier worker that has not yet built its JSON.
	 */
	private String content;
	private String model;
	private String versionSdk;
	private String release;
	private TextView tv_count;
	private Dialog dialog;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_feedback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		
		// Prefixing with an empty string turns a null Build field into the text "null" rather than
		// a null reference.
		model = "" + Build.MODEL;
		versionSdk = "" + Build.VERSION.SDK;
		release = "" + Build.VERSION.RELEASE;
		
		Log.d("test", " 手机的信息 = " + model + "___" + release + "___Android");
	}

	private void initView() {
		setTitleText("意见反馈");
		showBack();
		edtFeedback = (EditText) findViewById(R.id.feedback_content);
		tv_count = (TextView) findViewById(R.id.tv_count);
		
		edtFeedback.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				String username = s.toString();
				// Shows the current length against 200, for example "37/200". The 200 is display
				// text only; nothing in this listener limits input.
				tv_count.setText(username.length()+"/200");
			}
		});
	}

	public void commitFeedback(View v) {
		// Trimming happens before the request, so input made only of spaces is sent as an empty
		// FContent.
		content = edtFeedback.getText().toString().trim();
		new Thread() {

			@Override
			public void run() {
				try {
					super.run();
					HttpPost httpRequest = new HttpPost(HttpURL.URL_POST_FEEDBACK);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					
					// With no saved login the token is an empty string, and that is still sent.
					SharedPreferences sp_registration_id = getSharedPreferences("account", Context.MODE_PRIVATE);
					String token = sp_registration_id.getString("token", "");
					
					httpRequest.addHeader("Bearer", token);
					JSONObject param = new JSONObject();
					param.put("FContent", content);
					param.put("FDevice", model);
					param.put("FOS", "Android");
					param.put("FAppVersion", release);
					httpRequest.setEntity(new StringEntity(param.toString(), HTTP.UTF_8));

					Log.d("test", " param = " + param.toString());
					// Blocks this worker thread. Network errors, a non-JSON body or a missing
					// field all end in the catch below.
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "feedback ret = " + ret);
					JSONObject jsonObject = new JSONObject(ret);
					// Throws if "code" is missing or not an int; the catch-all then shows a toast.
					jsonObject.getInt("code");
					
					// Only a success code leads to the dialog, and only while the screen is still
					// open; a failure code ends silently, an exception shows a toast.
					if (HttpRequestUtils.isSuccessCode(FeedbackActivity.this, jsonObject.getString("code").trim())) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (!isFinishing()) {
									showDialog();
								}
							}
						});
					} 
				} catch (Exception e) {
					ToastUtils.show(FeedbackActivity.this, "提交失败,请稍后再试");
				}
			}
		}.start();
	}
	
	private void showDialog() {
		// The custom dialog confirms submission; the window settings that follow make it full
		// width and vertically centered.
		dialog = new Dialog(this, R.style.dialog2);
		dialog.setContentView(R.layout.dialog_feedback_layout);
		Window win = dialog.getWindow();
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		// Together with the zero decor padding above, FILL_PARENT lets the dialog span the whole
		// screen width.
		lp.width = WindowManager.LayoutParams.FILL_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setGravity(Gravity.CENTER);
		win.setAttributes(lp);
		TextView cancle =(TextView) dialog.findViewById(R.id.tv_cancle);
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Closing the dialog also closes the feedback screen. Because the dialog is not
				// cancelable, this button is the only way out.
				FeedbackActivity.this.finish();
			}
		});
		dialog.show();
		// Takes effect even though it is called after show(): back presses and outside taps no
		// longer dismiss the dialog.
		dialog.setCancelable(false);
	}
}
