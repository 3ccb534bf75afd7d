/*
 * Lets a seller submit or revise a price quote for a buyer's car-wanted request, with up to four
 * photos. onCreate reads the BuyCar from the intent and binds views, then getBuycarOffer fetches
 * any earlier quote on a worker thread, merges it into buyCar and calls initData on the UI thread
 * to fill the form. Photos come from the camera, the album or PhotoPickUtil; large ones are
 * compressed, then uploadPhoto sends them to Qiniu and stores the resulting URLs in photoUrls,
 * which checkImageEntity draws into iv0–iv3. clickCommitOffer validates the input, then sends a
 * new quote by POST (doOffer) or a price-only update by PUT (doOffer2), depending on FQuoteCount.
 */
package com.dalrolia.buycar;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.carsource.entity.ImageEntity;
import com.dalrolia.carsource.select.SelectCarSourceCreateTimeActivity;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.pay.PrePayActivity;
import com.dalrolia.selectphoto.AlbumActivity;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.Bimp;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我要报价
 */
public class BuyCarOfferActivity extends BaseActivity{

	/**
	 * The request being quoted, taken from the intent extra "buycar"; the fetched quote's fields
	 * (FOrderID, JPrice, JCity, FQuoteCount, ies1) are written into it, and it is passed on to
	 * PrePayActivity.
	 */
	private BuyCar buyCar ; 
	private TextView number,name,color,paifang,city,desc,guidePrice,producte_dateTV,tv_baozhengjin,tv_car_city,tv_FQuoteCount;

	private ImageView logo,iv_agree,iv0,iv1,iv2,iv3,jiantou,jiantou12;
	private EditText et_price, contact ,et_contact_cellphone ;
	private Button btnTj;
	private PhotoPickUtil photoPicker;

	/**
	 * Eight slots are created in onCreate. Slots 0–3 mirror photoUrls through checkImageEntity;
	 * slots 4–7 are set directly by the upload callback when tag is 4 or more.
	 */
	private ArrayList<ImageEntity> imageEntities = new ArrayList<ImageEntity>();//照片实体对象集合
	/**
	 * On a repeat quote, initData assigns buyCar.ies1 to this field, so both names then refer to
	 * the same list object.
	 */
	private ArrayList<String> photoUrls = new ArrayList<String>();//旧照片网络路径
	private ArrayList<String> uploadedPhotoUrls = new ArrayList<String>();//新照片网络路径
	/**
	 * Holds the most recent confirm dialog (expired login or photo delete) so that its own button
	 * listeners can dismiss it.
	 */
	private Dialog dialog;
	/**
	 * Holds the pay-the-deposit prompt so its buttons can dismiss it.
	 */
	protected Dialog d;
	/**
	 * Starts true; clickAgree flips it, and clickCommitOffer refuses to submit while it is false.
	 */
	private boolean agree = true;
	/**
	 * Shared by photo uploads and offer submission and cannot be cancelled by the user, so every
	 * path must dismiss it; toast() also dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set only when a result with code 115 arrives and sent in doOffer's POST body; it stays null
	 * if no time was picked.
	 */
	private String FCreateDate;

	private TextView tv_msgtip;

	@Override
	public int getLayoutId() {
		return R.layout.activity_buycar_offer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before photoPicker because the picker callback and the upload handlers use it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在提交报价信息...");
		progressDialog.setCancelable(false);

		// Pre-filling eight entities keeps the later get(index) calls for tags 0–7 in range.
		for (int i = 0; i < 8; i++) {
			ImageEntity ie = new ImageEntity();
			imageEntities.add(ie);
		}

		//图片
		photoPicker = new PhotoPickUtil(this, new PhotoPickUtil.OnPhotoPickedlistener() {

			@Override
			public void photoPicked(File f) {

				File newFile = f;
				// Files over 1 MiB (1,048,576 bytes) are re-encoded within 720x720 bounds; for
				// example a 2 MB file is compressed and an 800 KB file is uploaded as it is.
				if (f != null && f.length() > 1024 * 1024) {
					newFile = ImageCompressUtil.fastCompressSize(f, 720, 720);
				}

				progressDialog.setMessage("正在上传图片,请稍后");
				if (!progressDialog.isShowing()) {
					progressDialog.show();
				}

				// The upload runs asynchronously; its completion handler dismisses the progress
				// dialog.
				uploadPhoto(newFile.getPath());

			}
		});

		// The intent must carry a BuyCar under "buycar", because the later code dereferences
		// buyCar without null checks.
		buyCar=(BuyCar)getIntent().getSerializableExtra("buycar");

		initView();

		// Runs after initView because the fetch's UI callback calls initData, which writes into
		// the views found there.
		getBuycarOffer();

	}

	/**
	 * Fills the form from buyCar on the UI thread once the fetch has finished. FQuoteCount is the
	 * number of quotes already made, and it decides which fields stay editable.
	 */
	public void initData(){
		number.setText("寻车编号" + buyCar.FID);
		tv_baozhengjin.setText("已冻结保证金:" + buyCar.FCash + "元");
		ImageLoader.getInstance().displayImage(buyCar.logo, logo, options);
		desc.setText(buyCar.FCarModel);
		name.setText(buyCar.L1Content2 + " " + buyCar.L2Content1);
		// A guide price of "0" or an empty one shows the placeholder 暂无 instead.
		if(buyCar.FOfficialPrice.equals("0") || buyCar.FOfficialPrice.equals("")){
			guidePrice.setText("暂无");
		}else{
			guidePrice.setText(buyCar.FOfficialPrice);
		}
		if (buyCar.FCarType.equals("2")) {
			// setCompoundDrawables does not size the drawable, so its bounds are set to its
			// intrinsic minimum size first.
			Drawable drawable = getResources().getDrawable(R.drawable.parallel);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			name.setCompoundDrawables(drawable, null, null, null);
		}
		color.setText(buyCar.FCarColors);

		// Only "1" maps to 国Ⅳ; any other value shows 国Ⅴ.
		if(buyCar.FStandard.equals("1")){
			paifang.setText("国Ⅳ");
		}else{
			paifang.setText("国Ⅴ");
		}
		int count;
		if(buyCar.FQuoteCount != null && !buyCar.FQuoteCount.equals(""))
		{	
			// Shows the number of the round about to be made, capped at 3. For example, "1" shows
			// 第2次 and "3" stays 第3次.
			if(Integer.parseInt(buyCar.FQuoteCount)<3){
				count = Integer.parseInt(buyCar.FQuoteCount) + 1;
			}else{
				count = Integer.parseInt(buyCar.FQuoteCount);
			}
			tv_FQuoteCount.setText("第" + count + "次");
			// The previous price, city name and date are prefilled only when at least one quote
			// exists; the cursor is then moved to the end of the price.
			if(buyCar.FQuoteCount != null && !buyCar.FQuoteCount.equals("") && ! buyCar.FQuoteCount.trim().equals("0")){
				et_price.setText("" + buyCar.JPrice);
				city.setText("" + AssetsDatabaseManager.getManager().getProviceCityName(buyCar.JCity));
				et_price.setSelection(buyCar.JPrice.length());
				producte_dateTV.setText(buyCar.FCreateDate);
			}

			//不是第一次报价，手机号跟期望购车时间就不能修改了
			if(Integer.parseInt(buyCar.FQuoteCount) > 0){
				et_contact_cellphone.setEnabled(false);
				contact.setEnabled(false);
				jiantou.setVisibility(View.INVISIBLE);
				jiantou12.setVisibility(View.INVISIBLE);
			}
			//如果报价次数为3，那就不能报价了
			if(Integer.parseInt(buyCar.FQuoteCount) == 3){
				et_price.setEnabled(false);
				btnTj.setEnabled(false);
				btnTj.setText("最多只能报价3次，您已用完！");
			}
			// Slots 0–3 are then filled from this list by checkImageEntity.
			photoUrls = buyCar.ies1;//照片数据
			//绘制已有图片
			if (photoUrls != null && photoUrls.size() > 0) {
				checkImageEntity();
			} else {
				// With no earlier photos, the first slot is hidden and the tip text is shown.
				iv0.setVisibility(View.GONE);
				tv_msgtip.setVisibility(View.VISIBLE);
			}
		}
	}
	/**
	 * The loading animation shown during the fetch; each outcome of the fetch dismisses it on the
	 * UI thread.
	 */
	private CustomProgressDialog dialogPro;
	private void getBuycarOffer() {

		dialogPro = new CustomProgressDialog(this,R.anim.frame);//加載等待中等待动画
		dialogPro.show();

		new Thread() {
			@Override
			public void run() {
				try {
					// The URL is the base URL plus the request's FID. The token from the "account"
					// preferences is sent in a header named "Bearer".
					String url = HttpURL.URL_GET_BUYCAR_OFFER + buyCar.FID;
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					Log.d("test", "isfcash url = " + url);
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());

					Log.d("test", "isfcash ret = " + ret);
					JSONObject object = new JSONObject(ret);
					int code = object.getInt("code");

					// Code 100 is success. The data field is a string holding a JSON array, and an
					// empty array means this seller has not quoted yet.
					if (code == 100) {
						JSONArray data = new JSONArray(object.getString("data"));
						if (data != null && data.length() > 0) {
							// Only the first quote in the array is used.
							JSONObject order = data.getJSONObject(0);
							String FOrderID = order.getString("FOrderID");
							buyCar.FID = order.getString("FInfoID");
							buyCar.FSellerID = order.getString("FSellerID");
							buyCar.FBuyyerID = order.getString("FBuyyerID");
							buyCar.status = Integer.parseInt(order.getString("FStatus"));
							buyCar.FLogisticsPrice = order.getString("FLogisticsPrice");
							buyCar.FCash = order.getString("FCash");
							buyCar.FQuoteCount = order.getString("FQuoteCount");
							buyCar.JPrice = order.getString("FPrice");
							buyCar.JCity = order.getString("FCity");
							buyCar.FCreateDate = order.getString("FCreateDate");

							// The photo paths are appended to buyCar.ies1, which initData later
							// adopts as photoUrls.
							JSONArray FCarPhotos = order.getJSONArray("FCarPhotos");
							int count = FCarPhotos.length();
							for(int j=0;j<count;j++){
								JSONObject o1  = FCarPhotos.getJSONObject(j);
								String path = o1.getString("photo");
								buyCar.ies1.add(path);
							}

							buyCar.FOrderID = FOrderID;
							// Status 1 means a quote exists but its deposit is unpaid, according
							// to the prompt. Cancel closes the page; pay opens PrePayActivity with
							// request 888, and its result code 888 then closes this page in
							// onActivityResult.
							if(buyCar.status == 1){
								ThreadUtils.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialogPro.dismiss();
										initData();
										d = ToastUtils.showDialogDelete(BuyCarOfferActivity.this,"你已报价过，还未支付保证金！" + "\n现在去支付！", "取消","马上支付", new View.OnClickListener() {
											@Override
											public void onClick(View v) {//取消按钮
												finish();
												d.dismiss();
											}
										}, new View.OnClickListener() {// 马上支付
											@Override
											public void onClick(View v) {
												Intent i = new Intent();
												i.setClass(BuyCarOfferActivity.this, PrePayActivity.class);
												i.putExtra("FID", buyCar.FOrderID);  
												i.putExtra("fromWhere", 4);  
												i.putExtra("buycar", buyCar);  
												startActivityForResult(i, 888);//返回码为888时本页面也直接finish
												d.dismiss();
											}
										});
									}
								});
							}else{
								ThreadUtils.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										dialogPro.dismiss();
										initData();
									}
								});
							}

							// This runs on the worker thread, so it uses toast(), which posts to
							// the UI thread.
							int quotecount = Integer.parseInt(buyCar.FQuoteCount);
							if(quotecount == 3){
								toast("您已经报价3次了,不能再报价了");
							}

						}else{//未报过价
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogPro.dismiss();
									// Status 0 makes doOffer take the pay-deposit branch after a
									// successful first quote.
									buyCar.status = 0;
									initData();
								}
							});
						}

					}else if(object.getString("code").trim().equals("102")){
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogPro.dismiss();
								dialog = ToastUtils.showDialogDelete(BuyCarOfferActivity.this,"登录信息已过期！\n去重新登录", "不登录","去登录", new View.OnClickListener() {
									@Override
									public void onClick(View v) {//取消按钮
										dialog.dismiss();
									}
								}, new View.OnClickListener() {// 去登录
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("FType", "0").commit();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("userID","").commit();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("token","").commit();
										startActivity(new Intent(BuyCarOfferActivity.this, LoginActivity2.class));
									}
								});
							}
						});
					}else{
						// For any other code the loading animation is closed; the toast also
						// closes progressDialog if it is showing.
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
						toast("获取报价信息失败！");
					}
				} catch (Exception e) {
					MyLog.e("BuyCarOfferActivity.class", e.getMessage());
					toast("获取报价信息失败！");
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialogPro.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Binds the views and attaches the price input filter. It must run before any initData call.
	 */
	private void initView() {
		showBack();
		setTitleText("我要报价");
		iv0 = (ImageView) findViewById(R.id.iv0);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		tv_msgtip = (TextView) findViewById(R.id.tv_msgtip);

		producte_dateTV = (TextView) findViewById(R.id.producte_dateTV);
		tv_car_city = (TextView) findViewById(R.id.tv_car_city);
		tv_baozhengjin = (TextView) findViewById(R.id.tv_baozhengjin);
		logo = (ImageView) findViewById(R.id.logo);
		number = (TextView) findViewById(R.id.tv_number);
		name = (TextView) findViewById(R.id.name);
		desc = (TextView) findViewById(R.id.desc);
		color = (TextView) findViewById(R.id.color);

		paifang = (TextView) findViewById(R.id.paifang);
		tv_FQuoteCount = (TextView) findViewById(R.id.tv_FQuoteCount);
		guidePrice = (TextView) findViewById(R.id.guidePrice);

		et_price = (EditText) findViewById(R.id.et_price);
		// city and tv_car_city are bound to the same view id, so text set through either one
		// appears in the same field.
		city = (TextView) findViewById(R.id.tv_car_city);

		contact = (EditText) findViewById(R.id.et_contact);
		et_contact_cellphone = (EditText) findViewById(R.id.et_contact_cellphone);
		jiantou = (ImageView) findViewById(R.id.jiantou);
		jiantou12 = (ImageView) findViewById(R.id.jiantou12);
		btnTj = (Button)findViewById(R.id.btn_tj);
		
		
		iv_agree = (ImageView) findViewById(R.id.iv_agree);
		
		
		// Keeps at most two digits after the decimal point.
		et_price.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String price = s.toString();

				if(price.contains(".")){

					if(price.indexOf(".") < price.length()){
						String p = price.substring(price.indexOf(".")+1, price.length());
						if(p.length() > 2){
							// For example, "12.345" is cut to "12.34". This setText fires
							// afterTextChanged again, but the new text passes the check, so the
							// cutting stops there; the cursor is then moved to the end.
							et_price.setText(price.substring(0,price.indexOf(".")+3));
							et_price.setSelection(et_price.getText().toString().length());
						}
					}
				}
			}

		});
	}

	/**
	 * 图片上传方法
	 */
	private void uploadPhoto(String path) {
		// Uploads one local file to Qiniu under the key "<millis>_<random 0–999998>.jpg", for
		// example "<millis>_42.jpg", and records the URL according to the current tag.
		try {
			int x = new Random().nextInt(999999);
			String key = new Date().getTime() + "_" + x + ".jpg";
			String SAVE_FILE_DIRECTORY = path;

			UploadManager uploadManager = new UploadManager();
			uploadManager.put(SAVE_FILE_DIRECTORY, key,
					QiniuUtil.getToken(), new UpCompletionHandler() {
						@Override
						public void complete(String key, ResponseInfo info,
											 JSONObject response) {
							// Decremented on each completion, whether it succeeded or failed;
							// clickIV refuses new picks while this is above zero.
							count --;
							// On HTTP 200 the public URL is built from a fixed host, the key and a
							// fixed watermark query.
							if (info.statusCode == 200) {// 上传成功
								// 把网络路径加入集合
								String url = "http://img.photos.example/" + key +"?watermark/1/image/aHR0cDovLzd4cmlyMi5jb20yLnowLmdsYi5xaW5pdWNkbi5jb20vd2F0ZXJtYXJrMi5wbmc=/dissolve/100/gravity/SouthEast/dx/10/dy/10";

								// tag is the slot from the last clickIV. Slots 0–3 append to
								// photoUrls, and the redraw then places the photo in list order
								// rather than in the clicked slot.
								if(tag<4){
									photoUrls.add(url);// 前四位是已存在的图片路径
								}else{
									imageEntities.get(tag).remotePath = url;
									imageEntities.get(tag).uploaded = true;
									uploadedPhotoUrls.add(url);//后四位是新增加的图片路径
								}
								checkImageEntity();
								progressDialog.dismiss();
								ToastUtils.show(BuyCarOfferActivity.this, "上传成功");

							} else {
								progressDialog.dismiss();
								ToastUtils.show(BuyCarOfferActivity.this, "上传失败");
							}
						}
					}, null);
		} catch (Exception e1) {
			MyLog.e("BuyCarOfferActivity.class", e1.getMessage());
			progressDialog.dismiss();
			ToastUtils.show(BuyCarOfferActivity.this, "上传失败");
		}

	}

	/**
	 * 根据图片集合刷新图片显示
	 */
	private void checkImageEntity() {
		// The tip is hidden because at least one add icon is about to be shown.
		tv_msgtip.setVisibility(View.GONE);
		for (int i = 0; i < imageEntities.size(); i++) {
			if(i<4){
				imageEntities.get(i).remotePath = "";
				imageEntities.get(i).uploaded = false;
			}
		}
		if (photoUrls != null && photoUrls.size() > 0) {
			for (int i = 0; i < photoUrls.size(); i++) {
				String url = photoUrls.get(i);
				imageEntities.get(i).remotePath = url;// 加载已有图片
				imageEntities.get(i).uploaded = true;
			}
		}

		if (imageEntities.get(0).remotePath != null
				&& !imageEntities.get(0).remotePath.equals("")) {
			ImageLoader.getInstance().displayImage(Utils.getUrl(imageEntities.get(0).remotePath), iv0);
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

		if (imageEntities.get(1).remotePath != null
				&& !imageEntities.get(1).remotePath.equals("")) {
			ImageLoader.getInstance().displayImage(Utils.getUrl(imageEntities.get(1).remotePath), iv1);
			iv1.setVisibility(View.VISIBLE);
			iv2.setImageResource(R.drawable.add);
			iv2.setVisibility(View.VISIBLE);
			iv3.setVisibility(View.GONE);
		} else {
			iv1.setImageResource(R.drawable.add);
			iv2.setVisibility(View.GONE);
			iv3.setVisibility(View.GONE);
		}

		if (imageEntities.get(2).remotePath != null
				&& !imageEntities.get(2).remotePath.equals("")) {
			ImageLoader.getInstance().displayImage(Utils.getUrl(imageEntities.get(2).remotePath), iv2);
			iv2.setVisibility(View.VISIBLE);
			iv3.setImageResource(R.drawable.add);
			iv3.setVisibility(View.VISIBLE);
		} else {
			iv2.setImageResource(R.drawable.add);
			iv3.setVisibility(View.GONE);
		}
		if (imageEntities.get(3).remotePath != null
				&& !imageEntities.get(3).remotePath.equals("")) {
			ImageLoader.getInstance().displayImage(Utils.getUrl(imageEntities.get(3).remotePath), iv3);
		} else {
			iv3.setImageResource(R.drawable.add);
		}

	}

	/**
	 * Index of the last clicked slot, read from the view's tag; the upload callback and the delete
	 * confirmation use it later.
	 */
	int tag = -1;
	/**
	 * Number of uploads started and not yet completed.
	 */
	int count = 0;
	/**
	 * item 点击事件
	 */
	public void clickIV(View v) {
		if(count>0){
			toast("图片正在上传中...");
		}else{

			// The clicked view's tag must be a numeric string from 0 to 7.
			tag = Integer.parseInt(v.getTag().toString());

			ImageEntity ie = imageEntities.get(tag);
			if (ie.uploaded) {// 弹出dialog提示是否删除图片
				dialog = ToastUtils.showDialogDelete(this,"是否删除该图片","取消","确定", new View.OnClickListener() {
					@Override
					public void onClick(View v) {//取消按钮
						dialog.dismiss();
					}
				}, new View.OnClickListener() {// 确定
					@Override
					public void onClick(View v) {
						if(tag<4){
							// Removing by position shifts the later photos forward on the redraw.
							photoUrls.remove(tag);
						}else{
							imageEntities.get(tag).remotePath = "";
							imageEntities.get(tag).uploaded = false;
							uploadedPhotoUrls.remove(tag-4);
						}
						checkImageEntity();
						dialog.dismiss();
					}
				});

			} else {//弹出dialog添加图片
				//最多再能添加4张图片
				if(tag<4){
					// This local count, not the field, limits the album picks; for example, tag 1
					// allows 3 more photos.
					int count = 4-tag;
					showDailog(count);
				}else{
					if(Build.VERSION.SDK_INT>22){
						photoPicker.doPickPhotoAction(false,720,720);

					}else{
						photoPicker.doPickPhotoAction(false,720,720);
					}
				}
			}

		}


	}


	/**
	 * Shows a bottom sheet with camera (request 1003), album (request 1005, carrying the pick
	 * limit) and cancel; the results are handled in onActivityResult.
	 */
	public void showDailog(final int count) {

		final Dialog dialog = new Dialog(this, R.style.dialog2);
		dialog.setContentView(R.layout.dialog_photo_pick);
		Window win = dialog.getWindow();
		// Zero padding plus a match-parent width lets the sheet span the full screen width at the
		// bottom.
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setGravity(Gravity.BOTTOM);
		win.setAttributes(lp);
		dialog.show();
		dialog.setCancelable(true);
		TextView tv_pick = (TextView) dialog.findViewById(R.id.tv_pick);
		TextView tv_photo = (TextView) dialog.findViewById(R.id.tv_photo);
		TextView tv_qx = (TextView) dialog.findViewById(R.id.tv_qx);
		tv_pick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 调用系统相机
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(openCameraIntent,
						1003);
				dialog.dismiss();
			}
		});
		tv_photo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BuyCarOfferActivity.this, AlbumActivity.class);
				intent.putExtra("count", count);
				startActivityForResult(intent, 1005);
				dialog.dismiss();
			}
		});
		tv_qx.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 提交报价点击事件
	 * @param v
	 */
	public void clickCommitOffer(View v) {
		// These are stored in fields because the worker threads of doOffer and doOffer2 read them
		// after this method returns.
		price = et_price.getText().toString().trim();
		contactName = contact.getText().toString().trim();
		phone = et_contact_cellphone.getText().toString().trim();
		if (price.equals("")) {
			toast("价钱错误");
			return;
		}else if(tv_car_city.getText().toString().equals("")){
			toast("请选择车源城市");
			return;
		}else{
			// The price must be above 0 and at most 1000. For example, 1000 is accepted and
			// 1000.01 is rejected. Input that is not a number is rejected too.
			float price_f;
			try {
				price_f = Float.parseFloat(price);
			} catch (NumberFormatException e) {
				toast("价格错误");
				return;
			}
			if(price_f<=0.00f){
				toast("价格错误");
				return;
			}else if(price_f > 1000){
				toast("金额必须小于1000万");
				return;
			}
			// When an earlier price exists (above 0) the new one must be lower; for example, after
			// 25.5, 25.5 is rejected and 25.49 is accepted.
			float jprice_f = Float.parseFloat(buyCar.JPrice);
			if(price_f >= jprice_f && (jprice_f>0)){
				toast("报价必须比上一次少");
				return;
			}
			if(agree == false){
				showDialogMsg("请同意星途平台协议", new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				return;
			}
		}
		// A count above 0 sends a PUT update of the price only; a null, empty or zero count sends
		// a full POST.
		if(!(buyCar.FQuoteCount == null || buyCar.FQuoteCount.equals("")) && Integer.parseInt(buyCar.FQuoteCount)>0){
			doOffer2();
		}else{
			doOffer();
		}
	}

	/**
	 * Written on the UI thread in clickCommitOffer and read by the submission threads.
	 */
	private String price;
	private String contactName;
	private String phone;
	/**
	 * PUTs only FPrice to the URL of the existing order. On success, dismissing the message sets
	 * result 888 and closes the page; on failure, toast() also closes the progress dialog.
	 */
	private void doOffer2() {
		progressDialog.setMessage("正在提交报价信息...");
		progressDialog.show();

		new Thread() {
			@Override
			public void run() {
				try {
					// FOrderID comes from the earlier fetch, so this path depends on
					// getBuycarOffer having found a quote.
					String url = HttpURL.URL_BUYCAR_OFFER+"/"+buyCar.FOrderID;
					HttpPut httpRequest = new HttpPut(url);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					Log.d("test", " offer url = " + url);

					JSONObject obj = new JSONObject();
					obj.put("FPrice", price);

					httpRequest.setEntity(new StringEntity(obj.toString(),"UTF-8"));
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", " offer ret = " + ret);

					JSONObject object = new JSONObject(ret);
					int code = object.getInt("code");

					if (code == 100) {
						ThreadUtils.runOnUiThread(new Runnable() {
							public void run(){
								progressDialog.dismiss();
								showDialogMsg("报价成功,等待买家筛选！", new DialogInterface.OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										setResult(888);
										finish();
									}
								});
							}
						});

					} else {
						toast("报价失败,请稍后再试");
					}
				} catch (Exception e) {
					MyLog.e("BuyCarOfferActivity.class", e.getMessage());
					toast("报价失败,请稍后再试");
				}

			}
		}.start();
	}

	/**
	 * POSTs a new quote carrying the price, seller id from preferences, buyer id, request id,
	 * picked time, city id and photos.
	 */
	private void doOffer() {

		progressDialog.show();

		new Thread() {
			@Override
			public void run() {
				try {
					String url = HttpURL.URL_BUYCAR_OFFER;
					HttpPost httpRequest = new HttpPost(url);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					String userId = getSharedPreferences("account", MODE_PRIVATE).getString("userID", "");
					httpRequest.addHeader("Bearer", token);
					Log.d("test", " offer url = " + url);

					JSONObject obj = new JSONObject();
					obj.put("FPrice", price);
					obj.put("FSellerID", userId);
					obj.put("FBuyyerID", buyCar.FCreatorID);
					obj.put("FInfoID", buyCar.FID);
					obj.put("FCreateDate", FCreateDate);
					obj.put("FCity", buyCar.JCity);
					JSONArray FCarPhotos = new JSONArray();
					// Each photo is sent as {id: index as a string, photo: url}; only photoUrls is
					// included, not uploadedPhotoUrls.
					for(int i=0;i<photoUrls.size();i++){
						JSONObject o = new JSONObject();
						o.put("id", i+"");
						o.put("photo", photoUrls.get(i));
						FCarPhotos.put(o);
					}

					obj.put("FCarPhotos", FCarPhotos);

					httpRequest.setEntity(new StringEntity(obj.toString(),"UTF-8"));
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", " offer ret = " + ret);

					JSONObject object = new JSONObject(ret);
					int code = object.getInt("code");

					if (code == 100) {
						// Status 2 only closes the page. Otherwise, dismissing the message reads
						// data.id from the response into buyCar.FID and opens PrePayActivity with
						// request 888.
						if(buyCar.status == 2){
							ThreadUtils.runOnUiThread(new Runnable() {
								public void run(){
									progressDialog.dismiss();
									showDialogMsg("报价成功,等待买家筛选！", new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(DialogInterface dialog) {
											finish();
										}
									});
								}
							});
						}else{
							final JSONObject object7 = object;
							ThreadUtils.runOnUiThread(new Runnable() {
								public void run(){
									progressDialog.dismiss();
									showDialogMsg("报价成功,去支付保证金！", new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(DialogInterface dialog) {
											try {
												JSONObject data = object7.getJSONObject("data");
												buyCar.FID = data.getString("id");
											} catch (JSONException e) {
												MyLog.e("BuyCarOfferActivity.class", e.getMessage());
											}
											Intent i = new Intent();
											i.setClass(BuyCarOfferActivity.this, PrePayActivity.class);
											i.putExtra("FID", buyCar.FID);  
											i.putExtra("fromWhere", 4);  
											i.putExtra("buycar", buyCar);  
											startActivityForResult(i, 888);//返回码为888时本页面也直接finish
										}
									});
								}
							});
						}

					} else {
						// On a non-100 code the server's own msg text is shown.
						toast(object.getString("msg"));
					}
				} catch (Exception e) {
					MyLog.e("BuyCarOfferActivity.class", e.getMessage());
					toast("报价失败,请稍后再试");
				}

			}
		}.start();

	}

	/**
	 * The chosen time comes back with result code 115, which onActivityResult matches on the
	 * result code.
	 */
	public void clickSendTime(View v){
		Intent i = new Intent();
		i.setClass(this, SelectCarSourceCreateTimeActivity.class);
		startActivityForResult(i,115);
	}

	public void selectCarCity(View v){
		// The city can only be picked before the first quote; later clicks do nothing.
		if((buyCar.FQuoteCount == null || buyCar.FQuoteCount.equals("")) || Integer.parseInt(buyCar.FQuoteCount)<=0){
			//是第一次报价才能选车源城市
			Intent i = new Intent();
			i.setClass(this, FilterCarProvinceActivity.class);
			startActivityForResult(i,999);
		}
	}
	
	/**
	 * Flips the agreement flag and swaps the checkbox image to match.
	 */
	public void clickAgree(View v){
		agree =!agree;
		if(agree){
			iv_agree.setBackgroundResource(R.drawable.agree);
		}else{
			iv_agree.setBackgroundResource(R.drawable.disagree);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The cases are matched in order. Result 999 (city) and 115 (time) match on the result
		// code alone, camera and album match on request code plus result, 888 closes the page, and
		// anything else goes to photoPicker.
		if (resultCode == 999) {
			String cityName = data.getStringExtra("cityName");
			buyCar.JCity = data.getStringExtra("cityId");
			String privinceName = data.getStringExtra("privinceName");
			tv_car_city.setText(privinceName + cityName);
		}else if (requestCode == 1003 && resultCode == RESULT_OK) {
			try {

				// A camera intent without an output file returns a thumbnail Bitmap in the "data"
				// extra.
				Bitmap bm = (Bitmap) data.getExtras().get("data");
				if(bm!=null){
					File f = photoPicker.saveMyBitmap(bm);

					File newFile = f;
					if (f != null && f.length() > 1024 * 1024) {
						newFile = ImageCompressUtil.fastCompressSize(f, 720, 720);
					}


					if(newFile!=null&&newFile.getPath()!=null&&!newFile.getPath().equals("")){
						// Counted before the upload starts so that clickIV waits until every
						// upload has completed.
						count ++;
						progressDialog.setMessage("正在上传图片,请稍后");
						if (!progressDialog.isShowing()) {
							progressDialog.show();
						}
						uploadPhoto(newFile.getPath());//加载动画在上传成功后消失
					}
				}
			} catch (IOException e) {
				MyLog.e("BuyCarOfferActivity.class", e.getMessage());
			}
		}else if(requestCode == 1005 && resultCode == 520){
			// Bimp.tempSelectBitmap is a static list filled by AlbumActivity. It is cleared after
			// the loop so later picks start empty.
			if(Bimp.tempSelectBitmap!=null&&Bimp.tempSelectBitmap.size()>0){

				for(int i=0;i<Bimp.tempSelectBitmap.size();i++){

					System.out.println("--------地址："+Bimp.tempSelectBitmap.get(i).thumbnailPath);

					try {
						File f =  photoPicker.saveMyBitmap(Bimp.tempSelectBitmap.get(i).getBitmap());

						File newFile = f;
						// Album photos use a 300 KB (307,200 bytes) threshold and 720x1280 bounds,
						// unlike the camera path's 1 MiB and 720x720.
						if (f != null && f.length() > 300 * 1024) {
							newFile = ImageCompressUtil.fastCompressSize(f, 720, 1280);//在此设置最终生成图片的大小
						}

						if(newFile!=null&&newFile.getPath()!=null&&!newFile.getPath().equals("")){
							count ++;
							progressDialog.setMessage("正在上传图片,请稍后");
							if (!progressDialog.isShowing()) {
								progressDialog.show();
							}
							uploadPhoto(newFile.getPath());
						}
					} catch (IOException e) {
						MyLog.e("BuyCarOfferActivity.class", e.getMessage());
					}
				}
				Bimp.tempSelectBitmap.clear();
			}

		}else if(resultCode == 115){
			FCreateDate =data.getStringExtra("FCreateDate");
			producte_dateTV.setText(FCreateDate);

		}else if (resultCode == 888) {
			// Passes 888 on to the caller so the chain of pages closes together.
			setResult(888);
			finish();
		} else {
			photoPicker.pickResult(requestCode, resultCode, data);
		}

	}

	/**
	 * Can be called from worker threads because it posts to the UI thread. It dismisses
	 * progressDialog first, and the error paths rely on this to close the progress.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(progressDialog!=null&&progressDialog.isShowing()){
					progressDialog.dismiss();
				}

				Toast.makeText(BuyCarOfferActivity.this, id, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
