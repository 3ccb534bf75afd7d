/*
 * Shows one car-source order and moves it through its stages. onCreate takes a CarSource from the
 * intent, or builds one from a bare order ID; in that case, or when status is 9,
 * getOrderInfoByOrderID fills cs on a worker thread before initData runs on the UI thread.
 * initData draws the order and picks a layout by status: 5 offers an address, coupon and submit
 * through doOrdering; 6 takes a payment-voucher photo through uploadPhoto and upLoadeImgUrl; 8
 * confirms receipt through doReceive. cs, the coupon fields and PayCertificatePic are shared by
 * network threads, UI callbacks and activity results. countdownHandler ticks each second once
 * initData starts it, until onDestroy stops it.
 */
package com.dalrolia.carsource;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.carsource.select.SelectInvoiceActivity;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.my.AddressActivity;
import com.dalrolia.my.entity.Address;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.util.ACache;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.CommonUtil;
import com.dalrolia.util.HttpRequestUtils;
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
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderCarSourceActivity extends BaseActivity {

	private LinearLayout bottomLL;
	private TextView wuliu_number;
	private TextView order_number;
	private TextView address;
	private TextView contact_name;
	private TextView contact_cellphone;
	private ImageView logo;
	private TextView price;
	private TextView number;
	private TextView name;
	private TextView desc;
	private TextView color;
	private TextView platecity;
	private TextView sellcity;
	private TextView invocetype;
	private TextView paifang;
	private TextView toAddress;
	private EditText invoice_title_ET;
	private EditText buyyerIdentity_ET;
	private TextView totalPrice;
	private SharedPreferences sp;
	private CarSource cs;
	/**
	 * Whether the coupon is applied. doOrdering sends FCouponID only while this is true, and
	 * selectCoupon and queryCoupon keep the check image in step with it.
	 */
	private boolean isSelect = true;
	private RelativeLayout invoicetypeRL;
	/**
	 * City id chosen in the plate-city picker, copied into cs.FPlateCity by onActivityResult.
	 */
	private String platecityid;
	private TextView countdown;
	private PhotoPickUtil pp;
	private Dialog dialog;
	private Button leftBtn;
	private TextView statusTV;
	private ImageView statusIV;
	private RelativeLayout addressRL;
	private RelativeLayout plateRL;
	private String key = "";
	/**
	 * URL of the payment voucher image. An empty string means there is none; a server value of
	 * "null" is turned into "" by getOrderInfoByOrderID.
	 */
	private String PayCertificatePic = "";
	private ACache aCache;
	/**
	 * URLs handed to GalleryActivity2 by clickIV. A successful upload clears the list before
	 * adding, so it then holds only the newest voucher.
	 */
	private ArrayList<String> list = new ArrayList<String>();
	private ImageView ivPay;
	private TextView logisticsMoney;
	private RelativeLayout layout_coupon;
	private TextView tv_coupon;
	private ImageView iv_coupon_select;
	/**
	 * Coupon value in yuan. Totals are in units of ten thousand yuan, so it is divided by 10000
	 * before it is subtracted: 2000 becomes 0.2.
	 */
	private float couponMoney;
	private String FCouponID;
	/**
	 * Total before any coupon, in units of ten thousand yuan, set by initData. selectCoupon
	 * derives both displayed totals from it.
	 */
	private float totalMoney;
	private TextView tv_importType;
	private View layout_importType;
	private View lay_UpLoad;
	private TextView tv_agin;
	/**
	 * Set after a successful voucher upload. clickIV then opens the gallery instead of the photo
	 * picker.
	 */
	private boolean isUpLoade = false;
	private RelativeLayout buyyerIdentityRL;
	private ProgressDialog pd;
	private ScrollView lay_scrollview;
	private LinearLayout lay_inner;
	private ImageView jiantou_address;
	private ImageView jiantou_plate;
	private ImageView jiantou_invoce;

	/**
	 * The layout that holds every id looked up in initView.
	 */
	@Override
	public int getLayoutId() {
		return R.layout.activity_order_carsource;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cache read by getAllAddress under the key "addressList" plus the user ID.
		aCache = ACache.get(getApplicationContext());
		// The "account" preferences supply userID and the token sent as a header on every request.
		sp = getSharedPreferences("account", MODE_PRIVATE);

		Intent i = getIntent();
		// Null when the screen is opened with only an order ID.
		cs = (CarSource) i.getSerializableExtra("carsource");
		String FOrderID = i.getStringExtra("FOrderID");

		// Views, the progress dialog and the photo picker must exist before initData or the fetch
		// callback touch them.
		initView();

		// A placeholder holding only the order ID, which getOrderInfoByOrderID appends to its URL
		// and then fills in.
		if (cs == null) {
			cs = new CarSource();
			cs.FOrderID = FOrderID;
			getOrderInfoByOrderID();
		} else if (cs.status == 9) {// 如果p为9则需要查询后台
			getOrderInfoByOrderID();
		} else {
			initData();
		}

	}

	/**
	 * Opens the car details, keyed by the car-source ID.
	 */
	public void clickXqck(View v) {

		Intent i = new Intent();
		i.setClass(this, CarSourceDetailActivity.class);
		i.putExtra("FID", cs.FID);
		startActivity(i);
	}

	/**
	 * Posts the undiscounted total on a worker thread and shows the best coupon. Code 100 with a
	 * positive value shows the amount and the discounted total. Code 512 hides the selector. Any
	 * other code leaves the row as initData set it. Exceptions toast through toast(), which posts
	 * to the UI thread.
	 */
	private void queryCoupon(final String FTotalPrice) {

		new Thread() {
			public void run() {
				try {

					HttpPost httpRequest = new HttpPost(HttpURL.URL_GET_COUPON);
					JSONObject obj = new JSONObject();
					obj.put("FTotalPrice", FTotalPrice);
					httpRequest
							.setEntity(new StringEntity(obj.toString(), "UTF-8"));

					Log.d("test", "obj.toString() = " + obj.toString());

					HttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE)
							.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					// Connect and read timeouts of 5000 ms each, so a dead server fails into the
					// catch block.
					HttpConnectionParams.setConnectionTimeout(
							client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse
							.getEntity());

					Log.d("test", "result = " + result);

					JSONObject o = new JSONObject(result);
					int code = o.getInt("code");

					// FCouponID and couponMoney are written on this worker thread and read later
					// by selectCoupon and doOrdering. If the code is not 100, FCouponID stays null
					// and doOrdering sends no coupon.
					if (code == 100) {// 有可使用的优惠券
						JSONObject data = o.getJSONObject("data");
						FCouponID = data.getString("FCouponID");
						String FPoint = data.getString("FPoint");
						couponMoney = Float.parseFloat(FPoint);

						runOnUiThread(new Runnable() {
							public void run() {
								if (couponMoney > 0) {
									iv_coupon_select
											.setVisibility(View.VISIBLE);
									tv_coupon
											.setText(Html
													.fromHtml("使用"
															+ "<font color='#f36230'>"
															+ couponMoney
															+ "</font>"
															+ "元购车补贴券抵扣购车款"));
									iv_coupon_select.setImageResource(
											R.drawable.order_choose);
									// Resets the toggle to applied, so the check image, the total
									// and what doOrdering sends all agree.
									isSelect = true;
									// Example: a total of "12.58" and a 2000-yuan coupon give
									// 12.58 - 0.2 = 12.38, rounded half-up to 4 places.
									BigDecimal b = new BigDecimal(
											(Float.parseFloat(FTotalPrice) - couponMoney / 10000));
									float f1 = b.setScale(4,
											BigDecimal.ROUND_HALF_UP)
											.floatValue();
									totalPrice.setText("合计:" + f1 + "万元");
								} else {
									tv_coupon.setText("当前无可用的优惠券");
									iv_coupon_select.setVisibility(View.GONE);
								}
							}
						});

					} else if (code == 512) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								iv_coupon_select.setVisibility(View.GONE);
								tv_coupon.setText("无优惠券可用");

							}
						});
					}

				} catch (Exception e) {
					MyLog.e("OrderCarSourceActivity.class", e.getMessage());
					toast("获取代金券失败");
				}
			}
		}.start();
	}

	/**
	 * Binds the views and prepares the upload progress dialog and the photo picker callback. The
	 * dialog cannot be cancelled, so it stays up until uploadPhoto dismisses it.
	 */
	private void initView() {

		showBack();
		setTitleText("提交订单");

		wuliu_number = (TextView) findViewById(R.id.wuliu_number);
		pd = new ProgressDialog(this);
		pd.setMessage("正在上传,请稍后...");
		pd.setCancelable(false);

		order_number = (TextView) findViewById(R.id.order_number);
		contact_name = (TextView) findViewById(R.id.contact_name);
		contact_cellphone = (TextView) findViewById(R.id.contact_cellphone);
		address = (TextView) findViewById(R.id.address);
		buyyerIdentityRL = (RelativeLayout) findViewById(R.id.buyyerIdentityRL);
		addressRL = (RelativeLayout) findViewById(R.id.addressRL);
		jiantou_address = (ImageView) findViewById(R.id.jiantou_address);
		jiantou_plate = (ImageView) findViewById(R.id.jiantou_plate);
		jiantou_invoce = (ImageView) findViewById(R.id.jiantou_invoce);
		paifang = (TextView) findViewById(R.id.paifang);
		totalPrice = (TextView) findViewById(R.id.totalPrice);
		logo = (ImageView) findViewById(R.id.logo);
		price = (TextView) findViewById(R.id.price);
		number = (TextView) findViewById(R.id.number);
		name = (TextView) findViewById(R.id.name);
		desc = (TextView) findViewById(R.id.desc);
		color = (TextView) findViewById(R.id.color);
		platecity = (TextView) findViewById(R.id.platecity);
		plateRL = (RelativeLayout) findViewById(R.id.plateRL);
		invoicetypeRL = (RelativeLayout) findViewById(R.id.invoicetypeRL);
		invocetype = (TextView) findViewById(R.id.invocetype);
		sellcity = (TextView) findViewById(R.id.sellcity);
		toAddress = (TextView) findViewById(R.id.toAddress);
		invoice_title_ET = (EditText) findViewById(R.id.invoice_title_ET);
		buyyerIdentity_ET = (EditText) findViewById(R.id.FBuyyerIdentity_ET);
		countdown = (TextView) findViewById(R.id.countdown);
		payingLL = (LinearLayout) findViewById(R.id.payingLL);
		logisticsMoney = (TextView) findViewById(R.id.logisticsMoney);
		bottomLL = (LinearLayout) findViewById(R.id.bottomLL);
		leftBtn = (Button) findViewById(R.id.leftBtn);
		btn_lxkf = (Button) findViewById(R.id.btn_lxkf);
		statusTV = (TextView) findViewById(R.id.statusTV);
		statusIV = (ImageView) findViewById(R.id.statusIV);
		tv_coupon = (TextView) findViewById(R.id.tv_coupon);
		iv_coupon_select = (ImageView) findViewById(R.id.iv_coupon_select);
		layout_coupon = (RelativeLayout) findViewById(R.id.layout_coupon);
		tv_importType = (TextView) findViewById(R.id.tv_importType);
		layout_importType = (View) findViewById(R.id.layout_importType);
		lay_UpLoad = (View) findViewById(R.id.lay_UpLoad);
		tv_agin = (TextView) findViewById(R.id.tv_agin);
		ivPay = (ImageView) findViewById(R.id.iv);
		lay_inner = (LinearLayout) findViewById(R.id.lay_inner);
		lay_scrollview = (ScrollView) findViewById(R.id.lay_scrollview);

		pp = new PhotoPickUtil(this, new PhotoPickUtil.OnPhotoPickedlistener() {

			@Override
			public void photoPicked(File file) {
				File newFile;
				// Files over 1 MiB (1048576 bytes) are compressed to a 720x720 bound. Smaller
				// files are uploaded as picked.
				if (file.length() > 1048576) {
					newFile = ImageCompressUtil.fastCompressSize(file, 720, 720);
				} else {
					newFile = file;
				}

				// Shown here and dismissed by uploadPhoto, both on completion and when the upload
				// fails to start.
				pd.show();
				uploadPhoto(newFile);
			}
		});

	}

	/**
	 * Uploads the voucher through the Qiniu UploadManager with a token from QiniuUtil. The object
	 * key is the current epoch milliseconds, an underscore, a random number from 0 to 999998 and
	 * ".jpg", for example "<millis>_42.jpg". When the upload succeeds, the public URL built from
	 * the returned key becomes PayCertificatePic and is then reported to the order by
	 * upLoadeImgUrl.
	 */
	public void uploadPhoto(File file) {

		try {
			Random r = new Random();
			int x = r.nextInt(999999);
			String key = new Date().getTime() + "_" + x + ".jpg";
			String SAVE_FILE_DIRECTORY = file.getPath();
			UploadManager uploadManager = new UploadManager();
			uploadManager.put(SAVE_FILE_DIRECTORY, key, QiniuUtil.getToken(),
					new UpCompletionHandler() {

						@Override
						public void complete(String key, ResponseInfo info,
								JSONObject response) {

							// Only status 200 counts as success. Any other status leaves
							// PayCertificatePic and list unchanged and shows a failure toast.
							if (info.statusCode == 200) {

								String url = "http://img.carshop.example/"
										+ key;

								PayCertificatePic = url;
								ImageLoader.getInstance().displayImage(
										Utils.getUrl(url), ivPay);

								// Cleared so the gallery shows only the voucher just uploaded.
								list.clear();
								Log.e("qiniu return url", url);

								list.add(PayCertificatePic);

								tv_agin.setVisibility(View.VISIBLE);

								// upLoadeImgUrl reads PayCertificatePic when its thread runs, so
								// the field must already hold the new URL here.
								upLoadeImgUrl();

								// Hides the upload button and shows the re-upload link, the same
								// layout initData uses when a voucher already exists.
								leftBtn.setVisibility(View.GONE);
								tv_agin.setVisibility(View.VISIBLE);
								isUpLoade = true;
								pd.dismiss();
								ToastUtils.show(OrderCarSourceActivity.this,
										"上传成功");

							} else {
								isUpLoade = false;
								pd.dismiss();
								ToastUtils.show(OrderCarSourceActivity.this,
										"上传失败");
							}

						}
					}, null);

		} catch (Exception e1) {
			// Exceptions thrown while starting the upload are logged, and the progress dialog
			// shown by the caller is dismissed on this path.
			MyLog.e("OrderCarSourceActivity.class", e1.getMessage());
			pd.dismiss();
			ToastUtils.show(OrderCarSourceActivity.this, "上传失败");
		}

	}

	/**
	 * Handler for the re-upload link. It opens the picker with the same 720x720 bound, and the
	 * picked file goes through photoPicked into uploadPhoto, replacing the voucher.
	 */
	public void AgainUpLoad(View v) {

		if (Build.VERSION.SDK_INT > 22) {
			pp.doPickPhotoAction(false, 720, 720);
		} else {
			pp.doPickPhotoAction(false, 720, 720);
		}
	}

	/**
	 * At status 6 with no voucher yet, tapping the image picks a photo. In every other case it
	 * opens the gallery with list. Example: a status 7 order whose server voucher was added to
	 * list shows that one image.
	 */
	public void clickIV(View v) {

		if (cs.status == 6 && !isUpLoade && TextUtils.isEmpty(PayCertificatePic)) {

			if (Build.VERSION.SDK_INT > 22) {
				pp.doPickPhotoAction(false, 720, 720);
			} else {
				pp.doPickPhotoAction(false, 720, 720);
			}
		} else {

			Intent i = new Intent(this, GalleryActivity2.class);
			i.putExtra("list", list);
			startActivity(i);
		}

	}

	/**
	 * This toggles the coupon. totalMoney is the total before the discount, so switching it off
	 * shows totalMoney and switching it on subtracts couponMoney/10000 again. FCouponID is sent
	 * only while it is on.
	 */
	public void selectCoupon(View v) {

		// Example: with totalMoney 12.58 and couponMoney 2000, turning the coupon off shows 12.58
		// and turning it back on shows 12.38.
		if (isSelect) {
			iv_coupon_select.setImageResource(R.drawable.order_cancel);

			BigDecimal b = new BigDecimal(totalMoney);
			// A BigDecimal built from a float carries binary error, for example 12.58 as roughly
			// 12.579999924. Rounding half-up to 4 places gives back 12.58 for display.
			float f1 = b.setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();

			totalPrice.setText("合计:" + f1 + "万元");
			isSelect = false;
		} else {
			iv_coupon_select.setImageResource(R.drawable.order_choose);

			BigDecimal b = new BigDecimal(
					(totalMoney - couponMoney / 10000));
			float f1 = b.setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();

			totalPrice.setText("合计:" + f1 + "万元");

			isSelect = true;
		}
	}

	/**
	 * Draws cs and sets the layout for its status. It expects cs.FCarType, cs.FStandard and
	 * cs.FPrice to be non-null, and FExpireTime to be an integer string. It also expects
	 * FLogisticsMoney to parse as a number at status 5, and FTotalPrice otherwise. The server may
	 * send the literal text "null", and that is treated like a missing value below.
	 */
	private void initData() {

		order_number.setText("订单编号:" + cs.FOrderID);

		if (cs.FContact != null && !cs.FContact.equals("null")) {
			contact_name.setText("收件人：" + cs.FContact);
		}
		if (cs.FContactTel != null && !cs.FContactTel.equals("null")) {
			contact_cellphone.setText(cs.FContactTel);
		}
		if (cs.FAddr != null && !cs.FAddr.equals("null")) {
			address.setText("收货地址：" + cs.FAddr);
		}
		number.setText("车源编号:" + cs.FID);

		// A seller city that is missing, empty, "null" or "0" falls back to the car's city before
		// its name is looked up.
		if (cs.FSellerCity == null || cs.FSellerCity.equals("")
				|| cs.FSellerCity.equals("null") || cs.FSellerCity.equals("0")) {
			cs.FSellerCity = cs.FCity;
		}

		sellcity.setText(AssetsDatabaseManager.getManager()
				.getProviceCityName(cs.FSellerCity));
		ImageLoader.getInstance().displayImage(cs.logo, logo);
		this.name.setText(cs.L1Content2 + " " + cs.L2Content1);
		desc.setText(cs.FCarModel);

		if (cs.FCarType.equals("2")) { // 进口车辆
			Drawable drawable = getResources().getDrawable(R.drawable.parallel);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			name.setCompoundDrawables(drawable, null, null, null); // 设置左图标

			layout_importType.setVisibility(View.VISIBLE);
			tv_importType.setText(cs.FCarTypeName);

		}

		color.setText(cs.FCarColors);

		// Any FStandard other than "1" is shown as 国Ⅴ.
		if (cs.FStandard.equals("1")) {
			paifang.setText("国Ⅳ");
		} else {
			paifang.setText("国Ⅴ");
		}
		price.setText(cs.FPrice + "万");

		// Type "1" (personal invoice) shows the ID-number field. Any other value, including null,
		// is normalised to "2", so clickAction and doOrdering only ever see "1" or "2".
		if (cs.FInvoiceType != null && cs.FInvoiceType.equals("1")) {
			this.invocetype.setText("个人发票");
			buyyerIdentityRL.setVisibility(View.VISIBLE);
			if(cs.FBuyyerIdentity != null && !cs.FBuyyerIdentity.equals("null"))
			buyyerIdentity_ET.setText(cs.FBuyyerIdentity);
		} else {
			cs.FInvoiceType = "2";
			this.invocetype.setText("增值发票");
			buyyerIdentityRL.setVisibility(View.GONE);

		}

		invoice_title_ET.setText(cs.FInvoiceTitle);

		Float totalPrice1 = 0f;
		// At status 5 the total is worked out here: the price (in ten thousand yuan) plus
		// logistics money (in yuan) divided by 10000. For example 12.5 + 800/10000 = 12.58. Other
		// statuses show the server's FTotalPrice unchanged and hide the coupon row.
		if (cs.status == 5) {

			layout_coupon.setVisibility(View.VISIBLE);
			totalPrice1 = Float.parseFloat(cs.FPrice) + Float.parseFloat(cs.FLogisticsMoney) / 10000;

			// 精确计算4位小数
			BigDecimal b = new BigDecimal(totalPrice1);
			float f1 = b.setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();

			totalPrice.setText("合计:" + f1 + "万元");
			// Passes the unrounded float as a string, for example "12.58".
			queryCoupon(totalPrice1 + "");
		} else {
			layout_coupon.setVisibility(View.GONE);
			totalPrice1 = Float.parseFloat(cs.FTotalPrice);
			totalPrice.setText("合计:" + totalPrice1 + "万元");
		}

		// Kept without any coupon so that selectCoupon can switch between the two totals.
		totalMoney = totalPrice1;

		logisticsMoney.setText(cs.FLogisticsMoney + "元");

		// Before submission the plate city shown is the logistics city, which matches the FCity
		// that doOrdering sends when no other city is picked.
		platecity.setText(AssetsDatabaseManager.getManager()
				.getProviceCityName(cs.status == 5 ? cs.FLogisticsCity : cs.FCity));

		// FExpireTime must be an integer string. Sending message 0 starts the once-per-second
		// countdown in countdownHandler.
		countdown.setText(Utils.getTime(Integer.parseInt(cs.FExpireTime)));
		countdownHandler.sendEmptyMessage(0);

		toAddress.setText(AssetsDatabaseManager.getManager()
				.getProviceCityName(cs.FLogisticsCity));

		// cs.FAddr may be a JSON object string built by getAllAddress, onActivityResult or the
		// server (brackets stripped). When it parses, the recipient fields are redrawn with the
		// city in front of the address. When it does not parse, the error is logged and the
		// earlier text stays.
		String FAddr = cs.FAddr;
		if (FAddr != null && !FAddr.equals("")) {
			try {
				JSONObject obj;
				obj = new JSONObject(FAddr);

				String name = obj.getString("name");
				String cellphone = obj.getString("cellphone");
				String city = obj.getString("city");
				String addrssStr = obj.getString("address");

				if (name != null && !name.equals("null")) {
					contact_name.setText("收件人：" + name);
				}
				if (cellphone != null && !cellphone.equals("null")) {
					contact_cellphone.setText(cellphone);
				}

				if (addrssStr != null && !addrssStr.equals("null")) {
					address.setText("收货地址：" + city + addrssStr);
				}

			} catch (JSONException e) {
				MyLog.e("OrderCarSourceActivity.class", e.getMessage());
			}
		}

		if (cs.status == 5) {// 预定成功 待付款

			// A prompt that getAllAddress replaces once it finds a saved address.
			contact_name.setText("请选择收货地址");

			setTitleText("提交订单");
			leftBtn.setText("提交订单");
			statusTV.setText("预定成功,准备付款");
			statusIV.setVisibility(View.INVISIBLE);
			// Fills cs.FAddr with the first saved address, so an order can be submitted without
			// opening the picker.
			getAllAddress();
		} else if (cs.status == 6) {// 待付款，上传付款凭证

			setTitleText("我的订单");
			statusTV.setText("预定成功,请付款");

			// Scrolls down to the payment details and upload area shown for this status.
			scrollToBottom(lay_scrollview, lay_inner);

			// Without a voucher, leftBtn becomes the upload action handled in clickAction. With
			// one, the button is hidden and the existing image is shown with the re-upload link.
			if (TextUtils.isEmpty(PayCertificatePic)
					|| "null".equals(PayCertificatePic)) {
				tv_agin.setVisibility(View.GONE);
				leftBtn.setText("已付款，上传凭证");
				leftBtn.setEnabled(true);
			} else {
				leftBtn.setVisibility(View.GONE);
				leftBtn.setEnabled(false);
				tv_agin.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(
						Utils.getUrl(PayCertificatePic), ivPay);
			}

			statusTV.setVisibility(View.VISIBLE);
			statusIV.setVisibility(View.INVISIBLE);
			payingLL.setVisibility(View.VISIBLE);

			lay_UpLoad.setVisibility(View.VISIBLE);

			// From status 6 onward the address, plate-city and invoice choices are locked, their
			// arrows hidden and the inputs disabled.
			addressRL.setClickable(false);
			plateRL.setClickable(false);
			invoicetypeRL.setClickable(false);

			jiantou_address.setVisibility(View.INVISIBLE);
			jiantou_plate.setVisibility(View.INVISIBLE);
			jiantou_invoce.setVisibility(View.INVISIBLE);

			invoice_title_ET.setEnabled(false);
			buyyerIdentity_ET.setEnabled(false);

		} else if (cs.status == 7) {// 已付款上传凭证 待发货

			setTitleText("我的订单");
			leftBtn.setVisibility(View.GONE);
			leftBtn.setEnabled(true);
			statusTV.setText("已付款,等待卖家发货");
			statusTV.setVisibility(View.VISIBLE);
			statusIV.setVisibility(View.INVISIBLE);

			addressRL.setClickable(false);
			plateRL.setClickable(false);
			invoicetypeRL.setClickable(false);

			jiantou_address.setVisibility(View.INVISIBLE);
			jiantou_plate.setVisibility(View.INVISIBLE);
			jiantou_invoce.setVisibility(View.INVISIBLE);

			invoice_title_ET.setEnabled(false);
			buyyerIdentity_ET.setEnabled(false);

			countdown.setVisibility(View.INVISIBLE);

		} else if (cs.status == 8) {// 已发货 待确认收货

			setTitleText("我的订单");
			leftBtn.setText("确认收货");
			statusTV.setText("卖家已发货,等待收货");
			statusTV.setVisibility(View.VISIBLE);
			statusIV.setVisibility(View.INVISIBLE);
			addressRL.setClickable(false);
			plateRL.setClickable(false);
			invoicetypeRL.setClickable(false);

			jiantou_address.setVisibility(View.INVISIBLE);
			jiantou_plate.setVisibility(View.INVISIBLE);
			jiantou_invoce.setVisibility(View.INVISIBLE);

			invoice_title_ET.setEnabled(false);
			buyyerIdentity_ET.setEnabled(false);

			countdown.setVisibility(View.INVISIBLE);

		} else if (cs.status == 9) {
			setTitleText("我的订单");
			// A finished order has no bottom action bar. It shows the customer-service button that
			// runs clickLxkf.
			bottomLL.setVisibility(View.GONE);

			btn_lxkf.setVisibility(View.VISIBLE);

			statusTV.setText("交易完成");
			statusTV.setVisibility(View.VISIBLE);
			statusIV.setVisibility(View.INVISIBLE);
			addressRL.setClickable(false);
			plateRL.setClickable(false);
			invoicetypeRL.setClickable(false);

			jiantou_address.setVisibility(View.INVISIBLE);
			jiantou_plate.setVisibility(View.INVISIBLE);
			jiantou_invoce.setVisibility(View.INVISIBLE);

			invoice_title_ET.setEnabled(false);
			buyyerIdentity_ET.setEnabled(false);

			countdown.setVisibility(View.INVISIBLE);

		}
	}

	/**
	 * Posts to the calling thread's looper, so the sizes are read after the pending layout pass.
	 * The offset is the inner height minus the visible height, floored at 0. For example 2400 -
	 * 1800 scrolls to 600, and content shorter than the view stays at 0.
	 */
	public static void scrollToBottom(final View scroll, final View inner) {
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}

				int offset = inner.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}

				scroll.scrollTo(0, offset);
			}
		});
	}

	/**
	 * Request code 1010. onActivityResult also needs result code 1010 before it accepts the
	 * returned Address.
	 */
	public void clickAddress(View v) {
		Intent i = new Intent(this, AddressActivity.class);
		i.putExtra("isOrderCar", true);
		startActivityForResult(i, 1010);
	}

	/**
	 * Request code 107. onActivityResult acts on result code 107 alone.
	 */
	public void selectInvoice(View v) {

		Intent i = new Intent();
		i.setClass(this, SelectInvoiceActivity.class);
		startActivityForResult(i, 107);
	}

	private LinearLayout payingLL;
	private Button btn_lxkf;

	/**
	 * Picks a default recipient: the first saved address, taken from the cache when it is there
	 * and otherwise from the server. The address is turned into the same JSON shape that
	 * onActivityResult builds and stored in cs.FAddr, which is what clickAction checks and
	 * doOrdering sends. An empty list or a failure leaves cs.FAddr unchanged.
	 */
	private void getAllAddress() {

		JSONObject o = aCache.getAsJSONObject("addressList"
				+ sp.getString("userID", ""));
		if (o != null) {

			// 缓存有数据
			try {
				JSONObject data = o.getJSONObject("data");
				JSONArray addressList = data.getJSONArray("addressList");
				int count = addressList.length();
				Address a = new Address();
				// 只取第一个地址
				for (int i = 0; i < count; i++) {
					JSONObject obj = addressList.getJSONObject(i);

					String name = obj.getString("name");
					String cellphone = obj.getString("cellphone");
					String zipcode = obj.getString("zipcode");
					String city = obj.getString("city");
					String addressStr = obj.getString("address");

					a.name = name;
					a.phone = cellphone;
					a.zipcode = zipcode;
					a.city = city;
					a.detailedAddress = addressStr;
					break;
				}

				if (count > 0) {

					JSONObject addr = new JSONObject();
					addr.put("name", a.name);
					addr.put("cellphone", a.phone);
					addr.put("zipcode", a.zipcode);
					addr.put("city", a.city);
					addr.put("address", a.detailedAddress);
					cs.FAddr = addr.toString();

					final Address add = a;
					ThreadUtils.runOnUiThread(new Runnable() {
						public void run() {
							setAddress(add);
						}
					});
					// A cached address ends the method here. A missing cache entry, an empty
					// cached list or bad cached JSON falls through to the network request.
					return;
				}

			} catch (JSONException e1) {
				MyLog.e("OrderCarSourceActivity.class", e1.getMessage());
			}

		}

		new Thread() {
			public void run() {
				String userID = sp.getString("userID", "");
				String token = sp.getString("token", "");
				try {
					HttpGet httpRequest = new HttpGet(
							HttpURL.URL_GET_ADDRESS_LIST + userID);
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse httpResponse = client.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());

					Log.d("test", "get address list ret = " + ret);

					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					if (code == 100) {
						JSONObject data = o.getJSONObject("data");
						JSONArray addressList = data.getJSONArray("addressList");
						int count = addressList.length();

						if (count > 0) {
							// Only non-empty lists are cached, for 3600 * 24 seconds, so a user
							// with no addresses queries again next time.
							aCache.put("addressList" + userID, o, 3600 * 24);
						}

						Address a = new Address();
						// 只取第一个地址
						for (int i = 0; i < count; i++) {
							JSONObject obj = addressList.getJSONObject(i);

							String name = obj.getString("name");
							String cellphone = obj.getString("cellphone");
							String zipcode = obj.getString("zipcode");
							String city = obj.getString("city");
							String addressStr = obj.getString("address");

							a.name = name;
							a.phone = cellphone;
							a.zipcode = zipcode;
							a.city = city;
							a.detailedAddress = addressStr;
							break;
						}

						if (count > 0) {

							JSONObject addr = new JSONObject();
							addr.put("name", a.name);
							addr.put("cellphone", a.phone);
							addr.put("zipcode", a.zipcode);
							addr.put("city", a.city);
							addr.put("address", a.detailedAddress);
							cs.FAddr = addr.toString();

							final Address add = a;
							ThreadUtils.runOnUiThread(new Runnable() {
								public void run() {
									setAddress(add);
								}
							});
						}

					}

				} catch (Exception e) {
					MyLog.e("OrderCarSourceActivity.class", e.getMessage());

				}
			};
		}.start();

	}

	/**
	 * Redraws the recipient from an Address. Null or "null" parts leave their view as it was, and
	 * the city is put in front of the detailed address.
	 */
	private void setAddress(Address add) {
		if (add.name != null && !add.name.equals("null")) {
			contact_name.setText("收件人：" + add.name);
		}
		if (add.phone != null && !add.phone.equals("null")) {
			contact_cellphone.setText(add.phone);
		}
		if (add.detailedAddress != null && !add.detailedAddress.equals("null")) {
			address.setText("收货地址：" + add.city + add.detailedAddress);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The address picker's result is rebuilt as a JSON string in cs.FAddr, replacing any
		// default set by getAllAddress.
		if (requestCode == 1010 && resultCode == 1010) {
			Address add = (Address) data.getSerializableExtra("address");
			setAddress(add);
			JSONObject addr = new JSONObject();
			try {
				addr.put("name", add.name);
				addr.put("cellphone", add.phone);
				addr.put("zipcode", add.zipcode);
				addr.put("city", add.city);
				addr.put("address", add.detailedAddress);
				cs.FAddr = addr.toString();
			} catch (JSONException e) {
				MyLog.e("OrderCarSourceActivity.class", e.getMessage());
			}
		} else if (resultCode == 999) { // 修改上牌城市
			String cityName = data.getStringExtra("cityName");
			platecityid = data.getStringExtra("cityId");
			cs.FPlateCity = platecityid;
			String privinceName = data.getStringExtra("privinceName");
			data.getIntExtra("privinceId", 0);
			platecity.setText(privinceName + cityName);
		} else if (resultCode == 107) { // 修改发票

			// A missing extra defaults to 2. As in initData, anything other than "1" is stored as
			// "2".
			int invoice = data.getIntExtra("invoice", 2);
			cs.FInvoiceType = invoice + "";

			if (cs.FInvoiceType.equals("1")) {
				this.invocetype.setText("个人发票");
				buyyerIdentityRL.setVisibility(View.VISIBLE);
				if (cs.FBuyyerIdentity != null
						&& !cs.FBuyyerIdentity.equals("")
						&& !cs.FBuyyerIdentity.equals("null")) {
					buyyerIdentity_ET.setText(cs.FBuyyerIdentity);
				}
			} else {
				cs.FInvoiceType = "2";
				this.invocetype.setText("增值发票");
				buyyerIdentityRL.setVisibility(View.GONE);

			}

		}
		// Every result is also passed to the photo picker, which needs its own request codes to
		// finish a pick.
		pp.pickResult(requestCode, resultCode, data);
	}

	/**
	 * Acts on the button's current label, which initData sets by status, so these strings must
	 * match those labels exactly. Submitting checks, in this order, the recipient, the plate city,
	 * the invoice title and, for a personal invoice, the ID number, and stops at the first failure
	 * with a toast.
	 */
	public void clickAction(View v) {

		final String text = ((Button) v).getText().toString();

		if (text.equals("提交订单")) {
			// cs.FAddr holds the chosen recipient (from the address list or the picker).
			if (cs.FAddr == null || cs.FAddr.equals("")) {
				toast("请选择一个收件人");
			} else if (platecity.getText().toString().equals("")) {
				toast("请选择上牌城市");
			} else {

				String temp2 = invoice_title_ET.getText().toString();
				cs.FInvoiceTitle = temp2;

				if (temp2.equals("")) {
					toast("请输入发票抬头");
				} else {

					if (cs.FInvoiceType.equals("1")) {

						String ide = buyyerIdentity_ET.getText().toString()
								.trim();
						if (ide == null || ide.equals("")) {
							toast("请输入身份证号");
							return;
						} else {
							// 验证身份证号
							if (!CommonUtil.checkIDIdentification(ide)
									.equals("")) {
								toast("身份证号不正确");
								return;
							}
						}
						cs.FBuyyerIdentity = ide;
					} else {
						// A VAT invoice sends an empty ID rather than one typed earlier.
						cs.FBuyyerIdentity = "";
					}

					doOrdering();
				}
			}
		} else if (text.equals("确认收货")) {

			// Asks for confirmation first. Only the confirm button calls doReceive.
			dialog = ToastUtils
					.showDialogDelete(this, "请确认是否收到货,否则财货两空", "取消", "确定",
							new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							}, new View.OnClickListener() {

								@Override
								public void onClick(View v) {

									doReceive();
									dialog.dismiss();
								}
							});

		} else if (text.equals("取消订单")) {
			doCancel();
		} else if (text.equals("已付款，上传凭证")) {

			if (cs.status == 6) {
				if (TextUtils.isEmpty(PayCertificatePic)) {
					if (Build.VERSION.SDK_INT > 22) {
						pp.doPickPhotoAction(false, 720, 720);
					} else {
						pp.doPickPhotoAction(false, 720, 720);
					}

				}
			}

		} else if (text.equals("已付款，提醒客服")) {
			remind();
			showDialogMsg("请求已通知客服", new DialogInterface.OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {

				}
			});
		}
	}

	/**
	 * Posts the order ID on a worker thread and discards the reply. Failures are only logged, and
	 * the caller shows its notice either way.
	 */
	private void remind() {

		new Thread() {
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(
							HttpURL.URL_POST_CARSOURCE_REMIND);
					JSONObject obj = new JSONObject();
					obj.put("FOrderID", cs.FOrderID);
					httpRequest
							.setEntity(new StringEntity(obj.toString(), "UTF-8"));

					HttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(
							client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					EntityUtils.toString(httpResponse.getEntity());

				} catch (Exception e) {
					MyLog.e("OrderCarSourceActivity.class", e.getMessage());
				}
			};
		}.start();
	}

	/**
	 * Shows the service number and, on confirm, dials it with ACTION_CALL, which Android allows
	 * only with the CALL_PHONE permission.
	 */
	public void clickLxkf(View v) {
		dialog = ToastUtils.showDialogDelete(this, "客服电话\n4000000000", "取消", "拨打",
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent intent = new Intent(Intent.ACTION_CALL); // 用intent启动拨打电话
						Uri data = Uri.parse("tel:" + "4000000000");
						intent.setData(data);
						startActivity(intent);

						dialog.dismiss();
					}
				});
	}

	/**
	 * Posts the order ID to the cancel endpoint. Code 100 toasts and closes the screen. Any other
	 * code, or an exception, toasts a failure and stays.
	 */
	private void doCancel() {

		new Thread() {
			public void run() {

				try {
					String url = HttpURL.URL_CARSOURCE_CANCEL;
					HttpPost httpRequest = new HttpPost(url);

					Log.d("test", "url = " + url);
					JSONObject obj = new JSONObject();
					obj.put("FOrderID", cs.FOrderID);
					httpRequest.setEntity(new StringEntity(obj.toString(),
							"UTF-8"));

					DefaultHttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);

					String ret = EntityUtils.toString(response.getEntity());

					Log.d("test", "cancel ret = " + ret);

					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					if (code == 100) {
						toast("您取消了该订单");
						finish();
					} else {
						toast("取消订单失败,请稍后再试");
					}
				} catch (Exception e) {
					MyLog.e("OrderCarSourceActivity.class", e.getMessage());
					toast("取消订单失败,请稍后再试");
				}
			};
		}.start();

	}

	/**
	 * Posts the order ID, captured before the thread starts, to the receipt endpoint. On code 100
	 * a message dialog is shown, and dismissing it closes the screen. Other codes and exceptions
	 * toast a failure.
	 */
	protected void doReceive() {

		final String FOrderID = cs.FOrderID;

		new Thread() {

			public void run() {
				try {

					String url = HttpURL.URL_CARSOURCE_RECEIVED;

					Log.d("test", "receive url = " + url);
					HttpPost httpRequest = new HttpPost(url);
					JSONObject obj = new JSONObject();
					obj.put("FOrderID", FOrderID);

					httpRequest.setEntity(new StringEntity(obj.toString(),
							"UTF-8"));

					HttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(
							client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse
							.getEntity());

					Log.d("test", "receive result = " + result);

					JSONObject o = new JSONObject(result);
					int code = o.getInt("code");

					if (code == 100) {

						ThreadUtils.runOnUiThread(new Runnable() {
							public void run() {
								showDialogMsg("确认收货成功",
										new DialogInterface.OnDismissListener() {

											@Override
											public void onDismiss(
													DialogInterface dialog) {

												finish();
											}
										});

							};
						});

					} else {
						toast("确认收货失败,请稍后再试");
					}
				} catch (Exception e) {
					MyLog.e("OrderCarSourceActivity.class", e.getMessage());
					toast("确认收货失败,请稍后再试");
				}
			};
		}.start();

	}

	/**
	 * Submits the order with everything clickAction collected in cs. On code 100 it shows a dialog
	 * that cannot be cancelled, listing the payee company, bank and account, and its confirm
	 * button closes the screen. Other codes and exceptions toast a failure.
	 */
	private void doOrdering() {

		new Thread() {
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(
							HttpURL.URL_CARSOURCE_ORDERING);
					JSONObject obj = new JSONObject();
					obj.put("FOrderID", cs.FOrderID);
					obj.put("FCity", cs.FPlateCity != null ? cs.FPlateCity : cs.FLogisticsCity);
					obj.put("FInvoiceType", cs.FInvoiceType);
					obj.put("FInvoiceTitle", cs.FInvoiceTitle);
					obj.put("FLogisticsMoney", cs.FLogisticsMoney);
					obj.put("FLogisticsCity", cs.FLogisticsCity);
					// The logistics provider is fixed to this constant. FCity is the plate city,
					// the logistics city until another is chosen.
					obj.put("FLogisticsID", "顺达物流");
					obj.put("FAddr", cs.FAddr);
					obj.put("FBuyyerIdentity", cs.FBuyyerIdentity);
					// org.json drops a key whose value is null, so with the toggle off, or without
					// a coupon, the request carries no FCouponID at all.
					obj.put("FCouponID", isSelect ? FCouponID : null);
					httpRequest
							.setEntity(new StringEntity(obj.toString(), "UTF-8"));

					Log.d("test", "ordering param = " + obj.toString());

					HttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(
							client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse
							.getEntity());

					Log.d("test", "ordering result = " + result);

					JSONObject o = new JSONObject(result);
					int code = o.getInt("code");
					if (code == 100) {
						JSONObject j = o.getJSONObject("data");
						final String FCompanyName = j.getString("FCompanyName");
						final String FBankName = j.getString("FBankName");
						final String FBankAccount = j
								.getString("FBankAccount");
						ThreadUtils.runOnUiThread(new Runnable() {
							public void run() {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										OrderCarSourceActivity.this, 5);
								builder.setTitle("购车协议达成,请于24小时内完成支付!");
								builder.setMessage("公司名称:" + FCompanyName
										+ "\n开户银行:" + FBankName + "\n收款帐号:"
										+ FBankAccount);
								builder.setPositiveButton("确认",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface arg0,
													int arg1) {

												finish();
											}
										});
								builder.setCancelable(false);
								builder.create().show();
							};
						});

					} else {
						toast("下单失败");
					}
				} catch (Exception e) {
					MyLog.e("OrderCarSourceActivity.class", e.getMessage());
					toast("下单失败");
				}
			}
		}.start();

	}

	/**
	 * Request code 999, answered by the result-code 999 branch of onActivityResult.
	 */
	public void clickPlateCity(View v) {

		Intent i = new Intent();
		i.setClass(this, FilterCarProvinceActivity.class);
		startActivityForResult(i, 999);
	}

	/**
	 * Posts the toast to the UI thread, so worker threads can call it directly.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(OrderCarSourceActivity.this, id,
						Toast.LENGTH_SHORT).show();
			};
		});
	}

	private CustomProgressDialog dialogPro;

	/**
	 * Loads the full order by ID on a worker thread while a progress dialog shows, copies the
	 * fields into cs, then calls initData on the UI thread. "data" is read before the code is
	 * checked, so a reply without it goes to the catch path. Any failure dismisses the dialog,
	 * toasts and closes the screen.
	 */
	private void getOrderInfoByOrderID() {

		dialogPro = new CustomProgressDialog(this, R.anim.frame);
		dialogPro.show();

		new Thread() {
			public void run() {
				try {
					String token = sp.getString("token", "");

					String url = HttpURL.URL_GET_CARSOURCE_ORDER_ONE
							+ cs.FOrderID;

					Log.d("test", "get order one url =" + url);

					HttpGet httpRequest = new HttpGet(url);
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());

					Log.d("test", "get order one  = " + ret);

					JSONObject o = new JSONObject(ret);
					JSONObject data = o.getJSONObject("data");

					if (HttpRequestUtils.isSuccessCode(
							OrderCarSourceActivity.this, o
									.getString("code").trim())) {

						String FOrderID = data.getString("FOrderID");
						String FSellerID = data.getString("FSellerID");
						String FBuyyerID = data.getString("FBuyyerID");
						String FCash = data.getString("FCash");
						String FCity = data.getString("FCity");
						String FInvoiceType = data.getString("FInvoiceType");
						String FInvoiceTitle = data.getString("FInvoiceTitle");
						String FBuyyerIdentity = data
								.getString("FBuyyerIdentity");
						String FLogisticsID = data.getString("FLogisticsID");
						String FLogisticsMoney = data
								.getString("FLogisticsMoney");
						String FAddr = data.getString("FAddr");
						String FStatus = data.getString("FStatus");
						String FExpireTime = data.getString("FExpireTime");
						String FID = data.getString("FID");
						String FCarColors = data.getString("FCarColors");
						String FCarStatus = data.getString("FCarStatus");
						String FStandard = data.getString("FStandard");
						String FPrice = data.getString("FPrice");

						String FLogisticsCity = data.getString("FLogisticsCity");
						String FToCity = data.getString("FToCity");
						String FOfficialPrice = data.getString("FOfficialPrice");
						String FCarType = data.getString("FCarType");
						String FCarModel = data.getString("FCarModel");

						String logo = data.getString("FCarLogoAddr");
						String L1Content2 = data.getString("L1Content2");
						String L2Content1 = data.getString("L2Content1");

						String FCarTypeName = data.getString("FCarTypeName");
						String FSellerCity = data.getString("FSellerCity");

						String FNote = data.getString("FNote");

						String FTotalPrice = data.getString("FTotalPrice");

						String FCreateDate = data.getString("FCreateDate");
						String FExtra = data.getString("FExtra");

						PayCertificatePic = data
								.getString("FPaymentVoucherUrl");

						// A "null" voucher becomes "", so the status-6 checks treat it as absent.
						// A real URL is added to list for the gallery.
						if ("null".equals(PayCertificatePic)) {
							PayCertificatePic = "";
						}

						if (!TextUtils.isEmpty(PayCertificatePic)) {
							list.add(PayCertificatePic);
						}

						JSONArray FCarPhotos = data.getJSONArray("FCarPhotos");

						cs.FID = FID;
						cs.FNote = FNote;
						cs.FSellerCity = FSellerCity;

						cs.FTotalPrice = FTotalPrice;
						cs.FCreateDate = FCreateDate;
						cs.FExtra = FExtra;

						int count1 = FCarPhotos.length();

						for (int j = 0; j < count1; j++) {
							JSONObject o1 = FCarPhotos.getJSONObject(j);

							// Photos are appended to cs.ies1, after whatever the object already
							// held.
							cs.ies1.add(o1.getString("photo"));

						}
						cs.FSellerCity = cs.FSellerCity;

						cs.FCarTypeName = FCarTypeName;
						cs.FOfficialPrice = FOfficialPrice;

						cs.L1Content2 = L1Content2;
						cs.L2Content1 = L2Content1;

						cs.FCarType = FCarType;
						cs.FCarModel = FCarModel;

						cs.logo = logo;
						cs.FToCity = FToCity;
						cs.FLogisticsCity = FLogisticsCity;

						// FStatus must be an integer string. A parse error falls into the catch
						// block and closes the screen.
						cs.status = Integer.parseInt(FStatus);
						cs.FCash = FCash;
						cs.FExpireTime = FExpireTime;
						cs.FBuyyerID = FBuyyerID;
						cs.FSellerID = FSellerID;
						cs.FOrderID = FOrderID;
						cs.FCity = FCity;
						cs.FInvoiceType = FInvoiceType;
						cs.FInvoiceTitle = FInvoiceTitle;

						cs.FLogisticsID = FLogisticsID;
						cs.FLogisticsMoney = FLogisticsMoney;

						// Every bracket is removed, so a one-element array such as [{"name":...}]
						// becomes a single object that initData can parse.
						if (FAddr != null && FAddr.contains("[")) {
							FAddr = FAddr.replace("[", "");
						}
						if (FAddr != null && FAddr.contains("]")) {
							FAddr = FAddr.replace("]", "");
						}

						cs.FAddr = FAddr;

						cs.FCarColors = FCarColors;
						cs.FStandard = FStandard;
						cs.FPrice = FPrice;
						cs.FCarStatus = FCarStatus;
						cs.FBuyyerIdentity = FBuyyerIdentity;

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialogPro.dismiss();
								// The UI is drawn only after cs is complete, and that also starts
								// the countdown.
								initData();
							}
						});

					} else {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
						toast("获取订单信息失败,请稍后再试");
						finish();
					}

				} catch (Exception e) {
					MyLog.e("OrderCarSourceActivity.class", e.getMessage());
					toast("获取订单信息失败,请稍后再试");

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dialogPro.dismiss();
						}
					});
					finish();
				}
			}
		}.start();
	}

	/**
	 * PUTs PayCertificatePic to the voucher endpoint for this order and toasts the outcome. It
	 * does not change isUpLoade or the order status shown.
	 */
	private void upLoadeImgUrl() {

		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_RESERVE_PAY_MENTVOUCHER
							+ cs.FOrderID;

					Log.d("test", "receive url = " + url);
					HttpPut httpRequest = new HttpPut(url);
					JSONObject obj = new JSONObject();
					obj.put("paymentVoucherUrl", PayCertificatePic);
					httpRequest
							.setEntity(new StringEntity(obj.toString(), "UTF-8"));

					HttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(
							client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse
							.getEntity());

					JSONObject o = new JSONObject(result);
					int code = o.getInt("code");
					if (code == 100) {
						toast("上传图片地址成功");
					} else {
						toast("上传图片地址失败");
					}
				} catch (Exception e) {
					toast("上传图片地址失败,请再次上传");
				}
			}
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending tick. handleMessage always schedules the next one, so without this
		// the countdown would keep running after the screen is gone.
		countdownHandler.removeMessages(0);
	}

	// 每秒刷新一次剩余时间
	private Handler countdownHandler = new Handler() {
		// Schedules the next tick before updating, then lowers cs.FExpireTime by one and redraws
		// it. Example: "3600" becomes "3599". The value is kept as a string in cs, so it is parsed
		// and written back on every tick.
		public void handleMessage(Message msg) {

			countdownHandler.sendEmptyMessageDelayed(0, 1000);

			int FExpireTime = Integer.parseInt(cs.FExpireTime);
			FExpireTime -= 1;
			cs.FExpireTime = FExpireTime + "";

			countdown.setText(Utils.getTime(Integer.parseInt(cs.FExpireTime)));
		};
	};
}
