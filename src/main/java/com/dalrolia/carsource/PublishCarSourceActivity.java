/*
 * Collects the details of a car listing (model, colours, emission standard, stock status, price,
 * cities, production date, remarks and photos) and posts them as one JSON body to the publish
 * endpoint. It creates a new listing, or resends an existing one when a CarSource arrives in the
 * launching intent. Each field is filled by launching a picker screen with startActivityForResult,
 * and onActivityResult writes the returned value into a field and its TextView. Photos are
 * uploaded one at a time with the Qiniu UploadManager; the finished URLs collect in ies1 (car
 * photos) and ies2 (licence photos), and checkImageEntity redraws the four car photo slots from
 * ies1. clickPublish validates the form before doPublish sends it on a background thread, and a
 * new listing then continues to PrePayActivity.
 */
package com.dalrolia.carsource;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.carsource.entity.ImageEntity;
import com.dalrolia.carsource.select.CarType;
import com.dalrolia.carsource.select.CustomCarInsideColor;
import com.dalrolia.carsource.select.CustomCarOutColor;
import com.dalrolia.carsource.select.SelectCarBandAcitivity;
import com.dalrolia.carsource.select.SelectCarInsideColorActivity;
import com.dalrolia.carsource.select.SelectCarOutsideColorActivity;
import com.dalrolia.carsource.select.SelectCarPaifangActivity;
import com.dalrolia.carsource.select.SelectCarPublishDurationActivity;
import com.dalrolia.carsource.select.SelectCarSourceCreateTimeActivity;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.filter.FilterCarStatusActivity;
import com.dalrolia.filter.SelectCarProvinceActivity;
import com.dalrolia.my.MyDelegateActivity;
import com.dalrolia.pay.PrePayActivity;
import com.dalrolia.selectphoto.AlbumActivity;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.Bimp;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.ImageCompressUtil;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.PhotoPickUtil;
import com.dalrolia.util.PhotoPickUtil.OnPhotoPickedlistener;
import com.dalrolia.util.QiniuUtil;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PublishCarSourceActivity extends BaseActivity {

	private ImageView iv_agree;
	private TextView cityTV;
	private TextView cityTV2;
	private TextView incolorTV;
	private TextView outcolorTV;
	private TextView durationTV;
	private TextView stautsTV;
	private TextView paifangTV;
	private EditText priceET;
	private TextView tvCarType;
	private TextView dateTV;
	private EditText edt_remark;
	private ImageView iv0;
	private ImageView iv1;
	private ImageView iv2;
	private ImageView iv3;
	private ImageView iv4;
	private ImageView iv5;
	private ImageView iv6;
	private ImageView iv7;
	private PhotoPickUtil pp;
	private SharedPreferences sp;
	private ProgressDialog pd;

	/**
	 * Chosen model; null until a model is picked or an existing listing is loaded, and
	 * clickPublish and both colour pickers refuse to continue while it is null.
	 */
	private CarType cartype;
	/**
	 * Sent as FCarType "2" when true and "1" otherwise; onCreate sets it from an existing listing
	 * whose FCarType is "2".
	 */
	private boolean isImportCar;
	private String outcolor = "";
	private String incolor = "";
	/**
	 * Emission code: 1 and 2 select the two labels set in onCreate and onActivityResult; 0 means
	 * nothing chosen yet, which clickPublish detects through the empty paifangTV text rather than
	 * through this value.
	 */
	private int paifang = 0;
	/**
	 * Stock status: 1 and 2 select the two status labels, and a new listing starts at 1.
	 */
	private int status = 1;
	/**
	 * Filled from priceET only inside clickPublish, just before doPublish reads it.
	 */
	private float price = 0;
	/**
	 * Publish duration in hours; doPublish converts it to seconds for FLeftTime, so the default 24
	 * is sent as "86400".
	 */
	private int duration = 24;
	/**
	 * Id of the car's location, sent as FCity.
	 */
	private String carcityId = "";
	/**
	 * Sales-area ids, possibly comma-separated, sent as FLogisticsCity together with cityType.
	 */
	private String carcityId2 = "";
	private boolean agree = true;
	/**
	 * Eight photo slots created in onCreate: slots 0–3 are car photos rebuilt from ies1 by
	 * checkImageEntity, and slots 4–7 are licence photos whose remotePath and uploaded flag are
	 * set directly.
	 */
	private ArrayList<ImageEntity> ies = new ArrayList<ImageEntity>();
	/**
	 * Car photo URLs in slot order; removing one shifts the later photos down a slot on the next
	 * checkImageEntity.
	 */
	private ArrayList<String> ies1 = new ArrayList<String>();// 图片地址
	/**
	 * Licence photo URLs in upload order, sent as FCarLicencePhotos.
	 */
	private ArrayList<String> ies2 = new ArrayList<String>();
	private String key = "";
	/**
	 * Listing being edited, from the "carsource" extra, or null for a new listing. A non-empty FID
	 * on it makes doPublish send FID and finish with result 1023 instead of opening
	 * PrePayActivity.
	 */
	CarSource cm;
	/**
	 * Slot last tapped in clickIV; the upload completion handler reads it when the upload finishes
	 * to decide where the URL goes.
	 */
	int selectTag = 0;

	private Dialog dialog;
	/**
	 * Sent as FCarInfoID; "0" when an existing listing has none, and replaced by
	 * cartype.FCarInfoID when a model is picked.
	 */
	private String FCarInfoID;
	/**
	 * When true, doPublish sends FCarInfoID "0" whatever FCarInfoID holds.
	 */
	private boolean iscustomCarModel;
	/**
	 * Remark text, trimmed and captured at the start of clickPublish.
	 */
	private String FExtra="";
	
	/**
	 * Universal Image Loader options for the photo slots: cached in memory, with the placeholder
	 * drawable shown when a load fails.
	 */
	public DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).showImageOnFail(R.drawable.placeholder)
			.build();

	@Override
	public int getLayoutId() {
		return R.layout.activity_publish_carsource;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		// One progress dialog serves both publishing and uploads; it is not cancelable, and
		// toast() also dismisses it.
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交车源信息...");
		pd.setCancelable(false);
		cm = (CarSource) getIntent().getSerializableExtra("carsource");
		if (cm != null) {
			// Taking the listing's photo lists here lets checkImageEntity below show its existing
			// car photos.
			ies1 = cm.ies1;
			ies2 = cm.ies2;
			cartype = new CarType();
			cartype.seriesName = cm.L2Content1;
			cartype.name = cm.FCarModel;
			cartype.FCarLogoAddr = cm.logo;
			cartype.FCarTypeName = cm.FCarTypeName;
			cartype.L1Content2 = cm.L1Content2;
			if (cm.FCarType != null && cm.FCarType.equals("2"))
				isImportCar = true;
			if (cm.FCarInfoID != null && !cm.FCarInfoID.equals("") && !cm.FCarInfoID.equals("null"))
				FCarInfoID = cm.FCarInfoID;
			else
				FCarInfoID = "0";
			tvCarType.setText(cartype.seriesName + "  " + cartype.name);
			// 外饰颜色/内饰颜色
			String[] strArr = cm.FCarColors.split("/");
			// FCarColors must hold both parts: "A/B" gives outcolor "A" and incolor "B", and
			// doPublish rebuilds the same form with "/".
			outcolor = strArr[0];
			outcolorTV.setText(outcolor);
			incolor = strArr[1];
			incolorTV.setText(incolor);
			// 状态
			status = Integer.parseInt(cm.FCarStatus);
			if (status == 1)
				stautsTV.setText("现货");
			else if (status == 2)
				stautsTV.setText("期货");
			// 剩余时间(秒)换算为小时
			duration = Integer.parseInt(cm.FLeftTime) / 3600;
			// Integer division drops a partial hour: "7200" gives 2, and "5400" gives 1.
			durationTV.setText(duration + "小时");
			// 排放
			paifang = Integer.parseInt(cm.FStandard);
			if (paifang == 1)
				paifangTV.setText("国Ⅳ");
			else if (paifang == 2)
				paifangTV.setText("国Ⅴ");
			// 城市
			carcityId = cm.FCity;
			cityTV.setText(AssetsDatabaseManager.getManager().getProviceCityName(
					cm.FCity));

			carcityId2 = cm.FLogisticsCity;
			// A logistics city list without a comma and not of provinces is a single city, so
			// cityType is set to "3". Otherwise only the first id is looked up and "等" is appended.
			// For FCityType "2" the ids are province ids, and for "3" they are city ids.
			if (!carcityId2.contains(",") && !"2".equals(cm.FCityType)) {
				cityTV2.setText(AssetsDatabaseManager.getManager()
						.getProviceCityName(cm.FLogisticsCity));
				cityType = "3";
			} else {
				String[] arr = carcityId2.split(",");
				if (cm.FCityType != null && cm.FCityType.equals("2")) {
					cityTV2.setText(AssetsDatabaseManager.getManager()
							.getProvinceById(Integer.parseInt(arr[0])).name
							+ "等");
					cityType = cm.FCityType;
				} else if (cm.FCityType != null && cm.FCityType.equals("3")) {
					cityTV2.setText(AssetsDatabaseManager.getManager()
							.getCityById(Integer.parseInt(arr[0])).name
							+ "等");
					cityType = cm.FCityType;
				}
			}
			// Kept on cartype so doPublish can resend it as FOfficialPrice.
			cartype.price = cm.FOfficialPrice;
			priceET.setText(cm.FPrice);
			edt_remark.setText(cm.FExtra);
			// Only a real date is applied, because clickPublish requires FCreateDate to be
			// non-empty; "null" and "" are skipped.
			if (cm.FCreateDate != null && !cm.FCreateDate.equals("null")
					&& !cm.FCreateDate.equals("")) {
				dateTV.setText(cm.FCreateDate);
				FCreateDate = cm.FCreateDate;
			}
		}
		// The slots must exist before checkImageEntity, which reads ies up to index 3.
		for (int i = 0; i < 8; i++) {
			ImageEntity ie = new ImageEntity();
			ies.add(ie);
		}
		checkImageEntity();
		// PhotoPickUtil serves the licence slots (4–7); pickResult is called at the end of
		// onActivityResult, and a picked file reaches photoPicked here. Files over 1 MB are
		// compressed to 720×720 before the upload.
		pp = new PhotoPickUtil(PublishCarSourceActivity.this,
				new OnPhotoPickedlistener() {

					@Override
					public void photoPicked(File f) {
						File newFile = f;
						if (f != null && f.length() > 1024 * 1024)
							newFile = ImageCompressUtil.fastCompressSize(f, 720, 720);
						pd.setMessage("正在上传图片,请稍后");
						if (!pd.isShowing())
							pd.show();
						uploadPhoto(newFile.getPath());
					}
				});
	}

	/**
	 * The date picker answers with result code 115, which sets FCreateDate.
	 */
	public void selectGetCarTime(View v){
		Intent i = new Intent();
		i.setClass(PublishCarSourceActivity.this, SelectCarSourceCreateTimeActivity.class);
		startActivityForResult(i, 115);
	}
	private void initView() {
		showBack();
		setTitleText("完善车源信息");

		iv_agree = (ImageView) findViewById(R.id.iv_agree);
		iv0 = (ImageView) findViewById(R.id.iv0);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		iv4 = (ImageView) findViewById(R.id.iv4);
		iv5 = (ImageView) findViewById(R.id.iv5);
		iv6 = (ImageView) findViewById(R.id.iv6);
		iv7 = (ImageView) findViewById(R.id.iv7);
		tvCarType = (TextView) findViewById(R.id.tv_car_type);
		durationTV = (TextView) findViewById(R.id.durationTV);
		outcolorTV = (TextView) findViewById(R.id.outcolorTV);
		incolorTV = (TextView) findViewById(R.id.incolorTV);
		paifangTV = (TextView) findViewById(R.id.paifangTV);
		stautsTV = (TextView) findViewById(R.id.statusTV);
		cityTV = (TextView) findViewById(R.id.cityTV);
		cityTV2 = (TextView) findViewById(R.id.cityTV2);
		priceET = (EditText) findViewById(R.id.priceET);
		dateTV = (TextView) findViewById(R.id.dateTV);
		edt_remark = (EditText) findViewById(R.id.edt_remark);

		// Holds the "token" that doPublish sends with the request.
		sp = getSharedPreferences("account", MODE_PRIVATE);

		priceET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {

			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {

			}

			@Override
			public void afterTextChanged(Editable et) {
				// 价格最多保留两位小数
				String price = et.toString();
				// For example "12.345": the dot is at index 2 and the fraction "345" has more than
				// two digits, so the text becomes "12.34" and the cursor moves to the end. Setting
				// the text runs this watcher again, and it then leaves "12.34" unchanged.
				if (price.contains(".")) {
					if (price.indexOf(".") < price.length()) {
						String p = price.substring(price.indexOf(".") + 1,
								price.length());
						if (p.length() > 2) {
							priceET.setText(price.substring(0,
									price.indexOf(".") + 3));
							priceET.setSelection(priceET.getText().toString()
									.length());
						}
					}
				}

			}
		});
	}

	/**
	 * Rebuilds car slots 0–3 from ies1. Each filled slot shows its image and reveals the next slot
	 * as an "add" button, so at most one empty car slot is visible after the last photo.
	 * ImageViews iv4 to iv7 are not updated here.
	 */
	private void checkImageEntity() {
		// Clearing first is what empties the trailing slot after a deletion from ies1; without it
		// the old URL would stay in the last slot.
		for (int i = 0; i < ies.size(); i++) {
			if (i < 4) {
				ies.get(i).remotePath = "";
				ies.get(i).uploaded = false;
			}
		}
		// Photo i of ies1 goes into slot i, so the list order is the display order.
		if (ies1 != null && ies1.size() > 0) {
			for (int i = 0; i < ies1.size(); i++) {
				String url = ies1.get(i);
				ies.get(i).remotePath = url;
				ies.get(i).uploaded = true;
			}
		}
		if (ies.get(0).remotePath != null && !ies.get(0).remotePath.equals("")) {
			ImageLoader.getInstance().displayImage(
					Utils.getUrl(ies.get(0).remotePath), iv0, options);
			iv1.setVisibility(View.VISIBLE);
			iv1.setImageResource(R.drawable.add);
			iv2.setVisibility(View.GONE);
			iv3.setVisibility(View.GONE);
		} else {
			iv0.setImageResource(R.drawable.add);
			iv1.setVisibility(View.GONE);
			iv2.setVisibility(View.GONE);
			iv3.setVisibility(View.GONE);
		}
		if (ies.get(1).remotePath != null && !ies.get(1).remotePath.equals("")) {
			ImageLoader.getInstance().displayImage(
					Utils.getUrl(ies.get(1).remotePath), iv1, options);
			iv1.setVisibility(View.VISIBLE);
			iv2.setImageResource(R.drawable.add);
			iv2.setVisibility(View.VISIBLE);
			iv3.setVisibility(View.GONE);
		} else {
			iv1.setImageResource(R.drawable.add);
			iv2.setVisibility(View.GONE);
			iv3.setVisibility(View.GONE);
		}
		if (ies.get(2).remotePath != null && !ies.get(2).remotePath.equals("")) {
			ImageLoader.getInstance().displayImage(
					Utils.getUrl(ies.get(2).remotePath), iv2, options);
			iv2.setVisibility(View.VISIBLE);
			iv3.setImageResource(R.drawable.add);
			iv3.setVisibility(View.VISIBLE);
		} else {
			iv2.setImageResource(R.drawable.add);
			iv3.setVisibility(View.GONE);
		}
		if (ies.get(3).remotePath != null && !ies.get(3).remotePath.equals("")) {
			ImageLoader.getInstance().displayImage(
					Utils.getUrl(ies.get(3).remotePath), iv3, options);
		} else {
			iv3.setImageResource(R.drawable.add);
		}
	}

	/**
	 * The model picker answers with result code 100 and a "cartype" extra.
	 */
	public void selectCarModel(View v) {
		Intent i = new Intent();
		i.putExtra("unlimited", false);
		i.setClass(PublishCarSourceActivity.this, SelectCarBandAcitivity.class);
		startActivityForResult(i, 100);
	}

	public void selectCarOutsideColor(View v) {
		if (cartype == null) {
			toast("请先选择车型");
		} else if (cartype.color == null || cartype.color.equals("")) {
			// A model without listed colours opens a free-input screen, and its answer is matched
			// under RESULT_OK by request code 101; the list picker answers with result code 101.
			startActivityForResult(new Intent(this, CustomCarOutColor.class),
					101);
		} else {
			Intent i = new Intent();
			i.setClass(PublishCarSourceActivity.this,
					SelectCarOutsideColorActivity.class);
			i.putExtra("buycar", false);
			i.putExtra("cartype", cartype);
			startActivityForResult(i, 101);
		}
	}

	public void selectCarInsideColor(View v) {
		if (cartype == null) {
			toast("请先选择车型");
		} else if (cartype.insideColor == null || cartype.insideColor.equals("")) {
			// The free-input screen uses request 100, which the RESULT_OK branch of
			// onActivityResult treats as an inside colour; the list picker answers with result
			// code 102.
			startActivityForResult(
					new Intent(this, CustomCarInsideColor.class), 100);
		} else {
			Intent i = new Intent();
			i.setClass(PublishCarSourceActivity.this,
					SelectCarInsideColorActivity.class);
			i.putExtra("cartype", cartype);
			i.putExtra("buycar", false);
			startActivityForResult(i, 102);
		}
	}

	public void selectCarPaifang(View v) {
		Intent i = new Intent();
		i.setClass(PublishCarSourceActivity.this, SelectCarPaifangActivity.class);
		// Answers with result code 106.
		startActivityForResult(i, 106);
	}

	public void selectCarStatus(View v) {
		Intent i = new Intent();
		i.setClass(PublishCarSourceActivity.this, FilterCarStatusActivity.class);
		i.putExtra("unlimited", false);
		// Answers with result code 103.
		startActivityForResult(i, 103);
	}

	public void selectCarPublishDuration(View v) {
		Intent i = new Intent();
		i.setClass(PublishCarSourceActivity.this,
				SelectCarPublishDurationActivity.class);
		// Answers with result code 105.
		startActivityForResult(i, 105);
	}

	public void selectCarCity(View v) {
		Intent i = new Intent();
		i.setClass(PublishCarSourceActivity.this, FilterCarProvinceActivity.class);
		// Only result code 999 under request 107 is accepted.
		startActivityForResult(i, 107);
	}

	/**
	 * Kind of ids in carcityId2 ("2" province ids, "3" city ids, as read in onCreate); passed to
	 * the picker with the current ids and sent as FCityType.
	 */
	private String cityType = "";

	public void selectCarCity2(View v) {
		Intent i = new Intent();
		i.setClass(PublishCarSourceActivity.this,
				SelectCarProvinceActivity.class);
		i.putExtra("carcityId", carcityId2);
		i.putExtra("cityType", cityType);
		startActivityForResult(i, 108);
	}

	/**
	 * The slot index is the view's tag, and taps are refused while count shows uploads pending. An
	 * uploaded slot offers deletion. An empty car slot opens the camera/album sheet with the
	 * number of car slots from it to slot 3 (tag 1 gives 3), and an empty licence slot uses
	 * PhotoPickUtil.
	 */
	public void clickIV(View v) {
		if (count > 0) {
			toast("图片正在上传中...");
		} else {
			final int tag = Integer.parseInt(v.getTag().toString());
			selectTag = tag;
			ImageEntity ie = ies.get(tag);
			if (ie.uploaded) {
				dialog = ToastUtils.showDialogDelete(
						PublishCarSourceActivity.this, "是否要删除该图片", "取消",
						"删除", new OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}, new OnClickListener() {

							@Override
							public void onClick(View v) {
								// A car photo is removed from ies1 and checkImageEntity shifts the
								// later ones down; a licence slot is cleared in place and its URL
								// removed from ies2 at index tag − 4.
								if (tag < 4) {
									ies1.remove(tag);
								} else {
									ies.get(tag).remotePath = "";
									ies.get(tag).uploaded = false;
									ies2.remove(tag - 4);
								}
								checkImageEntity();
								dialog.dismiss();
							}
						});
			} else {
				if (tag < 4) {
					showDailog(4 - tag);
				} else
				{
					if (Build.VERSION.SDK_INT > 22) {
						pp.doPickPhotoAction(false, 720, 720);
					} else {
						pp.doPickPhotoAction(false, 720, 720);
					}
				}

			}
		}

	}

	public void clickAgree(View v) {
		// clickPublish refuses to publish while this is false.
		agree = !agree;
		if (agree)
			iv_agree.setBackgroundResource(R.drawable.agree);
		else
			iv_agree.setBackgroundResource(R.drawable.disagree);
	}

	public void clickPublish(View v) {
		FExtra=edt_remark.getText().toString().trim();
		// Checks run in order: model, date, colours, emission label, price text, price range, both
		// cities, then agreement; only the first failure is toasted.
		if (cartype == null)
			toast("请先选择车型");
		else if (FCreateDate == null || FCreateDate.equals(""))
			toast("请先选择车辆生产日期");
		else if (outcolor.equals(""))
			toast("请先选择外部颜色");
		else if (incolor.equals("")) {
			toast("请先选择内饰颜色");
		} else if (paifangTV.getText().toString().trim() == null || paifangTV.getText().toString().trim().equals("")) {
			toast("请选择排放标准");
		} else if (priceET.getText().toString().equals(""))
			toast("请输入车源价格");
		else {
			price = Float.parseFloat(priceET.getText().toString());
			if (price <= 0)
				toast("请输入车源价格");
			else if (price > 1000)
				toast("金额必须小于1000万");
			else if (cityTV.getText().toString().equals(""))
				toast("请选择所在城市");
			else if (cityTV2.getText().toString().equals(""))
				toast("请选择销往地区");
			else if (!agree)
				toast("拒绝易行车市协议,无法发布车源");
			else
				doPublish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Most pickers are told apart by result code alone. Branches are tested in order, so the
		// camera branch (request 1003, RESULT_OK) is reached before the general RESULT_OK branch
		// for the free-input colour screens.
		if (resultCode == 100) {
			isImportCar = data.getBooleanExtra("isImportCar", false);
			iscustomCarModel = data.getBooleanExtra("customCarModel", false);
			cartype = (CarType) data.getSerializableExtra("cartype");
			tvCarType.setText(cartype.seriesName + cartype.name);
			FCarInfoID = cartype.FCarInfoID;
		} else if (resultCode == 101) {
			outcolor = data.getStringExtra("outcolor");
			outcolorTV.setText(outcolor);
		} else if (resultCode == 102) {
			incolor = data.getStringExtra("incolor");
			incolorTV.setText(incolor);
		} else if (resultCode == 103) {
			status = data.getIntExtra("status", 1);
			if (status == 1)
				stautsTV.setText("现货");
			else if (status == 2)
				stautsTV.setText("期货");
		} else if (resultCode == 105) {
			duration = data.getIntExtra("duration", 24);
			durationTV.setText(duration + "小时");
		}
		else if (resultCode == 115) {
			FCreateDate=data.getStringExtra("FCreateDate");
			dateTV.setText(FCreateDate);
		}
		else if (resultCode == 106) {
			paifang = data.getIntExtra("paifang", 0);
			if (paifang == 1)
				paifangTV.setText("国Ⅳ");
			else if (paifang == 2)
				paifangTV.setText("国Ⅴ");
		} else if (requestCode == 107 && resultCode == 999) {
			String cityName = data.getStringExtra("cityName");
			carcityId = data.getStringExtra("cityId");
			cityTV.setText(cityName);
		} else if (requestCode == 108 && resultCode == 999) {
			String cityName = data.getStringExtra("cityName");
			carcityId2 = data.getStringExtra("cityId");
			cityType = data.getStringExtra("type");
			// A comma means several ids, shown as the returned name plus "等".
			if (carcityId2.contains(",")) {
				cityTV2.setText(cityName + "等");
			} else {
				cityTV2.setText(cityName);
			}
		} else if (requestCode == 1003 && resultCode == -1) {
			try {
				// The camera returns a bitmap in the "data" extra; a null bitmap returns early,
				// which also skips pp.pickResult.
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				if (bm == null)
					return;
				File f = pp.saveMyBitmap(bm);
				File newFile = f;
				if (f != null && f.length() > 1024 * 1024)
					newFile = ImageCompressUtil.fastCompressSize(f, 720, 720);
				if (newFile != null && newFile.getPath() != null
						&& !newFile.getPath().equals("")) {
					// Raised before each upload and lowered in the completion handler, so clickIV
					// blocks taps until every pending upload has finished.
					count++;
					pd.setMessage("正在上传图片,请稍后");
					if (!pd.isShowing())
						pd.show();
					uploadPhoto(newFile.getPath());
				}
			} catch (IOException e) {
				MyLog.e("PublishCarSourceActivity.class", e.getMessage());
			}
		} else if (requestCode == 1005 && resultCode == 520) {
			// The album passes its picks through the shared Bimp.tempSelectBitmap list. Each
			// bitmap is saved, compressed to 720×1280 when over 300 KB, and uploaded, and the list
			// is cleared so the next selection starts empty.
			if (Bimp.tempSelectBitmap != null
					&& Bimp.tempSelectBitmap.size() > 0) {
				for (int i = 0; i < Bimp.tempSelectBitmap.size(); i++) {
					try {
						File f = pp.saveMyBitmap(Bimp.tempSelectBitmap.get(i)
								.getBitmap());
						File newFile = f;
						if (f != null && f.length() > 300 * 1024)
							newFile = ImageCompressUtil.fastCompressSize(f,
									720, 1280);
						if (newFile != null && newFile.getPath() != null
								&& !newFile.getPath().equals("")) {
							count++;
							pd.setMessage("正在上传图片,请稍后");
							if (!pd.isShowing())
								pd.show();
							uploadPhoto(newFile.getPath());
						}
					} catch (IOException e) {
						MyLog.e("PublishCarSourceActivity.class", e.getMessage());
					}
				}
				Bimp.tempSelectBitmap.clear();
			}
		} else if (resultCode == 888) {
			Intent i = new Intent();
			i.setClass(this, MyDelegateActivity.class);
			i.putExtra("item", 2);// 进入委托列表页
			startActivity(i);
			finish();
		} else if (resultCode == -1) {

			// Request 100 under RESULT_OK is the free-input inside-colour screen; the model picker
			// shares request 100 but answers with result code 100, handled above.
			if (requestCode == 100) {
				incolor = data.getStringExtra("incolor");
				incolorTV.setText(incolor);
			}
			if (requestCode == 101) {
				outcolor = data.getStringExtra("outcolor");
				outcolorTV.setText(outcolor);
			}
		}
		// Every result is also passed on, so picks started by pp.doPickPhotoAction reach
		// PhotoPickUtil.
		pp.pickResult(requestCode, resultCode, data);

	}

	/**
	 * Production date, from the listing or the date picker; clickPublish requires it and doPublish
	 * sends it unchanged.
	 */
	private String FCreateDate;
	private void doPublish() {
		pd.setMessage("正在提交车源信息...");
		pd.show();
		// The request runs on a new thread because execute blocks on the network; UI work goes
		// back through ThreadUtils.runOnUiThread or toast().
		new Thread() {
			@Override
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(
							HttpURL.URL_GET_CARSOURCE_PUBLISH);
					JSONObject obj = new JSONObject();
					JSONArray FCarPhotos = new JSONArray();
					// Ids are list indexes as strings, so three car photos get "0", "1" and "2".
					for (int i = 0; i < ies1.size(); i++) {
						JSONObject o = new JSONObject();
						o.put("id", i + "");
						o.put("photo", ies1.get(i));
						FCarPhotos.put(o);
					}
					JSONArray FCarLicencePhotos = new JSONArray();
					for (int i = 0; i < ies2.size(); i++) {
						JSONObject o = new JSONObject();
						o.put("id", i + "");
						o.put("photo", ies2.get(i));
						FCarLicencePhotos.put(o);
					}
					if(iscustomCarModel)
						obj.put("FCarInfoID", "0");
					else 
						obj.put("FCarInfoID", FCarInfoID);
					if(isImportCar)
						obj.put("FCarType", "2");
					else 
						obj.put("FCarType", "1");
					obj.put("FCarModel", "" + cartype.name);
					obj.put("FCarTypeName", "" + cartype.FCarTypeName);
					obj.put("FCarLogoAddr", "" + cartype.FCarLogoAddr);
					obj.put("L1Content2", "" + cartype.L1Content2);
					obj.put("L2Content1", "" + cartype.seriesName);
					obj.put("FOfficialPrice", "" + cartype.price);
					obj.put("FCarColors", outcolor + "/" + incolor);
					obj.put("FPrice", price + "");
					obj.put("FStandard", paifang + "");
					obj.put("FCarStatus", status + "");
					obj.put("FCarPhotos", FCarPhotos);
					obj.put("FCarLicencePhotos", FCarLicencePhotos);
					obj.put("FCity", carcityId);
					obj.put("FExtra", FExtra);
					if(cm!=null&&cm.FID!=null&&!cm.FID.equals(""))
						obj.put("FID", cm.FID);
					obj.put("FCreateDate", FCreateDate);
					obj.put("FLogisticsCity", carcityId2);
					// Hours back to seconds: 48 gives "172800".
					obj.put("FLeftTime", duration * 3600 + "");
					obj.put("FCityType", cityType);
					httpRequest.setEntity(new StringEntity(obj.toString(),
							"UTF-8"));
					
					Log.d("test", "publish carsource param = " + obj.toString());
					HttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					// The stored token is sent in a header named "Bearer", or "" when none is
					// stored.
					httpRequest.addHeader("Bearer", token);
					// 5000 ms connect and read timeouts; a timeout throws into the catch below,
					// which shows the failure toast.
					HttpConnectionParams
							.setConnectionTimeout(client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);

					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "publish carsource result = " + result);
					JSONObject o = new JSONObject(result);
					// On a success code, data.FID is the listing id handed to PrePayActivity.
					if (HttpRequestUtils.isSuccessCode(
							PublishCarSourceActivity.this,
							o.getString("code").trim())) {
						final String FID = o.getJSONObject("data").getString(
								"FID");
						// 新发布的车源跳转到交保证金界面
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								// An edit (cm with an FID) finishes with result 1023; a new
								// listing opens PrePayActivity with request 888, handled in
								// onActivityResult.
								if(cm!=null&&cm.FID!=null&&!cm.FID.equals("")){
									showDialogMsg("发布车源信息成功",
											new OnDismissListener() {
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													dialog.dismiss();
													setResult(1023);
													finish();
												}
											});
								}else {
									showDialogMsg("发布车源信息成功,请交保证金",
											new OnDismissListener() {
												@Override
												public void onDismiss(
														DialogInterface dialog) {
													Intent i = new Intent();
													i.setClass(
															PublishCarSourceActivity.this,
															PrePayActivity.class);
													i.putExtra("fromWhere", 0);
													i.putExtra("FID", FID);
													startActivityForResult(i,
															888);
													dialog.dismiss();
												}
											});
								}
								
							}
						});
					} else {
						// toast() dismisses pd, so the progress dialog also closes on a server
						// error.
						toast(o.getString("msg"));
					}
				} catch (Exception e) {
					// Network errors, JSON parsing errors and missing fields all land here.
					MyLog.e("PublishCarSourceActivity.class", e.getMessage());
					toast("发布车源信息失败");
				}

			}
		}.start();
	}

	/**
	 * Uploads started from the camera or album paths that have not yet completed.
	 */
	int count = 0;
	// 上传照片
	private void uploadPhoto(String path) {
		// Uploads the file at path under a new key with a token from QiniuUtil; the completion
		// handler runs later and records the URL.
		try {
			Random random = new Random();
			int x = random.nextInt(999999);
			// The key is the current millis, "_", a random number in 0..999998 and ".jpg".
			String key = (new Date().getTime()) + "_" + x + ".jpg";
			String SAVE_FILE_DIRECTORY = path;
			UploadManager uploadManager = new UploadManager();
			uploadManager.put(SAVE_FILE_DIRECTORY, key, QiniuUtil.getToken(),
					new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {
							// Lowered before the status check, so a failed upload also frees
							// clickIV.
							count--;
							if (info.statusCode == 200) {
								// The public URL is the key plus a fixed watermark query; this
								// string is what goes into ies1 or ies2 and the publish request.
								String url = "http://img.carsource.example/"
										+ key
										+ "?watermark/1/image/aHR0cDovLzd4cmlyMi5jb20yLnowLmdsYi5xaW5pdWNkbi5jb20vd2F0ZXJtYXJrMi5wbmc=/dissolve/100/gravity/SouthEast/dx/10/dy/10";
								// selectTag is read at completion. A car upload appends to ies1,
								// so the photo fills the next free car slot whichever one was
								// tapped; a licence upload fills the tapped slot and appends to
								// ies2.
								if (selectTag < 4) {
									ies1.add(url);
								} else {
									ies.get(selectTag).remotePath = url;
									ies.get(selectTag).uploaded = true;
									ies2.add(url);
								}
								checkImageEntity();
								pd.dismiss();
								ToastUtils.show(PublishCarSourceActivity.this,
										"上传成功");
							} else {
								pd.dismiss();
								ToastUtils.show(PublishCarSourceActivity.this,
										"上传失败");
							}
						}
					}, null);
		} catch (Exception e1) {
			MyLog.e("PublishCarSourceActivity.class", e1.getMessage());
			toast("上传失败");
		}
	}

	/**
	 * Bottom sheet offering the camera (request 1003), the album (request 1005) and cancel. Its
	 * count parameter, not the upload counter field, is passed to AlbumActivity.
	 */
	public void showDailog(final int count) {
		final Dialog dialog = new Dialog(this, R.style.dialog2);
		dialog.setContentView(R.layout.dialog_photo_pick);

		Window win = dialog.getWindow();
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		// Full width and anchored at the bottom of the screen.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setGravity(Gravity.BOTTOM);
		win.setAttributes(lp);
		dialog.show();
		dialog.setCancelable(true);
		TextView tv_pick = (TextView) dialog.findViewById(R.id.tv_pick);
		TextView tv_photo = (TextView) dialog.findViewById(R.id.tv_photo);
		TextView tv_qx = (TextView) dialog.findViewById(R.id.tv_qx);
		tv_pick.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(openCameraIntent, 1003);
				dialog.dismiss();
			}
		});
		tv_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(
						PublishCarSourceActivity.this, AlbumActivity.class);
				openCameraIntent.putExtra("count", count);
				startActivityForResult(openCameraIntent, 1005);
				dialog.dismiss();
			}
		});
		tv_qx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Posts to the UI thread so the background code in doPublish can call it, and dismisses pd if
	 * it is showing, which is how the failure paths close the progress dialog.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (pd != null && pd.isShowing())
					pd.dismiss();
				Toast.makeText(PublishCarSourceActivity.this, id,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

}
