/*
 * Shows a single car-purchase order and moves it through its stages, with the integer
 * buyCar.status deciding both the layout and what the main button does. The order comes either as
 * a serialized "buycar" extra or, given only an "FID" extra, from getBuyCar. getBuyCar fills the
 * shared buyCar field on a worker thread and then runs initData on the UI thread. While the order
 * is still unsubmitted, initData also starts the coupon request (withdraw) and the default-address
 * lookup (getAllAddress), whose results feed clickAgree and clickAction. Every server call runs on
 * a new thread with the stored token in a "Bearer" header, and results come back through
 * ThreadUtils.runOnUiThread or toast. A payment voucher goes from PhotoPickUtil to the listener
 * set up in initView, then uploadPhoto, then upLoadeImgUrl.
 */
package com.dalrolia.buycar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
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

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.carsource.select.SelectInvoiceActivity;
import com.dalrolia.my.AddressActivity;
import com.dalrolia.my.entity.Address;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.util.ACache;
import com.dalrolia.util.AssetsDatabaseManager;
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
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderBuyCarActivity_Mine extends BaseActivity{

	/**
	 * Whether the coupon discount is applied. It starts true, clickAgree flips it, and withdraw
	 * sets it true again when a positive coupon arrives. clickAction sends FCouponID only while
	 * this is true.
	 */
	private boolean agree=true;
	private TextView price;
	private TextView color;
	private TextView paifang;
	private TextView name;
	private TextView desc;
	private TextView countdown;
	private ImageView logo;
	private TextView number;
	private ImageView ivPay;//凭证
	private TextView logisticsMoney;
	private TextView fromAddress;
	private TextView toAddress;
	private TextView platecity;//上牌城市
	private TextView contact_name;
	private TextView contact_cellphone;
	private TextView address;
	private TextView totalPrice;
	/**
	 * PayCertificatePic holds the payment-voucher image URL, and empty means no voucher yet.
	 * getBuyCar fills it from the order, turning the literal "null" into empty, and a successful
	 * upload also sets it. In status 5 it decides whether the action button picks a photo or sends
	 * a reminder.
	 */
	private String key="",PayCertificatePic="";
	/**
	 * The receipt address chosen for submission. It stays null until the address screen returns
	 * one or getAllAddress finds one, and clickAction refuses to submit while it is null.
	 */
	private Address add;
	/**
	 * The order being shown. It comes from the intent, or starts empty in onCreate and is filled
	 * on a worker thread by getBuyCar. Its status field drives initData and every click handler.
	 */
	private BuyCar buyCar;
	private Button actionBtn,btnLxkf;
	private TextView orderIDTv,invocetype;
	private TextView tvStatus,tv_wlid,tv_hint,tv_xx;
	private TextView tv_agin;
	private View rl_Upload;
	private LinearLayout lay_inner;
	private ScrollView lay_scrollview;
	private SharedPreferences sp;
	private ProgressDialog pd;
	/**
	 * Photo picker built in initView. onActivityResult forwards every activity result to it, so
	 * its own pick results reach the listener.
	 */
	private PhotoPickUtil pp;
	/**
	 * Image URLs handed to GalleryActivity2. It holds the voucher URL: getBuyCar adds an existing
	 * one, and a successful upload clears the list before adding the new one.
	 */
	private ArrayList<String> list=new ArrayList<String>();//上传图片
	/**
	 * Set true after a voucher upload succeeds in this session and false after one fails. clickIV
	 * uses it together with PayCertificatePic to choose between picking a photo and viewing it.
	 */
	private boolean isUpLoade=false;
	CustomProgressDialog dialogPro=null;
	private EditText invoice_title_ET,FIdentityET;
	/**
	 * 1 means personal invoice, where an ID number is required. 2 means VAT invoice, where the ID
	 * is blanked before sending. The default is 2, and SelectInvoiceActivity's result replaces it.
	 */
	private int invoiceType=2;//发票类型
	private ACache aCache;
	private LinearLayout ll_bottom;
	private TextView tv_coupon;
	private ImageView iv_agree;
	private RelativeLayout rl_zf,ll_coupon,ll_identity;
	/**
	 * Stays empty until withdraw receives code 100 and stores the coupon's id.
	 */
	String FCouponID="";
	/**
	 * Coupon amount in yuan, parsed from FPoint. Totals are shown in units of 10,000 yuan, so
	 * every use divides it by 10000.
	 */
	private float couponMoney;//优惠金额
	private TextView tv_couponline;
	/**
	 * Holds the most recent ToastUtils dialog so that its button listeners can dismiss it; each
	 * new dialog replaces the reference.
	 */
	Dialog dialog=null;
	private ImageView iv_tb;
	private ImageView jiantou12,jiantou_address;
	private Button qxbtn;
	@Override
	public int getLayoutId() {
		return R.layout.activity_order_buycar_mine;
	}

	/**
	 * initView must run before either branch, because initData and the getBuyCar callback both
	 * touch the views. A serialized order takes priority over an FID, and with neither the screen
	 * closes at once.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aCache=ACache.get(getApplicationContext());
		sp=getSharedPreferences("account", MODE_PRIVATE);
		this.buyCar=(BuyCar) getIntent().getSerializableExtra("buycar");
		initView();
		String fid = getIntent().getStringExtra("FID");
		if(buyCar == null && fid != null && !fid.equals("")) {
			// An empty placeholder is created first so the worker thread in getBuyCar has an
			// instance to fill field by field.
			buyCar = new BuyCar();
			getBuyCar(fid);
		}
        else if(buyCar!=null){
			initData();
		}
		else if(buyCar==null && (fid == null || fid.equals(""))){
			finish();
		}
	}

	//查看车辆
	public void clickXqck(View v){
		Intent i = new Intent();
		i.setClass(this, BuyCarDetailActivity_Mine.class);
		i.putExtra("buycar", buyCar);
		startActivity(i);
	}
	//地址
	public void clickAddress(View v){
		// The address can be changed only while the order is unsubmitted. In later statuses the
		// saved receipt address is shown and clicks do nothing. onActivityResult matches request
		// 1010 only when the result code is also 1010.
		if(buyCar.status == 4) {
			Intent i = new Intent(this, AddressActivity.class);
			i.putExtra("isOrderCar", true);
			startActivityForResult(i, 1010);
		}
	}
	//选择
	public void selectInvoice(View v){
		// onActivityResult recognises this screen's answer by result code 107 alone, not by
		// request code.
		Intent i = new Intent();
		i.setClass(this, SelectInvoiceActivity.class);
		startActivityForResult(i, 107);
	}
	//地址选中 1010，发票选择 107
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==1010&&resultCode==1010){
			// Null fields and the literal text "null" are skipped when displaying. The address
			// line is the city joined to the detailed address with no separator, the same string
			// clickAction sends.
			add = (Address)data.getSerializableExtra("address");
            if(add.name !=null && !add.name.equals("null"))contact_name.setText("收件人："+add.name);
    		if(add.phone !=null && !add.phone.equals("null"))contact_cellphone.setText(add.phone);
    		if(add.detailedAddress !=null && !add.detailedAddress.equals("null"))address.setText("收货地址："+add.city + add.detailedAddress);
        }else if(resultCode == 107){
        	// If the extra is missing, the default of 2 selects the VAT invoice. Only a personal
        	// invoice shows the ID-number row.
        	invoiceType = data.getIntExtra("invoice", 2);
        	if(invoiceType == 1){
            	invocetype.setText("个人发票");
            	ll_identity.setVisibility(View.VISIBLE);
            }else if (invoiceType == 2){
            	invocetype.setText("增值发票");
            	ll_identity.setVisibility(View.GONE);
            }
        }
    	// Every result is passed on, including the two handled above, so the picker's own request
    	// codes always reach it.
    	pp.pickResult(requestCode, resultCode, data);
    }

	public void clickAction(View v){
		// Submission checks run in this order: address chosen, invoice title present, ID present
		// for a personal invoice, then any non-empty ID validated. A VAT order with an ID typed in
		// is still validated, and then blanked at the next step.
		if(buyCar.status == 4){
			JSONObject obj = new JSONObject();
			if(add == null){
				this.toast("请选择收货地址");
				return;
			}
			String title = invoice_title_ET.getText().toString();
			if(title == null || title.equals("")){
				this.toast("请输入发票抬头");
				return;
			}
			String identity = FIdentityET.getText().toString();
			if(invoiceType == 1 && (identity == null || identity.equals(""))){
				this.toast("请输入身份证号");
				return;
			}
			if(identity != null && !identity.equals("")){
				// checkIDIdentification reports a valid number by returning an empty string; any
				// other text counts as an error.
				if(!CommonUtil.checkIDIdentification(identity).equals("")){
					toast("身份证号不正确");
					return;
				}
			}
			// VAT invoices send an empty FIdentity even when the ID field has text.
			if(invoiceType == 2) identity = "";
			try {
				obj.put("FReceiptMan", add.name);
				obj.put("FReceiptTel", add.phone);
				obj.put("FReceiptAddr", add.city + add.detailedAddress);
				obj.put("FInvoiceType", invoiceType);
				obj.put("FIdentity", identity);
				obj.put("FInvoiceTitle", title);
				// FCouponID is only sent when the coupon request filled it and the coupon is
				// still selected, so the order matches the total the toggle shows.
				if(agree && !FCouponID.equals("")) obj.put("FCouponID", FCouponID);
			} catch (JSONException e) {
				// A failed put is only logged, and the order is still sent with the fields that
				// were set.
				MyLog.e("OrderBuyCarActivity_Mine.class", e.getMessage());
			}
			// The request runs on its own thread, so this method returns before the server
			// answers.
			doOrdering(obj);
		}else if(buyCar.status == 5 || buyCar.status == 6){
			// With no voucher yet in status 5, picking a 720x720 photo starts the flow that ends
			// in uploadPhoto through the listener built in initView. Status 5 with a voucher, or
			// status 6, sends a reminder and tells the user at once, without waiting for the
			// reminder request.
			if(buyCar.status == 5 && TextUtils.isEmpty(PayCertificatePic)){
					if(Build.VERSION.SDK_INT>22) pp.doPickPhotoAction(false, 720, 720);
					else {
						pp.doPickPhotoAction(false, 720, 720);
					}
			}
			else {
				remind();
				dialog=ToastUtils.showDialogMsgQd(this, "您的请求已通知客服", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		}
		else if(buyCar.status == 7){
			// Receipt confirmation is not cancelable and offers only a confirm button, so closing
			// the dialog always calls doReceive.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
			builder.setTitle("确认收货");
			builder.setMessage("请确认是否收到货,否则财货两空");
			builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					//执行确认收货操作
					doReceive();
				}
			});
			builder.setCancelable(false);
			builder.create().show();
		}
	}

	/**
	 * Posts the order id to the reminder endpoint in the background. The response body is read but
	 * its code is not checked, and errors are only logged, because the user was already told the
	 * request was sent.
	 */
	private void remind(){
		Thread t = new Thread(){
			@Override
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(HttpURL.URL_POST_FINDCAR_REMIND);
					JSONObject obj = new JSONObject();
					obj.put("FOrderID", buyCar.FOrderID);
					httpRequest.setEntity(new StringEntity(obj.toString(), HTTP.UTF_8));
					HttpClient httpClient = new DefaultHttpClient();
					// The token is read from the "account" preferences and is an empty string when
					// none is stored.
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					// Five-second connect and read timeouts, the same as the other write requests
					// in this screen.
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
				} catch (Exception e) {
					MyLog.e("OrderBuyCarActivity_Mine.class", e.getMessage());
				}
			}
		};
		t.start();
	}

	//切换优惠与不优惠的状态
	public void clickAgree(View v) {
		// Throws NumberFormatException if FLowestQuotation is not numeric. Turning the coupon off
		// shows the full amount. Turning it on subtracts the coupon: for "12.5" and a coupon of
		// 2000, 12.5 - 2000/10000 gives 12.3, shown as "12.3万元".
		float totalMoney=Float.parseFloat(buyCar.FLowestQuotation);
		if (agree) {
			totalPrice.setText( totalMoney + "万元");
			agree = false;
			iv_agree.setImageResource(R.drawable.order_cancel);
		} else {
			// The BigDecimal is built from the float difference, so the float's rounding error
			// comes in too, and then it is rounded half-up at four places. This is the same
			// formula withdraw uses.
			BigDecimal b2 = new BigDecimal(totalMoney-couponMoney/10000);
			// Four decimal places keep a coupon down to a single yuan visible in a 万 figure.
			float totalMoney02 = b2.setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
			totalPrice.setText(totalMoney02+ "万元");
			iv_agree.setImageResource(R.drawable.order_choose);
			agree = true;
		}
	}
	//联系客服
	public void clickCommitOffer(View v) {
		// Offers cancel or dial. Dialing uses ACTION_CALL, which the platform allows only when the
		// app holds the call-phone permission.
		dialog=ToastUtils.showDialogDelete(this, "客服电话\n4000000000", "取消", "拨打", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(Intent.ACTION_CALL);      //要用隐式启动打电话的界面
				Uri data = Uri.parse("tel:" +"4000000000");
				intent.setData(data);
				startActivity(intent);
				dialog.dismiss();
			}
		});
	}
	public void clickIV(View v){
		// Tapping the image picks a photo only in status 5, with nothing uploaded this session and
		// no voucher URL. Otherwise it opens the gallery, and does nothing when list is empty.
		if(buyCar.status == 5 && !isUpLoade && "".equals(PayCertificatePic)){
			if(Build.VERSION.SDK_INT>22) pp.doPickPhotoAction(false, 720, 720);
			else {
				pp.doPickPhotoAction(false, 720, 720);
			}
		}
		else {
			if(list.size()>0){
				Intent i=new Intent(this,GalleryActivity2.class);
				i.putExtra("list", list);
				startActivity(i);
			}
		}
	}
	//重新上传
	public void AgainUpLoad(View v){
		// Starts a new pick with no status check. A successful upload then replaces
		// PayCertificatePic and the contents of list.
		if(Build.VERSION.SDK_INT>22) pp.doPickPhotoAction(false, 720, 720);
		else {
			pp.doPickPhotoAction(false, 720, 720);
		}
	}
	private void initView() {
		showBack();
		setTitleText("提交订单");
		// Upload progress dialog that cannot be canceled. It is shown in the photo listener and
		// dismissed on each outcome in uploadPhoto.
		pd=new ProgressDialog(this);
		pd.setMessage("正在上传,请稍后...");
		pd.setCancelable(false);
		ll_coupon = (RelativeLayout) findViewById(R.id.ll_coupon);
		tv_couponline = (TextView) findViewById(R.id.tv_couponline);
		tv_coupon = (TextView) findViewById(R.id.tv_coupon);
		iv_agree = (ImageView) findViewById(R.id.iv_agree);
		ll_identity = (RelativeLayout) findViewById(R.id.ll_identity);
		btnLxkf = (Button) findViewById(R.id.btn_lxkf);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		rl_zf = (RelativeLayout) findViewById(R.id.rl_zf);
		tv_xx = (TextView) findViewById(R.id.tv_xx);
		name = (TextView) findViewById(R.id.name);
		countdown = (TextView) findViewById(R.id.countdown);
		actionBtn = (Button) findViewById(R.id.actionBtn);
		qxbtn = (Button) findViewById(R.id.qxbtn);
		orderIDTv = (TextView) findViewById(R.id.orderID);
		contact_name = (TextView) findViewById(R.id.contact_name);
		contact_cellphone = (TextView) findViewById(R.id.contact_cellphone);
		address = (TextView) findViewById(R.id.address);
		jiantou_address = (ImageView) findViewById(R.id.jiantou_address);
		jiantou12 = (ImageView) findViewById(R.id.jiantou12);
		jiantou_address = (ImageView) findViewById(R.id.jiantou_address);
		number = (TextView) findViewById(R.id.number);
		logo = (ImageView) findViewById(R.id.logo);
		desc = (TextView) findViewById(R.id.desc);
		color = (TextView) findViewById(R.id.color);
		paifang = (TextView) findViewById(R.id.paifang);
		price = (TextView) findViewById(R.id.price);
		tv_wlid = (TextView) findViewById(R.id.tv_wlid);

		fromAddress = (TextView) findViewById(R.id.fromAddress);
		toAddress = (TextView) findViewById(R.id.toAddress);
		logisticsMoney = (TextView) findViewById(R.id.logisticsMoney);
		platecity = (TextView) findViewById(R.id.platecity);
		invocetype = (TextView) findViewById(R.id.invocetype);
		invoice_title_ET = (EditText) findViewById(R.id.invoiceTitleET);
		totalPrice = (TextView) findViewById(R.id.totalPrice);
		iv_tb = (ImageView) findViewById(R.id.iv_tb);// 交易完成图标显示
		tvStatus = (TextView) findViewById(R.id.tv_status);
		FIdentityET = (EditText) findViewById(R.id.FIdentityET);
		invocetype = (TextView) findViewById(R.id.invocetype);
		tv_hint = (TextView) findViewById(R.id.tv_hint);
		tv_agin = (TextView) findViewById(R.id.tv_agin);
		rl_Upload = (View) findViewById(R.id.rl_Upload);
		lay_inner = (LinearLayout) findViewById(R.id.lay_inner);
		lay_scrollview = (ScrollView) findViewById(R.id.lay_scrollview);
		ivPay=(ImageView) findViewById(R.id.iv);
		// Files over 1 MiB (1,048,576 bytes) are compressed to fit 720x720 before uploading, and
		// smaller ones are sent unchanged. For example, a 3 MB photo is compressed and an 800 KB
		// one is not.
		pp=new PhotoPickUtil(this, new PhotoPickUtil.OnPhotoPickedlistener() {
			@Override
			public void photoPicked(File file) {
				File newFile;
				if(file.length()>1024*1024){
					newFile = ImageCompressUtil.fastCompressSize(file,720, 720);
				}else{
					newFile= file;
				}
				pd.show();
				uploadPhoto(newFile);
			}
		});
	}
	/**
	 * The storage key is the current epoch milliseconds, an underscore, a random number from 0 to
	 * 999998 and ".jpg", for example "<millis>_42.jpg". The upload token comes from QiniuUtil, and
	 * the result arrives in the completion handler.
	 */
	public void uploadPhoto(File file){
		try {
			Random r = new Random();// 六个随机数
			int x = r.nextInt(999999);
			String key = (new Date()).getTime() + "_" + x + ".jpg";
			String filePath = file.getPath();
			UploadManager uploadManager = new UploadManager();
			uploadManager.put(filePath, key, QiniuUtil.getToken(),
					new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info,JSONObject response) {
					// Only status 200 counts as success. Any other status clears isUpLoade and
					// leaves the previous voucher URL in place.
					if (info.statusCode == 200) {
						String url = "http://img.carshop.example/" + key;
						// PayCertificatePic must be set before upLoadeImgUrl starts, because that
						// thread reads the field to build its request body.
						PayCertificatePic=url;
						ImageLoader.getInstance().displayImage(Utils.getUrl(url), ivPay);
						list.clear();
						Log.e("qiniu return url", url);
						list.add(PayCertificatePic);
						isUpLoade=true;
						tv_agin.setVisibility(View.VISIBLE);
						// The server learns the new URL only through this PUT. If it fails, the
						// image is still shown here, and a dialog asks the user to upload again.
						upLoadeImgUrl();
						actionBtn.setVisibility(View.GONE);
						pd.dismiss();
						ToastUtils.show(OrderBuyCarActivity_Mine.this, "上传成功");
					} else {
						isUpLoade=false;
						pd.dismiss();
						ToastUtils.show(OrderBuyCarActivity_Mine.this, "上传失败");
					}
				}
			}, null);
		} catch (Exception e) {
			// Errors raised while starting the upload also dismiss the progress dialog, so it
			// never stays on screen.
			MyLog.e("OrderBuyCarActivity_Mine.class", e.getMessage());
			pd.dismiss();
			ToastUtils.show(OrderBuyCarActivity_Mine.this, "上传失败");
		}
	}
	/**
	 * Sends the voucher URL as "paymentVoucherUrl" in a PUT to the voucher endpoint followed by
	 * the order FID. Code 100 means success, and each outcome is shown through toast.
	 */
	private void upLoadeImgUrl() {
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					String url = HttpURL.URL_FIND_CAR_PAY_MENT_VOUCHER + buyCar.FID;
					Log.d("test", "receive url = " + url);
					HttpPut httpRequest = new HttpPut(url);
					JSONObject obj = new JSONObject();
					obj.put("paymentVoucherUrl", PayCertificatePic);
					httpRequest.setEntity(new StringEntity(obj.toString(), HTTP.UTF_8));
					HttpClient httpClient = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					JSONObject resultObject = new JSONObject(result);
					if (resultObject.getInt("code") == 100) {
						toast("上传图片地址成功");
					} else {
						toast("上传图片地址失败");
					}
				} catch (Exception e) {
					toast("上传图片地址失败,请再次上传");
				}
			}
		};
		t.start();
	}
	/**
	 * Shows a progress animation and fetches one order by FID. Code "100" copies the fields into
	 * buyCar and renders. Code "102" means the login expired. An empty body, any other code or any
	 * exception just dismisses the progress and reports failure.
	 */
	public void getBuyCar(final String FID){
		dialogPro=new CustomProgressDialog(this,R.anim.frame);
		dialogPro.show();
		Thread t=new Thread(){
			@Override
			public void run() {
				try {
					String url=HttpURL.URL_GET_DALROLIA_ONE + FID;
					Log.d("test", "get buycar one url = " + url);
					HttpGet httpRequest=new HttpGet(url);
					DefaultHttpClient httpclient=new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse=httpclient.execute(httpRequest);
					String ret=EntityUtils.toString(httpResponse.getEntity());
					if(ret!=null&&!ret.equals("")){
						JSONObject o=new JSONObject(ret);
						// Here the code is compared as a trimmed string, while the other requests
						// read it with getInt.
						if(o.getString("code").trim().equals("100")){
							JSONObject data=o.getJSONObject("data");
							// getString throws JSONException for any missing key, so an incomplete
							// order fails as a whole through the catch block below.
							String FID=data.getString("FID");
							String FCreatorID=data.getString("FCreatorID");
							String FCarColors=data.getString("FCarColors");
							String FOrderID=data.getString("FOrderID");
							String FStandard=data.getString("FStandard");
							String FSourceCity=data.getString("FSourceCity");
							String FLiceneCity=data.getString("FLiceneCity");
							String FReceiptMan=data.getString("FReceiptMan");
							String FReceiptTel=data.getString("FReceiptTel");
							String FReceiptAddr=data.getString("FReceiptAddr");
							String FTotalPrice=data.getString("FTotalPrice");
							// Set on the worker thread before initData is posted, so the status-5
							// branch of initData can see an existing voucher.
							PayCertificatePic=data.getString("FPaymentVoucherUrl");
							if("null".equals(PayCertificatePic)) PayCertificatePic = "";
							String FInvoiceType=data.getString("FInvoiceType");
							String FInvoiceTitle=data.getString("FInvoiceTitle");
							String FIdentity=data.getString("FIdentity");
							String FStatus=data.getString("FStatus");
							String FTradePrice = data.getString("FTradePrice");
							String FLogisticsPrice = data.getString("FLogisticsPrice");
							String L1Content2 = data.getString("L1Content2");
							String L2Content1 = data.getString("L2Content1");
							String FCarType = data.getString("FCarType");
							String fCarTypeName = data.getString("FCarTypeName");
							String fCarLogoAddr = data.getString("FCarLogoAddr");
							String FCarModel = data.getString("FCarModel");
							String FOfficialPrice = data.getString("FOfficialPrice");
							String FGetCarTime=data.getString("FGetCarTime");
							String FPrice=data.getString("FPrice");
							String FCity=data.getString("FCity");
							String FCash=data.getString("FCash");
							String FQuoteAccounts=data.getString("FQuoteAccounts");
							String FQuoteCounts=data.getString("FQuoteCounts");
							String FLowestQuotation=data.getString("FLowestQuotation");
							String FExtra=data.getString("FExtra");
							SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
							String userID = sp.getString("userID", "");
							// isMine is set only when the creator matches the stored userID and is
							// never cleared here.
							if(FCreatorID.equals(userID)) buyCar.isMine = true;
							buyCar.FExtra=FExtra;
							buyCar.FQuoteAccounts=FQuoteAccounts;
							buyCar.FQuoteCounts=FQuoteCounts;
							buyCar.FLowestQuotation=FLowestQuotation;
							buyCar.FGetCarTime=FGetCarTime;
							buyCar.FPrice=FPrice;
							buyCar.FCity=FCity;
							buyCar.FCash=FCash;
							buyCar.FCarTypeName = fCarTypeName;
							buyCar.logo = fCarLogoAddr;
							buyCar.FCarModel = FCarModel;
							buyCar.L1Content2 = L1Content2;
							buyCar.L2Content1 = L2Content1;
							buyCar.FCarType = FCarType;
							buyCar.FOfficialPrice = FOfficialPrice;
							buyCar.FIdentity = FIdentity;
							buyCar.JCity=FSourceCity;
							buyCar.FReceiptMan=FReceiptMan;
							buyCar.FReceiptAddr=FReceiptAddr;
							buyCar.FReceiptTel=FReceiptTel;
							// FPrice and FLowestQuotation are assigned twice. The later values,
							// FTradePrice and FTotalPrice, win, so the displayed price and the
							// coupon request both use the order's total price.
							buyCar.FPrice=FTradePrice;
							buyCar.FLowestQuotation=FTotalPrice;
							buyCar.FOrderID=FOrderID;
							buyCar.FLogisticsPrice = FLogisticsPrice;
							buyCar.FCreatorID=FCreatorID;
							buyCar.FID=FID;
							buyCar.FCarColors=FCarColors;
							buyCar.FInvoiceTitle=FInvoiceTitle;
							buyCar.FInvoiceType=FInvoiceType;
							buyCar.FLiceneCity=FLiceneCity;
							buyCar.FStandard=FStandard;
							// A status that is not numeric throws NumberFormatException and goes
							// to the failure path.
							buyCar.status=Integer.parseInt(FStatus);
							// An existing voucher is added so clickIV can open it in the gallery.
							if(!TextUtils.isEmpty(PayCertificatePic)) list.add(PayCertificatePic);
							// initData touches views, so it runs on the UI thread and only after
							// every field above is set.
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogPro.dismiss();
									initData();
								}
							});
						}else if(o.getString("code").trim().equals("102")){
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogPro.dismiss();
									dialog = ToastUtils.showDialogDelete(OrderBuyCarActivity_Mine.this, "登录信息已过期！\n去重新登录", "不登录", "去登录", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View arg0) {
											dialog.dismiss();
											// Going to login first clears the stored user type,
											// userID and token.
											getSharedPreferences("account", MODE_PRIVATE).edit().putString("FType", "0").commit();
											getSharedPreferences("account", MODE_PRIVATE).edit().putString("userID", "").commit();
											getSharedPreferences("account", MODE_PRIVATE).edit().putString("token", "").commit();
											startActivity(new Intent(OrderBuyCarActivity_Mine.this,LoginActivity2.class));
										}
									});
								}
							});
						}else{
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogPro.dismiss();
								}
							});
							// toast posts to the UI thread itself, so it can be called here
							// directly.
							toast("获取寻车订单详情失败");
						}
					}else{
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
						toast("获取寻车订单详情失败");
					}
					Log.d("test", "get carsource one ret = " + ret);
				} catch (Exception e) {
					MyLog.e("OrderBuyCarActivity_Mine.class", e.getMessage());
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialogPro.dismiss();
						}
					});
					toast("获取寻车订单详情失败");
				}
			}
		};
		t.start();
	}
	/**
	 * Reads the user's address list from ACache under "addressList" plus the userID and uses only
	 * the first entry. When a cached object exists, the method returns even if the list is empty,
	 * so the network is used only when nothing is cached or the cached JSON cannot be parsed.
	 */
	private void getAllAddress(){
		JSONObject o = aCache.getAsJSONObject("addressList" + sp.getString("userID", ""));
		if(o != null){//说明有缓存
			try {
				JSONArray addressList = o.getJSONObject("data").getJSONArray("addressList");
				String name,cellphone,zipcode,city,addressStr; Address obj;
				int len = addressList.length();
				obj = new Address();
				JSONObject addressObject; int i=0;
				//取第一个地址
				if(i < len){
					addressObject = addressList.getJSONObject(i);
					name = addressObject.getString("name");
					cellphone = addressObject.getString("cellphone");
					zipcode = addressObject.getString("zipcode");
					city = addressObject.getString("city");
					addressStr = addressObject.getString("address");
					obj.name = name;
					obj.phone = cellphone;
					obj.zipcode = zipcode;
					obj.city = city;
					obj.detailedAddress = addressStr;
				}
				if(len>0){
					this.add = obj;
					// This path runs on the caller's thread, the UI thread when called from
					// initData, yet still posts the view update.
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(add.name !=null && !add.name.equals("null"))contact_name.setText("收件人："+add.name);
							if(add.phone !=null && !add.phone.equals("null"))contact_cellphone.setText(add.phone);
							if(add.detailedAddress !=null && !add.detailedAddress.equals("null"))address.setText("收货地址："+add.city + add.detailedAddress);
						}
					});
				}
				return;//有缓存
			} catch (JSONException e1) {
				MyLog.e("OrderBuyCarActivity_Mine.class", e1.getMessage());
			}
		}
		Thread thread = new Thread(){
			@Override
			public void run() {
				String userID = sp.getString("userID", "");
				String token = sp.getString("token", "");
				try {
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_ADDRESS_LIST + userID);
					httpRequest.addHeader("Bearer", token);
					HttpClient httpClient = new DefaultHttpClient();
					HttpResponse  httpResponse= httpClient.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "get address list ret = " + result);
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.getInt("code");
					if (code == 100) {
						JSONObject data = jsonObject.getJSONObject("data");
						JSONArray addressList = data.getJSONArray("addressList");
						int len = addressList.length();
						String name,cellphone,zipcode,city,addressStr; Address obj;
						// The response is cached for 86,400 seconds (one day), and only when it
						// holds at least one address.
						if(len>0) aCache.put("addressList" + userID, jsonObject, 60 * 60 * 24);//存入缓存在userID对应的
						obj = new Address();
						JSONObject o; int i=0;
						//取第一个地址
						if(i < len){
							o = addressList.getJSONObject(i);
							name = o.getString("name");
							cellphone = o.getString("cellphone");
							zipcode = o.getString("zipcode");
							city = o.getString("city");
							addressStr = o.getString("address");
							obj.name = name;
							obj.phone = cellphone;
							obj.zipcode = zipcode;
							obj.city = city;
							obj.detailedAddress = addressStr;
						}
						if(len>0){
							add = obj;
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(add.name !=null && !add.name.equals("null"))contact_name.setText("收件人："+add.name);
									if(add.phone !=null && !add.phone.equals("null"))contact_cellphone.setText(add.phone);
									if(add.detailedAddress !=null && !add.detailedAddress.equals("null"))address.setText("收货地址："+add.city + add.detailedAddress);
								}
							});
						}
					}
				} catch (Exception e) {
					MyLog.e("OrderBuyCarActivity_Mine.class", e.getMessage());
				}
			}
		};
		thread.start();
	}
	/**
	 * Sets the total, then configures the views for the current status, then fills the fields
	 * common to all statuses. Status 4 is editable and loads the coupon and address. Statuses 5 to
	 * 8, 12 and 13 lock the invoice fields and show the saved receipt address. Any other status
	 * gets only the common fields.
	 */
	public void initData() {
		totalPrice.setText(buyCar.FLowestQuotation + "万");//这个是展示总价格
		if(buyCar.status == 4){//订单状态提交前
			withdraw();//获取优惠券（并且显示）
			actionBtn.setText("提交订单");
			actionBtn.setEnabled(true);
			countdown.setVisibility(View.INVISIBLE);
			tvStatus.setText("交易已达成，准备付款");
			ll_identity.setVisibility(View.GONE);
			ll_coupon.setVisibility(View.VISIBLE);
			rl_zf.setVisibility(View.VISIBLE);
			tv_couponline.setVisibility(View.VISIBLE);
			tv_xx.setVisibility(View.VISIBLE);
			getAllAddress();
		}
		else if(buyCar.status == 5){//订单状态下单后   表示等待审核
			jiantou12.setVisibility(View.INVISIBLE);
			invoice_title_ET.setEnabled(false);
			FIdentityET.setEnabled(false);
			// Invoice type "2" means VAT, and any other value is shown as a personal invoice with
			// its ID number.
			if(buyCar.FInvoiceType.equals("2")){
				invocetype.setText("增值发票");
				ll_identity.setVisibility(View.GONE);
			}else{
				invocetype.setText("个人发票");
				ll_identity.setVisibility(View.VISIBLE);
				FIdentityET.setText(buyCar.FIdentity);
			}
			invoice_title_ET.setText(buyCar.FInvoiceTitle);
			setTitleText("我的订单");
			setAddress();
			jiantou_address.setVisibility(View.INVISIBLE);
			// Scrolls to the upload area at the bottom; the scroll is posted so it happens after
			// the current queued work.
			scrollToBottom(lay_scrollview, lay_inner);
			// With a voucher on record, the action button is hidden and the image is shown.
			// Without one, the button asks the user to upload proof of payment.
			if(!TextUtils.isEmpty(PayCertificatePic)){
				actionBtn.setVisibility(View.GONE);
				actionBtn.setEnabled(false);
				tv_agin.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(Utils.getUrl(PayCertificatePic), ivPay);
			}
        	else {//没有上传
        		actionBtn.setText("已付款，上传凭证");
    			actionBtn.setEnabled(true);
			}
			countdown.setVisibility(View.INVISIBLE);
			tvStatus.setText("交易已达成，准备付款");
			tv_xx.setVisibility(View.VISIBLE);
			rl_zf.setVisibility(View.VISIBLE);
			rl_Upload.setVisibility(View.VISIBLE);
			tv_hint.setVisibility(View.VISIBLE);
		}
		else if(buyCar.status == 6){//表示付款中
			jiantou12.setVisibility(View.INVISIBLE);
			invoice_title_ET.setEnabled(false);
			FIdentityET.setEnabled(false);
			if(buyCar.FInvoiceType.equals("2")){
				invocetype.setText("增值发票");
				ll_identity.setVisibility(View.GONE);
			}else{
				invocetype.setText("个人发票");
				ll_identity.setVisibility(View.VISIBLE);
				FIdentityET.setText(buyCar.FIdentity);
			}
			invoice_title_ET.setText(buyCar.FInvoiceTitle);
			setTitleText("我的订单");
			jiantou_address.setVisibility(View.INVISIBLE);
			setAddress();
			actionBtn.setVisibility(View.GONE);
			countdown.setVisibility(View.INVISIBLE);
			tvStatus.setText("付款中");
			tv_xx.setVisibility(View.VISIBLE);
			rl_zf.setVisibility(View.VISIBLE);
		}else if(buyCar.status == 7){ // 发货了但是还没有交易完成
			jiantou12.setVisibility(View.INVISIBLE);
			invoice_title_ET.setEnabled(false);
			FIdentityET.setEnabled(false);
			if(buyCar.FInvoiceType.equals("2")){
				invocetype.setText("增值发票");
				ll_identity.setVisibility(View.GONE);
			}else{
				invocetype.setText("个人发票");
				ll_identity.setVisibility(View.VISIBLE);
				FIdentityET.setText(buyCar.FIdentity);
			}
			invoice_title_ET.setText(buyCar.FInvoiceTitle);
			setTitleText("我的订单");
			jiantou_address.setVisibility(View.INVISIBLE);
			setAddress();
			actionBtn.setText("确认收货");
			actionBtn.setEnabled(true);
			tvStatus.setText("卖家已发货，等待收货");
			countdown.setVisibility(View.INVISIBLE);
		}else if(buyCar.status ==8){ // 交易完成
			jiantou12.setVisibility(View.INVISIBLE);
			invoice_title_ET.setEnabled(false);
			FIdentityET.setEnabled(false);
			if(buyCar.FInvoiceType.equals("2")){
				invocetype.setText("增值发票");
				ll_identity.setVisibility(View.GONE);
			}else{
				invocetype.setText("个人发票");
				ll_identity.setVisibility(View.VISIBLE);
				FIdentityET.setText(buyCar.FIdentity);
			}
			invoice_title_ET.setText(buyCar.FInvoiceTitle);
			setTitleText("我的订单");
			jiantou_address.setVisibility(View.INVISIBLE);
			setAddress();
			tvStatus.setText("交易完成");
			countdown.setVisibility(View.INVISIBLE);
			// Only the completed status sets the finished-trade badge image. Statuses 12 and 13
			// make iv_tb visible without changing its image.
			iv_tb.setVisibility(View.VISIBLE);
			iv_tb.setImageResource(R.drawable.tb_jiaoyiwancheng);
			ll_bottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
		}
		else if(buyCar.status==12){
			jiantou12.setVisibility(View.INVISIBLE);
			invoice_title_ET.setEnabled(false);
			FIdentityET.setEnabled(false);
			if(buyCar.FInvoiceType.equals("2")){
				invocetype.setText("增值发票");
				ll_identity.setVisibility(View.GONE);
			}else{
				invocetype.setText("个人发票");
				ll_identity.setVisibility(View.VISIBLE);
				FIdentityET.setText(buyCar.FIdentity);
			}
			invoice_title_ET.setText(buyCar.FInvoiceTitle);
			setTitleText("我的订单");
			jiantou_address.setVisibility(View.INVISIBLE);
			setAddress();
			iv_tb.setVisibility(View.VISIBLE);
			tvStatus.setText("交易失败");
			countdown.setVisibility(View.INVISIBLE);
			ll_bottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
		}
		else if(buyCar.status == 13){
			jiantou12.setVisibility(View.INVISIBLE);
			invoice_title_ET.setEnabled(false);
			FIdentityET.setEnabled(false);
			if(buyCar.FInvoiceType.equals("2")){
				invocetype.setText("增值发票");
				ll_identity.setVisibility(View.GONE);
			}else{
				invocetype.setText("个人发票");
				ll_identity.setVisibility(View.VISIBLE);
				FIdentityET.setText(buyCar.FIdentity);
			}
			invoice_title_ET.setText(buyCar.FInvoiceTitle);
			setTitleText("我的订单");
			jiantou_address.setVisibility(View.INVISIBLE);
			setAddress();
			iv_tb.setVisibility(View.VISIBLE);
			tvStatus.setText("交易失败");
			countdown.setVisibility(View.INVISIBLE);
			ll_bottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
		}
		orderIDTv.setText("订单编号："+buyCar.FOrderID);
		number.setText("寻车编号:"+buyCar.FID);
		ImageLoader.getInstance().displayImage(buyCar.logo, logo, options);
		desc.setText(buyCar.FCarModel);
		name.setText(buyCar.L1Content2 + " " + buyCar.L2Content1);
		price.setText("成交价格:"+buyCar.FLowestQuotation+"万(含物流信息服务费)");
		color.setText(buyCar.FCarColors);
		// Standard "1" gets the first label, and every other value gets the second.
		if(buyCar.FStandard.equals("1")) paifang.setText("国Ⅳ");
		else paifang.setText("国Ⅴ");
		// JCity and FLiceneCity are parsed as integer city ids for the local asset database, and a
		// value that is not numeric throws.
		fromAddress.setText(AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(buyCar.JCity)).name);
		toAddress.setText(AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(buyCar.FLiceneCity)).name);
		platecity.setText(AssetsDatabaseManager.getManager().getProviceCityName(buyCar.FLiceneCity));
		logisticsMoney.setText(buyCar.FLogisticsPrice);
	}
	private void setAddress(){
		// Unlike status 4, which shows the chosen add, later statuses show the receipt fields
		// saved on the order, skipping null or the literal "null".
		if(buyCar.FReceiptMan !=null && !buyCar.FReceiptMan.equals("null"))contact_name.setText("收件人："+buyCar.FReceiptMan);
		if(buyCar.FReceiptTel !=null && !buyCar.FReceiptTel.equals("null"))contact_cellphone.setText(buyCar.FReceiptTel);
		if(buyCar.FReceiptAddr !=null && !buyCar.FReceiptAddr.equals("null"))address.setText("收货地址："+buyCar.FReceiptAddr);
	}
	//提交订单  优惠券相关的
	private void withdraw(){
		// Posts the order total to the coupon endpoint. For code "100" it stores FCouponID and
		// couponMoney and shows the discounted total. For example, with a total of "20" and FPoint
		// "5000", 20 - 0.5 gives "19.5万元". A zero coupon, or any other code, shows no coupon,
		// hides the toggle and shows the full price.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(HttpURL.URL_GET_COUPON);
					JSONObject obj = new JSONObject();
					obj.put("FTotalPrice", buyCar.FLowestQuotation);
					httpRequest.setEntity(new StringEntity(obj.toString(), HTTP.UTF_8));
					Log.d("test", "obj.toString() = " + obj.toString());
					HttpClient httpClient = new DefaultHttpClient();
					SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "result = "+result);
					JSONObject resultObject = new JSONObject(result);//解析
					if (resultObject.getString("code").equals("100")) {
						JSONObject data = resultObject.getJSONObject("data");//解析data
						FCouponID = data.getString("FCouponID");
						String FPoint = data.getString("FPoint");
						couponMoney = Float.parseFloat(FPoint);
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(couponMoney>0){
									agree=true;
									iv_agree.setVisibility(View.VISIBLE);
									tv_coupon.setText(Html.fromHtml("使用<font color='#f36230'>"+couponMoney+"</font>元购车补贴券抵扣购车款"));
									iv_agree.setImageResource(R.drawable.order_choose);
									BigDecimal b2 = new BigDecimal(Float.parseFloat(buyCar.FLowestQuotation)-couponMoney/10000);
									float totalMoney = b2.setScale(4, BigDecimal.ROUND_HALF_UP).floatValue();
									totalPrice.setText( totalMoney+"万元");
								}
								else {
									tv_coupon.setText("当前无可用的优惠券");
									iv_agree.setVisibility(View.GONE);
									totalPrice.setText(buyCar.FLowestQuotation + "万");
								}
							}
						});
					} else {//没有优惠券
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								tv_coupon.setText("当前无可用的优惠券");
								iv_agree.setVisibility(View.GONE);
								totalPrice.setText(buyCar.FLowestQuotation + "万");
							}
						});
						String msg = resultObject.getString("msg");
						// The server's msg is shown directly from this worker thread.
						ToastUtils.show(OrderBuyCarActivity_Mine.this, msg);
					}
				} catch (Exception e) {
					MyLog.e("OrderBuyCarActivity_Mine.class", e.getMessage());
				}
			}
		}.start();
	}
	//提交
	private void doOrdering(JSONObject obj) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpPut httpRequest = new HttpPut(HttpURL.URL_DALROLIA_ORDERING + buyCar.FOrderID);
					httpRequest.setEntity(new StringEntity(obj.toString(), HTTP.UTF_8));
					Log.d("test", "buycar ordering param = " + obj.toString());
					HttpClient httpClient = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(httpClient.getParams(), 5000);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "buycar ordering result = " + result);
					JSONObject resultObject = new JSONObject(result);
					if (resultObject.getInt("code") == 100) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDialogMsg("下单成功，请去线下支付", new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										showPayingDialog();//提交后显示的页面
									}
								});
							}
						});
					} else {
						toast("下单失败");
					}
				} catch (Exception e) {
					MyLog.e("OrderBuyCarActivity_Mine.class", e.getMessage());
					toast("下单失败");
				}
			}
		}.start();
	}
	//钱已经交了，等待审核
	protected void showPayingDialog() {
		// Posts to the UI thread and disables the action button so the order cannot be submitted
		// twice.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				actionBtn.setEnabled(false);
				actionBtn.setText("已交钱,待审");
				AlertDialog.Builder builder = new AlertDialog.Builder(OrderBuyCarActivity_Mine.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
				builder.setTitle("购车协议达成,请于24小时内完成支付!");
				builder.setMessage("公司名称：示例网络科技有限公司\n开户银行：中国工商银行深圳高新园南区支行\n收款账户：0000000000000000000");
				builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// Result code 889 lets the calling screen see that the order was submitted
						// before this screen closes.
						setResult(889);//这里是为了销毁自身
						finish();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
			}
		});
	}
	//确认收货
	protected void doReceive() {
		// The order id is copied into a final local before the thread starts, so the request uses
		// the id from the moment of confirmation.
		final String FOrderID = buyCar.FOrderID;
		new Thread() {
			@Override
			public void run() {
				try {
					String url = HttpURL.URL_BUYCAR_RECEIVED + FOrderID;
					Log.d("test", "receive url = " + url);
					HttpPut httpRequest = new HttpPut(url);
					HttpClient httpClient = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(
							httpClient.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(
							httpClient.getParams(), 5000);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "receive result = " + result);
					// The PUT has no body. Code 100 shows a success dialog that closes the screen
					// when dismissed.
					if (new JSONObject(result).getInt("code") == 100) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDialogMsg("确认收货成功,交易完成",new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(
											DialogInterface dialog) {
										finish();
									}
								});
							}
						});
					} else {
						toast("确认收货失败,请稍后再试");
					}
				} catch (Exception e) {
					MyLog.e("OrderBuyCarActivity_Mine.class", e.getMessage());
					toast("确认收货失败,请稍后再试");
				}
			}
		}.start();
	}

	/**
	 * Despite its name, this shows a message dialog with an empty dismiss listener. It posts to
	 * the UI thread, so worker threads call it directly.
	 */
	protected void toast(final String id) {
		ThreadUtils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialogMsg(id, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
			}
		});
	}

	public static void scrollToBottom(final View scroll, final View inner) {
		// new Handler() binds to the calling thread's looper, so the scroll runs after the work
		// already queued there, once views have measured heights.
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (scroll == null || inner == null) {
					return;
				}
				// 内层高度超过外层
				int offset = inner.getMeasuredHeight() - scroll.getHeight();
				if (offset < 0) {
					offset = 0;
				}
				scroll.scrollTo(0, offset);
			}
		});
	}
}
