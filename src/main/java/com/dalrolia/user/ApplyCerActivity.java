/*
 * Drives a form for applying for combined-store verification: it collects name, phone, company,
 * job, agent brand, city and four photos (both identity card sides, a personal card and a business
 * licence), uploads each photo through the Qiniu upload manager, then posts the whole form as JSON
 * to the server with the stored token. Form input is mirrored into a PersonalCertificate draft
 * that onDestroy writes to the personalAttestation preferences and onCreate reads back when the
 * same phone number returns. When the launching user info is missing or its FType is not 0,
 * onCreate loads the saved application from the server instead, and an FType of 1, 2 or 3 blocks
 * edits and turns photo taps into a gallery view. Job, brand and city pickers report back through
 * onActivityResult, keyed by result code, and a successful submission updates Umeng push tags from
 * the chosen brand.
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
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.user.entity.PersonalCertificate;
import com.dalrolia.user.entity.UserInfo;
import com.dalrolia.util.AssetsDatabaseManager;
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
import org.json.JSONArray;
import org.json.JSONObject;

public class ApplyCerActivity extends BaseActivity {
	private TextView bandTV;
	private PhotoPickUtil pp;

	private EditText nameET, cellphoneET, companyET;
	private TextView jobET, tv_city;
	private Button btn_commit;
	private ImageView iv0, iv1, iv2, iv3;

	/**
	 * Photo URLs set by upload callbacks in this session; clickCommit treats a slot as filled when
	 * either this field or the matching draft value is non-empty, and the draft value wins when
	 * both are set.
	 */
	private String FIdentityForwardPic = "", FIdentityReversePic = "",
			FBusinessLicenePic = "", FPersonCardPic = "";
	private String key = "";
	protected String FUserID;
	protected String FTrueName;
	protected String FMobile;
	protected String FCompany;
	protected String FJob;
	protected String FCity;
	/**
	 * Identity photo URLs from the server response, in array order; entries 0 and 1 are shown as
	 * front and back, and the whole list goes to the gallery for tags 0 and 1.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	protected String FBrand;
	protected String FBusinessPhoto;
	protected String FPersonCardPhoto;
	private SharedPreferences sp;
	/**
	 * City id from the last city pick; clickCommit sends it only when the draft has no city id.
	 */
	private String cityId;
	private CustomProgressDialog dialogPro;
	/**
	 * Verification state read from the account preferences, default 0; values 1 to 3 block some or
	 * all edits, as each click handler checks, and a successful submission stores 3.
	 */
	protected int FType;
	/**
	 * Shared blocking dialog for uploads and submission; it cannot be cancelled and is closed by
	 * the upload callback, the submit success path or toast().
	 */
	private ProgressDialog pd;
	/**
	 * Draft of the form, kept in step with typing, picks and uploads; it is what onDestroy
	 * persists.
	 */
	private PersonalCertificate pAttestation;
	private UserInfo userInfo;

	@Override
	public int getLayoutId() {
		return R.layout.activity_applycer;
	}

	/**
	 * Order matters: push setup and views come first, then the draft is restored, then the form is
	 * filled either from the launching user info with draft fallbacks or from the server.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPushAgent = PushAgent.getInstance(this);
		mPushAgent.setNotificationPlaySound(1);
		mPushAgent.onAppStart();
		mPushAgent.enable(mRegisterCallback);
		showBack();
		setTitleText("申请综合店验证");
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交认证信息...");

		pd.setCancelable(false);
		sp = getSharedPreferences("account", MODE_PRIVATE);
		userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
		nameET = (EditText) findViewById(R.id.nameET);
		cellphoneET = (EditText) findViewById(R.id.cellphoneET);
		companyET = (EditText) findViewById(R.id.companyET);
		jobET = (TextView) findViewById(R.id.jobET);
		tv_city = (TextView) findViewById(R.id.tv_city);
		iv0 = (ImageView) findViewById(R.id.iv0);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		bandTV = (TextView) findViewById(R.id.tv_band);
		// 给控件添加文本内容变化的监听器
		nameET.addTextChangedListener(new MyTextWatcher(R.id.nameET));
		cellphoneET.addTextChangedListener(new MyTextWatcher(R.id.cellphoneET));

		companyET.addTextChangedListener(new MyTextWatcher(R.id.companyET));
		jobET.addTextChangedListener(new MyTextWatcher(R.id.jobET));

		// 给个人认证信息对象赋值
		pAttestation = new PersonalCertificate();

		// The draft is dropped when there is no user info or the stored phone differs from the
		// user's mobile, so one account does not see another's draft; after clear() every read
		// below returns the empty default.
		SharedPreferences preferences = getSharedPreferences(
				"personalAttestation", MODE_PRIVATE);
		// 获取上次保存改变帐号的手机号
		String phone = preferences.getString("phone", "");
		if (userInfo == null || !phone.equals(userInfo.FMobile)) {
			// 说明之前存储的不是同一个用户，需要清除这些数据
			preferences.edit().clear().commit();
		}
		pAttestation.setName(preferences.getString("name", ""));
		pAttestation.setID(preferences.getString("ID", ""));
		pAttestation.setPhone(preferences.getString("phone", ""));
		pAttestation.setConpanyName(preferences.getString("conpanyName", ""));
		pAttestation.setJobName(preferences.getString("jobName", ""));
		pAttestation.setCallPhone(preferences.getString("callPhone", ""));
		pAttestation.setCallPhoneArea((preferences.getString("callPhoneArea",
				"")));
		pAttestation.setBand(preferences.getString("band", ""));
		pAttestation.setCity(preferences.getString("city", ""));
		pAttestation.setCityID(preferences.getString("cityID", ""));

		pAttestation.setFIdentityForwardPic((preferences.getString(
				"FIdentityForwardPic", "")));
		pAttestation.setFIdentityReversePic((preferences.getString(
				"FIdentityReversePic", "")));
		pAttestation.setFBusinessLicenePic((preferences.getString(
				"FBusinessLicenePic", "")));
		pAttestation.setFPersonCardPic((preferences.getString("FPersonCardPic",
				"")));
		// band holds the brand used by validation and submission; it starts from the draft and is
		// later replaced by the server value or a new pick.
		band = (preferences.getString("band", ""));

		// The picker callback shows the progress dialog and hands the file to uploadPhoto; the
		// slot it fills is whichever tag clickIV set last.
		pp = new PhotoPickUtil(this,
				new PhotoPickUtil.OnPhotoPickedlistener() {
					@Override
					public void photoPicked(File imageFile) {
						// 压缩图片
						File file = null;
						// Files over 1024 * 1024 bytes are compressed, others sent as they are;
						// e.g. a 3,000,000-byte photo goes through fastCompressSize with 720 by
						// 720, while a 500,000-byte one is uploaded unchanged.
						if (imageFile.length() > 1024 * 1024) {
							file = ImageCompressUtil.fastCompressSize(
									imageFile, 720, 720);
						} else {
							file = imageFile;
						}
						pd.setMessage("正在上传图片,请稍后");
						if (!pd.isShowing()) {
							pd.show();
						}
						uploadPhoto(file);
					}
				});
		// parseInt throws on a non-numeric stored value; the default "0" lets every click handler
		// through.
		FType = Integer.parseInt(sp.getString("FType", "0"));
		// Only user info whose FType parses to 0 is filled locally, with name, company and job
		// treating null, empty and the literal "null" as missing; a null user info, a null FType
		// or any other value takes the server path in getUserInfo.
		if (userInfo != null && userInfo.FType != null
				&& Integer.parseInt(userInfo.FType) == 0) {
			// 初始化用户信息
			if (userInfo.name != null && !userInfo.name.equals("")
					&& !userInfo.name.equals("null")) {
				nameET.setText(userInfo.name);
			} else {
				if (!TextUtils.isEmpty(pAttestation.getName())) {
					nameET.setText(pAttestation.getName());
				}
			}

			if (userInfo.company != null && !userInfo.company.equals("")
					&& !userInfo.company.equals("null")) {
				companyET.setText(userInfo.company);
			} else {
				if (!TextUtils.isEmpty(pAttestation.getConpanyName())) {
					companyET.setText(pAttestation.getConpanyName());
				}
			}

			if (userInfo.job != null && !userInfo.job.equals("")
					&& !userInfo.job.equals("null")) {
				jobET.setText(userInfo.job);
			} else {
				if (!TextUtils.isEmpty(pAttestation.getJobName())) {
					jobET.setText(pAttestation.getJobName());
				}
			}
			// For the mobile number only null and the empty string count as missing before the
			// draft phone is used.
			if (userInfo.FMobile != null && !userInfo.FMobile.equals("")) {
				cellphoneET.setText(userInfo.FMobile);
			} else {
				if (!TextUtils.isEmpty(pAttestation.getPhone())) {
					cellphoneET.setText(pAttestation.getPhone());
				}
			}

			// On this path brand, city and all four photo slots come only from the draft; iv2
			// shows the personal card and iv3 the business licence, matching tags 2 and 3.
			if (!TextUtils.isEmpty(pAttestation.getBand())) {
				bandTV.setText(pAttestation.getBand());
			}
			if (!TextUtils.isEmpty(pAttestation.getCity())) {
				tv_city.setText(pAttestation.getCity());
			}

			if (!TextUtils.isEmpty(pAttestation.getFIdentityForwardPic())) {
				ImageLoader.getInstance().displayImage(
						Utils.getUrl(pAttestation.getFIdentityForwardPic()),
						iv0);
			}
			if (!TextUtils.isEmpty(pAttestation.getFIdentityReversePic())) {
				ImageLoader.getInstance().displayImage(
						Utils.getUrl(pAttestation.getFIdentityReversePic()),
						iv1);
			}
			if (!TextUtils.isEmpty(pAttestation.getFBusinessLicenePic())) {
				ImageLoader.getInstance().displayImage(
						Utils.getUrl(pAttestation.getFBusinessLicenePic()), iv3);
			}
			if (!TextUtils.isEmpty(pAttestation.getFPersonCardPic())) {
				ImageLoader.getInstance().displayImage(
						Utils.getUrl(pAttestation.getFPersonCardPic()), iv2);
			}
		} else {
			getUserInfo();
		}
	}

	/**
	 * Opens the job picker unless FType is 1 or 3; its answer arrives in onActivityResult with
	 * result code 105.
	 */
	public void clickJob(View v) {
		if (FType == 1 || FType == 3) {
			return;
		}
		Intent i = new Intent();
		i.setClass(this, SelectJob.class);
		startActivityForResult(i, 101);
	}

	/**
	 * Opens the brand picker with the current brand text passed in, unless FType is 1 or 3; the
	 * answer returns with result code 100.
	 */
	public void clickBand(View v) {
		if (FType == 1 || FType == 3) {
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
	 * Loads the saved application on a background thread with a GET carrying the stored token,
	 * then fills the form on the UI thread; every failure path shows a toast and dismisses the
	 * loading dialog.
	 */
	private void getUserInfo() {
		dialogPro = new CustomProgressDialog(ApplyCerActivity.this,
				R.anim.frame);
		dialogPro.show();
		new Thread() {
			public void run() {
				try {
					String token = sp.getString("token", "");
					HttpGet httpRequest = new HttpGet(
							HttpURL.URL_UREINFO_CER_PERSION_GET);
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get uesr info ret = " + ret);
					JSONObject o = new JSONObject(ret);
					if (HttpRequestUtils.isSuccessCode(ApplyCerActivity.this,
							o.getString("code").trim())) {

						// getString throws when a key is absent, which lands in the catch below;
						// band is set here so later validation and tag updates see the server
						// brand.
						JSONObject data = o.getJSONObject("data");
						FCompany = data.getString("FCompany");
						FCity = data.getString("FCity");
						FJob = data.getString("FJob");
						FMobile = data.getString("FMobile");
						FTrueName = data.getString("FTrueName");
						FBrand = data.getString("FBrand");
						band = FBrand;
						// Appends each identity photo URL to list in array order.
						JSONArray FIdentityPhotos = data
								.getJSONArray("FIdentityPhotos");
						for (int i = 0; i < FIdentityPhotos.length(); i++) {
							JSONObject o2 = FIdentityPhotos.getJSONObject(i);
							list.add(o2.getString("photo"));
						}
						FBusinessPhoto = data.getString("FBusinessPhoto");
						FPersonCardPhoto = data.getString("FPersonCardPhoto");
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialogPro.dismiss();
								// With FType 1 to 3 the text fields are disabled and the submit
								// button hidden, so the form becomes view-only.
								if (FType == 1 || FType == 2 || FType == 3) {
									nameET.setEnabled(false);
									cellphoneET.setEnabled(false);
									jobET.setEnabled(false);
									companyET.setEnabled(false);
									btn_commit.setVisibility(View.GONE);
								}
								if (FTrueName != null
										&& !FTrueName.equals("null")) {
									nameET.setText(FTrueName);

								}
								// A missing mobile falls back to the username stored in the
								// account preferences.
								if (FMobile == null
										|| FMobile.equals("null")) {
									String username = sp.getString("username",
											"");
									FMobile = username;
								}
								cellphoneET.setText(FMobile);
								if (FCompany != null
										&& !FCompany.equals("null")) {
									companyET.setText(FCompany);
								}
								if (FJob != null && !FJob.equals("null")) {
									jobET.setText(FJob);
								}
								if (FBrand != null && !FBrand.equals("null")) {
									bandTV.setText(FBrand);
								}
								// FCity holds an id that the assets database turns into a province
								// and city name.
								tv_city.setText(AssetsDatabaseManager
										.getManager().getProviceCityName(FCity));
								// Slots 0 and 1 take the first two identity photos, slot 2 the
								// personal card and slot 3 the business licence.
								ImageLoader.getInstance().displayImage(
										Utils.getUrl(list.get(0)), iv0);
								ImageLoader.getInstance().displayImage(
										Utils.getUrl(list.get(1)), iv1);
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
								toast("获取综合店认证信息失败");
								dialogPro.dismiss();
							}
						});
					}

				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							toast("获取综合店认证信息失败");
							dialogPro.dismiss();
						}
					});
				}
			}

		}.start();
	}

	/**
	 * Uploads one image under a fresh key with the token from QiniuUtil; the completion callback
	 * reads tag at that moment to choose the slot, stores the URL in both the field and the draft,
	 * displays it and closes the progress dialog.
	 */
	public void uploadPhoto(final File file) {
		try {
			Random rand = new Random();
			// The key is the current time in milliseconds, an underscore, a random number from 0
			// to 999998 and ".jpg", e.g. 12345 and 42 give "12345_42.jpg"; the random part makes a
			// clash between uploads in the same millisecond unlikely.
			int x = rand.nextInt(999999);
			final String key = new Date().getTime() + "_" + x + ".jpg";
			String SAVE_FILE_DIRECTORY = file.getPath();
			UploadManager uploadManager = new UploadManager();
			uploadManager.put(SAVE_FILE_DIRECTORY, key,

			QiniuUtil.getToken(), new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info,
						JSONObject response) {
					// 图片上传完成时回调
					if (info.statusCode == 200) {
						String url = "http://img.photohost.example/" + key;
						if (tag == 0) {
							FIdentityForwardPic = url;
							ImageLoader.getInstance().displayImage(
									Utils.getUrl(url), iv0);
							pAttestation.setFIdentityForwardPic(url);
						} else if (tag == 1) {
							FIdentityReversePic = url;
							ImageLoader.getInstance().displayImage(
									Utils.getUrl(url), iv1);
							pAttestation.setFIdentityReversePic(url);
						} else if (tag == 2) {
							FPersonCardPic = url;
							ImageLoader.getInstance().displayImage(
									Utils.getUrl(url), iv2);
							pAttestation.setFPersonCardPic(url);
						} else if (tag == 3) {
							FBusinessLicenePic = url;
							ImageLoader.getInstance().displayImage(
									Utils.getUrl(url), iv3);
							pAttestation.setFBusinessLicenePic(url);
						}
						Log.e("qiniu return url", url);
						pd.dismiss();
						ToastUtils.show(ApplyCerActivity.this, "上传成功");
					} else {
						pd.dismiss();
						ToastUtils.show(ApplyCerActivity.this, "上传失败");
					}
				}
			}, null);

		} catch (Exception e) {
			MyLog.e("test", e.getMessage());
			toast("上传失败");
		}
	}

	/**
	 * Checks the fields in a fixed order and stops at the first failure with a toast; only when
	 * all pass does it show the dialog and submit on a background thread.
	 */
	public void clickCommit(View v) {
		final String name = nameET.getText().toString().trim();
		final String cellphone = cellphoneET.getText().toString().trim();
		final String company = companyET.getText().toString().trim();
		final String job = jobET.getText().toString().trim();
		String city = tv_city.getText().toString().trim();
		// A one-character name is rejected as malformed, the phone must pass
		// CommonUtil.checkPhoneNum, and the brand check uses band rather than the brand label.
		if (name.equals("")) {
			toast("名字不能为空");
		} else if (name.length() == 1) {
			toast("名字格式不正确");
		} else if (cellphone.equals("")) {
			toast("手机号不能为空");
		} else if (!CommonUtil.checkPhoneNum(cellphone)) {
			toast("手机号输入有误");
		} else if (company.equals("")) {
			toast("所属公司不能为空");
		} else if (job.equals("")) {
			toast("职位名称不能为空");
		} else if (band.equals("")) {
			toast("请选择代理品牌");
		} else if (city.equals("")) {
			toast("请选择所在城市");
		} else if (FIdentityForwardPic.equals("")
				&& TextUtils.isEmpty(pAttestation.getFIdentityForwardPic())) {
			// Each photo check passes when either the session URL or the draft URL is set.
			toast("请上传身份证正面");
		} else if (FIdentityReversePic.equals("")
				&& TextUtils.isEmpty(pAttestation.getFIdentityReversePic())) {
			toast("请上传身份证反面");
		} else if (FPersonCardPic.equals("")
				&& TextUtils.isEmpty(pAttestation.getFPersonCardPic())) {
			toast("请上传个人名片");
		} else if (FBusinessLicenePic.equals("")
				&& TextUtils.isEmpty(pAttestation.getFBusinessLicenePic())) {
			toast("请上传公司营业执照");
		} else {
			pd.setMessage("正在提交认证信息...");
			pd.show();
			// Builds the JSON body: the city id prefers the draft over cityId, identity photos go
			// as an array of two objects with ids "0" and "1", and draft photo URLs overwrite the
			// session fields before sending.
			new Thread() {
				public void run() {
					try {
						HttpPost httpRequest = new HttpPost(
								HttpURL.URL_UREINFO_CER_SYNTHESIZE);
						JSONObject obj = new JSONObject();
						obj.put("FMobile", cellphone);
						obj.put("FCompany", company);
						obj.put("FJob", job);
						obj.put("FBrand", band);
						if (!TextUtils.isEmpty(pAttestation.getCityID())) {
							obj.put("FCity", pAttestation.getCityID());
						} else {
							obj.put("FCity", cityId);
						}
						obj.put("FTrueName", name);
						JSONArray FIdentityPhotos = new JSONArray();
						JSONObject o1 = new JSONObject();
						o1.put("id", "0");
						if (!TextUtils.isEmpty(pAttestation
								.getFIdentityForwardPic())) {
							FIdentityForwardPic = pAttestation
									.getFIdentityForwardPic();
						}
						o1.put("photo", FIdentityForwardPic);
						JSONObject o2 = new JSONObject();
						o2.put("id", "1");
						if (!TextUtils.isEmpty(pAttestation
								.getFIdentityReversePic())) {
							FIdentityReversePic = pAttestation
									.getFIdentityReversePic();
						}
						o2.put("photo", FIdentityReversePic);
						FIdentityPhotos.put(o1);
						FIdentityPhotos.put(o2);
						obj.put("FIdentityPhotos", FIdentityPhotos);
						if (!TextUtils.isEmpty(pAttestation
								.getFBusinessLicenePic())) {
							FBusinessLicenePic = pAttestation
									.getFBusinessLicenePic();
						}
						if (!TextUtils
								.isEmpty(pAttestation.getFPersonCardPic())) {
							FPersonCardPic = pAttestation.getFPersonCardPic();
						}
						obj.put("FBusinessPhoto", FBusinessLicenePic);
						obj.put("FPersonCardPhoto", FPersonCardPic);
						httpRequest.setEntity(new StringEntity(obj.toString(),
								"UTF-8"));
						Log.d("test", "cer persion param = " + obj.toString());
						HttpClient client = new DefaultHttpClient();
						String token = sp.getString("token", "");
						httpRequest.addHeader("Bearer", token);

						// Connection and read timeouts are both 5000 ms; a timeout throws into the
						// catch and shows the failure toast.
						HttpConnectionParams.setConnectionTimeout(
								client.getParams(), 5000);
						HttpConnectionParams.setSoTimeout(
								client.getParams(), 5000);
						HttpResponse httpResponse = client
								.execute(httpRequest);
						String result = EntityUtils.toString(httpResponse
								.getEntity());
						Log.d("test", "cer persion result = " + result);
						JSONObject o = new JSONObject(result);
						// On success handler2 updates push tags on the main thread, FType "3" is
						// saved so the click handlers block edits next time, and closing the
						// message dialog returns result 3003 to the caller.
						if (HttpRequestUtils.isSuccessCode(
								ApplyCerActivity.this, o
										.getString("code").trim())) {
							handler2.sendEmptyMessage(0);
							sp.edit().putString("FType", "3").commit();

							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									pd.dismiss();

									showDialogMsg(
											"验证信息已提交,正在审核！",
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
							// toast dismisses the progress dialog, so the form stays open for
							// another attempt.
							toast("综合店认证申请失败,请稍后再试");
						}

					} catch (Exception e) {
						MyLog.e("test", e.getMessage());
						toast("综合店认证申请失败,请稍后再试");
					}
				}
			}.start();
		}
	}

	/**
	 * Opens the province and city picker unless FType is 1, 2 or 3; the choice returns with result
	 * code 999.
	 */
	public void clickCity(View v) {
		if (FType == 1 || FType == 2 || FType == 3) {
			return;
		}
		Intent i = new Intent();
		i.setClass(this, FilterCarProvinceActivity.class);
		startActivityForResult(i, 999);
	}

	/**
	 * Dispatches on resultCode, not requestCode: 999 is a city, 100 a brand and 105 a job, each
	 * written to its view and to the draft; every result is then also passed to the photo picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 999) {
			String cityName = data.getStringExtra("cityName");
			cityId = data.getStringExtra("cityId");
			String privinceName = data.getStringExtra("privinceName");
			data.getIntExtra("privinceId", 0);
			// The city text is the province name followed directly by the city name, with no
			// separator.
			tv_city.setText(privinceName + cityName);
			pAttestation.setCity(privinceName + cityName);
			pAttestation.setCityID(cityId);
		} else if (resultCode == 100) {
			band = data.getStringExtra("band");
			bandTV.setText(band);
			pAttestation.setBand(band);
		} else if (resultCode == 105) {
			FJob = data.getStringExtra("job");
			jobET.setText(FJob);
			pAttestation.setJobName(FJob);
		}
		pp.pickResult(requestCode, resultCode, data);
	}

	/**
	 * Photo slot last tapped: 0 identity front, 1 identity back, 2 personal card, 3 business
	 * licence; set from the view tag and read by the upload callback.
	 */
	int tag = 0;

	/**
	 * Parses the tapped view's tag into tag; for FType 1 to 3 it opens the gallery on the server
	 * photos, otherwise it starts a pick bounded to 720 by 720.
	 */
	public void clickIV(View v) {
		tag = Integer.parseInt(v.getTag().toString());
		if (FType == 1 || FType == 2 || FType == 3) {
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
			int currentapiVersion = Build.VERSION.SDK_INT;
			if (currentapiVersion > 22) {
				pp.doPickPhotoAction(false, 720, 720);
			} else {
				pp.doPickPhotoAction(false, 720, 720);
			}
		}
	}

	/**
	 * Chosen brand string shared by validation, submission and the tag update in handler2.
	 */
	String band = "";

	/**
	 * Runs on the UI thread and dismisses the progress dialog first, so background code can call
	 * it to end a failed upload or submission.
	 */
	private void toast(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ApplyCerActivity.this, msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
	/**
	 * Mirrors each text change into the draft, choosing the field by the view id it was built
	 * with; only name input is filtered.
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

		/**
		 * A name containing special characters or emoji is wiped and a long toast shown instead of
		 * storing it in the draft.
		 */
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			switch (id) {
			case R.id.nameET:
				if (InputTypeJudgeUtil.isSpecialChar(s.toString().trim())) {
					nameET.setText("");

					Toast.makeText(ApplyCerActivity.this,
							"姓名不允许输入特殊符号！", Toast.LENGTH_LONG).show();
				} else if (InputTypeJudgeUtil.containsEmoji(s.toString()
						.trim())) {
					nameET.setText("");
					Toast.makeText(ApplyCerActivity.this, "姓名不允许输入表情！",
							Toast.LENGTH_LONG).show();
				} else {
					pAttestation.setName(s.toString().trim());
				}
				break;
			case R.id.cellphoneET:
				pAttestation.setPhone(s.toString().trim());
				break;
			case R.id.companyET:
				pAttestation.setConpanyName(s.toString().trim());
				break;
			case R.id.jobET:
				pAttestation.setJobName(s.toString().trim());
				break;
			case R.id.idET:
				pAttestation.setID(s.toString().trim());
				break;
			case R.id.phoneET_area:
				pAttestation.setCallPhoneArea(s.toString().trim());
				break;
			case R.id.phoneET_phone:
				pAttestation.setCallPhone(s.toString().trim());
				break;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}

	/**
	 * Saves the draft on every destroy, including after a successful submit; the saved phone is
	 * what onCreate compares to decide whether the draft belongs to the same user.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences preferences = getSharedPreferences(
				"personalAttestation", MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("name", pAttestation.getName());
		edit.putString("phone", pAttestation.getPhone());
		edit.putString("conpanyName", pAttestation.getConpanyName());
		edit.putString("jobName", pAttestation.getJobName());
		edit.putString("band", pAttestation.getBand());
		edit.putString("city", pAttestation.getCity());
		edit.putString("cityID", pAttestation.getCityID());
		edit.putString("FIdentityForwardPic",
				pAttestation.getFIdentityForwardPic());
		edit.putString("FIdentityReversePic",
				pAttestation.getFIdentityReversePic());
		edit.putString("FBusinessLicenePic",
				pAttestation.getFBusinessLicenePic());
		edit.putString("FPersonCardPic", pAttestation.getFPersonCardPic());
		edit.commit();
	}

	/**
	 * Splits a comma-separated string, e.g. "A,B" into A and B, and adds those push tags off the
	 * main thread; returns the library result as text, or "Fail" on an exception, and
	 * onPostExecute ignores it.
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
			try {
				TagManager.Result result = mPushAgent.getTagManager().add(tags);
				return result.toString();

			} catch (Exception e) {
				MyLog.e("test", e.getMessage());
			}
			return "Fail";
		}

		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Works like AddTagTask but removes the given tags.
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

			try {
				TagManager.Result result = mPushAgent.getTagManager().delete(
						tags);
				return result.toString();
			} catch (Exception e) {
				MyLog.e("test", e.getMessage());
			}
			return "Fail";
		}

		protected void onPostExecute(String result) {

		}
	}

	/**
	 * Runs on the main thread, where it is created; compares the brand stored in the account
	 * preferences with band and, when they differ, removes the old brand tags and adds the new
	 * ones, while an unchanged brand leaves the tags alone.
	 */
	private Handler handler2 = new Handler() {
		@Override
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


	/**
	 * Push agent set up in onCreate and used by both tag tasks and the registration callback.
	 */
	private PushAgent mPushAgent;
	public Handler handler = new Handler();

	// 实现IUmengRegisterCallback
	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {
		// Once push registration completes, posts a log of the agent's enabled and registered
		// state through handler, which is created on the main thread.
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



}
