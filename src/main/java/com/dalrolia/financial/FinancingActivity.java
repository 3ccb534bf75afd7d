/*
 * Runs a two-tab car-dealer financing application form whose drafts survive restarts and are
 * refreshed from the server. Two Financing drafts are held in memory, one per tab. getData
 * restores them from per-user preferences, then getFinanceStock and getFinanceOrder fetch server
 * copies in sequence, and initData copies the active draft into the widgets. Text watchers write
 * edits back into the draft for the current tab, and onDestroy saves both drafts again. Picked
 * photos are uploaded through the Qiniu SDK and their URLs go into the slot set by tag.
 * clickCommit validates the form and POSTs it as JSON.
 */
package com.dalrolia.financial;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.financial.entity.Financing;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.user.LoginActivity2;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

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

public class FinancingActivity extends BaseActivity {

	private TextView title;
	private TextView title2;
	private RelativeLayout rl_financing;
	private TextView tv_financing;
	/**
	 * The text watchers copy each of these inputs into financingStock or financingOrder, whichever
	 * tab is active, unless isEdit is set.
	 */
	private EditText companynameET;// 公司全称
	private EditText phoneET;// 公司固话
	private EditText phoneET_area;// 公司固话区号
	private EditText nameET;// 法人姓名
	private EditText fIdentityET;// 法人身份证号
	private EditText fStockET;// 车辆库存数量
	private EditText financingET;// 融资额
	private EditText operateNameET;// 运营负责人姓名
	private EditText operatePhoneET;// 运营负责人手机号
	private ImageView iv0;// 图片1:身份证正面
	private ImageView iv1;// 图片2:身份证反面
	private ImageView iv2;// 图片3:库存车照片
	private ImageView iv3;// 图片4:营业执照
	private ImageView iv4;// 图片5:店面正面照
	private ImageView iv5;// 图片6:场地证明
	private Button btn_commit;
	private Button btn_nocommit;
	/**
	 * Routes pick results from onActivityResult to the photoPicked callback set up in onCreate.
	 */
	private PhotoPickUtil pp;
	/**
	 * Blocking dialog for photo uploads and form submission. dialogPro covers only the initial
	 * fetch.
	 */
	private ProgressDialog pd;

	protected String FIdentity;
	protected String FTrueName;
	protected String FMobile;
	protected String FJob;
	protected String FCompany;
	protected String FCompanyTel;
	protected String FCity;
	protected String FUserID;
	protected String FPersonCardPhoto;
	protected String FBusinessPhoto;

	/**
	 * These six are filled from the active draft inside clickCommit, just before validation, and
	 * are then read by the submit thread.
	 */
	private String FIdentityForwardPic = "";// 身份证正面
	private String FIdentityReversePic = "";// 身份证反面
	private String FBusinessLicenePic = "";// 营业执照
	private String FStorefrontPic = "";// 店面正面照
	private String FProvePic = "";// 营业场地权属证明
	private String FInventoryPic = "";// 库存车照片

	private String key = "";
	/**
	 * Set from the clicked tab view's tag in clickTitle. It picks which draft the watchers,
	 * uploads and clickCommit use, and clickCommit also uses it to choose the POST endpoint.
	 */
	int titleTag = 1;// 标题标记:1:表示库存融资,2:表示订单融资
	/**
	 * Drafts for the two tabs. getData, the GET responses, the watchers and uploadPhoto each write
	 * into them, and onDestroy saves them.
	 */
	private Financing financingStock = new Financing();
	private Financing financingOrder = new Financing();

	/**
	 * While true, the text watchers ignore changes. This lets empty and initData call setText
	 * without copying the text back into a draft.
	 */
	boolean isEdit = false;
	private Dialog dialog;
	/**
	 * The "account" preferences file. It holds the token sent with each request and the userID
	 * that names the per-user draft files.
	 */
	private SharedPreferences sp;
	private CustomProgressDialog dialogPro;

	/**
	 * Index of the last tapped image slot, 0 to 5, matching iv0 to iv5. clickIV sets it, and the
	 * upload callback reads it to decide which draft field and view get the new URL.
	 */
	int tag = 0;

	@Override
	public int getLayoutId() {
		return R.layout.activity_financing;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showBack();
		// sp has to be assigned before getData, because getData reads userID from it to find the
		// draft files.
		sp = getSharedPreferences("account", MODE_PRIVATE);
		setTitleText("好车融资");

		getData();
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交信息...");
		pd.setCancelable(false);
		title = (TextView) findViewById(R.id.title);
		title2 = (TextView) findViewById(R.id.title2);
		rl_financing = (RelativeLayout) findViewById(R.id.rl_financing);
		tv_financing = (TextView) findViewById(R.id.tv_financing);
		companynameET = (EditText) findViewById(R.id.companynameET);
		phoneET = (EditText) findViewById(R.id.phoneET);
		phoneET_area = (EditText) findViewById(R.id.phoneET_area);
		nameET = (EditText) findViewById(R.id.nameET);
		fIdentityET = (EditText) findViewById(R.id.idET);
		fStockET = (EditText) findViewById(R.id.inventoryET);
		financingET = (EditText) findViewById(R.id.financingET);
		operateNameET = (EditText) findViewById(R.id.operateNameET);
		operatePhoneET = (EditText) findViewById(R.id.operatePhoneET);
		companynameET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				// Every watcher follows this pattern: it reads the full text after each change and
				// stores it in the draft for titleTag 1 or 2. It writes nothing while isEdit is
				// true or when titleTag is any other value.
				String FCompany = et.toString();
				if (!isEdit && titleTag == 1) {
					financingStock.FCompany = FCompany;
				} else if (!isEdit && titleTag == 2) {
					financingOrder.FCompany = FCompany;
				}

			}
		});
		phoneET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String FCompanyTel = et.toString();
				// The stored phone joins the area code and the number with a dash, as in "010" and
				// "1234567" giving "010-1234567". initData splits the value back apart at that
				// dash.
				String area = phoneET_area.getText().toString().trim();
				if (!isEdit && titleTag == 1) {
					financingStock.FCompanyTel = area + "-" + FCompanyTel;
				} else if (!isEdit && titleTag == 2) {
					financingOrder.FCompanyTel = area + "-" + FCompanyTel;
				}

			}
		});
		phoneET_area.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				// This is the mirror of the phone watcher. An area-code edit rebuilds the combined
				// value from the current number field, so whichever field changes, the stored
				// value stays in the "area-number" form.
				String FCompanyTel = et.toString();
				String phone = phoneET.getText().toString().trim();
				if (!isEdit && titleTag == 1) {
					financingStock.FCompanyTel = FCompanyTel + "-" + phone;
				} else if (!isEdit && titleTag == 2) {
					financingOrder.FCompanyTel = FCompanyTel + "-" + phone;
				}

			}
		});
		nameET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String FCorporator = et.toString();
				if (!isEdit && titleTag == 1) {
					financingStock.FCorporator = FCorporator;
				} else if (!isEdit && titleTag == 2) {
					financingOrder.FCorporator = FCorporator;
				}

			}
		});
		fIdentityET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String FIdentity = et.toString();
				if (!isEdit && titleTag == 1) {
					financingStock.FIdentity = FIdentity;
				} else if (!isEdit && titleTag == 2) {
					financingOrder.FIdentity = FIdentity;
				}

			}
		});
		fStockET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String FStock = et.toString();
				if (!isEdit && titleTag == 1) {
					financingStock.FStock = FStock;
				} else if (!isEdit && titleTag == 2) {
					financingOrder.FStock = FStock;
				}

			}
		});
		financingET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String FAmount = et.toString();
				// 最多保留两位小数
				if (FAmount.contains(".") && FAmount.indexOf(".") < FAmount.length()) {
					String p = FAmount.substring(FAmount.indexOf(".") + 1, FAmount.length());
					if (p.length() > 2) {
						// Truncates to two decimals. "12.345" has its dot at index 2, so it
						// becomes substring(0, 5) = "12.34". This setText fires afterTextChanged
						// again, and that second pass finds two decimals and stores the value.
						financingET.setText(FAmount.substring(0, FAmount.indexOf(".") + 3));
						// Moves the cursor to the end, because setText would otherwise leave it at
						// the start of the shortened text.
						financingET.setSelection(financingET.getText().toString().length());
						FAmount = financingET.getText().toString().trim();
					}
				}
				if (!isEdit && titleTag == 1) {
					financingStock.FAmount = FAmount;
				} else if (!isEdit && titleTag == 2) {
					financingOrder.FAmount = FAmount;
				}

			}
		});
		operateNameET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String FOperator = et.toString();
				if (!isEdit && titleTag == 1) {
					financingStock.FOperator = FOperator;
				} else if (!isEdit && titleTag == 2) {
					financingOrder.FOperator = FOperator;
				}

			}
		});

		operatePhoneET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String FOperatorPhone = et.toString();
				if (!isEdit && titleTag == 1) {
					financingStock.FOperatorPhone = FOperatorPhone;
				} else if (!isEdit && titleTag == 2) {
					financingOrder.FOperatorPhone = FOperatorPhone;
				}

			}
		});

		iv0 = (ImageView) findViewById(R.id.iv0);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		iv4 = (ImageView) findViewById(R.id.iv4);
		iv5 = (ImageView) findViewById(R.id.iv5);
		btn_commit = (Button) findViewById(R.id.btn_commit);
		btn_nocommit = (Button) findViewById(R.id.btn_nocommit);

		// 初始化图片工具类
		pp = new PhotoPickUtil(FinancingActivity.this, new PhotoPickUtil.OnPhotoPickedlistener() {
			@Override
			public void photoPicked(File file) {
				File newFile = file;
				// Files over 1,048,576 bytes are recompressed with fastCompressSize(file, 720,
				// 720) before upload. Smaller files are sent as picked.
				if (file.length() > 1024 * 1024) {
					// 大于1M就压缩
					newFile = ImageCompressUtil.fastCompressSize(file, 720, 720);
				}
				pd.setMessage("正在上传图片,请稍后");
				// Only shows the dialog if it is not already up, so a pick during another upload
				// does not show it twice. The upload callback dismisses it.
				if (!pd.isShowing()) {
					pd.show();
				}
				// 上传到七牛
				uploadPhoto(newFile);
			}
		});
		// Starts the fetch chain. The form is filled by initData only when getFinanceOrder later
		// gets code "100".
		getFinanceStock();
	}

	// 获取本地缓存数据
	private void getData() {
		// Each draft lives in its own preferences file named by a prefix plus the user ID, so
		// userID "42" reads "financingStock42" and "financingOrder42". A missing userID falls back
		// to the bare prefix. Keys match the ones onDestroy writes, and absent keys load as "".
		String userID = sp.getString("userID", "");
		SharedPreferences preferences = getSharedPreferences("financingStock" + userID, MODE_PRIVATE);
		financingStock.FAmount = preferences.getString("FAmount", "");
		financingStock.FBusinessLicenePic = preferences.getString("FBusinessLicenePic", "");
		financingStock.FCompany = preferences.getString("FCompany", "");
		financingStock.FCompanyTel = preferences.getString("FCompanyTel", "");
		financingStock.FCorporator = preferences.getString("FCorporator", "");
		financingStock.FIdentity = preferences.getString("FIdentity", "");
		financingStock.FIdentityForwardPic = preferences.getString("FIdentityForwardPic", "");
		financingStock.FIdentityReversePic = preferences.getString("FIdentityReversePic", "");
		financingStock.FInventoryPic = preferences.getString("FInventoryPic", "");
		financingStock.FOperator = preferences.getString("FOperator", "");
		financingStock.FOperatorPhone = preferences.getString("FOperatorPhone", "");
		financingStock.FProvePic = preferences.getString("FProvePic", "");
		financingStock.FStock = preferences.getString("FStock", "");
		financingStock.FStorefrontPic = preferences.getString("FStorefrontPic", "");// 店面正面照

		SharedPreferences preferences2 = getSharedPreferences("financingOrder" + userID, MODE_PRIVATE);
		financingOrder.FAmount = preferences2.getString("FAmount", "");
		financingOrder.FBusinessLicenePic = preferences2.getString("FBusinessLicenePic", "");
		financingOrder.FCompany = preferences2.getString("FCompany", "");
		financingOrder.FCompanyTel = preferences2.getString("FCompanyTel", "");
		financingOrder.FCorporator = preferences2.getString("FCorporator", "");
		financingOrder.FIdentity = preferences2.getString("FIdentity", "");
		financingOrder.FIdentityForwardPic = preferences2.getString("FIdentityForwardPic", "");
		financingOrder.FIdentityReversePic = preferences2.getString("FIdentityReversePic", "");
		financingOrder.FInventoryPic = preferences2.getString("FInventoryPic", "");
		financingOrder.FOperator = preferences2.getString("FOperator", "");
		financingOrder.FOperatorPhone = preferences2.getString("FOperatorPhone", "");
		financingOrder.FProvePic = preferences2.getString("FProvePic", "");
		financingOrder.FStock = preferences2.getString("FStock", "");
		financingOrder.FStorefrontPic = preferences2.getString("FStorefrontPic", "");// 店面正面照

	}

	/**
	 * Refills the form from the draft for the current tab and sets editability and the status
	 * label from that draft's FType and FStatus. It is called after the fetch chain and on every
	 * tab switch.
	 */
	private void initData() {
		empty();
		// Used only when titleTag is neither 1 nor 2. The checks below skip any field that is null
		// or empty, so such a draft leaves the cleared form as is.
		Financing financing = new Financing();
		if (titleTag == 1) {
			financing = financingStock;
		} else if (titleTag == 2) {
			financing = financingOrder;
		}
		if (financing.FCompany != null && !financing.FCompany.equals("")) {
			companynameET.setText(financing.FCompany);
		}
		if (financing.FCompanyTel != null && !financing.FCompanyTel.equals("")) {
			if (financing.FCompanyTel.contains("-")) {
				// The limit -1 keeps empty parts, so "-1234567" gives ["", "1234567"] and the
				// index 1 read works. Values without a dash are not split and leave both phone
				// fields empty.
				String[] arr = financing.FCompanyTel.split("-", -1);
				phoneET_area.setText(arr[0]);
				phoneET.setText(arr[1]);
			}
		}
		if (financing.FCorporator != null && !financing.FCorporator.equals("")) {
			nameET.setText(financing.FCorporator);
		}
		if (financing.FIdentity != null && !financing.FIdentity.equals("")) {
			fIdentityET.setText(financing.FIdentity);
		}
		if (financing.FStock != null && !financing.FStock.equals("")) {
			fStockET.setText(financing.FStock);
		}
		if (financing.FAmount != null && !financing.FAmount.equals("")) {
			financingET.setText(financing.FAmount);
		}
		if (financing.FOperator != null && !financing.FOperator.equals("")) {
			operateNameET.setText(financing.FOperator);
		}
		if (financing.FOperatorPhone != null && !financing.FOperatorPhone.equals("")) {
			operatePhoneET.setText(financing.FOperatorPhone);
		}
		// 加载图片
		if (financing.FIdentityForwardPic != null && !financing.FIdentityForwardPic.equals("")) {
			ImageLoader.getInstance().displayImage(Utils.getUrl(financing.FIdentityForwardPic), iv0);
		}
		if (financing.FIdentityReversePic != null && !financing.FIdentityReversePic.equals("")) {
			ImageLoader.getInstance().displayImage(Utils.getUrl(financing.FIdentityReversePic), iv1);
		}
		if (financing.FInventoryPic != null && !financing.FInventoryPic.equals("")) {
			ImageLoader.getInstance().displayImage(Utils.getUrl(financing.FInventoryPic), iv2);
		}
		if (financing.FBusinessLicenePic != null && !financing.FBusinessLicenePic.equals("")) {
			ImageLoader.getInstance().displayImage(Utils.getUrl(financing.FBusinessLicenePic), iv3);
		}
		if (financing.FStorefrontPic != null && !financing.FStorefrontPic.equals("")) {
			ImageLoader.getInstance().displayImage(Utils.getUrl(financing.FStorefrontPic), iv4);
		}
		if (financing.FProvePic != null && !financing.FProvePic.equals("")) {
			ImageLoader.getInstance().displayImage(financing.FProvePic, iv5);
		}
		// 类型为1或2时已提交,禁止编辑
		// 状态:0:审核中,1:申请成功,2:审核未通过
		if (financing.FType == 1 || financing.FType == 2) {
			isForbid(false);
		} else {
			isForbid(true);
		}
		if (financing.FStatus == 0) {
			btn_nocommit.setText("申请已提交，正在审核");
		} else if (financing.FStatus == 1) {
			btn_nocommit.setText("申请成功");
		} else if (financing.FStatus == 2) {
			btn_nocommit.setText("审核未通过");
		}
		// Cleared only after every setText above, so from here on, user edits reach the draft
		// again.
		isEdit = false;
	}

	// 是否允许编辑输入框并切换提交按钮
	private void isForbid(boolean isForbid) {
		if (!isForbid) {
			companynameET.setEnabled(isForbid);
			phoneET.setEnabled(isForbid);
			nameET.setEnabled(isForbid);
			fIdentityET.setEnabled(isForbid);
			fStockET.setEnabled(isForbid);
			financingET.setEnabled(isForbid);
			operateNameET.setEnabled(isForbid);
			operatePhoneET.setEnabled(isForbid);
			btn_nocommit.setVisibility(View.VISIBLE);
			btn_commit.setVisibility(View.GONE);
		} else {
			companynameET.setEnabled(isForbid);
			phoneET.setEnabled(isForbid);
			nameET.setEnabled(isForbid);
			fIdentityET.setEnabled(isForbid);
			fStockET.setEnabled(isForbid);
			financingET.setEnabled(isForbid);
			operateNameET.setEnabled(isForbid);
			operatePhoneET.setEnabled(isForbid);
			btn_commit.setVisibility(View.VISIBLE);
			btn_nocommit.setVisibility(View.GONE);
		}
	}

	private void empty() {
		// Set before clearing so the watchers do not blank the draft. initData resets it once the
		// form has been refilled.
		isEdit = true;
		companynameET.setText("");
		phoneET.setText("");
		nameET.setText("");
		fIdentityET.setText("");
		fStockET.setText("");
		financingET.setText("");
		operateNameET.setText("");
		operatePhoneET.setText("");
		// Resets every image slot to the add placeholder, so a slot without a saved URL shows
		// nothing from the other tab.
		iv0.setImageResource(R.drawable.add);
		iv1.setImageResource(R.drawable.add);
		iv2.setImageResource(R.drawable.add);
		iv3.setImageResource(R.drawable.add);
		iv4.setImageResource(R.drawable.add);
		iv5.setImageResource(R.drawable.add);
	}

	// 获取库存融资信息
	private void getFinanceStock() {
		// Creates the dialog that both fetches share. getFinanceOrder only dismisses it, so it
		// must run after this method has assigned it.
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
		dialogPro.show();
		new Thread() {
			@Override
			public void run() {
				try {
					String token = sp.getString("token", "");
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_FINANCE_INVENTORY);
					// The saved token goes in a header named "Bearer". An empty token is sent when
					// the user has not logged in.
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get Finance Stock ret = " + ret);
					JSONObject o = new JSONObject(ret);
					// Code "100" is success. Fields are parsed only when the body contains
					// "FCompany". Otherwise the cached draft is kept. Any code but "102" (login
					// expired) moves the chain on to the order request.
					if (o.getString("code").trim().equals("100")) {
						if (ret.contains("FCompany")) {
							JSONObject data = o.getJSONObject("data");
							financingStock.FCompany = data.getString("FCompany");
							financingStock.FCompanyTel = data.getString("FCompanyTel");
							financingStock.FCorporator = data.getString("FCorporator");
							financingStock.FIdentity = data.getString("FIdentity");
							financingStock.FStock = data.getString("FStock");
							financingStock.FAmount = data.getString("FAmount");
							financingStock.FOperator = data.getString("FOperator");
							financingStock.FOperatorPhone = data.getString("FOperatorPhone");
							// FType and FStatus arrive as strings. A non-numeric value throws into
							// the catch block, which dismisses the dialog and skips the order
							// fetch.
							financingStock.FType = Integer.parseInt(data.getString("FType"));
							financingStock.FStatus = Integer.parseInt(data.getString("FStatus"));

							// Each photo replaces the last, so with several car photos only the
							// final "photo" is kept.
							JSONArray FCarPhotos = data.getJSONArray("FCarPhotos");
							for (int i = 0; i < FCarPhotos.length(); i++) {
								JSONObject o2 = FCarPhotos.getJSONObject(i);
								financingStock.FInventoryPic = o2.getString("photo");
							}

							// Position decides meaning: entry 0 is the front of the ID card and
							// entry 1 the back, and later entries are ignored. clickCommit sends
							// them with ids "0" and "1" in the same order.
							JSONArray FIdentityPhotos = data.getJSONArray("FIdentityPhotos");
							for (int i = 0; i < FIdentityPhotos.length(); i++) {
								JSONObject o2 = FIdentityPhotos.getJSONObject(i);
								if (i == 0) {
									financingStock.FIdentityForwardPic = o2.getString("photo");
								} else if (i == 1) {
									financingStock.FIdentityReversePic = o2.getString("photo");
								}
							}

							// Entries 0, 1 and 2 map to licence, storefront and premises proof,
							// the same order clickCommit uses when building FLicensePhotos.
							JSONArray FLicensePhotos = data.getJSONArray("FLicensePhotos");
							for (int i = 0; i < FLicensePhotos.length(); i++) {
								JSONObject o2 = FLicensePhotos.getJSONObject(i);
								if (i == 0) {
									financingStock.FBusinessLicenePic = o2.getString("photo");
								} else if (i == 1) {
									financingStock.FStorefrontPic = o2.getString("photo");
								} else if (i == 2) {
									financingStock.FProvePic = o2.getString("photo");
								}
							}

						}
					}
					// This branch is taken even for codes that are not "100". The stock draft is
					// then left as loaded from preferences, and the order fetch still runs.
					if (!o.getString("code").trim().equals("102")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogPro.dismiss();
								getFinanceOrder();
							}
						});
					} else {
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialogPro.dismiss();
								// The second listener logs the user out. It resets FType and
								// clears userID and token in the account preferences before
								// opening the login screen. "Not now" only closes the dialog.
								dialog = ToastUtils.showDialogDelete(FinancingActivity.this, "登录信息已过期！\n去重新登录", "不登录", "去登录", new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								}, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("FType", "0").commit();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("userID", "").commit();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("token", "").commit();
										startActivity(new Intent(FinancingActivity.this, LoginActivity2.class));

									}
								});
							}
						});
					}
				} catch (Exception e) {
					// Network, HTTP and JSON errors all end here. The spinner goes away, and
					// neither the order fetch nor initData runs.
					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialogPro.dismiss();
						}
					});
				}
			}
		}.start();
	}

	// 获取订单融资信息
	private void getFinanceOrder() {
		// Uses the same endpoint shape and parsing as getFinanceStock, but it is the last link in
		// the chain and calls initData on code "100".
		new Thread() {
			@Override
			public void run() {
				try {
					String token = sp.getString("token", "");
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_FINANCE_ORDER);
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get Finance Order ret = " + ret);
					JSONObject o = new JSONObject(ret);
					if (o.getString("code").trim().equals("100")) {
						if (ret.contains("FCompany")) {
							JSONObject data = o.getJSONObject("data");
							financingOrder.FCompany = data.getString("FCompany");
							financingOrder.FCompanyTel = data.getString("FCompanyTel");
							financingOrder.FCorporator = data.getString("FCorporator");
							financingOrder.FIdentity = data.getString("FIdentity");
							// The order response fills the same draft fields, except FAmount. That
							// value keeps whatever the cache or the watchers last put there.
							financingOrder.FStock = data.getString("FStock");
							financingOrder.FOperator = data.getString("FOperator");
							financingOrder.FOperatorPhone = data.getString("FOperatorPhone");
							financingOrder.FType = Integer.parseInt(data.getString("FType"));
							financingOrder.FStatus = Integer.parseInt(data.getString("FStatus"));

							JSONArray FCarPhotos = data.getJSONArray("FCarPhotos");
							for (int i = 0; i < FCarPhotos.length(); i++) {
								JSONObject o2 = FCarPhotos.getJSONObject(i);
								financingOrder.FInventoryPic = o2.getString("photo");
							}

							JSONArray FIdentityPhotos = data.getJSONArray("FIdentityPhotos");
							for (int i = 0; i < FIdentityPhotos.length(); i++) {
								JSONObject o2 = FIdentityPhotos.getJSONObject(i);
								if (i == 0) {
									financingOrder.FIdentityForwardPic = o2.getString("photo");
								} else if (i == 1) {
									financingOrder.FIdentityReversePic = o2.getString("photo");
								}
							}

							JSONArray FLicensePhotos = data.getJSONArray("FLicensePhotos");
							for (int i = 0; i < FLicensePhotos.length(); i++) {
								JSONObject o2 = FLicensePhotos.getJSONObject(i);
								if (i == 0) {
									financingOrder.FBusinessLicenePic = o2.getString("photo");
								} else if (i == 1) {
									financingOrder.FStorefrontPic = o2.getString("photo");
								} else if (i == 2) {
									financingOrder.FProvePic = o2.getString("photo");
								}
							}

						}
						// Runs for any code "100", even if the body has no "FCompany". The form is
						// then filled from the cached order draft.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialogPro.dismiss();
								initData();
							}
						});
					} else if (o.getString("code").trim().equals("102")) {
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialogPro.dismiss();
								dialog = ToastUtils.showDialogDelete(FinancingActivity.this, "登录信息已过期！\n去重新登录", "不登录", "去登录", new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								}, new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("FType", "0").commit();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("userID", "").commit();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("token", "").commit();
										startActivity(new Intent(FinancingActivity.this, LoginActivity2.class));

									}
								});
							}
						});
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialogPro.dismiss();
						}
					});
				}
			}
		}.start();
	}

	public void clickTitle(View v) {
		// The tapped view's tag text must parse as an int, or parseInt throws. A value of 1 gets
		// the first tab's styling. Any other value gets the second tab's styling, and titleTag
		// keeps that raw value.
		titleTag = Integer.parseInt(v.getTag().toString());
		if (titleTag == 1) {
			title.setTextColor(getResources().getColor(R.color.orange));
			title.setBackgroundResource(R.drawable.underline);
			title2.setTextColor(getResources().getColor(R.color.lightblack));
			title2.setBackgroundResource(R.drawable.blank);
			rl_financing.setVisibility(View.VISIBLE);
			tv_financing.setVisibility(View.VISIBLE);
		} else {
			title2.setTextColor(getResources().getColor(R.color.orange));
			title2.setBackgroundResource(R.drawable.underline);
			title.setTextColor(getResources().getColor(R.color.lightblack));
			title.setBackgroundResource(R.drawable.blank);
			rl_financing.setVisibility(View.GONE);
			tv_financing.setVisibility(View.GONE);
		}
		// Reloads the form for the newly chosen tab, clearing the other tab's values first inside
		// empty.
		initData();

	}

	/**
	 * Uploads a picked file and stores the resulting URL. The object key is the current time in
	 * milliseconds plus "_" plus a random number from 0 to 999998 plus ".jpg". For example, time T
	 * and random 42 give "T_42.jpg".
	 */
	public void uploadPhoto(File file) {
		try {
			SecureRandom random = new SecureRandom();
			int x = random.nextInt(999999);
			Date date = new Date();
			long time = date.getTime();
			String key = time + "_" + x + ".jpg";
			final String SAVE_FILE_DIRECTORY = file.getPath();
			UploadManager uploadManager = new UploadManager();
			// QiniuUtil.getToken supplies the upload token. Any exception while starting the
			// upload is caught below, and it closes pd and shows a failure toast.
			uploadManager.put(SAVE_FILE_DIRECTORY, key, QiniuUtil.getToken(), new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject response) {
					// A status other than 200 only reports failure. The draft and image view keep
					// their previous content.
					if (info.statusCode == 200) {
						String url = "http://img.carmall.example/" + key;
						// tag is read when the upload completes, and titleTag also decides which
						// tab's draft gets the URL.
						if (tag == 0) {
							if (titleTag == 1) {
								financingStock.FIdentityForwardPic = url;
							} else if (titleTag == 2) {
								financingOrder.FIdentityForwardPic = url;
							}
							ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv0);
						} else if (tag == 1) {
							if (titleTag == 1) {
								financingStock.FIdentityReversePic = url;
							} else if (titleTag == 2) {
								financingOrder.FIdentityReversePic = url;
							}
							ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv1);
						} else if (tag == 2) {
							if (titleTag == 1) {
								financingStock.FInventoryPic = url;
							} else if (titleTag == 2) {
								financingOrder.FInventoryPic = url;
							}
							ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv2);
						} else if (tag == 3) {
							if (titleTag == 1) {
								financingStock.FBusinessLicenePic = url;
							} else if (titleTag == 2) {
								financingOrder.FBusinessLicenePic = url;
							}
							ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv3);
						} else if (tag == 4) {
							if (titleTag == 1) {
								financingStock.FStorefrontPic = url;
							} else if (titleTag == 2) {
								financingOrder.FStorefrontPic = url;
							}
							ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv4);
						} else if (tag == 5) {
							if (titleTag == 1) {
								financingStock.FProvePic = url;
							} else if (titleTag == 2) {
								financingOrder.FProvePic = url;
							}
							ImageLoader.getInstance().displayImage(Utils.getUrl(url), iv5);
						}
						Log.e("qiniu return url", url);
						pd.dismiss();
						ToastUtils.show(FinancingActivity.this, "上传成功");

					} else {
						pd.dismiss();
						ToastUtils.show(FinancingActivity.this, "上传失败");
					}
				}
			}, null);
		} catch (Exception e1) {
			MyLog.e("test", e1.getMessage());
			pd.dismiss();
			ToastUtils.show(FinancingActivity.this, "上传失败");
		}
	}

	/**
	 * Validates the form fields in a fixed order and stops at the first problem with a toast. Then
	 * it checks that all six photos have URLs in the active draft. If everything passes, it POSTs
	 * the application on a worker thread.
	 */
	public void clickCommit(View v) {
		// 公司名称
		final String companyname = companynameET.getText().toString().trim();
		// 公司固话
		final String phone = phoneET.getText().toString().trim();
		// 姓名
		final String name = nameET.getText().toString().trim();
		// 身份证
		final String identity = fIdentityET.getText().toString().trim();
		// 库存车辆数量
		final String inventory = fStockET.getText().toString().trim();
		// 融资额
		final String financing = financingET.getText().toString().trim();
		// 运营负责人姓名
		final String operateName = operateNameET.getText().toString().trim();
		// 运营负责人手机号
		final String operatePhone = operatePhoneET.getText().toString().trim();
		// The fixed-line format and the ID number are checked by CommonUtil. checkIDIdentification
		// signals a valid ID by returning "", and any other string counts as an error.
		if (companyname.equals("")) {
			toast("公司名字不能为空");
		} else if (phone.equals("")) {
			toast("公司固话不能为空");
		} else if (!CommonUtil.checkPlaneNum(phone)) {
			toast("公司固话格式不正确");
		} else if (name.equals("")) {
			toast("法人姓名不能为空");
		} else if (identity.equals("")) {
			toast("法人身份证号不能为空");
		} else if (!CommonUtil.checkIDIdentification(identity).equals("")) {
			toast("法人身份证号不正确");
		} else if (inventory.equals("")) {
			toast("请填写车辆库存数量");
			fStockET.setSelected(true);
		} else if (Integer.parseInt(inventory) <= 0) {
			toast("车辆库存数量要大于0");
			fStockET.setSelected(true);
		} else if (titleTag == 1 && financing.equals("")) {
			toast("请填写融资额度");
			financingET.setSelected(true);
		} else if (operateName.equals("")) {
			toast("请填写运营负责人姓名");
			fStockET.setSelected(true);
		} else if (operatePhone.equals("")) {
			toast("运营负责人手机号不能为空");
		} else if (!CommonUtil.checkPhoneNum(operatePhone)) {
			toast("运营负责人手机号输入有误");
		} else {
			// Photo URLs come from the draft, not from the views, because only uploadPhoto and the
			// server responses record them.
			if (titleTag == 1) {
				FInventoryPic = financingStock.FInventoryPic;
				FIdentityForwardPic = financingStock.FIdentityForwardPic;
				FIdentityReversePic = financingStock.FIdentityReversePic;
				FBusinessLicenePic = financingStock.FBusinessLicenePic;
				FStorefrontPic = financingStock.FStorefrontPic;
				FProvePic = financingStock.FProvePic;
			} else if (titleTag == 2) {
				FInventoryPic = financingOrder.FInventoryPic;
				FIdentityForwardPic = financingOrder.FIdentityForwardPic;
				FIdentityReversePic = financingOrder.FIdentityReversePic;
				FBusinessLicenePic = financingOrder.FBusinessLicenePic;
				FStorefrontPic = financingOrder.FStorefrontPic;
				FProvePic = financingOrder.FProvePic;
			}
			// An empty URL means the slot was never filled. The checks stop at the first missing
			// photo, in this listed order.
			if (FInventoryPic.equals("")) {
				toast("请上传库存车辆照片");
			} else if (FIdentityForwardPic.equals("")) {
				toast("请上传身份证正面");
			} else if (FIdentityReversePic.equals("")) {
				toast("请上传身份证反面");
			} else if (FBusinessLicenePic.equals("")) {
				toast("请上传公司营业执照");
			} else if (FStorefrontPic.equals("")) {
				toast("请上传店面正面照");
			} else if (FProvePic.equals("")) {
				toast("请上传营业场地权属证明");
			} else {
				pd.show();
				new Thread() {
					@Override
					public void run() {
						try {
							// 拼数据，传给服务器

							String url = "";
							if (titleTag == 1) {
								url = HttpURL.URL_POST_FINANCE_INVENTORY;
							} else if (titleTag == 2) {
								url = HttpURL.URL_POST_FINANCE_ORDER;
							}

							HttpPost httpRequest = new HttpPost(url);
							JSONObject obj = new JSONObject();
							// 准备上传的数据
							obj.put("FCompany", companyname);// 公司名称
							// The area code is read here and joined with the validated number. The
							// area field itself is not checked above.
							obj.put("FCompanyTel", phoneET_area.getText().toString().trim() + "-" + phone);// 公司电话
							obj.put("FCorporator", name);// 法人姓名
							obj.put("FIdentity", identity);// 身份证号
							obj.put("FStock", inventory);// 车辆库存
							if (titleTag == 1) {
								// The amount is sent only for the first tab, matching the
								// validation above.
								obj.put("FAmount", financing);// 融资金额
							}
							obj.put("FOperator", operateName);// 运营负责人姓名
							obj.put("FOperatorPhone", operatePhone);// 运营负责人手机
							// 库存车照片
							JSONArray FCarPhotos = new JSONArray();
							JSONObject o1 = new JSONObject();
							o1.put("id", "0");
							o1.put("photo", FInventoryPic);
							FCarPhotos.put(o1);
							obj.put("FCarPhotos", FCarPhotos);
							// 法人身份证照
							JSONArray FIdentityPhotos = new JSONArray();
							JSONObject o2 = new JSONObject();
							o2.put("id", "0");// 身份证正面
							o2.put("photo", FIdentityForwardPic);
							FIdentityPhotos.put(o2);
							JSONObject o3 = new JSONObject();
							o3.put("id", "1");// 身份证反面
							o3.put("photo", FIdentityReversePic);
							FIdentityPhotos.put(o3);
							obj.put("FIdentityPhotos", FIdentityPhotos);
							// 营业执照、店面照、场地证明
							JSONArray FLicensePhotos = new JSONArray();
							JSONObject o4 = new JSONObject();
							o4.put("id", "0");
							o4.put("photo", FBusinessLicenePic);
							FLicensePhotos.put(o4);
							JSONObject o5 = new JSONObject();
							o5.put("id", "1");
							o5.put("photo", FStorefrontPic);
							FLicensePhotos.put(o5);
							JSONObject o6 = new JSONObject();
							o6.put("id", "2");
							o6.put("photo", FProvePic);
							FLicensePhotos.put(o6);
							obj.put("FLicensePhotos", FLicensePhotos);

							httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
							Log.d("test", "cer persion param = " + obj.toString());
							// 建立HttpClient对象
							HttpClient client = new DefaultHttpClient();
							String token = sp.getString("token", "");
							httpRequest.addHeader("Bearer", token);
							// Sets 5000 ms limits for both connecting and waiting on the socket. A
							// timeout is caught below and shows the generic failure toast.
							HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
							HttpConnectionParams.setSoTimeout(client.getParams(), 5000);// 超时设置
							HttpResponse httpResponse = client.execute(httpRequest);
							String result = EntityUtils.toString(httpResponse.getEntity());
							Log.d("test", "cer persion result = " + result);
							// 解析返回来的JSON
							JSONObject o = new JSONObject(result);
							// Unlike the GET handlers, this reads the code as an int. org.json's
							// getInt also accepts a numeric string such as "100".
							int code = o.getInt("code");
							if (code == 100) {
								// 成功返回
								ThreadUtils.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										pd.dismiss();
										// Closing the confirmation ends the activity, and
										// onDestroy then saves the drafts.
										showDialogMsg("融资申请已提交！", new DialogInterface.OnDismissListener() {
											@Override
											public void onDismiss(DialogInterface dialog) {
												finish();
											}
										});
									}
								});
							} else {
								// 失败
								toast(o.getString("msg"));
							}
						} catch (Exception e) {
							MyLog.e("test", e.getMessage());
							toast("融资申请提交失败,请稍后再试");
						}
					}
				}.start();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes every result to PhotoPickUtil. A successful pick comes back through photoPicked,
		// which starts the upload.
		pp.pickResult(requestCode, resultCode, data);
	}

	/**
	 * 点击图片:已提交时查看大图,否则选择图片上传
	 * 
	 * @param v
	 */
	public void clickIV(View v) {
		// The tag must parse as an int from 0 to 5. It is kept in the field so the upload callback
		// knows which slot to fill.
		tag = Integer.parseInt(v.getTag().toString());

		// A submitted stock draft (FType 1), or a submitted order draft (FType 2), opens its
		// photos in GalleryActivity2 instead of a picker. Tapping either ID slot shows both ID
		// photos, and tapping any of slots 3 to 5 shows all three licence photos.
		if (titleTag == 1 && financingStock.FType == 1) {
			Intent i = new Intent(this, GalleryActivity2.class);
			if (tag == 0 || tag == 1) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(financingStock.FIdentityForwardPic);
				list.add(financingStock.FIdentityReversePic);
				i.putExtra("list", list);
			} else if (tag == 2) {
				ArrayList<String> list2 = new ArrayList<String>();
				list2.add(financingStock.FInventoryPic);
				i.putExtra("list", list2);
			} else if (tag == 3 || tag == 4 || tag == 5) {
				ArrayList<String> list2 = new ArrayList<String>();
				list2.add(financingStock.FBusinessLicenePic);
				list2.add(financingStock.FStorefrontPic);
				list2.add(financingStock.FProvePic);
				i.putExtra("list", list2);
			}
			startActivity(i);
		} else if (titleTag == 2 && financingOrder.FType == 2) {
			Intent i = new Intent(this, GalleryActivity2.class);
			if (tag == 0 || tag == 1) {
				ArrayList<String> list = new ArrayList<String>();
				list.add(financingOrder.FIdentityForwardPic);
				list.add(financingOrder.FIdentityReversePic);
				i.putExtra("list", list);
			} else if (tag == 2) {
				ArrayList<String> list2 = new ArrayList<String>();
				list2.add(financingOrder.FInventoryPic);
				i.putExtra("list", list2);
			} else if (tag == 3 || tag == 4 || tag == 5) {
				ArrayList<String> list2 = new ArrayList<String>();
				list2.add(financingOrder.FBusinessLicenePic);
				list2.add(financingOrder.FStorefrontPic);
				list2.add(financingOrder.FProvePic);
				i.putExtra("list", list2);
			}
			startActivity(i);
		} else {
			// Either branch asks PhotoPickUtil for a pick with 720 by 720 limits and the false
			// flag.
			if (Build.VERSION.SDK_INT > 22) {
				pp.doPickPhotoAction(false, 720, 720);

			} else {
				pp.doPickPhotoAction(false, 720, 720);

			}

		}

	}

	// 封装一个Toast
	private void toast(final String resId) {
		// Posts to the UI thread so that worker threads can report results. Closing pd first means
		// every validation message or server error also ends the progress dialog.
		FinancingActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(FinancingActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 缓存数据
		String userID = sp.getString("userID", "");
		SharedPreferences preferences = getSharedPreferences("financingStock" + userID, MODE_PRIVATE);
		SharedPreferences.Editor edit = preferences.edit();
		edit.putString("FAmount", financingStock.FAmount);
		edit.putString("FBusinessLicenePic", financingStock.FBusinessLicenePic);
		edit.putString("FCompany", financingStock.FCompany);
		edit.putString("FCompanyTel", financingStock.FCompanyTel);
		edit.putString("FCorporator", financingStock.FCorporator);
		edit.putString("FIdentity", financingStock.FIdentity);
		edit.putString("FIdentityForwardPic", financingStock.FIdentityForwardPic);
		edit.putString("FIdentityReversePic", financingStock.FIdentityReversePic);
		edit.putString("FInventoryPic", financingStock.FInventoryPic);
		edit.putString("FOperator", financingStock.FOperator);
		edit.putString("FOperatorPhone", financingStock.FOperatorPhone);
		edit.putString("FProvePic", financingStock.FProvePic);
		edit.putString("FStock", financingStock.FStock);
		edit.putString("FStorefrontPic", financingStock.FStorefrontPic);
		// commit writes synchronously before this method returns. A field that is null is passed
		// to putString as null, which removes the key, so getData later reads "" for it.
		edit.commit();

		SharedPreferences preferences2 = getSharedPreferences("financingOrder" + userID, MODE_PRIVATE);
		SharedPreferences.Editor edit2 = preferences2.edit();
		edit2.putString("FAmount", financingOrder.FAmount);
		edit2.putString("FBusinessLicenePic", financingOrder.FBusinessLicenePic);
		edit2.putString("FCompany", financingOrder.FCompany);
		edit2.putString("FCompanyTel", financingOrder.FCompanyTel);
		edit2.putString("FCorporator", financingOrder.FCorporator);
		edit2.putString("FIdentity", financingOrder.FIdentity);
		edit2.putString("FIdentityForwardPic", financingOrder.FIdentityForwardPic);
		edit2.putString("FIdentityReversePic", financingOrder.FIdentityReversePic);
		edit2.putString("FInventoryPic", financingOrder.FInventoryPic);
		edit2.putString("FOperator", financingOrder.FOperator);
		edit2.putString("FOperatorPhone", financingOrder.FOperatorPhone);
		edit2.putString("FProvePic", financingOrder.FProvePic);
		edit2.putString("FStock", financingOrder.FStock);
		edit2.putString("FStorefrontPic", financingOrder.FStorefrontPic);
		edit2.commit();
	}

}
