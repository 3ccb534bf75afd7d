/*
 * Shows one of the user's own car-source orders and lets them cancel the car source or call
 * customer service. onCreate takes a CarSource from the intent. If there is none but an FID extra
 * is given, it first fetches the car source by ID, and that fetch then starts the order fetch on
 * the UI thread. Otherwise it goes straight to the order fetch. Both fetches fill the shared cs
 * object on worker threads, and the order fetch finally calls initData on the UI thread to bind
 * every view. Each request sends the stored token in a "Bearer" header.
 */
package com.dalrolia.carsource;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one order on a car source the user owns. The view fields below are looked up once in
 * initView and are written only by initData and the status branches.
 */
public class OrderCarSourceActivity_Mine extends BaseActivity {
	private TextView fromAddress;// 始发地
	private TextView toAddress;// 目的地
	private TextView contact_name;// 收件人名称
	private TextView contact_cellphone;// 收件人电话
	private TextView address;// 收件人地址
	private TextView paifang;// 排放
	// 车源部分
	private ImageView logo;// LOGO
	private TextView price;// 期望價格
	private TextView number;// 车辆编号
	private TextView name;// 车辆型号
	private TextView desc;// 配置
	private TextView color;// 车身颜色
	// 车源部分 end
	private TextView platecity;// 上牌城市
	private TextView invocetype;// 发票类型
	/**
	 * Shows the order's invoice title, set from cs.FInvoiceTitle in initData.
	 */
	private EditText invoice_title_ET;
	private TextView totalPrice;// 总计价格
	private TextView tv_orderID;// 订单ID
	private TextView countdown;// 倒计时
	private TextView logisticsMoney;// 物流费
	private TextView statusTV;// 状态文本
	private ImageView statusIV;// 订单状态图标
	private Button leftBtn;// 左边按钮
	private Button btnLxkf;// 联系客服电话
	private LinearLayout llBottom;// 底部显示隐藏
	/**
	 * Hidden by default in the layout. Made visible only for cars whose FCarType is "2", together
	 * with tv_importType.
	 */
	private View layout_importType;
	private TextView tv_importType;

	/**
	 * The car source being shown. It comes from the intent, or is created empty in onCreate, and
	 * is then filled field by field by the worker threads before initData reads it on the UI
	 * thread.
	 */
	private CarSource cs;
	/**
	 * Once a message arrives, each tick re-posts what=0 one second later, so it keeps ticking
	 * until onDestroy removes that message. Each tick lowers cs.FExpireTime by one and shows it
	 * through Utils.getTime; for example "120" becomes "119".
	 */
	private Handler countdownHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The next tick is queued first, before the parse, so the chain continues regardless
			// of the order of the lines below.
			countdownHandler.sendEmptyMessageDelayed(0, 1000);
			int c = Integer.parseInt(cs.FExpireTime);
			c--;
			cs.FExpireTime = c + "";
			countdown.setText(Utils.getTime(Integer
					.parseInt(cs.FExpireTime)));
		}

	};
	/**
	 * The "account" preferences; getOrderInfoByOrderID reads the token from here.
	 */
	private SharedPreferences sp;
	/**
	 * Holds whichever confirm dialog was shown last, so its button listeners can dismiss it; each
	 * new dialog replaces the reference.
	 */
	private Dialog dialog;
	/**
	 * Spinner created only by getCarSourceByID. The order-fetch callbacks null-check it because
	 * the direct path from onCreate never creates it.
	 */
	private CustomProgressDialog dialogPro;

	@Override
	public int getLayoutId() {
		return R.layout.activity_order_carsource_mine;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 初始化右上角图片按钮
		setRightImg(R.drawable.release, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(OrderCarSourceActivity_Mine.this,
						PublishCarSourceActivity.class);
				// Clearing FID before passing cs on means the publish screen gets the car details
				// without this record's ID. The ID is put back once the intent has been sent.
				String savedFID = cs.FID;
				cs.FID = "";
				i.putExtra("carsource", cs);
				// Request code 1023 tags this launch so a result can be told apart from other
				// activity results.
				startActivityForResult(i, 1023);
				cs.FID = savedFID;
			}
		});
		sp = getSharedPreferences("account", MODE_PRIVATE);
		// May be null when the screen is opened with only an FID extra.
		cs = (CarSource) getIntent().getSerializableExtra("carsource");
		// Views must be found before any fetch, because initData writes to them as soon as the
		// order arrives.
		initView();

		String FID = getIntent().getStringExtra("FID");
		// The car source is fetched first only when none was passed and FID is non-empty. Its
		// success path calls getOrderInfoByOrderID itself, so that call is not repeated here.
		if (cs == null && FID != null && !FID.equals("")) {
			cs = new CarSource();
			getCarSourceByID(FID);
		} else {
			// Needs cs.FOrderID already set. If cs is null here, reading it inside the worker
			// throws, and that method's catch shows the failure toast and finishes.
			getOrderInfoByOrderID();// 从服务器上获取数据
		}
	}

	/**
	 * Opens the detail screen for this car source. After the order loads, cs.FID holds the order's
	 * FInfoID.
	 */
	public void clickXqck(View v) {
		Intent i = new Intent();
		i.setClass(this, CarSourceDetailActivity_Mine.class);
		i.putExtra("FID", cs.FID);
		startActivity(i);
	}

	/**
	 * Loads one car source by ID into the empty cs on a worker thread, then hands over to
	 * getOrderInfoByOrderID. Failure paths dismiss the spinner and show a toast. On success the
	 * spinner stays up until the order callback dismisses it.
	 */
	public void getCarSourceByID(final String fid) {
		// Shown on the calling thread before the worker starts.
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
		dialogPro.show();
		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_GET_CARSOURCE_ONE + fid;
					Log.d("test", "get carsource one url = " + url);
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					// An empty string is sent when no token is stored.
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = client.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					// An empty or null body counts as failure, the same as a bad code.
					if (ret != null && !ret.equals("")) {
						JSONObject o = new JSONObject(ret);
						// The code is compared as a trimmed string: "100" means success, "102"
						// triggers the login prompt, and anything else is a failure.
						if (o.getString("code").trim().equals("100")) {
							JSONObject data = o.getJSONObject("data");
							String FID = data.getString("FID");
							String FCarInfoID = data.getString("FCarInfoID");
							cs.FCarColors = data.getString("FCarColors");
							cs.FCarStatus = data.getString("FCarStatus");
							String FPrice = data.getString("FPrice");
							String FOrderID = data.getString("FOrderID");
							String FStandard = data.getString("FStandard");
							String FCreateDate = data.getString("FCreateDate");
							String FStatus = data.getString("FStatus");
							String FCash = data.getString("FCash");
							JSONArray FCarPhotos = data
									.getJSONArray("FCarPhotos");
							String FCity = data.getString("FCity");
							String FExpireTime = data
									.getString("FExpireTime");
							String FLeftTime = data.getString("FLeftTime");
							String FCityType = data.getString("FCityType");
							String FOfficialPrice = data
									.getString("FOfficialPrice");
							String FCarType = data
									.getString("FCarType");
							String FCarModel = data
									.getString("FCarModel");
							String logo = data.getString("FCarLogoAddr");
							String L1Content2 = data
									.getString("L1Content2");
							String L2Content1 = data
									.getString("L2Content1");
							String FCarTypeName = data
									.getString("FCarTypeName");// 车源类型
							String FExtra = data.getString("FExtra");// 额外字段

							cs.FCityType = FCityType;
							cs.FExtra = FExtra;
							cs.FCreateDate = FCreateDate;
							cs.FOrderID = data.getString("FOrderID");
							cs.FCarTypeName = FCarTypeName;
							cs.FOfficialPrice = FOfficialPrice;
							cs.L1Content2 = L1Content2;
							cs.L2Content1 = L2Content1;
							cs.FCarType = FCarType;

							cs.FCarModel = FCarModel;
							cs.logo = logo;
							cs.FOrderID = FOrderID;
							cs.FLeftTime = FLeftTime;
							cs.FID = FID;
							cs.FCarInfoID = FCarInfoID;
							cs.FExpireTime = FExpireTime;
							cs.FStandard = FStandard;
							cs.FPrice = FPrice;
							cs.FCity = FCity;
							// A non-numeric FStatus throws NumberFormatException here, which the
							// catch below turns into the failure toast.
							cs.status = Integer.parseInt(FStatus);
							cs.FCash = FCash;
							// Photo URLs are appended to whatever cs.ies1 already holds.
							int count = FCarPhotos.length();
							for (int j = 0; j < count; j++) {
								JSONObject o1 = FCarPhotos.getJSONObject(j);
								cs.ies1.add(o1.getString("photo"));
							}

							// The order fetch starts only now, because it needs the FOrderID just
							// stored in cs.
							ThreadUtils.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									getOrderInfoByOrderID();
								}
							});

						} else if (o.getString("code").trim().equals("102")) {
							// Code 102: the spinner is closed and a dialog asks the user to log in
							// again or stay logged out.
							ThreadUtils.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dialogPro.dismiss();
									dialog = ToastUtils
											.showDialogDelete(
													OrderCarSourceActivity_Mine.this,
													"登录信息已过期！\n去重新登录",
													"不登录",
													"去登录",
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															dialog.dismiss();
														}
													},
													new View.OnClickListener() {
														@Override
														public void onClick(
																View v) {
															// Choosing login resets FType to "0" and blanks
															// userID and token, committing each write
															// separately, before opening LoginActivity2. This
															// screen itself is not finished.
															dialog.dismiss();
															getSharedPreferences(
																	"account",
																	MODE_PRIVATE)
																	.edit()
																	.putString(
																			"FType",
																			"0")
																	.commit();
															getSharedPreferences(
																	"account",
																	MODE_PRIVATE)
																	.edit()
																	.putString(
																			"userID",
																			"")
																	.commit();
															getSharedPreferences(
																	"account",
																	MODE_PRIVATE)
																	.edit()
																	.putString(
																			"token",
																			"")
																	.commit();
															startActivity(new Intent(
																	OrderCarSourceActivity_Mine.this,
																	LoginActivity2.class));
														}
													});
								}
							});
						} else {
							ThreadUtils.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dialogPro.dismiss();
								}
							});
							// toast posts to the UI thread itself, so calling it from this worker
							// is fine.
							toast("获取车源详情失败");
						}
					} else {
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
						toast("获取车源详情失败");
					}
					Log.d("test", "get carsource one ret = " + ret);

				} catch (Exception e) {
					// Any exception (network, JSON or parse) lands here, so the spinner is always
					// dismissed on a failed fetch.
					MyLog.e("OrderCarSourceActivity_Mine.class", e.getMessage());
					ThreadUtils.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							dialogPro.dismiss();
						}
					});
					toast("获取车源详情失败");
				}
			};
		}.start();
	}

	/**
	 * Sets the back button and title, then caches every view initData needs; it must run before
	 * initData.
	 */
	private void initView() {
		showBack();
		setTitleText("我的订单");
		fromAddress = (TextView) findViewById(R.id.fromAddress);// 始发地
		toAddress = (TextView) findViewById(R.id.toAddress);// 目的地
		contact_name = (TextView) findViewById(R.id.contact_name);// 收件人名称
		contact_cellphone = (TextView) findViewById(R.id.contact_cellphone);// 收件人电话
		address = (TextView) findViewById(R.id.address);// 收件人地址
		paifang = (TextView) findViewById(R.id.paifang);// 排放
		// 车源部分
		logo = (ImageView) findViewById(R.id.logo);// logo
		price = (TextView) findViewById(R.id.price);// 期望价格
		number = (TextView) findViewById(R.id.number);// 车辆编号
		name = (TextView) findViewById(R.id.name);// 车辆型号
		desc = (TextView) findViewById(R.id.desc);// 配置
		color = (TextView) findViewById(R.id.color);// 车身颜色
		// 车源部分 end
		platecity = (TextView) findViewById(R.id.platecity);// 上牌城市
		invocetype = (TextView) findViewById(R.id.invocetype);// 发票类型
		invoice_title_ET = (EditText) findViewById(R.id.invoice_title_ET);
		totalPrice = (TextView) findViewById(R.id.totalPrice);// 总价格
		tv_orderID = (TextView) findViewById(R.id.tv_orderID);// 订单ID
		countdown = (TextView) findViewById(R.id.countdown);// 倒计时
		logisticsMoney = (TextView) findViewById(R.id.logisticsMoney);// 物流费
		statusTV = (TextView) findViewById(R.id.statusTV);// 订单状态文本
		statusIV = (ImageView) findViewById(R.id.statusIV);// 订单状态图标
		leftBtn = (Button) findViewById(R.id.leftBtn);// 左边按钮
		btnLxkf = (Button) findViewById(R.id.btn_lxkf);// 联系客服
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		tv_importType = (TextView) findViewById(R.id.tv_importType);
		layout_importType = findViewById(R.id.layout_importType);

	}

	/**
	 * Binds the filled cs to the views and must run on the UI thread after getOrderInfoByOrderID
	 * has stored its fields. Contact details are set twice: first from the raw fields, then
	 * overridden by the parsed FAddr JSON when that parses.
	 */
	private void initData() {
		tv_orderID.setText("订单编号"+ cs.FOrderID);
		// The "null" check is needed because org.json getString returns the text "null" for a JSON
		// null value.
		if (cs.FContact != null && !cs.FContact.equals("") && !cs.FContact.equals("null")) {
			contact_name.setText("收件人："+ cs.FContact);
		}
		if (cs.FContactTel != null && !cs.FContactTel.equals("") && !cs.FContactTel.equals("null")) {
			contact_cellphone.setText(cs.FContactTel);
		}
		if (cs.FAddr != null && !cs.FAddr.equals("") && !cs.FAddr.equals("null")) {
			address.setText("收件地址："+ cs.FAddr);
		}
		number.setText("车源编号"+ cs.FID);
		// FSellerCity and FLogisticsCity are numeric city IDs resolved to names through the
		// bundled city database; a non-numeric ID throws here.
		fromAddress.setText(AssetsDatabaseManager.getManager().getCityById(
						Integer.parseInt(cs.FSellerCity)).name);
		toAddress.setText(AssetsDatabaseManager.getManager().getCityById(
				Integer.parseInt(cs.FLogisticsCity)).name);
		// logo
		ImageLoader.getInstance().displayImage(cs.logo, logo);
		name.setText(cs.L1Content2 + " " + cs.L2Content1);

		desc.setText(cs.FCarModel);
		// 平行车
		if (cs.FCarType.equals("2")) {
			Drawable drawable= getResources().getDrawable(R.drawable.parallel);
			/// 这一步必须要做,否则不会显示.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			name.setCompoundDrawables(drawable, null, null, null);

			layout_importType.setVisibility(View.VISIBLE);
			tv_importType.setText(cs.FCarTypeName);
		}
		color.setText(cs.FCarColors);
		// "1" shows the 国Ⅳ emission standard; every other value, including unexpected ones, shows
		// 国Ⅴ.
		if (cs.FStandard.equals("1")) {
			paifang.setText("国Ⅳ");
		} else {
			paifang.setText("国Ⅴ");
		}

		price.setText(cs.FPrice + "万");

		platecity.setText(AssetsDatabaseManager.getManager().getProviceCityName(
						cs.FCity));

		// 发票类型
		if (cs.FInvoiceType.equals("2")) {
			invocetype.setText("增值发票");
		} else {
			invocetype.setText("个人发票");
		}

		invoice_title_ET.setText(cs.FInvoiceTitle);

		// The order's total: price plus logistics, less any coupon.
		totalPrice.setText(cs.FTotalPrice + "万元");

		logisticsMoney.setText(cs.FLogisticsMoney + "元");
		// By now FAddr has had its square brackets stripped, so a one-element array like
		// [{"name":"A",...}] parses here as a single object.
		String FAddr = cs.FAddr;
		try {
			JSONObject obj = new JSONObject(FAddr);
			String name = obj.getString("name");
			String cellphone = obj.getString("cellphone");
			String city = obj.getString("city");
			String addrssStr = obj.getString("address");
			if (name != null && !name.equals("null")) {
				contact_name.setText("收件人："+ name);
			}
			if (cellphone != null && !cellphone.equals("null")) {
				contact_cellphone.setText(cellphone);
			}
			if (addrssStr != null && !addrssStr.equals("null")) {
				// City and address are joined with no separator. For example, city "X" and address
				// "Road 1" display as "XRoad 1".
				address.setText("收货地址："+ city + addrssStr);
			}
		} catch (JSONException e) {
			MyLog.e("OrderCarSourceActivity_Mine.class", e.getMessage());
		}

		// Statuses 7, 8, 9 and 14 all hide the countdown and bottom bar and show the service
		// button. Status 6 instead shows the reserved watermark and keeps the bottom bar. Any
		// other status leaves the layout as inflated.
		if (cs.status == 6) {// 车源已经被预定,等待买家付款
			statusTV.setText("车源已被预定,等待买家付款");
			countdown.setVisibility(View.GONE);
			statusIV.setBackgroundResource(R.drawable.watermark_reserved);
			statusIV.setVisibility(View.VISIBLE);
		} else if (cs.status == 7) {
			statusTV.setText("付款成功,准备发货");
			countdown.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
			llBottom.setVisibility(View.GONE);
		} else if (cs.status == 8) {
			statusTV.setText("已发货,等待买家收货");
			countdown.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
			llBottom.setVisibility(View.GONE);
		} else if (cs.status == 9) {
			statusTV.setText("交易完成");
			countdown.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
			llBottom.setVisibility(View.GONE);
		} else if (cs.status == 14) {
			statusTV.setText("交易关闭");
			countdown.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
			llBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * 底部按钮事件
	 * 
	 * @param v
	 */
	public void clickAction(View v) {
		// Acts on the button's label, not its ID. Only "取消车源" (cancel the car source) is handled;
		// other labels do nothing.
		Button aa = (Button) v;
		String str = aa.getText().toString();
		if (str.equals("取消车源")) {
			dialog = ToastUtils.showDialogDelete(this,
					"车源已有人预定了,取消该车源信\n息,你的订金将无法退还", "取消操作", "继续操作",
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The delete request starts before the dialog closes; it runs on its
							// own thread, so dismissal is not delayed.
							doDelete();
							dialog.dismiss();
						}
					});
		}
	}
	
	/**
	 * 客服
	 * @param v
	 */
	public void clickLxkf(View v) {

	    
		// The same number appears in the message text and in the dial URI below, so both must be
		// changed together.
		dialog = ToastUtils.showDialogDelete(this,
				"客服电话\n4000000000", "取消", "拨打", new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// ACTION_CALL places the call directly rather than opening the dialer,
						// which requires the CALL_PHONE permission on Android.
						Intent intent = new Intent(Intent.ACTION_CALL);
						Uri data = Uri.parse("tel:"+ "4000000000");
						intent.setData(data);
						startActivity(intent);
						dialog.dismiss();
					}
				});

	}

	/**
	 * 确认违约
	 */
	protected void doDelete() {
		// The ID is captured before the thread starts so the request uses the value at tap time.
		final String carID = cs.FID;
		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_GET_CARSOURCE_DELETE;
					Log.d("test", "delete cs url = " + url);
					HttpPost httpPost = new HttpPost(url);
					JSONObject obj = new JSONObject();
					obj.put("FID", carID);
					// The body is a JSON object holding only the car source ID, for example
					// {"FID":"123"}, encoded as UTF-8.
					httpPost.setEntity(new StringEntity(obj.toString(), "UTF-8"));
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpPost.addHeader("Bearer", token);
					HttpResponse httpResponse = client.execute(httpPost);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "delete car source ret = " + ret);
					JSONObject jobj = new JSONObject(ret);
					// Here the code is read as an int, unlike the string comparison in
					// getCarSourceByID; 100 means success.
					if (jobj.getInt("code") == 100) {// 成功
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The screen closes only after the user dismisses the success
								// message.
								showDialogMsg("取消我的车源成功",
										new DialogInterface.OnDismissListener() {

											@Override
											public void onDismiss(
													DialogInterface dialog) {
												finish();
											}
										});
							}
						});
					} else {
						// A non-100 code, like an exception below, keeps the screen open and only
						// shows a toast.
						toast("取消我的车源失败");
					}
				} catch (Exception e) {
					MyLog.e("OrderCarSourceActivity_Mine.class", e.getMessage());
					toast("取消我的车源失败");
				}
			};
		}.start();
	}
	
	/**
	 * Posts the toast to the UI thread, so worker threads can call it directly.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(OrderCarSourceActivity_Mine.this, id, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Fetches the order named by cs.FOrderID, copies its fields into cs and, on success, calls
	 * initData on the UI thread. On any failure it shows a toast and finishes the screen.
	 */
	private void getOrderInfoByOrderID() {
		new Thread() {
			public void run() {
				try {
					// 查询订单
					String token = sp.getString("token", "");
					String url = HttpURL.URL_GET_CARSOURCE_ORDER_ONE
							+ cs.FOrderID;
					Log.d("test", "get order one url =" + url);
					HttpGet httpGet = new HttpGet(url);
					httpGet.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse resp = client.execute(httpGet);
					String ret = EntityUtils.toString(resp.getEntity());
					Log.d("test", "get order one  = " + ret);
					JSONObject o = new JSONObject(ret);
					// data is read before the code is checked, so a failure response without data
					// throws and takes the catch path, which has the same outcome as a bad code.
					JSONObject data = o.getJSONObject("data");
					int code = o.getInt("code");
					if (code == 100) {
						String FOrderID = data.getString("FOrderID");
						String FInfoID = data.getString("FInfoID");
						String FSellerID = data.getString("FSellerID");
						String FBuyyerID = data.getString("FBuyyerID");
						String FCash = data.getString("FCash");
						String FCity = data.getString("FCity");
						String FInvoiceType = data.getString("FInvoiceType");
						String FInvoiceTitle = data.getString("FInvoiceTitle");
						String FLogisticsID = data.getString("FLogisticsID");
						String FLogisticsMoney = data
								.getString("FLogisticsMoney");
						String FAddr = data.getString("FAddr");
						String FStatus = data.getString("FStatus");
						String FExpireTime = data.getString("FExpireTime");
						String FCarColors = data.getString("FCarColors");
						String FCarStatus = data.getString("FCarStatus");
						String FStandard = data.getString("FStandard");
						String FPrice = data.getString("FPrice");
						String FTotalPrice = data.getString("FTotalPrice");
						String FLogisticsCity = data
								.getString("FLogisticsCity");
						String FToCity = data.getString("FToCity");
						String FOfficialPrice = data
								.getString("FOfficialPrice");
						String FCarType = data
								.getString("FCarType");
						String FCarModel = data
								.getString("FCarModel");
						String logo = data.getString("FCarLogoAddr");
						String L1Content2 = data
								.getString("L1Content2");
						String L2Content1 = data
								.getString("L2Content1");
						String FCarTypeName = data
								.getString("FCarTypeName");
						String FSellerCity = data.getString("FSellerCity");

						cs.FSellerCity = FSellerCity;
						cs.FCarTypeName = FCarTypeName;
						cs.FOfficialPrice = FOfficialPrice;
						cs.L1Content2 = L1Content2;
						cs.L2Content1 = L2Content1;
						cs.FCarType = FCarType;
						cs.FCarModel = FCarModel;
						cs.logo = logo;
						cs.FToCity = FToCity;
						cs.FLogisticsCity = FLogisticsCity;
						// From here on cs.FID is the order's FInfoID, which clickXqck and doDelete
						// then use.
						cs.FID = FInfoID;
						cs.FOrderID = FOrderID;
						cs.FCity = FCity;
						cs.FInvoiceType = FInvoiceType;
						cs.FInvoiceTitle = FInvoiceTitle;
						cs.FLogisticsID = FLogisticsID;
						cs.FLogisticsMoney = FLogisticsMoney;
						cs.FCarColors = FCarColors;
						cs.FStandard = FStandard;
						cs.FPrice = FPrice;
						cs.FCarStatus = FCarStatus;
						cs.FSellerID = FSellerID;
						cs.FBuyyerID = FBuyyerID;
						cs.FCash = FCash;
						// A non-numeric status throws here and ends in the failure toast and
						// finish.
						cs.status = Integer.parseInt(FStatus);
						cs.FExpireTime = FExpireTime;
                        // replace removes every bracket, including any inside the text, so
                        // "[{"a":1}]" becomes "{"a":1}" for the JSON parse in initData.
                        if(FAddr.contains("["))
                        {
                        	FAddr = FAddr.replace("[", "");
                        }
                        if(FAddr.contains("]"))
                        {
                        	FAddr = FAddr.replace("]", "");
                        }
						cs.FAddr = FAddr;
						cs.FTotalPrice = FTotalPrice;
						// Activity.runOnUiThread and ThreadUtils.runOnUiThread are both used to
						// post to the UI thread; views are touched only inside these callbacks.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (dialogPro != null)
									dialogPro.dismiss();
								initData();
							}
						});
					} else {
						ThreadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (dialogPro != null)
									dialogPro.dismiss();
							}
						});
						toast("获取订单信息失败,请稍后再试");
						// Called from the worker thread; the screen closes right after a failed
						// load instead of showing empty fields.
						finish();
					}
				} catch (Exception e) {
					MyLog.e("OrderCarSourceActivity_Mine.class", e.getMessage());
					toast("获取订单信息失败,请稍后再试");
					ThreadUtils.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (dialogPro != null)
								dialogPro.dismiss();
						}
					});
					finish();
				}
			};
		}.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any queued tick so the countdown stops once the screen is destroyed.
		countdownHandler.removeMessages(0);
	}

}
