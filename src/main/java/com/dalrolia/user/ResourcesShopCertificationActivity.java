/*
 * Collects and submits a resource-shop certification request. The form is prefilled either from a
 * passed-in UserInfo plus a locally saved draft, or from the server's current certification
 * record; the user then uploads two photos and picks a brand before submitting. Each text field's
 * watcher mirrors edits into a ResourceShopCertificateBean, and brand and photo results are
 * written into it too; onDestroy saves the bean to the "resourceShopAttestation" preferences that
 * onCreate reads back. Network calls run on plain background threads and return to the UI thread
 * through runOnUiThread or the toast helper. The fetched FType decides whether fields are locked
 * and whether tapping a photo views it or picks a new one.
 */
package com.dalrolia.user;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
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
import com.dalrolia.carsource.select.SelectCarBandAcitivity;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.user.entity.ResourceShopCertificateBean;
import com.dalrolia.user.entity.UserInfo;
import com.dalrolia.util.CommonUtil;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.ImageCompressUtil;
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

/**
 * 资源店认证
 * **/
public class ResourcesShopCertificationActivity extends BaseActivity{
	/**
	 * Values of the server's certification record, filled by getUserInfo; FPersonCardPhoto holds
	 * the record's "FStorePhotos" value and, with FBusinessPhoto, is what clickIV hands to the
	 * gallery viewer.
	 */
	protected String FIdentity,FTrueName,FMobile,FCompanyTel,FJob,FCompany,FBrand,FBank,FBankAccount,
		FBankCompanyName,FPersonCardPhoto,FBusinessPhoto,FUserID,FAddr;

	/**
	 * Certification state from the server record; it stays 0 when the form is prefilled from
	 * UserInfo, and clickBand and clickIV branch on it.
	 */
	protected int FType;
	private TextView bandTV;
	private UserInfo userInfo;
	private SharedPreferences sp;
	/**
	 * URLs of photos uploaded during this session; an empty string means nothing was uploaded yet,
	 * in which case clickCommit falls back to the URLs held in the draft bean.
	 */
	private String FBusinessLicenePic="",//营业执照
			FPersonCardPic="";//店面正面照
	private String key="";
    private EditText nameET,idET,cellphoneET, companyET, jobET, phoneET,phoneET_Area, kaihuET, addressET, accountET, accountNameET;
	private Button  btn_commit;
	private PhotoPickUtil pp;
	private ImageView  iv2, iv3;
	/**
	 * Passed as-is to the gallery viewer when the tapped image's tag is 0 or 1.
	 */
	private ArrayList<String> list = new ArrayList<>();
	private ProgressDialog pd;
	/**
	 * Draft of the form kept in step with the views, restored in onCreate and saved in onDestroy.
	 */
	private ResourceShopCertificateBean resourceShopBean;

	@Override
	public int getLayoutId() {
		return R.layout.activity_applycer_resource;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("资源店认证");
		// Progress dialog for submission; it is not cancellable, so it stays up until a success or
		// failure path dismisses it.
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交认证信息...");
		pd.setCancelable(false);
		// The "account" preferences supply the auth token and username; the draft is read through
		// a separate local preferences object below.
		sp = getSharedPreferences("account", MODE_PRIVATE);
		userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");

		nameET = (EditText) findViewById(R.id.nameET);
		idET = (EditText) findViewById(R.id.idET);
		cellphoneET = (EditText) findViewById(R.id.cellphoneET);
		companyET = (EditText) findViewById(R.id.companyET);
		jobET = (EditText) findViewById(R.id.jobET);
		phoneET = (EditText) findViewById(R.id.phoneET_phone);
		phoneET_Area = (EditText) findViewById(R.id.phoneET_area);
		kaihuET = (EditText) findViewById(R.id.kaihuET);
		addressET = (EditText) findViewById(R.id.addressET);
		bandTV = (TextView) findViewById(R.id.tv_band);
		accountET = (EditText) findViewById(R.id.accountET);
		accountNameET = (EditText) findViewById(R.id.accountNameET);

		resourceShopBean=new ResourceShopCertificateBean();

		// Restores the draft written by onDestroy; every missing key reads as an empty string.
		SharedPreferences sp = getSharedPreferences("resourceShopAttestation",MODE_PRIVATE);
		//开店人姓名
		resourceShopBean.setName(sp.getString("name", ""));
		//身份证号
		resourceShopBean.setID(sp.getString("ID", ""));
        //电话
		resourceShopBean.setPhone(sp.getString("phone", ""));
		//所属公司名称
		resourceShopBean.setConpanyName(sp.getString("conpanyName", ""));
		//职位
		resourceShopBean.setJobName(sp.getString("jobName", ""));
		//公司电话
		resourceShopBean.setCallPhone(sp.getString("callPhone", ""));
		//公司电话区号
		resourceShopBean.setCallPhoneArea(sp.getString("callPhoneArea", ""));
		//公司地址
		resourceShopBean.setAddress(sp.getString("address", ""));
		//开户银行，不能为空
		resourceShopBean.setOpeningBank(sp.getString("openingBank", ""));
		//代理品牌，不能为空
		resourceShopBean.setBand(sp.getString("band", ""));
		//对公账户，不能为空
		resourceShopBean.setPublicAccount(sp.getString("publicAccount", ""));
		//开户名称
		resourceShopBean.setAccountName(sp.getString("accountName",""));
		// 营业执照图片地址
		resourceShopBean.setFBusinessLicenePic(sp.getString("FBusinessLicenePic",""));
		//店面正面照图片地址
		resourceShopBean.setFPersonCardPic(sp.getString("FPersonCardPic",""));

        // Watchers are attached before any setText below, so values prefilled from UserInfo, the
        // draft or the server also flow into the bean and are saved on destroy.
        nameET.addTextChangedListener(new MyTextWatcher(R.id.nameET));
		idET.addTextChangedListener(new MyTextWatcher(R.id.idET));
		cellphoneET.addTextChangedListener(new MyTextWatcher(R.id.cellphoneET));
		companyET.addTextChangedListener(new MyTextWatcher(R.id.companyET));
		jobET.addTextChangedListener(new MyTextWatcher(R.id.jobET));
		phoneET.addTextChangedListener(new MyTextWatcher(R.id.phoneET_phone));
		phoneET_Area.addTextChangedListener(new MyTextWatcher(R.id.phoneET_area));
		kaihuET.addTextChangedListener(new MyTextWatcher(R.id.kaihuET));
		accountET.addTextChangedListener(new MyTextWatcher(R.id.accountET));
		accountNameET.addTextChangedListener(new MyTextWatcher(R.id.accountNameET));
		addressET.addTextChangedListener(new MyTextWatcher(R.id.addressET));

		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		btn_commit = (Button) findViewById(R.id.btn_commit);

		pp = new PhotoPickUtil(ResourcesShopCertificationActivity.this, new PhotoPickUtil.OnPhotoPickedlistener() {

					@Override
					public void photoPicked(File file) {
						File newFile;
						if (file != null) {
							// Files over 1 MiB (1,048,576 bytes) are compressed with 720 by 720
							// bounds before upload; for example, a 3 MB photo is compressed while
							// a 600 KB one is sent as picked. A null file is ignored.
							if (file.length() > 1024 * 1024) {
								newFile = ImageCompressUtil.fastCompressSize(file, 720, 720);
							} else {
								newFile = file;
							}
							uploadPhoto(newFile);
						}
					}
				});

		// An FType of "0" in the passed UserInfo selects the local prefill path; any other value,
		// a missing UserInfo or a null FType fetches the server record instead. A non-numeric
		// FType throws NumberFormatException here.
		if (userInfo != null && userInfo.FType != null && Integer.parseInt(userInfo.FType)==0) {
			// For name, company and job, a UserInfo value that is not null, empty or the text
			// "null" wins over the draft; otherwise the draft value is used if it is non-empty.
			if (userInfo.name != null && !userInfo.name.equals("") && !userInfo.name.equals("null")){
				nameET.setText(userInfo.name);
			}else if (!TextUtils.isEmpty(resourceShopBean.getName())){
				nameET.setText(resourceShopBean.getName());
			}
			if (userInfo.company != null && !userInfo.company.equals("") && !userInfo.company.equals("null")){
				companyET.setText(userInfo.company);
			}else if (!TextUtils.isEmpty(resourceShopBean.getConpanyName())){
				companyET.setText(resourceShopBean.getConpanyName());
			}
			if (userInfo.job != null && !userInfo.job.equals("") && !userInfo.job.equals("null")){
				jobET.setText(userInfo.job);
			}else if (!TextUtils.isEmpty(resourceShopBean.getJobName())){
				jobET.setText(resourceShopBean.getJobName());
			}
			// The mobile check rejects only null and empty, not the text "null".
			if (userInfo.FMobile != null && !userInfo.FMobile.equals("")){
				cellphoneET.setText(userInfo.FMobile);
			}else if (!TextUtils.isEmpty(resourceShopBean.getPhone())){
				cellphoneET.setText(resourceShopBean.getPhone());
			}
			// The remaining fields come only from the draft.
			if (!TextUtils.isEmpty(resourceShopBean.getID())){
				idET.setText(resourceShopBean.getID());
			}
			if (!TextUtils.isEmpty(resourceShopBean.getCallPhoneArea())){
				phoneET_Area.setText(resourceShopBean.getCallPhoneArea());
			}
			if (!TextUtils.isEmpty(resourceShopBean.getCallPhone())){
				phoneET.setText(resourceShopBean.getCallPhone());
			}

			if (!TextUtils.isEmpty(resourceShopBean.getAddress())){
				addressET.setText(resourceShopBean.getAddress());
			}

			if (!TextUtils.isEmpty(resourceShopBean.getBand())){
				bandTV.setText(resourceShopBean.getBand());
			}

			if (!TextUtils.isEmpty(resourceShopBean.getOpeningBank())){
				kaihuET.setText(resourceShopBean.getOpeningBank());
			}

			if (!TextUtils.isEmpty(resourceShopBean.getPublicAccount())){
				accountET.setText(resourceShopBean.getPublicAccount());
			}

			if (!TextUtils.isEmpty(resourceShopBean.getAccountName())){
				accountNameET.setText(resourceShopBean.getAccountName());
			}

			// Photos are loaded from the draft's URLs: iv3 shows the business license and iv2 the
			// store front photo.
			if (!TextUtils.isEmpty(resourceShopBean.getFBusinessLicenePic())){
				ImageLoader.getInstance().displayImage(Utils.getUrl(resourceShopBean.getFBusinessLicenePic()), iv3);
			}
				
			if (!TextUtils.isEmpty(resourceShopBean.getFPersonCardPic())){
				ImageLoader.getInstance().displayImage(Utils.getUrl(resourceShopBean.getFPersonCardPic()), iv2);
			}
		}else{
			getUserInfo(); 
		}
	}

	private CustomProgressDialog dialogPro;

	/**
	 * Shows a progress animation, then GETs the certification record with the token in a "Bearer"
	 * header. On code "100" it copies the data fields into the F* members and updates the views on
	 * the UI thread. Any other code only dismisses the dialog, and any exception shows a failure
	 * toast.
	 */
	private void getUserInfo() {
		dialogPro = new CustomProgressDialog(this,R.anim.frame);
		dialogPro.show();
		new Thread() {
			public void run() {
				try {
					String token = sp.getString("token", "");
					HttpGet httpRequest = new HttpGet(HttpURL.URL_UREINFO_CER_RESOURCE_GET);
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get uesr info ret = " + ret);
					JSONObject o = new JSONObject(ret);
					// Success is compared as the string "100"; fields are read with getString, so
					// a single missing key aborts the whole parse into the catch block.
					if (o.getString("code").equals("100")) {
						JSONObject data = o.getJSONObject("data");
						FType = Integer.parseInt(data.getString("FType"));
						FCompany = data.getString("FCompany");
						FMobile = data.getString("FMobile");
						FCompanyTel = data.getString("FCompanyTel");

						FJob = data.getString("FJob");
						FTrueName = data.getString("FTrueName");
						FIdentity = data.getString("FIdentity");
						FAddr = data.getString("FAddr");
						FBrand = data.getString("FBrand");
						FBank = data.getString("FBank");
						FBankAccount = data.getString("FBankAccount");
						FBankCompanyName = data.getString("FBankCompanyName");
						FBusinessPhoto = data.getString("FBusinessPhoto");
						FPersonCardPhoto = data.getString("FStorePhotos");
						runOnUiThread(new Runnable() {
							public void run() {
								dialogPro.dismiss();

								// For FType 7 or 8, the text fields are disabled and the submit
								// button is hidden; bandTV and the image views keep their click
								// handlers.
								if (FType == 7 || FType == 8) {
									nameET.setEnabled(false);
									idET.setEnabled(false);
									cellphoneET.setEnabled(false);
									jobET.setEnabled(false);

									phoneET.setEnabled(false);
									phoneET_Area.setEnabled(false);

									companyET.setEnabled(false);
									kaihuET.setEnabled(false);
									accountNameET.setEnabled(false);
									accountET.setEnabled(false);
									addressET.setEnabled(false);
									btn_commit.setVisibility(View.GONE);
								}

								// The literal text "null" is treated as absent, so it is never
								// written into a field.
								if (FTrueName != null && !FTrueName.equals("null")){
									nameET.setText(FTrueName);
								}
								if (FIdentity != null && !FIdentity.equals("null")){
									idET.setText(FIdentity);

								}
								// Without a server mobile, the login username from the account
								// preferences fills the field.
								if (FMobile == null || FMobile.equals("null")) {
									String username = sp.getString("username", "");
									FMobile = username;
								}

								cellphoneET.setText(FMobile);
								if (FCompany != null && !FCompany.equals("null")){
									companyET.setText(FCompany);
								}
								if (FJob != null && !FJob.equals("null")){
									jobET.setText(FJob);
								}
								if (FCompanyTel != null && !FCompanyTel.equals("null")){
									// The company phone is stored as "area-number": "010-12345678"
									// gives area "010" and number "12345678". A value without a
									// dash puts the whole text into the area field, and parts
									// after a second dash are dropped.
									String[] companyTel = FCompanyTel.split("-");
									if (companyTel.length > 0) {
										phoneET_Area.setText(companyTel[0]);
									}
									if (companyTel.length > 1) {
										phoneET.setText(companyTel[1]);
									}
								}
								if (FBrand != null && !FBrand.equals("null")){
									bandTV.setText(FBrand);
								}
								if (FBank != null && !FBank.equals("null")){
									kaihuET.setText(FBank);
								}
								if (FAddr != null && !FAddr.equals("null")){
									addressET.setText(FAddr);
								}
								if (FBankAccount != null && !FBankAccount.equals("null")){
									accountET.setText(FBankAccount);
								}
								if (FBankCompanyName != null && !FBankCompanyName.equals("null")){
									accountNameET.setText(FBankCompanyName);
								}
								ImageLoader.getInstance().displayImage(Utils.getUrl(FPersonCardPhoto), iv2);
								ImageLoader.getInstance().displayImage(Utils.getUrl(FBusinessPhoto), iv3);
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								dialogPro.dismiss();
							}
						});
						
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							toast("获取资源店认证信息失败");
							dialogPro.dismiss();
						}
					});
				}
			};
		}.start();
	}
	
	/**
	 * Uploads the file under a generated key. On HTTP 200 it builds the public URL from that key
	 * and stores it in the slot chosen by tag, both in the session field and in the bean. An
	 * exception thrown before the upload starts is only logged.
	 */
	public void uploadPhoto(File file) {
		try {
			Random r = new Random();
			int x = r.nextInt(999999);
			// The key is the current epoch milliseconds, an underscore, a random number from 0 to
			// 999998 and ".jpg", e.g. "<millis>_4821.jpg".
			String key = new Date().getTime() + "_" + x + ".jpg";
			String SAVE_FILE_DIR = file.getPath();
			UploadManager uploadManager = new UploadManager();
			uploadManager.put(SAVE_FILE_DIR, key, QiniuUtil.getToken(), new UpCompletionHandler() {
				public void complete(String key, ResponseInfo info, JSONObject response) {
					if (info.statusCode == 200) {
						String url = "http://img.carimages.example/" + key;
						// tag is read when the upload completes, so it reflects the image last
						// tapped in clickIV: 2 routes to the store front photo, 3 to the license,
						// and any other tag stores nothing while the success toast still shows.
						if (tag == 2){
							 //店面正面照
							FPersonCardPic=url;
							 ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv2);
							resourceShopBean.setFPersonCardPic(url);
						}else if (tag == 3){
							 //营业执照
							FBusinessLicenePic=url;
							 ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv3);
							resourceShopBean.setFBusinessLicenePic(url);
						}

						Log.e("qiniu return url", url);
						ToastUtils.show(ResourcesShopCertificationActivity.this, "上传成功");
					} else {
						ToastUtils.show(ResourcesShopCertificationActivity.this, "上传失败");
					}
				}
			}, null);
		} catch (Exception e1) {
			MyLog.e("test", e1.getMessage());
		}
	}

	// 提交认证
	public void clickCommit(View v) {
		// Validates the trimmed fields in a fixed order and toasts only the first failure, then
		// POSTs the form as JSON on a background thread.
		final String name = nameET.getText().toString().trim();
		final String id = idET.getText().toString().trim();
		final String cellphone = cellphoneET.getText().toString().trim();

		final String company = companyET.getText().toString().trim();
		final String job = jobET.getText().toString().trim();
		final String phone = phoneET.getText().toString().trim();
		final String phone_area = phoneET_Area.getText().toString().trim();
		final String band = bandTV.getText().toString().trim();
		final String kaihuyinhang = kaihuET.getText().toString().trim();
		final String address = addressET.getText().toString().trim();
		final String account = accountET.getText().toString().trim();
		final String accountName = accountNameET.getText().toString().trim();

		if (name.equals("")) {
			toast("名字不能为空");
		} else if (cellphone.equals("")) {
			toast("手机号不能为空");
		} else if (!CommonUtil.checkPhoneNum(cellphone)) {
			toast("手机号输入有误");
		} else if (id.equals("")) {
			toast("身份证不能为空");
		} else if (!CommonUtil.checkIDIdentification(id).equals("")) {
			toast("身份证号不正确");
			toast(CommonUtil.checkIDIdentification(id));
		} else if (company.equals("")) {
			toast("所属公司不能为空");
		} else if (job.equals("")) {
			toast("职位名称不能为空");
		} else if (address.equals("")) {
			toast("公司地址不能为空");
		} else if (phone_area.equals("")) {
			toast("公司固话区号不能为空");
		} else if (phone.equals("")) {
			toast("公司固话不能为空");
		} else if (!CommonUtil.checkPlaneNum(phone)) {
			toast("公司固话格式不正确");
		} else if (band.equals("")) {
			toast("请选择代理品牌");
		} else if (kaihuyinhang.equals("")) {
			toast("请填写开户银行");
		} else if (account.equals("")) {
			toast("请填写对公账户");
		}  else if (FBusinessLicenePic.equals("") && TextUtils.isEmpty(resourceShopBean.getFBusinessLicenePic())) {
			toast("请上传公司营业执照");
		}  else if (FPersonCardPic.equals("") && TextUtils.isEmpty(resourceShopBean.getFPersonCardPic())) {
			toast("请上传店面正面照片");
		} else {
			pd.show();
			new Thread() {
				public void run() {
					try {
						HttpPost httpRequest = new HttpPost(HttpURL.URL_UREINFO_CER_PERSION);
						JSONObject obj = new JSONObject();
						// The request always sends FType "7"; the company phone is rejoined as
						// "area-number", the reverse of the split in getUserInfo.
						obj.put("FType", "7");
						obj.put("FCompany", company);
						obj.put("FMobile", cellphone);
						obj.put("FCompanyTel", phone_area + "-" + phone);
						obj.put("FJob", job);
						obj.put("FTrueName", name);
						obj.put("FIdentity", id);
						// Fresh uploads take precedence over draft URLs; the key is omitted only
						// when both are empty.
						if (!TextUtils.isEmpty(FBusinessLicenePic)){
							obj.put("FBusinessPhoto", FBusinessLicenePic);
						}else if (!TextUtils.isEmpty(resourceShopBean.getFBusinessLicenePic())){
							obj.put("FBusinessPhoto", resourceShopBean.getFBusinessLicenePic());
						}
						
						if (!TextUtils.isEmpty(FPersonCardPic)){
							obj.put("FStorePhotos", FPersonCardPic);
							}else if (!TextUtils.isEmpty(resourceShopBean.getFPersonCardPic())){
								obj.put("FStorePhotos", resourceShopBean.getFPersonCardPic());
							}
						obj.put("FAddr", address);
						obj.put("FBrand", band);
						obj.put("FBank", kaihuyinhang);
						obj.put("FBankAccount", account);
						obj.put("FBankCompanyName", accountName);

						httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
						Log.d("test", "cer persion param = " + obj.toString());
						HttpClient client = new DefaultHttpClient();
						String token = sp.getString("token", "");
						httpRequest.addHeader("Bearer", token);
						// Connect and read timeouts are 5000 ms each; a timeout ends in the catch
						// block.
						HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
						HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
						HttpResponse httpResponse = client.execute(httpRequest);
						String result = EntityUtils.toString(httpResponse.getEntity());
						Log.d("test", "cer persion result = " + result);
						JSONObject o = new JSONObject(result);
						int code = o.getInt("code");
						// On code 100, "FType" "8" is committed to the account preferences.
						// Closing the confirmation dialog returns result code 3003 to the caller
						// and finishes the screen.
						if (code == 100) {
							sp.edit().putString("FType", "8").commit();
							ThreadUtils.runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									showDialogMsg("验证信息已提交,正在审核！", new DialogInterface.OnDismissListener() {
										public void onDismiss(
												DialogInterface arg0) {
											setResult(3003);
											finish();
										}
									});
								}
							});
						} else {
							// The toast helper also dismisses the progress dialog, so this failure
							// path needs no separate dismiss.
							toast("认证申请提交失败,请稍后再试");
						}
					} catch (Exception e) {
						MyLog.e("test", e.getMessage());
						//认证失败
						toast("认证申请提交失败,请稍后再试");
					}
				};
			}.start();
		}
	}
	
	// 选择品牌
	public void clickBand(View v) {
		// Opens the brand selector with request code 100 unless FType is 2 or 4; the chosen brand
		// arrives in onActivityResult.
		if (FType!=2 && FType!=4) {
		Intent i = new Intent();
		i.putExtra("unlimited", false);
		i.putExtra("management", true);
		i.setClass(ResourcesShopCertificationActivity.this, SelectCarBandAcitivity.class);
		startActivityForResult(i, 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A brand result is recognised by result code 100, not by the request code; every other
		// result, including a cancellation, is passed to the photo picker.
		if (resultCode == 100) {
			String band = data.getStringExtra("band");
			bandTV.setText(band);
			resourceShopBean.setBand(band);
		} else {
			pp.pickResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Tag of the last tapped image view, set by clickIV and read by the upload callback to route
	 * the URL.
	 */
	int tag = 0;

	public void clickIV(View v) {
		// Each clickable image view must carry a numeric tag, or parseInt throws.
		tag = Integer.parseInt(v.getTag().toString());
		// FType 1, 2 or 3 opens the gallery viewer on existing photos: tags 0 and 1 show list, tag
		// 2 the store photo and tag 3 the license. Any other FType starts the picker with 720 by
		// 720 bounds, whose result comes back through onActivityResult to photoPicked.
		if (FType==1 ||FType==2 || FType==3  ) {
			Intent i = new Intent(ResourcesShopCertificationActivity.this, GalleryActivity2.class);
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
				pp.doPickPhotoAction( false, 720, 720);
			}else{
			pp.doPickPhotoAction(false, 720, 720);
			}
		}
	}

	/**
	 * Posts to the UI thread, so background threads can call it; it first closes the submit
	 * progress dialog if it is showing.
	 */
	private void toast(final String resId) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(ResourcesShopCertificationActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saves the draft on every destroy, including after a successful submit, so the next
		// opening of this screen restores the last values held in the bean.
		SharedPreferences sp = getSharedPreferences("resourceShopAttestation",MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		edit.putString("name",resourceShopBean.getName());
		edit.putString("ID", resourceShopBean.getID());
		edit.putString("phone", resourceShopBean.getPhone());
		edit.putString("conpanyName", resourceShopBean.getConpanyName());
		edit.putString("jobName", resourceShopBean.getJobName());
		edit.putString("callPhone", resourceShopBean.getCallPhone());
		edit.putString("callPhoneArea", resourceShopBean.getCallPhoneArea());
		edit.putString("address", resourceShopBean.getAddress());
		edit.putString("openingBank", resourceShopBean.getOpeningBank());
		edit.putString("band", resourceShopBean.getBand());
		edit.putString("publicAccount", resourceShopBean.getPublicAccount());
		edit.putString("accountName",resourceShopBean.getAccountName());
		edit.putString("FBusinessLicenePic",resourceShopBean.getFBusinessLicenePic());
		edit.putString("FPersonCardPic",resourceShopBean.getFPersonCardPic());
		edit.commit();

	}
	/**
	 * Maps its view id to one bean setter and stores the trimmed text on every change;
	 * beforeTextChanged and afterTextChanged do nothing.
	 */
	class MyTextWatcher implements TextWatcher {
		int id ;
		public MyTextWatcher(int id) {
        this.id=id;
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
								  int count) {

			// An id with no matching case is ignored; bandTV has no watcher, because the brand
			// reaches the bean through onActivityResult.
			switch (id){
				case R.id.nameET:
					resourceShopBean.setName(s.toString().trim());
					break;
				case R.id.cellphoneET:
					resourceShopBean.setPhone(s.toString().trim());
					break;

				case R.id.companyET:
					resourceShopBean.setConpanyName(s.toString().trim());
					break;
				case R.id.jobET:
					resourceShopBean.setJobName(s.toString().trim());
					break;
				case R.id.addressET:
					resourceShopBean.setAddress(s.toString().trim());
					break;
				case R.id.idET:
					resourceShopBean.setID(s.toString().trim());
					break;

				case R.id.phoneET_area:
					resourceShopBean.setCallPhoneArea(s.toString().trim());
					break;
				case R.id.phoneET_phone:
					resourceShopBean.setCallPhone(s.toString().trim());
					break;

				case R.id.kaihuET:
					resourceShopBean.setOpeningBank(s.toString().trim());
					break;
				case R.id.accountET:
					resourceShopBean.setPublicAccount(s.toString().trim());
					break;
				case R.id.accountNameET:
					resourceShopBean.setAccountName(s.toString().trim());
					break;
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
									  int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	}
}
