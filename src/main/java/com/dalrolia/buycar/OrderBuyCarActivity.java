/*
 * Shows the details of one car-search order and lets the user contact customer service about it.
 * The order arrives in one of two ways. It can come ready-made as a serialized BuyCar in the
 * intent, or it is fetched by order id through a background HTTP GET that fills the object and
 * then hands rendering back to the UI thread. initView binds the view fields once, and initData
 * then writes the order into them. The numeric status picks the status text, the masking of the
 * receiver's details and which bottom controls are shown. Click handlers open the detail screen,
 * post a reminder, or offer a dialog that places a call.
 */
package com.dalrolia.buycar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.my.entity.Address;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.CircleBitmapDisplayer;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class OrderBuyCarActivity extends BaseActivity {
	private TextView tvStatus;
	private TextView countdown;
	private TextView contact_name;
	private TextView contact_cellphone;
	private TextView address;
	private TextView number;
	private Button actionBtn;
	private ImageView logo;
	private TextView desc;
	private TextView price;
	private TextView fromAddress;
	private TextView toAddress;
	private TextView name;
	private TextView color;
	private TextView paifang;
	private TextView platecity;
	private ImageView jiantou_address;
	private CustomProgressDialog dialogPro;
	private ImageView jiantou12;
	private TextView orderIDTv;
	private BuyCar bm;
	private TextView logisticsMoney;
	private TextView invocetype;
	private TextView invoice_title_ET;
	private TextView tv_wlid;
	private TextView totalPrice;
	private Address add;

	private RelativeLayout rl_zf;
	private RelativeLayout invoicesfz;
	private TextView invoice_sfz_ET;

	private LinearLayout llBottom;
	private Button btnLxkf;
	private TextView tv_xx;

	private Button qxbtn;
	private SharedPreferences sp;

	@Override
	public int getLayoutId() {
		return R.layout.activity_order_buycar;
	}

	/**
	 * Shared by initData for the car logo: the bitmap is cached in memory and drawn through
	 * CircleBitmapDisplayer.
	 */
	DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true)
			.displayer(new CircleBitmapDisplayer()).build();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept in a field so remind can read the token later from its own worker thread.
		sp = getSharedPreferences("account", MODE_PRIVATE);

		bm = (BuyCar) getIntent().getSerializableExtra("buycar");
		// initView must run before either branch below, because initData and the callback that
		// getBuyCar posts both write into the view fields it assigns.
		initView();

		String fid = getIntent().getStringExtra("FOrderID");
		// When no BuyCar is passed but a non-empty FOrderID is, an empty BuyCar is created first.
		// getBuyCar's worker thread fills its fields, then calls initData on the UI thread.
		// Otherwise the passed order is rendered right away.
		if (bm == null && fid != null && !fid.equals("")) {
			bm = new BuyCar();
			getBuyCar(fid);
		} else {
			initData();
		}
	}

	/**
	 * 点击详情查看点击事件
	 * 
	 * @param v
	 */
	public void clickXqck(View v) {
		Intent i = new Intent();
		i.setClass(this, BuyCarDetailActivity.class);
		// The detail screen receives only the order's FID, not the whole BuyCar.
		i.putExtra("FID", bm.FID);
		startActivity(i);
	}

	Dialog dialog = null;

	/**
	 * 提醒客服或拨打客服电话
	 * 
	 * @param v
	 */
	public void clickAction(View v) {
		// Status 6 (shown by initData as buyer paid) fires the reminder POST and shows the
		// confirmation at once, without waiting for the request. Every other status gets the call
		// dialog instead.
		if (bm.status == 6) {
			remind();
			// The listeners read the dialog field when clicked, not when created, so they dismiss
			// whichever dialog this assignment stored last.
			dialog = ToastUtils.showDialogMsgQd(OrderBuyCarActivity.this,
					"您的请求已通知客服", new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}

					});
		} else {
			dialog = ToastUtils.showDialogDelete(OrderBuyCarActivity.this,
					"客服电话\n4001234567", "取消", "拨打", new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							Intent intent = new Intent();
							// The CALL action dials immediately instead of opening the dialer, and
							// Android requires the CALL_PHONE permission for it.
							intent.setAction("android.intent.action.CALL");
							Uri data = Uri.parse("tel:" + "4001234567"); // 号码
							intent.setData(data);
							startActivity(intent);
							dialog.dismiss();
						}
					});
		}
	}

	public void initData() {
		// The literal text "null" counts as absent, because org.json's getString, used in
		// getBuyCar, turns a JSON null into that string.
		if (bm.FReceiptMan != null && !bm.FReceiptMan.equals("null")) {
			contact_name.setText("收件人：" + bm.FReceiptMan);
		}
		if (bm.FReceiptTel != null && !bm.FReceiptTel.equals("null")) {
			contact_cellphone.setText(bm.FReceiptTel);
		}
		if (bm.FReceiptAddr != null && !bm.FReceiptAddr.equals("null")) {
			address.setText("收货地址：" + bm.FReceiptAddr);
		}

		// The invoice title is written unconditionally; the status branches below may overwrite it
		// with a masked form.
		invoice_title_ET.setText(bm.FInvoiceTitle);

		if (bm.FIdentity != null && !bm.FIdentity.equals("")) {
			invoice_sfz_ET.setText(bm.FIdentity);
		}

		jiantou_address.setVisibility(View.INVISIBLE);

		// Status 5 hides the receiver's details. Example: tel "13812345678" becomes "138********".
		// Title "ABCDEFG" (length 7) becomes "ABC" + "*******" + "FG", while a title of three
		// characters or fewer is replaced by stars entirely.
		if (bm.status == 5) {
			contact_name.setText("收件人：***");
			if (bm.FReceiptTel != null && !bm.FReceiptTel.equals("null")
					&& !bm.FReceiptTel.equals("")) {
				contact_cellphone.setText(bm.FReceiptTel.substring(0, 3)
						+ "********");
			}
			address.setText("收货地址：*****************************************");
			if (bm.FInvoiceTitle.length() > 3) {
				invoice_title_ET.setText(bm.FInvoiceTitle.substring(0, 3)
						+ "*******"
						+ bm.FInvoiceTitle.substring(bm.FInvoiceTitle.length() - 2, bm.FInvoiceTitle.length()));
			} else {
				invoice_title_ET.setText("************");
			}
			if (bm.FIdentity != null && !bm.FIdentity.equals("")) {
				invoice_sfz_ET.setText("**********************");
			}

			tvStatus.setText("已被预订，等待买家付款");
			countdown.setVisibility(View.INVISIBLE);
			// The bottom action bar is hidden and only the contact-service button remains.
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);

		} else if (bm.status == 6) {
			tvStatus.setText("买家已付款，准备车源");
			countdown.setVisibility(View.INVISIBLE);
			actionBtn.setText("车源完善，提醒客服");

		} else if (bm.status == 7) {
			tvStatus.setText("您已发货，等待买家确认收货");
			countdown.setVisibility(View.INVISIBLE);
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
		} else if (bm.status == 8) {
			tvStatus.setText("交易完成！");
			countdown.setVisibility(View.INVISIBLE);
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
		} else if (bm.status == 12 || bm.status == 13) {
			contact_name.setText("收件人：***");
			if (bm.FReceiptTel != null && !bm.FReceiptTel.equals("null")
					&& !bm.FReceiptTel.equals("")) {
				contact_cellphone.setText(bm.FReceiptTel.substring(0, 3)
						+ "********");
			}
			address.setText("收货地址：*****************************************");
			if (bm.FInvoiceTitle.length() > 3) {
				invoice_title_ET.setText(bm.FInvoiceTitle.substring(0, 3)
						+ "*******"
						+ bm.FInvoiceTitle.substring(bm.FInvoiceTitle.length() - 2, bm.FInvoiceTitle.length()));
			} else {
				invoice_title_ET.setText("************");
			}
			if (bm.FIdentity != null && !bm.FIdentity.equals("")) {
				invoice_sfz_ET.setText("**********************");
			}

			tvStatus.setText("买家取消订单，终止交易");
			countdown.setVisibility(View.INVISIBLE);
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
		}
		// From here on, fields are filled for every status, including status values no branch
		// above matched.
		orderIDTv.setText("订单编号：" + bm.FOrderID);
		number.setText("寻车编号:" + bm.FID);
		// The image is loaded asynchronously, so the view may fill after this method returns.
		ImageLoader.getInstance().displayImage(bm.logo, logo, options);
		desc.setText(bm.FCarModel);
		name.setText(bm.L1Content2 + " " + bm.L2Content1);

		// 平行进口车
		if (bm.FCarType.equals("2")) {
			Drawable drawable;
			// setCompoundDrawables uses the drawable's own bounds, so they are set first from its
			// minimum size; without bounds the icon would not be drawn.
			drawable = this.getResources().getDrawable(R.drawable.parallel);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(),
					drawable.getMinimumHeight());
			name.setCompoundDrawables(drawable, null, null, null);
		}
		// FPrice is shown as received, followed by the 万 unit.
		price.setText("成交价格:" + bm.FPrice + "万");

		color.setText(bm.FCarColors);

		// Only "1" maps to the National IV standard; any other value, including an empty one,
		// shows National V.
		if (bm.FStandard.equals("1")) {
			paifang.setText("国Ⅳ");
		} else {
			paifang.setText("国Ⅴ");
		}

		totalPrice.setText(bm.JPrice + "万");

		// JCity and FLiceneCity hold numeric city ids. parseInt throws NumberFormatException on
		// non-numeric text, and the lookup's name is read directly.
		fromAddress.setText(AssetsDatabaseManager.getManager().getCityById(
				Integer.parseInt(bm.JCity)).name);
		toAddress.setText(AssetsDatabaseManager.getManager().getCityById(
				Integer.parseInt(bm.FLiceneCity)).name);
		// The plate city is looked up by the same FLiceneCity id but passed as a string.
		platecity.setText(AssetsDatabaseManager.getManager().getProviceCityName(
				bm.FLiceneCity));
		logisticsMoney.setText(bm.FLogisticsPrice);
		// Invoice type "2" shows a VAT invoice and hides the identity row; every other value shows
		// a personal invoice with the identity row visible.
		if (bm.FInvoiceType.equals("2")) {
			invocetype.setText("增值发票");
			invoicesfz.setVisibility(View.GONE);
		} else {
			invocetype.setText("个人发票");
			invoicesfz.setVisibility(View.VISIBLE);

		}
	}

	/**
	 * Sets the back button and title through BaseActivity, then binds every view the activity
	 * writes to. The view ids must exist in activity_order_buycar.
	 */
	private void initView() {
		showBack();
		setTitleText("我的订单");
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		btnLxkf = (Button) findViewById(R.id.btn_lxkf);
		tvStatus = (TextView) findViewById(R.id.tv_status);
		rl_zf = (RelativeLayout) findViewById(R.id.rl_zf);
		invoicesfz = (RelativeLayout) findViewById(R.id.invoicesfz);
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
		invoice_title_ET = (TextView) findViewById(R.id.invoice_title_ET);

		totalPrice = (TextView) findViewById(R.id.totalPrice);

		invoice_sfz_ET = (TextView) findViewById(R.id.invoice_sfz_ET);
	}

	/**
	 * Shows a progress dialog, then issues a GET on a plain thread to URL_BUYCAR_OFFER_RANK with
	 * FID appended, sending the token in a header named "Bearer". Response code "100" fills bm and
	 * renders it. "102" offers a re-login. Any other code, an empty body or any exception shows a
	 * failure message. Every path dismisses the progress dialog on the UI thread.
	 */
	public void getBuyCar(final String FID) {
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
		dialogPro.show();
		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_BUYCAR_OFFER_RANK + FID;
					Log.d("test", "get buycar one url = " + url);
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					// The token is re-read from the "account" preferences each time, so a token
					// saved after onCreate is still used.
					SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = httpClient
							.execute(httpRequest);
					String ret = EntityUtils
							.toString(httpResponse.getEntity());
					if (ret != null && !ret.equals("")) {

						JSONObject resultObj = new JSONObject(ret);
						// The code is trimmed before comparison, so surrounding whitespace in the
						// server value does not break the match.
						String code = resultObj.getString("code").trim();
						if (code.equals("100")) {
							JSONObject dataObj = resultObj.getJSONObject("data");

							// getString throws JSONException when a key is missing. That jumps to
							// the catch block, leaving bm partly unfilled and not rendered.
							String FID = dataObj.getString("FID");

							String FQuoteTotal = dataObj
									.getString("FQuoteTotal");

							String FCarColors = dataObj.getString("FCarColors");
							String FStandard = dataObj.getString("FStandard");
							String FSourceCity = dataObj
									.getString("FSourceCity");
							String FLiceneCity = dataObj
									.getString("FLiceneCity");
							String FInvoiceType = dataObj
									.getString("FInvoiceType");
							String FInvoiceTitle = dataObj
									.getString("FInvoiceTitle");
							String FIdentity = dataObj.getString("FIdentity");

							String FOrderID = dataObj.getString("FOrderID");
							String FReceiptMan = dataObj
									.getString("FReceiptMan");
							String FReceiptTel = dataObj
									.getString("FReceiptTel");
							String FReceiptAddr = dataObj
									.getString("FReceiptAddr");

							// The status comes from FQuoteFStatus. Non-numeric text makes parseInt
							// below throw, which ends in the failure path.
							String FStatus = dataObj.getString("FQuoteFStatus");

							String FLogisticsPrice = dataObj
									.getString("FLogisticsPrice");
							String FQuotePrice = dataObj
									.getString("FQuotePrice");
							String FOfficialPrice = dataObj
									.getString("FOfficialPrice");

							String FCarType = dataObj.getString("FCarType");
							String FCarModel = dataObj.getString("FCarModel");
							String logo = dataObj.getString("FCarLogoAddr");
							String L1Content2 = dataObj.getString("L1Content2");
							String L2Content1 = dataObj.getString("L2Content1");
							String FCarTypeName = dataObj.getString("FCarTypeName");

							// All fields are written on the worker thread before the Runnable is
							// posted, so initData on the UI thread sees the complete object.
							bm.FIdentity = FIdentity;
							bm.JPrice = FQuoteTotal;
							bm.JCity = FSourceCity;
							bm.FReceiptMan = FReceiptMan;
							bm.FReceiptAddr = FReceiptAddr;
							bm.FReceiptTel = FReceiptTel;
							bm.FPrice = FQuotePrice;
							bm.FOrderID = FOrderID;
							bm.FLogisticsPrice = FLogisticsPrice;
							bm.FCarTypeName = FCarTypeName;
							bm.FOfficialPrice = FOfficialPrice;
							bm.L1Content2 = L1Content2;
							bm.L2Content1 = L2Content1;
							bm.FCarType = FCarType;
							bm.FCarModel = FCarModel;
							bm.logo = logo;
							bm.FID = FID;
							bm.FCarColors = FCarColors;
							bm.FInvoiceTitle = FInvoiceTitle;
							bm.FInvoiceType = FInvoiceType;
							bm.FLiceneCity = FLiceneCity;
							bm.FStandard = FStandard;
							bm.status = Integer.parseInt(FStatus);
							// View updates must run on the main thread, so dismissal and rendering
							// are posted through ThreadUtils.
							ThreadUtils.runOnUiThread(new Runnable() {
								public void run() {
									dialogPro.dismiss();
									initData();
								}
							});

						} else if (code.equals("102")) {
							ThreadUtils.runOnUiThread(new Runnable() {
								public void run() {
									dialogPro.dismiss();
									// "不登录" only closes the dialog. "去登录" resets FType to "0",
									// clears userID and token in the "account" preferences with
									// three separate commits, then opens LoginActivity2.
									dialog = ToastUtils.showDialogDelete(OrderBuyCarActivity.this,
											"登录信息已过期！\n去重新登录", "不登录", "去登录",
											new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													dialog.dismiss();
												}
											}, new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// 返回到登录界面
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
															OrderBuyCarActivity.this,
															LoginActivity2.class));
												}
											});
								}
							});

						} else {
							// toast posts to the UI thread itself, so it can be called directly
							// from this worker thread.
							toast("获取寻车订单详情失败");
							ThreadUtils.runOnUiThread(new Runnable() {
								public void run() {
									dialogPro.dismiss();
								}
							});
						}
					} else {
						toast("获取寻车订单详情失败");
						ThreadUtils.runOnUiThread(new Runnable() {
							public void run() {
								dialogPro.dismiss();
							}
						});
					}
					// Logs the raw response body after every branch except a thrown exception.
					Log.d("test", "get carsource one ret = " + ret);
				} catch (Exception e) {
					MyLog.e("OrderBuyCarActivity.class", e.getMessage());
					toast("获取寻车订单详情失败");
					ThreadUtils.runOnUiThread(new Runnable() {
						public void run() {
							dialogPro.dismiss();
						}
					});
				}
			};
		}.start();
	}

	/**
	 * Fire-and-forget POST of {"FOrderID": bm.FOrderID} as UTF-8 JSON, with the token in a
	 * "Bearer" header. Connect and socket timeouts are both 5000 ms. The caller is never told
	 * whether it succeeded, and failures are only logged.
	 */
	private void remind() {
		new Thread() {
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(
							HttpURL.URL_POST_FINDCAR_REMIND);

					JSONObject obj = new JSONObject();
					obj.put("FOrderID", bm.FOrderID);
					StringEntity entity = new StringEntity(obj.toString(),
							"UTF-8");

					httpRequest.setEntity(entity);
					HttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(
							client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					// The body is read only to consume the response entity; its content is
					// discarded.
					EntityUtils.toString(httpResponse.getEntity());
				} catch (Exception e) {
					MyLog.e("OrderBuyCarActivity.class", e.getMessage());
				}
			};
		}.start();
	}

	/**
	 * 点击客服电话
	 */
	public void clickCommitOffer(View v) {
		dialog = ToastUtils.showDialogDelete(this, "客服电话\n4001234567", "取消", "拨打",
				new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						dialog.dismiss();

					}
				}, new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.CALL");
						Uri data = Uri.parse("tel:" + "4001234567"); // 号码
						intent.setData(data);
						startActivity(intent);
						dialog.dismiss();
					}
				});
	}

	/**
	 * Despite its name, this shows a message dialog through BaseActivity's showDialogMsg with an
	 * empty dismiss listener. It is posted to the UI thread so worker threads may call it, and the
	 * parameter is the message text.
	 */
	protected void toast(final String id) {
		ThreadUtils.runOnUiThread(new Runnable() {
			public void run() {
				showDialogMsg(id, new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {

					}
				});
			}
		});
	}
}
