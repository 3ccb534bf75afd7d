/*
 * Collects a store-certification application (name, mobile, company, job, address, agent brand and
 * two photos) and posts it to the server as JSON. In onCreate the form is filled in one of two
 * ways: from the intent's UserInfo plus a locally cached draft when userInfo.FType is 0, or
 * otherwise from the server through getUserInfo. A picked photo is compressed if large and
 * uploaded, and the returned URL goes to the slot chosen by the tag that clickIV recorded. Edits
 * flow into companyAttestation through MyTextWatcher and the picker results, and onDestroy writes
 * that draft back to preferences. A successful submit triggers handler2 to re-tag the push agent
 * with the chosen brand.
 */
package com.dalrolia.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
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
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.user.entity.CompanyCertificate;
import com.dalrolia.user.entity.UserInfo;
import com.dalrolia.util.CommonUtil;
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
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.tag.TagManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ApplyCerCompanyActivity extends BaseActivity {

	/**
	 * Filled from the server response in getUserInfo; FJob is also overwritten by the job picker
	 * result, and FMobile may fall back to the stored username.
	 */
	protected String FCompany;
	protected String FMobile;
	protected String FAddr;
	protected String FUserID;
	protected String FJob;
	protected String FTrueName;
	protected String FBusinessPhoto;
	protected String FPersonCardPhoto;
	protected String FIdentity;
	protected String FBank;
	protected String FBankCompanyName;
	protected String FBankAccount;
	/**
	 * Parsed from the "account" preferences in onCreate (default "0") and never changed afterwards
	 * in memory. A value of 2 or 4 locks the form and the pickers; 2, 3 or 4 make a tapped image
	 * open the gallery instead of the photo picker.
	 */
	protected int FType;
	protected String FBrand;

	// 上传图片的url
	private String FBusinessLicenePic = "";
	/**
	 * Holds a URL uploaded during this session; empty means none. clickCommit then falls back to
	 * the draft's cached URL.
	 */
	private String FPersonCardPic = "";
	private ProgressDialog pd;
	private PhotoPickUtil pp;
	private EditText nameET, cellphoneET, companyET, addressET;
	private TextView jobET,bandTV;
	private String key = "";
	private UserInfo userInfo;
	private ArrayList<String> list = new ArrayList<String>();
	/**
	 * Set by clickIV from the tapped view's tag and read only when an upload completes: 2 routes
	 * the URL to the store photo (iv2), 3 to the business licence (iv3). Tapping another image
	 * before an upload finishes changes where that upload lands.
	 */
	int tag = 0;
	private ImageView iv2, iv3;
	private Button btn_commit;
	private SharedPreferences sp;
	/**
	 * Comma-separated brand string. The tag tasks split it on commas, so "A,B" becomes two push
	 * tags.
	 */
	String band = "";
	/**
	 * In-memory draft of the form, loaded from the "companyAttestation" preferences in onCreate
	 * and saved back in onDestroy.
	 */
	private CompanyCertificate companyAttestation;
	private TextView tv_reminder;
	private CustomProgressDialog dialogPro;
	@Override
	public int getLayoutId() {
		return R.layout.activity_applycer_company;
	}

	/**
	 * Runs on the main thread after a successful submit. It compares the brand stored under "band"
	 * in the account preferences with the submitted band. When they differ, the old value's tags
	 * are deleted and the new ones added; each task runs on its own.
	 */
	private Handler handler2 = new Handler() {
		public void handleMessage(Message msg) {
			String oldbd = sp.getString("band", "");
			if (oldbd != null && !oldbd.equals(band)) {
				new DelTagTask(oldbd).execute();
				new AddTagTask(band).execute();
			} else if (oldbd == null) {
				new AddTagTask(band).execute();
			}
		}
	};
	private PushAgent mPushAgent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The push agent is enabled before any view work; mRegisterCallback is a field
		// initializer, so it already exists when onCreate runs.
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setNotificationPlaySound(1);
		mPushAgent.onAppStart();
		mPushAgent.enable(mRegisterCallback);
		showBack();
		setTitleText("4S店申请验证");
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交认证信息...");
		pd.setCancelable(false);
		// The "account" preferences supply the token, username, FType and previous band used
		// across this class.
		sp = getSharedPreferences("account", MODE_PRIVATE);
		userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
		// Integer.parseInt throws if the stored FType is not a plain integer, which would abort
		// onCreate.
		FType = Integer.parseInt(sp.getString("FType", "0"));
		nameET = (EditText) findViewById(R.id.nameET);
		cellphoneET = (EditText) findViewById(R.id.cellphoneET);
		companyET = (EditText) findViewById(R.id.companyET);
		jobET = (TextView) findViewById(R.id.jobET);
		addressET = (EditText) findViewById(R.id.addressET);
		bandTV = (TextView) findViewById(R.id.tv_band);
		tv_reminder=(TextView) findViewById(R.id.tv_reminder);
		
		companyAttestation = new CompanyCertificate();
		SharedPreferences preferences = getSharedPreferences(
				"companyAttestation", MODE_PRIVATE);
		String phone = preferences.getString("phone", "");
		// The cached draft is wiped when there is no UserInfo or the cached phone differs from
		// userInfo.FMobile, so a draft saved under another mobile number is not loaded. After the
		// clear, every getString below returns "".
		if(userInfo == null || !phone.equals(userInfo.FMobile)){
			preferences.edit().clear().commit();
		}
		companyAttestation.setName(preferences.getString("name", ""));
		companyAttestation.setID(preferences.getString("ID", ""));
		companyAttestation.setPhone(preferences.getString("phone", ""));
		companyAttestation.setConpanyName(preferences
				.getString("conpanyName", ""));
		companyAttestation.setJobName(preferences.getString("jobName", ""));
		companyAttestation.setCallPhone(preferences
				.getString("callPhone", ""));
		companyAttestation.setCallPhoneArea(preferences.getString(
				"callPhoneArea", ""));
		companyAttestation.setAddress(preferences
				.getString("address", ""));
		companyAttestation.setOpeningBank(preferences.getString("openingBank",
				""));
		companyAttestation.setBand(preferences.getString("band", ""));
		companyAttestation.setPublicAccount(preferences.getString(
				"publicAccount", ""));
		companyAttestation.setAccountName(preferences.getString("accountName",
				""));
		companyAttestation.setFBusinessLicenePic(preferences.getString(
				"FBusinessLicenePic", ""));
		companyAttestation.setFPersonCardPic(preferences.getString(
				"FPersonCardPic", ""));

		// Only these four fields get watchers; jobET and bandTV are filled from picker results
		// instead.
		nameET.addTextChangedListener(new MyTextWatcher(R.id.nameET));
		cellphoneET.addTextChangedListener(new MyTextWatcher(R.id.cellphoneET));
		companyET.addTextChangedListener(new MyTextWatcher(R.id.companyET));
		addressET.addTextChangedListener(new MyTextWatcher(R.id.addressET));
		
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);

		btn_commit = (Button) findViewById(R.id.btn_commit);

		pp = new PhotoPickUtil(this, new PhotoPickUtil.OnPhotoPickedlistener() {

			@Override
			public void photoPicked(File file) {
				if (file != null) {
					// 超过1MB的图片先压缩再上传
					File newFile;
					// Files over 1 MB (1024 * 1024 = 1048576 bytes) go through fastCompressSize
					// with 720 and 720 before upload. The progress dialog opened here is closed by
					// the upload's completion handler.
					if (file.length() > 1024 * 1024) {
						newFile = ImageCompressUtil.fastCompressSize(file, 720,
								720);
					} else {
						newFile = file;
					}
					pd.setMessage("正在上传图片,请稍后");
					if (!pd.isShowing())
						pd.show();
					uploadPhoto(newFile);
				}
			}
		});

		// In this branch UserInfo values take priority over the draft, and the literal string
		// "null" counts as missing. For example, userInfo.name "null" with a draft name "Wang"
		// shows "Wang".
		if (userInfo != null && userInfo.FType != null
				&& Integer.parseInt(userInfo.FType) == 0) {
			if (userInfo.name != null && !userInfo.name.equals("")
					&& !userInfo.name.equals("null")) {
				nameET.setText(userInfo.name);
			} else if (!TextUtils.isEmpty(companyAttestation.getName())) {
				nameET.setText(companyAttestation.getName());
			}

			if (userInfo.company != null && !userInfo.company.equals("")
					&& !userInfo.company.equals("null")) {
				companyET.setText(userInfo.company);
			} else if (!TextUtils.isEmpty(companyAttestation.getConpanyName())) {
				companyET.setText(companyAttestation.getConpanyName());
			}
			if (userInfo.job != null && !userInfo.job.equals("")
					&& !userInfo.job.equals("null")) {
				jobET.setText(userInfo.job);
			} else if (!TextUtils.isEmpty(companyAttestation.getJobName())) {
				jobET.setText(companyAttestation.getJobName());
			}
			// Unlike the fields above, the mobile check does not treat the string "null" as
			// missing.
			if (userInfo.FMobile != null && !userInfo.FMobile.equals("")) {
				cellphoneET.setText(userInfo.FMobile);
			} else if (!TextUtils.isEmpty(companyAttestation.getPhone())) {
				cellphoneET.setText(companyAttestation.getPhone());
			}
			if (!TextUtils.isEmpty(companyAttestation.getAddress())) {
				addressET.setText(companyAttestation.getAddress());
			}
			if (!TextUtils.isEmpty(companyAttestation.getBand())) {
				bandTV.setText(companyAttestation.getBand());
			}
			if (!TextUtils.isEmpty(companyAttestation.getFBusinessLicenePic())) {
				ImageLoader.getInstance().displayImage(
						Utils.getUrl(companyAttestation.getFBusinessLicenePic()),
						iv3);
			}
			if (!TextUtils.isEmpty(companyAttestation.getFPersonCardPic())) {
				ImageLoader.getInstance().displayImage(
						Utils.getUrl(companyAttestation.getFPersonCardPic()),
						iv2);
			}
			tv_reminder.setVisibility(View.VISIBLE);
		} else {
			tv_reminder.setVisibility(View.GONE);
			// In every other case the saved application is loaded from the server instead of from
			// the draft.
			getUserInfo();
		}
	}

	/**
	 * Fetches the existing application on a background thread, sending the stored token in a
	 * "Bearer" header. data.getString throws when any key is absent, so one missing field sends
	 * the whole load to the catch block. That block shows a failure toast and dismisses the
	 * loading dialog; a non-success code just dismisses the dialog.
	 */
	private void getUserInfo() {
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
        dialogPro.show();
		new Thread() {
			public void run() {
				try {
					String token = sp.getString("token", "");
					HttpGet httpRequest = new HttpGet(HttpURL.URL_UREINFO_CER_COMPANY_GET);
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get uesr info ret = " + ret);
					JSONObject o = new JSONObject(ret); 
					if(HttpRequestUtils.isSuccessCode(ApplyCerCompanyActivity.this, o.getString("code").trim())) {
						JSONObject data = o.getJSONObject("data");
						FCompany = data.getString("FCompany");
						FMobile = data.getString("FMobile");
						FJob = data.getString("FJob");
						FTrueName = data.getString("FTrueName");
						FAddr = data.getString("FAddr");
						FBrand = data.getString("FBrand");
						FBusinessPhoto = data.getString("FBusinessPhoto");
						// The store photo is read from "FStorePhotos", the same key clickCommit
						// sends it under.
						FPersonCardPhoto = data.getString("FStorePhotos");
					 
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								 dialogPro.dismiss();
								// For FType 2 or 4 the fields are disabled and commit is hidden,
								// leaving the form read-only.
								if (FType == 2 || FType == 4 ) {
									nameET.setEnabled(false);
									cellphoneET.setEnabled(false);
									jobET.setEnabled(false);
									companyET.setEnabled(false);
									addressET.setEnabled(false);
									btn_commit.setVisibility(View.GONE);
								} 
								if (FTrueName != null
										&& !FTrueName.equals("null")) {
									nameET.setText(FTrueName);
								}
								// A missing mobile falls back to the account username, and that
								// value is always written to the field.
								if(FMobile==null||FMobile.equals("null")){
									String username = sp.getString("username", "");
									FMobile=username;
								}
									cellphoneET.setText(FMobile);
								if (FCompany != null && !FCompany.equals("null")) {
									companyET.setText(FCompany);
								}
								if (FJob != null && !FJob.equals("null")) {
									jobET.setText(FJob);
								}
								if (FBrand != null && !FBrand.equals("null")) {
									bandTV.setText(FBrand);
								}
								if (FAddr != null && !FAddr.equals("null")) {
									addressET.setText(FAddr);
								}
								ImageLoader.getInstance().displayImage(
										Utils.getUrl(FPersonCardPhoto), iv2);
								ImageLoader.getInstance().displayImage(
										Utils.getUrl(FBusinessPhoto), iv3);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								 dialogPro.dismiss();
							}
						});
					}
				}catch(Exception e) {
					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toast("获取4S店认证信息失败");
							dialogPro.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Builds a unique object key from the current milliseconds and a random number from 0 to
	 * 999998; for example, time 1234567 and index 42 give "1234567_42.jpg". The upload runs
	 * asynchronously with a token from QiniuUtil.getToken. Exceptions raised while starting it
	 * land in the catch block, whose toast call also dismisses the progress dialog.
	 */
	public void uploadPhoto(File file) {
		try {
			Random rand = new Random();
			int index = rand.nextInt(999999);
			long time = new Date().getTime();
			String key = time + "_" + index + ".jpg";
			String SAVE_FILE_DIRECTORY = file.getPath();
			UploadManager uploadManager = new UploadManager();

			// The upload is asynchronous. The progress dialog opened in photoPicked is closed inside
			// the completion handler, or below when the upload can't start.
			uploadManager.put(SAVE_FILE_DIRECTORY, key, QiniuUtil.getToken(),
					new UpCompletionHandler() {

						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							// Only status 200 counts as success; the public URL is a fixed host
							// prefix plus the key. If tag is neither 2 nor 3, the URL is not
							// stored, but the dialog still closes and success is still shown.
							if (info.statusCode == 200) {
								String url = "http://img.shop.example/"
										+ key;
								if (tag == 2) {
									FPersonCardPic = url;
									ImageLoader.getInstance().displayImage(
											Utils.getUrl(url), iv2);
									companyAttestation.setFPersonCardPic(url);
								} else if (tag == 3) {
									FBusinessLicenePic = url;
									ImageLoader.getInstance().displayImage(
											Utils.getUrl(url), iv3);
									companyAttestation
											.setFBusinessLicenePic(url);
								}

								Log.e("qiniu return url", url);
								pd.dismiss();
								ToastUtils.show(ApplyCerCompanyActivity.this,
										"上传成功");
							} else {
								pd.dismiss();
								ToastUtils.show(ApplyCerCompanyActivity.this,
										"上传失败");
							}
						}
					}, null);

		} catch (Exception e1) {
			MyLog.e("test", e1.getMessage());
			toast("上传失败");
		}
	}

	/**
	 * Validates fields in order and stops at the first failure with a toast. A one-character name
	 * is rejected, so "Li" passes but "L" does not. Each photo is accepted from either this
	 * session's upload or the draft's cached URL. Only when everything passes does the POST run on
	 * a new thread.
	 */
	public void clickCommit(View v) {
		final String name = nameET.getText().toString().trim();
		final String cellphone = cellphoneET.getText().toString().trim();
		final String company = companyET.getText().toString().trim();
		final String job = jobET.getText().toString().trim();
		band = bandTV.getText().toString().trim();
		final String address = addressET.getText().toString().trim();
		if (name.equals("")) {
			toast("名字不能为空");
		} else if(name.length()==1){
			toast("名字格式不正确");
		}else if (cellphone.equals("")) {
			toast("手机号不能为空");
		} else if(!CommonUtil.checkPhoneNum(cellphone)) {
			toast("手机号输入有误");
		} else if (company.equals("")) {
			toast("所属公司不能为空");
		} else if (job.equals("")) {
			toast("职位名称不能为空");
		} else if (address.equals("")) {
			toast("公司地址不能为空");
		} else if (band.equals("")) {
			toast("请选择代理品牌");
		}else if (FBusinessLicenePic.equals("") && 
				TextUtils.isEmpty(companyAttestation.getFBusinessLicenePic())) {
			toast("请上传公司营业执照");
		} else if (FPersonCardPic.equals("")
				&& TextUtils.isEmpty(companyAttestation.getFPersonCardPic())) {
			toast("请上传店面正面照片");
		} else {
			pd.setMessage("正在提交认证信息...");
			pd.show();
			new Thread() {
				public void run() {
					try {
						HttpPost httpRequest = new HttpPost(HttpURL.URL_UREINFO_CER_COMPANY);
						JSONObject obj = new JSONObject();
						obj.put("FCompany", company);
						obj.put("FMobile", cellphone);
						obj.put("FJob", job);
						obj.put("FTrueName", name);
						// A URL uploaded this session takes priority over the draft's URL; if both
						// are empty the key is left out of the JSON.
						if(!TextUtils.isEmpty(FBusinessLicenePic)){
							obj.put("FBusinessPhoto", FBusinessLicenePic);
						}else if(!TextUtils.isEmpty(companyAttestation.getFBusinessLicenePic())) {
							obj.put("FBusinessPhoto", companyAttestation.getFBusinessLicenePic());
						}
						if(!TextUtils.isEmpty(FPersonCardPic)){
							obj.put("FStorePhotos", FPersonCardPic);
						}else if(!TextUtils.isEmpty(companyAttestation.getFPersonCardPic())) {
							obj.put("FStorePhotos", companyAttestation.getFPersonCardPic());
						}
						obj.put("FAddr", address);
						obj.put("FBrand", band);
						httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
						Log.d("test", "cer persion param = " + obj.toString());
						HttpClient client = new DefaultHttpClient();
						String token = sp.getString("token", "");
						httpRequest.addHeader("Bearer", token);
						// 设置自定义的超时时间
						HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
						HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
						HttpResponse httpResponse = client.execute(httpRequest);
						String result = EntityUtils.toString(httpResponse.getEntity());
						Log.d("test", "cer persion result = " + result);
						JSONObject o = new JSONObject(result); 
						// On a success code handler2 updates push tags and "4" is stored as FType
						// in preferences; the in-memory FType field keeps its old value.
						// Dismissing the confirmation dialog sets result code 3003 and finishes
						// the activity.
						if(HttpRequestUtils.isSuccessCode(ApplyCerCompanyActivity.this, o.getString("code").trim())) {
							handler2.sendEmptyMessage(0);
							sp.edit().putString("FType", "4").commit();
							ThreadUtils.runOnUiThread(new Runnable() {
		
								@Override
								public void run() {
									pd.dismiss();
									showDialogMsg("验证信息已提交,正在审核！",
											new DialogInterface.OnDismissListener() {
		
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													setResult(3003);
													finish();
												}
											});
								}
							});
						} else {
							// Shows the server's "msg"; toast also dismisses the progress dialog,
							// so no failure path leaves it open.
							toast(o.getString("msg"));
						}
					}catch(Exception e) {
						MyLog.e("test", e.getMessage());
						toast("认证申请提交失败,请稍后再试");
					}
				}
			}.start();
		}
	}

	/**
	 * Ignored while the form is locked (FType 2 or 4). Otherwise it starts the brand picker with
	 * request code 100, passing the current brand text under "band".
	 */
	public void clickBand(View v) {
		if (FType == 2 || FType == 4) {
			return;
		}
		String bands = bandTV.getText().toString().trim();
		Intent i = new Intent();
		i.putExtra("unlimited", false);
		i.putExtra("management", true);
		i.putExtra("attestation", true);
		i.putExtra("band", bands);
		i.setClass(this, SelectAttentionCarBandAcitivity.class);
		startActivityForResult(i, 100);
	}

	/**
	 * Ignored while locked; otherwise it starts the job picker with request code 101, whose result
	 * arrives with result code 105.
	 */
	public void clickJob(View v) {
		if (FType == 2 || FType == 4) {
			return;
		}
		Intent i=new Intent();
		i.setClass(this, SelectJob.class);
		startActivityForResult(i, 101);
	}

	/**
	 * Routes each edit into the matching draft field by view id. Only the four watchers registered
	 * in onCreate exist here, so the remaining cases are not reached from this class.
	 */
	class MyTextWatcher implements TextWatcher {
		int id;

		public MyTextWatcher(int id) {
			this.id = id;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			switch (id) {
			case R.id.nameET:
				// Calling setText("") fires this watcher again with the empty text, and the draft
				// then takes that value through the else branch or keeps its previous value.
				if (InputTypeJudgeUtil.isSpecialChar(s.toString().trim())) {
					nameET.setText("");
					Toast.makeText(ApplyCerCompanyActivity.this, "姓名不允许输入特殊符号！",
							Toast.LENGTH_LONG).show();
				} else if (InputTypeJudgeUtil.containsEmoji(s.toString().trim())) {
					nameET.setText("");
					Toast.makeText(ApplyCerCompanyActivity.this, "姓名不允许输入表情！",
							Toast.LENGTH_LONG).show();
				} else {
					companyAttestation.setName(s.toString().trim());
				}
				break;
			case R.id.cellphoneET:
				companyAttestation.setPhone(s.toString().trim());
				break;
			case R.id.companyET:
				companyAttestation.setConpanyName(s.toString().trim());
				break;
			case R.id.jobET:
				companyAttestation.setJobName(s.toString().trim());
				break;
			case R.id.addressET:
				companyAttestation.setAddress(s.toString().trim());
				break;
			case R.id.idET:
				companyAttestation.setID(s.toString().trim());
				break;
			case R.id.phoneET_area:
				companyAttestation.setCallPhoneArea(s.toString().trim());
				break;
			case R.id.phoneET_phone:
				companyAttestation.setCallPhone(s.toString().trim());
				break;
			case R.id.kaihuET:
				companyAttestation.setOpeningBank(s.toString().trim());
				break;
			case R.id.accountET:
				companyAttestation.setPublicAccount(s.toString().trim());
				break;
			case R.id.accountNameET:
				companyAttestation.setAccountName(s.toString().trim());
				break;

			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Dispatches on resultCode rather than requestCode. Result 100 carries a brand and 105 a job;
	 * any other result, including a cancel, is passed to the photo picker with its request code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 100) {
			band = data.getStringExtra("band");
			bandTV.setText(band);
			companyAttestation.setBand(band);
		} else if (resultCode == 105) {
			FJob = data.getStringExtra("job");
			jobET.setText(FJob);
			companyAttestation.setJobName(FJob);
		} else {
			pp.pickResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The view's tag must parse as an integer and picks the image slot. In viewing mode (FType 2,
	 * 3 or 4), tags 2 and 3 show the server-loaded photo in the gallery, and 0 or 1 pass the list
	 * field. Otherwise both API-level branches start the same picker call.
	 */
	public void clickIV(View v) {
		tag = Integer.parseInt(v.getTag().toString());
		if (FType == 4 || FType == 2 || FType == 3) {
			// 查看大图
			Intent i = new Intent(this, GalleryActivity2.class);
			if (tag == 0 || tag == 1) {
				i.putExtra("list", list);
			} else if (tag == 2) {
				ArrayList<String> list2 = new ArrayList<String>();
				list2.add(FPersonCardPhoto);
				i.putExtra("list", list2);
			} else if (tag == 3) {
				ArrayList<String> list2 = new ArrayList<String>();
				list2.add(FBusinessPhoto);
				i.putExtra("list", list2);
			}
			startActivity(i);
		} else {
			if (Build.VERSION.SDK_INT > 22) {
				pp.doPickPhotoAction(false, 720, 720);
			} else {
				pp.doPickPhotoAction(false, 720, 720);
			}
		}
	}

	/**
	 * Posts to the UI thread, so background threads may call it. It dismisses the progress dialog
	 * before showing the text, which is how every error path closes the dialog.
	 */
	private void toast(final String resId) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ApplyCerCompanyActivity.this, resId,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Splits the brand string on commas and adds each part as a push tag on a background thread.
	 * The result text, or "Fail" on an exception, is discarded because onPostExecute does nothing.
	 */
	class AddTagTask extends AsyncTask<Void, Void, String> {
		String tagString;
		String[] tags;

		public AddTagTask(String tag) {
			tagString = tag;
			tags = tagString.split(",");
		}

		@Override
		protected String doInBackground(Void... params) {
			String s = "";
			try {
				TagManager.Result result = mPushAgent
						.getTagManager().add(tags);
				s = result.toString();
			} catch (Exception e) {
				MyLog.e("test", e.getMessage());
				s = "Fail";
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Mirror of AddTagTask that deletes the split tags instead of adding them; its result is
	 * discarded the same way.
	 */
	class DelTagTask extends AsyncTask<Void, Void, String> {
		String tagString;
		String[] tags;

		public DelTagTask(String tag) {
			tagString = tag;
			tags = tagString.split(",");
		}

		@Override
		protected String doInBackground(Void... params) {
			String s = "";
			try {
				TagManager.Result result = mPushAgent
						.getTagManager().delete(tags);
				s = result.toString();
			} catch (Exception e) {
				MyLog.e("test", e.getMessage());
				s = "Fail";
			}
			return s;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Created during construction, so it is bound to the thread that builds the activity; the
	 * registration callback posts its status log through it.
	 */
	public Handler handler = new Handler();
	/**
	 * Logs whether the push agent is enabled and registered once registration reports an id; it
	 * changes no state.
	 */
	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {

		@Override
		public void onRegistered(String registrationId) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					Log.i("umeng",
							"updateStatus:"
									+ String.format("enabled:%s  isRegistered:%s",
											mPushAgent.isEnabled(),
											mPushAgent.isRegistered()));
				}
			});
		}
	};

	/**
	 * Saves eight draft fields for the next onCreate; ID, call phone and bank fields are read in
	 * onCreate but not written back here. commit writes synchronously, so the draft is on disk
	 * before the method returns.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences preferences = getSharedPreferences(
				"companyAttestation", MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("name", companyAttestation.getName());
		edit.putString("phone", companyAttestation.getPhone());
		edit.putString("conpanyName", companyAttestation.getConpanyName());
		edit.putString("jobName", companyAttestation.getJobName());
		edit.putString("address", companyAttestation.getAddress());
		edit.putString("band", companyAttestation.getBand());
		edit.putString("FBusinessLicenePic",
				companyAttestation.getFBusinessLicenePic());
		edit.putString("FPersonCardPic", companyAttestation.getFPersonCardPic());

		edit.commit();
	}
}
