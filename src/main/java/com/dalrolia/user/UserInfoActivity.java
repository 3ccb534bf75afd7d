/*
 * Loads the signed-in user's profile from the server, shows it, lets the user edit it, and saves
 * changes back with an HTTP PUT. onCreate starts the Umeng push agent, then initView wires the
 * views and photo picker, then getUserInfo fetches the profile on a worker thread and posts the UI
 * update back. The "account" SharedPreferences act as a shared cache between threads and screens,
 * and the certification type FType decides which fields stay editable and which screen
 * clickApplycer opens. A picked avatar is uploaded to Qiniu storage first, and its URL is sent
 * only when clickSava runs. A successful save posts to handler2, which moves the push tags from
 * the old brand to the new one.
 */
package com.dalrolia.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.my.AddressActivity;
import com.dalrolia.user.entity.UserInfo;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.ImageCompressUtil;
import com.dalrolia.util.InputTypeJudgeUtil;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.PhotoPickUtil;
import com.dalrolia.util.QiniuUtil;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.tag.TagManager;
import com.umeng.socialize.UMShareAPI;

import java.io.File;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户信息设置
 * 
 */
public class UserInfoActivity extends BaseActivity {

	/**
	 * Editable profile fields; they are disabled for every certified or pending type, and onResume
	 * and the fetch callback never re-enable them.
	 */
	private EditText nameTV,jobTV,companyTV;
	private TextView usernameTV,genderTV,bandTV,cerTV;
	/**
	 * Hold the server values after the fetch; clickSava overwrites them with the trimmed input
	 * before the PUT, and they are cached in preferences only when the save succeeds.
	 */
	protected String FJob,FCompany,FName;
	private SharedPreferences sp;
	private PhotoPickUtil pp;
	private ProgressDialog pd;
	private CustomProgressDialog dialogPro;
	/**
	 * Avatar URL from the server, replaced by the upload URL after a successful Qiniu upload; it
	 * is put in the save body only when non-empty.
	 */
	private String FAvatar;
	/**
	 * Brand text, split on commas into push tags by AddTagTask and DelTagTask.
	 */
	private String band;
	/**
	 * 0 shows as not set, 1 as male, 2 as female; clickSava leaves 0 out of the request body.
	 */
	private int gender;
	private Button cerButton;
	/**
	 * Certification type, read from preferences in onResume and from the server in getUserInfo; it
	 * picks the label, the field lock state and the target screen in clickApplycer.
	 */
	private int FType;
	private UserInfo userInfo;
	private ImageView ivMyHead,jiantou1;
	private String key = "";
	/**
	 * Brand text captured just before a brand-picker result replaces it; it stays null until the
	 * first such result.
	 */
	private String oldbd;
	private PushAgent mPushAgent;
	private Dialog dialog;
	/**
	 * Created on the UI thread, so handleMessage runs there after the save thread posts to it. A
	 * changed brand deletes the old tags and then adds the new ones, e.g. oldbd "A,B" and band "C"
	 * delete A and B and add C. With no brand result yet, only band's tags are added, and an
	 * unchanged brand does nothing.
	 */
	private Handler handler2 = new Handler(){
		public void handleMessage(android.os.Message msg) {
			if (oldbd != null && !oldbd.equals(band)) {
				new DelTagTask(oldbd).execute();   // 先删除之前的标签
				new AddTagTask(band).execute();
			} else if (oldbd == null) {
				new AddTagTask(band).execute();
			}
		};
	};
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_userinfo;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	 	// mRegisterCallback is a field initializer, so it is already assigned when enable receives
	 	// it here.
	 	mPushAgent = PushAgent.getInstance(this);

		mPushAgent.setNotificationPlaySound(1);
		
		// 当应用程序启动的时候执行
		mPushAgent.onAppStart();
		mPushAgent.enable(mRegisterCallback);
		
		// initView must run first because the fetch callback writes into these views. getUserInfo
		// also creates userInfo, which onResume dereferences after onCreate returns.
		initView();
		getUserInfo();
	}
	
	private void initView(){
		showBack();
		setTitleText("个人信息");
		pd = new ProgressDialog(this);
		pd.setCanceledOnTouchOutside(false);
		// Files over 1 MiB (1,048,576 bytes) are compressed to fit 720x720 first, e.g. a 3 MB
		// photo is compressed and a 500 KB one goes up as is. The progress dialog shown here is
		// closed by the upload's completion handler or by toast.
		pp = new PhotoPickUtil(this, new PhotoPickUtil.OnPhotoPickedlistener() {
			public void photoPicked(File uploadFile) {
				File file = null;
				if(uploadFile.length() > 1024*1024) {
					// 压缩
					file = ImageCompressUtil.fastCompressSize(uploadFile, 720, 720);
				} else {
					file = uploadFile;
				}
				pd.setMessage("正在上传图片,请稍后");
				if (!pd.isShowing()) {
					pd.show();
				}
				// 上传图片到服务器
				uploadPhoto(file);
			}
		});
		cerTV = (TextView)findViewById(R.id.cerTV);
		nameTV = (EditText)findViewById(R.id.nameTV);
		jobTV = (EditText)findViewById(R.id.jobTV);
		companyTV = (EditText)findViewById(R.id.companyTV);
		usernameTV = (TextView)findViewById(R.id.usernameTV);
		genderTV = (TextView)findViewById(R.id.genderTV);
		bandTV = (TextView)findViewById(R.id.bandTV);
		cerButton = (Button)findViewById(R.id.cerButton);
		ivMyHead = (ImageView)findViewById(R.id.iv_my_head);
		jiantou1 = (ImageView)findViewById(R.id.jiantou1);
		// Read before any fetch so the stored username shows at once; the same preferences also
		// supply userID, token and the cached FType.
		sp = getSharedPreferences("account", Context.MODE_PRIVATE);
		String username = sp.getString("username", "");
		usernameTV.setText(username);
		// Clicks on the company and job fields only log analytics events, and editing goes through
		// the EditText itself.
		companyTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(UserInfoActivity.this, "27");
			}
		});
		jobTV.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(UserInfoActivity.this, "28");
			}
		});

		nameTV.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any special character or emoji clears the whole name, not just the offending
				// character.
				if (InputTypeJudgeUtil.isSpecialChar(s.toString().trim())) {
					nameTV.setText("");
					Toast.makeText(UserInfoActivity.this, "姓名不允许输入特殊符号！", Toast.LENGTH_LONG).show();
				} else if (InputTypeJudgeUtil.containsEmoji(s.toString().trim())){
					nameTV.setText("");
					Toast.makeText(UserInfoActivity.this, "姓名不允许输入表情！", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A missing value defaults to "0", and a non-numeric stored value makes parseInt throw.
		// Types 5, 7 and 8 change nothing in this method.
		FType = Integer.parseInt(sp.getString("FType", "0"));
		// userInfo already exists here because getUserInfo, called from onCreate, assigns it.
		userInfo.FType = "" + FType;
		if(FType == 0) {
			cerTV.setText("普通用户");
		} else if(FType == 1) {
			companyTV.setEnabled(false);
			jobTV.setEnabled(false);
			nameTV.setEnabled(false);
			cerTV.setText("综合店认证");
		}else if(FType == 2) {
			cerTV.setText("4S店认证");
			companyTV.setEnabled(false);
			jobTV.setEnabled(false);
			nameTV.setEnabled(false);
		}else if(FType == 3) {
			companyTV.setEnabled(false);
			jobTV.setEnabled(false);
			nameTV.setEnabled(false);
			cerTV.setText("综合店认证审核中");
		}else if(FType == 4) {
			companyTV.setEnabled(false);
			jobTV.setEnabled(false);
			nameTV.setEnabled(false);
			cerTV.setText("4S店认证审核中");
		}else if(FType == 6) {
			companyTV.setEnabled(false);
			jobTV.setEnabled(false);
			nameTV.setEnabled(false);
			cerTV.setText("平行进口车商认证审核中");
		}
	}
	
	// 获取用户信息
	private void getUserInfo() {
		// Shown before the thread starts; each exit path dismisses it: success, a non-success
		// code, or an exception.
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
        dialogPro.show();
		userInfo = new UserInfo();
		new Thread(){
			@Override
			public void run() {
				try {
					String userID = sp.getString("userID", "");
					String token = sp.getString("token", "");
					// The user id is appended to the URL, and the token goes in a header named
					// "Bearer".
					HttpGet httpRequest = new HttpGet(HttpURL.URL_UREINFO_GET+userID);
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get uesr info ret = " + ret);
					JSONObject o = new JSONObject(ret);
					// A missing key in the JSON makes getString throw JSONException, which the
					// catch below turns into the failure toast.
					if (HttpRequestUtils.isSuccessCode(UserInfoActivity.this, o.getString("code").trim())) {
						JSONObject data = o.getJSONObject("data");
						String FMobile = data.getString("FMobile");
						String FGender = data.getString("FGender");
						FAvatar = data.getString("FAvatar");
						// Copied to a final local so the UI runnable can put the server's value
						// back into FType.
						final int serverType = Integer.parseInt(data.getString("FType"));
						FType = serverType;
						band = data.getString("FBrand");
						FName = data.getString("FName");
						Log.d("test", "get uesr info FName = " + FName);
						FCompany = data.getString("FCompany");
						FJob = data.getString("FJob");
						userInfo.band = band;
						userInfo.userId = userID;
						userInfo.name = FName;
						userInfo.company = FCompany;
						userInfo.job = FJob;
						userInfo.FAvatar = FAvatar;
						userInfo.FMobile = FMobile;
						userInfo.FType = "" +FType;
						
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// onResume may have re-read the older type from preferences meanwhile.
								FType = serverType;
								dialogPro.dismiss();
								// Server values are cached so onResume and other screens read the
								// current profile; FType is stored as a string.
								sp.edit().putString("FAvatar", FAvatar).commit();
								sp.edit().putString("FName", FName).commit();
								sp.edit().putString("FCompany", FCompany).commit();
								sp.edit().putString("FJob", FJob).commit();
								sp.edit().putString("FType", ""+FType).commit();
								// The server may send the literal text "null"; that and empty
								// values leave the field's current text in place.
								if (FName != null && !FName.equals("") && !FName.equals("null")) {
									nameTV.setText(FName);
								}
								if(FJob != null && !FJob.equals("") && !FJob.equals("null")) {
									jobTV.setText(FJob);
								}
								if(FCompany != null && !FCompany.equals("") && !FCompany.equals("null")) {
									companyTV.setText(FCompany);
								}
								// Pending types 3, 4 and 6 also hide the jiantou1 arrow, and type
								// 5 is labelled only here, not in onResume.
								if(FType == 0) {
									cerTV.setText("普通用户");
								} else if(FType == 1) {
									cerTV.setText("综合店认证");
									companyTV.setEnabled(false);
									jobTV.setEnabled(false);
									nameTV.setEnabled(false);
								}else if(FType == 2) {
									cerTV.setText("4S店认证");
									companyTV.setEnabled(false);
									jobTV.setEnabled(false);
									nameTV.setEnabled(false);
								}else if(FType == 3) {
									companyTV.setEnabled(false);
									jobTV.setEnabled(false);
									nameTV.setEnabled(false);
									cerTV.setText("综合店认证审核中");
									jiantou1.setVisibility(View.INVISIBLE);
								}else if(FType == 4) {
									companyTV.setEnabled(false);
									jobTV.setEnabled(false);
									nameTV.setEnabled(false);
									jiantou1.setVisibility(View.INVISIBLE);
									cerTV.setText("4S店认证审核中");
								}else if(FType == 6) {
									companyTV.setEnabled(false);
									jobTV.setEnabled(false);
									nameTV.setEnabled(false);
									jiantou1.setVisibility(View.INVISIBLE);
									cerTV.setText("平行进口车商认证审核中");
								}else if (FType == 5) {
									cerTV.setText("平行进口车商认证");
									companyTV.setEnabled(false);
									jobTV.setEnabled(false);
									nameTV.setEnabled(false);
								}
								ImageLoader.getInstance().displayImage(Utils.getUrl(FAvatar), ivMyHead, options);
								// The brand is shown and cached under "band" only when it holds a
								// real value.
								if (band != null && !band.equals("") && !band.equals("null")) {
									bandTV.setText(band);
									sp.edit().putString("band", band).commit();
								}
								
								// This runs on the UI thread, outside the try block. A non-numeric
								// FGender is treated as not set.
								try {
									gender = Integer.parseInt(FGender);
								} catch (NumberFormatException e) {
									gender = 0;
								}
								if(gender == 0) {
									genderTV.setText("未设置");
								} else if(gender == 1) {
									genderTV.setText("男");
								} else if(gender == 2) {
									genderTV.setText("女");
								}
							}
						});
					} else {
						ThreadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
					}
					
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					Log.d("test", "e.printStackTrace = " + e);
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							toast("获取个人信息失败");
							dialogPro.dismiss();
						}
					});
				}
			}
		}.start();
		
	}
	
	public void clickAddress(View v) {
		// Logs an analytics event, then opens the address screen.
		MobclickAgent.onEvent(this, "29");
		startActivity(new Intent(this,AddressActivity.class));
	}

	/** 上传头像 */
	private void uploadPhoto(File file) {
		try {
			// The object key is the current time in milliseconds plus a random 0 to 999998, e.g.
			// time t and x = 42 give "t_42.jpg"; this local key hides the field of the same name.
			Random r = new Random();
			int x = r.nextInt(999999);
			String key = new Date().getTime() + "_" + x + ".jpg";
			String SAVE_FILE_DIRECTORY = file.getPath();
			UploadManager uploadManager = new UploadManager();
			// The upload runs asynchronously. On status 200 the fixed public prefix plus the key
			// becomes FAvatar and the image view shows it, and any other status shows the failure
			// toast. Both paths dismiss pd, and an exception thrown before the upload starts goes
			// through toast, which also dismisses pd.
			uploadManager.put(SAVE_FILE_DIRECTORY, key, QiniuUtil.getToken(),new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject response) {
					if (info.statusCode == 200) {
						final String url = "http://img.app-images.example/" + key;
	                    Log.d("test", "avatar = " + url);
	                    ImageLoader.getInstance().displayImage(Utils.getUrl(url), ivMyHead);
	                    FAvatar = url;
	                    pd.dismiss();
	                    ToastUtils.show(UserInfoActivity.this, "上传成功");
					} else {
						pd.dismiss();
						ToastUtils.show(UserInfoActivity.this, "上传失败");
					}
				}
			}, null);
		} catch (Exception e1) {
			MyLog.e("test", e1.getMessage());
			toast("上传失败");
		}
	}
	
	public void clickApplycer(View v) {
		// Type 0 picks a certification kind, 1/3 and 2/4 open the shop and company forms, 5/6
		// import-car, 7/8 resources-shop, and any other value does nothing; userInfo travels as an
		// extra.
		if(FType == 0) {
			Intent i = new Intent(this,SelectApplyCerActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}else if(FType == 1 || FType == 3) {
			Intent i = new Intent(this,ApplyCerActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}else if(FType == 2 || FType == 4) {  // 跳转到公司认证
			Intent i = new Intent(this,ApplyCerCompanyActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}else if (FType == 5 || FType == 6) {  // 跳转到平行进口车认证
			Intent i = new Intent(this, ImportCarCertificationActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}else if (FType == 7 || FType == 8) {
			Intent i = new Intent(this, ResourcesShopCertificationActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}
	}
	
	public void selectCarModel(View v) {
		// The current brands are passed so the picker can show them; the result is matched on
		// resultCode 100 in onActivityResult.
		String bands = bandTV.getText().toString().trim();
		MobclickAgent.onEvent(this, "31");
		Intent i = new Intent();
		i.putExtra("unlimited", false);
		i.putExtra("management", true);
		i.putExtra("band", bands);
		i.setClass(this, SelectAttentionCarBandAcitivity.class);
		startActivityForResult(i, 100);
	}
	
	public void clickAvatar(View v) {
		if (Build.VERSION.SDK_INT>22){
			pp.doPickPhotoAction(false, 720, 720);
		}else {
			pp.doPickPhotoAction(false, 720, 720);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes to UMShareAPI first, then one branch here chosen by resultCode, not
		// requestCode: 100 is the brand picker, 101 the gender picker, and anything else goes to
		// the photo picker.
		UMShareAPI.get( this ).onActivityResult(requestCode, resultCode, data);
		if(resultCode == 100) {
			// The displayed brand is saved in oldbd before it is overwritten so a later save can
			// remove its tags; the new brand reaches the server only through clickSava.
			oldbd = bandTV.getText().toString().trim();
			String band = data.getStringExtra("band");
			bandTV.setText(band);
		}else if (resultCode == 101) {
			// A result without a "gender" extra falls back to 0, shown as not set.
			gender = data.getIntExtra("gender", 0);
			if(gender == 0) {
				genderTV.setText("未设置");
			} else if(gender == 1) {
				genderTV.setText("男");
			} else if(gender == 2) {
				genderTV.setText("女");
			}
		}else {
			pp.pickResult(requestCode, resultCode, data);
		}
	}
	
	public void selectGender(View v) {
		Intent i = new Intent();
		i.setClass(this, SelectGenderActivity.class);
		startActivityForResult(i, 101);
	}
	
	public void clickSava(View v){
		JSONObject obj = new JSONObject();
		try {
			// The brand is always sent, even when empty. Gender, avatar, company, job and name are
			// added only when set, so blank fields stay out of the body.
			band = bandTV.getText().toString().trim();
			obj.put("FBrand", band);
			if (gender != 0) {
				obj.put("FGender", gender + "");
			}
			if (FAvatar != null && !FAvatar.equals("")) {
				obj.put("FAvatar", FAvatar);
			}
			FCompany = companyTV.getText().toString().trim();
			if (FCompany != null && !FCompany.equals("")) {
				obj.put("FCompany", FCompany);
			}

			FJob = jobTV.getText().toString().trim();
			if (FJob != null && !FJob.equals("")) {
				obj.put("FJob", FJob);
			}
			FName = nameTV.getText().toString().trim();
			// A one-character name is rejected with no request, e.g. "王" fails and "王五" is sent;
			// an empty name passes and is left out.
			if (FName  != null && !FName.equals("") && FName.length() == 1) {
				toast("名字格式不正确");
			} else {
				if (FName != null && !FName.equals("")) {
					obj.put("FName", FName);
				}
				updateUserInfo(obj);
			}
			
		} catch (JSONException e) {
			MyLog.e("test", e.getMessage());
		}
	}
	
	/**
	 * The argument is the message text. The work is posted to the UI thread, so worker threads can
	 * call this, and it also closes pd if it is showing.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if(pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(UserInfoActivity.this, id, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	private void updateUserInfo(final JSONObject obj){
		pd.setMessage("保存中...");
		// pd stays up until the success runnable, toast or the catch block dismisses it.
		pd.show();
		new Thread(){
			@Override
			public void run() {
				try {
					String userID = getSharedPreferences("account", Context.MODE_PRIVATE).getString("userID", "");
					HttpPut httpRequest = new HttpPut(HttpURL.URL_UREINFO_MODIFY+userID);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					// The JSON body is sent as a UTF-8 string entity with the same "Bearer" token
					// header as the fetch.
					httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
					Log.d("test", "update user info = " + obj.toString());
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "update user info ret = " + ret);
					JSONObject o = new JSONObject(ret);
					String code = o.getString("code");
					// Only code "100" counts as success here, unlike the fetch, which uses
					// isSuccessCode. Any other code closes the progress dialog and shows the
					// save-failure message.
					if(code.equals("100")) {
						// Queues the tag update on the UI thread before the cache writes below.
						handler2.sendEmptyMessage(0);
						userInfo.name = FName;
						userInfo.company = FCompany;
						userInfo.job = FJob;
						// The cache is updated only after a successful save; FType and the brand
						// are not written here.
						sp.edit().putString("FAvatar", FAvatar).commit();
						sp.edit().putString("FName", FName).commit();
						sp.edit().putString("FCompany", FCompany).commit();
						sp.edit().putString("FJob", FJob).commit();
						
						ThreadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								pd.dismiss();
								// The activity finishes only after the success dialog is
								// dismissed.
								showDialogMsg("修改个人信息成功", new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
									}
								});
							}
						});
					} else {
						toast("保存个人信息失败");
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							toast("保存个人信息失败");
							pd.dismiss();
						}
					});
				}
			}
		}.start();
	}
	
	//s是添加tag
	class AddTagTask extends AsyncTask<Void, Void, String> {
		String tagString;
		String[] tags;
		
		public AddTagTask(String tag){
			tagString = tag;
			// band comes from clickSava's trimmed text, so split gets a string; e.g. "A,B" gives
			// tags A and B.
			tags = tagString.split(",");
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String s;
			try {
				// The tag call runs off the UI thread; the result text or "Fail" is returned, but
				// onPostExecute ignores it.
				TagManager.Result result  =mPushAgent.getTagManager().add(tags);
				s = result.toString();
			} 
			catch (Exception e) {
				MyLog.e("test", e.getMessage());
				s="Fail";
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
		}
		
	}
	
	//s是删除tag
	class DelTagTask extends AsyncTask<Void, Void, String> {
		
		String tagString;
		String[] tags;
		
		public DelTagTask(String tag){
			tagString = tag;
			// oldbd is checked for null before this task is created, so split gets a string here.
			tags = tagString.split(",");
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String s;
			try {
				// Removes each old brand tag; failures only log and return "Fail".
				TagManager.Result result = mPushAgent.getTagManager().delete(tags);
				s = result.toString();
				
			} catch (Exception e) {
				MyLog.e("test", e.getMessage());
				s="Fail";
			}
			return s;
		}
		
		@Override
		protected void onPostExecute(String result) {
		}

	}
	
	/**
	 * Bound to the thread that builds the activity, so posts from the push registration callback
	 * run on the UI thread.
	 */
	public Handler handler = new Handler();
	
	/**
	 * Push registration may report back from another thread, so the status log is posted through
	 * handler.
	 */
	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
		
		@Override
		public void onRegistered(String registrationId) {
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					updateStatus();
				}
			});
		}
	};
	
	private void updateStatus() {
		// Only logs whether push is enabled and registered; no state changes.
		String info = String.format("enabled:%s  isRegistered:%s", 
				mPushAgent.isEnabled(), mPushAgent.isRegistered());
		Log.i("umeng", "updateStatus:" + info);
		Log.i("umeng", "=============================");
	}
}
