/*
 * Shows one of the user's own car-search requests and offers the actions its status allows: edit,
 * cancel or restart, view quotes, pay the deposit and call support. The request comes in as a
 * serialized BuyCar extra; if there is none but an "FID" extra is present, getBuyCar fetches it on
 * a worker thread, fills a fresh BuyCar and then calls initData on the UI thread. initView must
 * run before initData, because initData writes into the views that initView looks up. Edit and
 * cancel both first ask the server for a flag through doCheckEditable, and cancel then confirms in
 * a dialog before doRevoke sends the PUT. While the request is taking quotes, a Handler lowers
 * countdownTime once a second, and onDestroy removes its pending message.
 */
package com.dalrolia.buycar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.my.MyDelegateActivity;
import com.dalrolia.pay.PrePayActivity;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.CommonUtil;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BuyCarDetailActivity_Mine extends BaseActivity {
	private TextView number;
	private ImageView logo;
	private ImageView iv_tb;
	private TextView desc;
	private TextView name;
	private TextView color;
	private TextView paifang;
	private TextView checkBtn;
	private TextView countdown;
	private TextView baozhengjin;
	private TextView price;
	private TextView city;
	private TextView platecity;
	private TextView getcartime;
	private LinearLayout bottomLL;
	private Button deleteBtn;
	/**
	 * The request being shown, shared by every method. initData, doCheckEditable and doRevoke all
	 * read its FID, and getBuyCar fills its fields on a worker thread before handing rendering to
	 * the UI thread.
	 */
	private BuyCar buyCar;
	private TextView guidePrice;
	private TextView tvStatus;
	private CustomProgressDialog dialogPro;
	private TextView tv_remark;
	private TextView tv_importType;
	private View layout_importType;
	/**
	 * Set only by getBuyCar from the response and copied into buyCar, so on the extra-supplied
	 * path these stay null.
	 */
	private String fCarTypeName;
	private String fCarLogoAddr;

	public int getLayoutId() {
		return R.layout.activity_buycar_detail_mine;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buyCar = (BuyCar) getIntent().getSerializableExtra("buycar");
		String fid = getIntent().getStringExtra("FID");
		initView();
		// The fetch path is taken only when no BuyCar extra came and FID is non-empty. The empty
		// BuyCar is created first so getBuyCar has an object to fill, and initData is held back
		// until the fetch succeeds.
		if (buyCar == null && fid != null && !fid.equals("")) {
			buyCar = new BuyCar();
			getBuyCar(fid);
		} else {
			initData();
		}
	}

	public void getBuyCar(final String FID) {
		// The progress dialog is created on the calling UI thread, and each exit path of the
		// worker below dismisses it through ThreadUtils.runOnUiThread.
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
		dialogPro.show();
		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_GET_DALROLIA_ONE + FID;
					Log.d("test", "get buycar one url = " + url);
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					SharedPreferences preferences = getSharedPreferences("account", Context.MODE_PRIVATE);
					String token = preferences.getString("token", "");
					// The stored token, or an empty string when none is saved, is sent in a header
					// whose name is "Bearer". doRevoke and doCheckEditable send it the same way.
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					// An empty body is handled before JSON parsing, so new JSONObject never sees
					// an empty string. The method returns early after dismissing the dialog.
					if (ret == null || ret.equals("")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							public void run() {
								dialogPro.dismiss();
							}
						});
						ToastUtils.show(BuyCarDetailActivity_Mine.this, "获取寻车详情失败");
						Log.d("test", "get carsource one ret = " + ret);
						return;
					}
					JSONObject o = new JSONObject(ret);
					// Every key below is read with getString, so a single missing key throws
					// JSONException and ends in the catch block, which toasts and dismisses. In
					// that case buyCar keeps whatever fields were already assigned.
					if (HttpRequestUtils.isSuccessCode(BuyCarDetailActivity_Mine.this, o.getString("code").trim())) {
						JSONObject data = o.getJSONObject("data");
						String FID = data.getString("FID");
						String FCreatorID = data.getString("FCreatorID");
						String FCarColors = data.getString("FCarColors");
						String FGetCarTime = data.getString("FGetCarTime");
						String FPrice = data.getString("FPrice");
						String FCity = data.getString("FCity");
						String FCash = data.getString("FCash");
						String FLiceneCity = data.getString("FLiceneCity");
						String L1Content2 = data.getString("L1Content2");
						String L2Content1 = data.getString("L2Content1");
						String FCarType = data.getString("FCarType");
						fCarTypeName = data.getString("FCarTypeName");
						fCarLogoAddr = data.getString("FCarLogoAddr");
						String FCarModel = data.getString("FCarModel");
						String FOfficialPrice = data.getString("FOfficialPrice");
						String FStatus = data.getString("FStatus");
						String FStandard = data.getString("FStandard");
						String FQuoteAccounts = data.getString("FQuoteAccounts");
						String FQuoteCounts = data.getString("FQuoteCounts");
						String FLowestQuotation = data.getString("FLowestQuotation");
						String FLimitTime = data.getString("FLimitTime");
						String FExtra = data.getString("FExtra");
						buyCar.FInvoiceType = data.getString("FInvoiceType");
						buyCar.FInvoiceTitle = data.getString("FInvoiceTitle");
						SharedPreferences preferences2 = getSharedPreferences("account", Context.MODE_PRIVATE);
						String userID = preferences2.getString("userID", "");
						buyCar.logo = fCarLogoAddr;
						buyCar.FCarTypeName = fCarTypeName;
						// isMine is only ever set to true here. A creator ID that differs from the
						// stored userID leaves the BuyCar's own default in place.
						if (FCreatorID.equals(userID)) {
							buyCar.isMine = true;
						}
						buyCar.FCarModel = FCarModel;
						buyCar.L1Content2 = L1Content2;
						buyCar.L2Content1 = L2Content1;
						buyCar.FCarType = FCarType;
						buyCar.FOfficialPrice = FOfficialPrice;
						buyCar.FExtra = FExtra;
						buyCar.FCash = FCash;
						buyCar.FCreatorID = FCreatorID;
						buyCar.FLowestQuotation = FLowestQuotation;
						buyCar.FID = FID;
						buyCar.FCarColors = FCarColors;
						buyCar.FCity = FCity;
						buyCar.FLimitTime = FLimitTime;
						buyCar.FGetCarTime = FGetCarTime;
						buyCar.FLiceneCity = FLiceneCity;
						buyCar.FPrice = FPrice;
						buyCar.FQuoteAccounts = FQuoteAccounts;
						buyCar.FQuoteCounts = FQuoteCounts;
						buyCar.FStandard = FStandard;
						// A non-numeric FStatus throws NumberFormatException here and is handled
						// by the catch block, so initData is never reached.
						buyCar.status = Integer.parseInt(FStatus);
						// initData is posted only after every field above is assigned, so
						// rendering on the UI thread sees a fully populated buyCar.
						ThreadUtils.runOnUiThread(new Runnable() {
							public void run() {
								dialogPro.dismiss();
								initData();
							}
						});
					} else {
						ThreadUtils.runOnUiThread(new Runnable() {
							public void run() {
								dialogPro.dismiss();
							}
						});
						ToastUtils.show(BuyCarDetailActivity_Mine.this, "获取寻车详情失败");
					}
					Log.d("test", "get carsource one ret = " + ret);
				} catch (Exception e) {
					MyLog.e("BuyCarDetailActivity_Mine.class", e.getMessage());
					ToastUtils.show(BuyCarDetailActivity_Mine.this, "获取寻车详情失败");
					ThreadUtils.runOnUiThread(new Runnable() {
						public void run() {
							dialogPro.dismiss();
						}
					});
				}
			};
		}.start();
	}

	private void initView() {
		showBack();
		setTitleText("我的寻车");
		// Editing is offered while no dealer has quoted: the editable check answers flag 1.
		setRightText("编辑", new View.OnClickListener() {
			public void onClick(View v) {
				// doCheckEditable does network I/O, so it runs on its own thread. If it throws,
				// flag stays 0 and the user gets the cannot-edit toast.
				new Thread() {
					public void run() {
						int flag = 0;
						try {
							flag = doCheckEditable();
						} catch (Exception e) {
							MyLog.e("BuyCarDetailActivity_Mine.class", e.getMessage());
						}
						if (flag == 1) {
							// The editor receives the remaining limit as FExpireTime, together
							// with flag 1.
							buyCar.FExpireTime = buyCar.FLimitTime;
							startActivity(new Intent(BuyCarDetailActivity_Mine.this, EditBuyCarActivity.class).putExtra("buycar", buyCar).putExtra("flag", 1));
						} else {
							toast("已有经销商参与报价,不能编辑");
						}
					}
				}.start();
			}
		});
		// Every view initData writes to is bound here. initData therefore depends on this method
		// having run first.
		tvStatus = (TextView) findViewById(R.id.tv_status);
		logo = (ImageView) findViewById(R.id.logo);
		iv_tb = (ImageView) findViewById(R.id.iv_tb);
		number = (TextView) findViewById(R.id.number);
		name = (TextView) findViewById(R.id.name);
		desc = (TextView) findViewById(R.id.desc);
		color = (TextView) findViewById(R.id.color);
		paifang = (TextView) findViewById(R.id.paifang);
		checkBtn = (TextView) findViewById(R.id.checkBtn);
		countdown = (TextView) findViewById(R.id.countdown);
		guidePrice = (TextView) findViewById(R.id.guidePrice);
		baozhengjin = (TextView) findViewById(R.id.baozhengjin);
		price = (TextView) findViewById(R.id.price);
		getcartime = (TextView) findViewById(R.id.getcartime);
		city = (TextView) findViewById(R.id.city);
		platecity = (TextView) findViewById(R.id.platecity);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		tv_importType = (TextView) findViewById(R.id.tv_importType);
		layout_importType = findViewById(R.id.layout_importType);
		bottomLL = (LinearLayout) findViewById(R.id.bottomLL);
		deleteBtn = (Button) findViewById(R.id.deleteBtn);
	}

	private void initData() {
		// Renders buyCar into the views and then picks a status branch. That branch decides the
		// quote summary, the countdown, what the bottom bar shows and the delete button's label.
		number.setText("寻车编号:" + buyCar.FID);
		String L2ImgUrl = buyCar.logo;
		ImageLoader.getInstance().displayImage(L2ImgUrl, logo, options);
		desc.setText(buyCar.FCarModel);
		name.setText(buyCar.L1Content2 + " " + buyCar.L2Content1);
		// A guide price of null, "0" or empty shows 暂无 instead of a number.
		if (buyCar.FOfficialPrice != null && !buyCar.FOfficialPrice.equals("0") && !buyCar.FOfficialPrice.equals("")) {
			guidePrice.setText(buyCar.FOfficialPrice);
		} else {
			guidePrice.setText("暂无");
		}
		// FCarType "2" reveals the import-type row and puts the parallel icon before the name.
		// setCompoundDrawables draws with the drawable's own bounds, so setBounds must come first
		// or the icon has zero size.
		if (buyCar.FCarType != null && buyCar.FCarType.equals("2")) {
			layout_importType.setVisibility(View.VISIBLE);
			tv_importType.setText(buyCar.FCarTypeName);
			Drawable drawable = this.getResources().getDrawable(R.drawable.parallel);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			name.setCompoundDrawables(drawable, null, null, null);
		}
		color.setText(buyCar.FCarColors);
		price.setText(buyCar.FPrice + "万元");
		// A numeric FGetCarTime is read as seconds and scaled to milliseconds before formatting,
		// so "1500" becomes 1500000 ms. Any non-numeric text is shown as it is.
		if (!CommonUtil.isNumeric(buyCar.FGetCarTime)) {
			getcartime.setText(buyCar.FGetCarTime);
		} else {
			long n = Long.parseLong(buyCar.FGetCarTime) * 1000L;
			getcartime.setText(Utils.getDateTimeByMillisecond(n, "yyyy-MM-dd"));
		}
		// This skips null, empty and the literal text "null"; any other value must parse as an int
		// or initData throws.
		if (buyCar.FLimitTime != null && !buyCar.FLimitTime.equals("") && !buyCar.FLimitTime.equals("null")) {
			countdown.setText(Utils.getTime(Integer.parseInt(buyCar.FLimitTime)));
		}
		// City fields hold codes, and the names shown are looked up in the bundled asset database.
		city.setText(AssetsDatabaseManager.getManager().getProviceCityName(buyCar.FCity));
		platecity.setText(AssetsDatabaseManager.getManager().getProviceCityName(buyCar.FLiceneCity));
		if (!TextUtils.isEmpty(buyCar.FExtra)) {
			tv_remark.setText(buyCar.FExtra);
		}
		// Only FStandard "1" maps to 国Ⅳ; any other value, including empty, shows 国Ⅴ. A null
		// FStandard throws here.
		if (buyCar.FStandard.equals("1")) {
			paifang.setText("国Ⅳ");
		} else {
			paifang.setText("国Ⅴ");
		}
		baozhengjin.setText("已冻结保证金:" + buyCar.FCash + "元");
		// When the deposit is unpaid, the user is prompted to pay it and the title's right-side
		// text is disabled so the edit action cannot be used.
		if (buyCar.status == BuyCar.STATUS_PUBLISHING_NOT_PAYED) {
			// The first button opens PrePayActivity with fromWhere 2 and this request's FID; the
			// second only closes the dialog.
			dialog = ToastUtils.showDialogDelete(this, "你还没交保证金,是否现\n在去缴纳保证金", "去交保证金", "等一会", new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent();
					i.setClass(BuyCarDetailActivity_Mine.this, PrePayActivity.class);
					i.putExtra("fromWhere", 2);
					i.putExtra("FID", buyCar.FID);
					startActivity(i);
					dialog.dismiss();
				}
			}, new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			global_right_text.setEnabled(false);
		} else if (buyCar.status == 2 || buyCar.status == 3) {
			// Example: FQuoteAccounts "3", FQuoteCounts "5" and FLowestQuotation "12.5" display as
			// 当前报价3家/5次,最低价12.5万元. A count of zero, or a missing count, shows the zero summary
			// instead.
			if (buyCar.FQuoteCounts != null && !buyCar.FQuoteCounts.equals("") && Integer.parseInt(buyCar.FQuoteCounts) > 0) {
				checkBtn.setText("当前报价" + buyCar.FQuoteAccounts + "家/" + buyCar.FQuoteCounts + "次,最低价" + buyCar.FLowestQuotation + "万元");
			} else {
				checkBtn.setText("当前报价0家/0次,最低价无");
			}
			// Status 2 always starts the countdown. Status 3 relabels the status and starts it
			// only while time remains above zero.
			if (buyCar.status == 2) {
				countdownTime = Integer.parseInt(buyCar.FLimitTime);
				countdown.setText(Utils.getTime(countdownTime));
				//调用方法让它每隔一秒执行一次；
				countdownHandler.sendEmptyMessage(0);
			} else {
				countdownTime = Integer.parseInt(buyCar.FLimitTime);
				if (countdownTime > 0) {
					tvStatus.setText("报价结束筛选中");
					countdown.setText(Utils.getTime(countdownTime));
					//调用方法让它每隔一秒执行一次；
					countdownHandler.sendEmptyMessage(0);
				}
			}
		} else if (buyCar.status == 9 || buyCar.status == 10 || buyCar.status == 11) {
			// This relabeling routes clickDelete to its restart branch for ended requests.
			deleteBtn.setText("重新寻车");
			iv_tb.setVisibility(View.VISIBLE);
			tvStatus.setText("寻车结束");
			// The reason text depends on the ended status: 9 is a cancellation by the user, 10
			// depends on whether any quote arrived, and 11 is an order timeout.
			if (buyCar.status == 9) {
				countdown.setText("您取消了寻车");
			} else if (buyCar.status == 10) {
				if (buyCar.FQuoteCounts != null && !buyCar.FQuoteCounts.equals("") && Integer.parseInt(buyCar.FQuoteCounts) > 0) {
					countdown.setText("报价均高于心里价格");
					checkBtn.setText("当前报价" + buyCar.FQuoteAccounts + "家/" + buyCar.FQuoteCounts + "次,最低价" + buyCar.FLowestQuotation + "万元");
				} else {
					countdown.setText("无人报价");
				}
			} else if (buyCar.status == 11) {
				countdown.setText("下单超时");
			}
		} else if (buyCar.status == 4 || buyCar.status == 5 || buyCar.status == 6 || buyCar.status == 7 || buyCar.status == 8 || buyCar.status == 12 || buyCar.status == 14) {
			if (buyCar.FQuoteCounts != null && !buyCar.FQuoteCounts.equals("") && Integer.parseInt(buyCar.FQuoteCounts) > 0) {
				checkBtn.setText("当前报价" + buyCar.FQuoteAccounts + "家/" + buyCar.FQuoteCounts + "次,最低价" + buyCar.FLowestQuotation + "万元");
			}
			bottomLL.setVisibility(View.GONE);
			countdown.setText("");
			tvStatus.setText("");
		}
	}

	public void clickCheckOffer(View v) {
		// A cached quote count of "0" blocks the quote screen. Otherwise the screen opens only for
		// statuses 2 and 3, with request code 889.
		if (buyCar != null && buyCar.FQuoteCounts.equals("0")) {
			toast("暂无商家报价,无法查看报价详情");
		} else {
			if (buyCar != null && (buyCar.status == 2 || buyCar.status == 3)) {
				Intent i = new Intent();
				i.setClass(BuyCarDetailActivity_Mine.this, BuyCarCheckOfferActivity.class);
				i.putExtra("buycar", buyCar);
				startActivityForResult(i, 889);
			}
		}
	}

	public void clickDelete(View v) {
		// The action follows the delete button's current label. "重新寻车", set by initData for ended
		// statuses, reopens the publish screen with this request and closes this one; any other
		// label does nothing.
		if (deleteBtn.getText().toString().equals("取消寻车")) {
			confirmDelete();
		} else if (deleteBtn.getText().toString().equals("重新寻车")) {
			Intent i = new Intent();
			i.setClass(BuyCarDetailActivity_Mine.this, PublishBuyCarActivity.class);
			i.putExtra("buycar", buyCar);
			startActivity(i);
			finish();
		}
	}

	public void clickCommitOffer(View v) {
		// The second button uses ACTION_CALL, which places the call directly rather than only
		// opening the dialer.
		dialog = ToastUtils.showDialogDelete(this, "客服电话\n4000000000", "取消", "拨打", new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		}, new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL);
				Uri data = Uri.parse("tel:4000000000");
				intent.setData(data);
				startActivity(intent);
				dialog.dismiss();
			}
		});
	}

	protected void confirmDelete() {
		// The server flag decides the outcome. 1 means no dealer quote yet, 2 means someone
		// quoted, and 3 or 4 means revoking is not allowed. Any other value, meaning 0 after an
		// exception or -1 after a non-100 code, is reported as a failed request.
		new Thread() {
			public void run() {
				int flag = 0;
				try {
					flag = doCheckEditable();
				} catch (Exception e) {
					MyLog.e("BuyCarDetailActivity_Mine.class", e.getMessage());
				}
				if (flag == 1) {// 暂无经销商报价
					ThreadUtils.runOnUiThread(new Runnable() {
						public void run() {
							dialog = ToastUtils.showDialogDelete(BuyCarDetailActivity_Mine.this, "暂无经销商报价,删除寻车消\n息,保证金24小时内返还", "取消操作", "继续操作", new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							}, new View.OnClickListener() {
								public void onClick(View v) {
									doRevoke();
									dialog.dismiss();
								}
							});
						}
					});
				} else if (flag == 2) {// 有人报价
					ThreadUtils.runOnUiThread(new Runnable() {
						public void run() {
							// For flag 2 the locally cached quote count chooses the warning. A
							// positive count warns that the deposit is lost; otherwise it shows
							// the same refund message as flag 1.
							if (Integer.parseInt(buyCar.FQuoteCounts) > 0) {
								dialog = ToastUtils.showDialogDelete(BuyCarDetailActivity_Mine.this, "已有经销商参与报价,删除该寻车\n信息,订金将无法退还", "取消操作", "继续操作", new View.OnClickListener() {
									public void onClick(View v) {
										dialog.dismiss();
									}
								}, new View.OnClickListener() {
									public void onClick(View v) {
										doRevoke();
										dialog.dismiss();
									}
								});
							} else { // 暂无报价
								dialog = ToastUtils.showDialogDelete(BuyCarDetailActivity_Mine.this, "暂无经销商报价,删除寻车消\n息,保证金24小时内返还", "取消操作", "继续操作", new View.OnClickListener() {
									public void onClick(View v) {
										dialog.dismiss();
									}
								}, new View.OnClickListener() {
									public void onClick(View v) {
										doRevoke();
										dialog.dismiss();
									}
								});
							}
						}
					});
				} else if (flag == 3) { // 异常情况，不能撤销
					toast("异常情况，不能撤销");
				} else if (flag == 4) { // 异常情况，不能撤销
					toast("异常情况，不能撤销");
				} else { // 请求失败
					toast("请求失败,请稍后再试");
				}
			}
		}.start();
	}

	private void doRevoke() {
		new Thread() {
			public void run() {
				try {
					// The revoke request is a PUT to the revoke URL plus FID, with a UTF-8 JSON
					// body holding an empty FCancelRemark.
					String revokeUrl = HttpURL.URL_BUYCAR_SELLER_REVOKE + buyCar.FID;
					HttpPut revokeHttpRequest = new HttpPut(revokeUrl);
					JSONObject oo = new JSONObject();
					oo.put("FCancelRemark", "");
					revokeHttpRequest.setEntity(new StringEntity(oo.toString(), "UTF-8"));
					DefaultHttpClient revokeHttpclient = new DefaultHttpClient();
					SharedPreferences preferences2 = getSharedPreferences("account", Context.MODE_PRIVATE);
					String token = preferences2.getString("token", "");
					revokeHttpRequest.addHeader("Bearer", token);
					Log.d("test", "buyyer revoke url = " + revokeUrl);
					HttpResponse revokeHttpResponse = revokeHttpclient.execute(revokeHttpRequest);
					String revoke_ret = EntityUtils.toString(revokeHttpResponse.getEntity());
					Log.d("test", "buyyer revoke ret = " + revoke_ret);
					JSONObject revoke_json = new JSONObject(revoke_ret);
					int code = revoke_json.getInt("code");
					// Success here is a numeric code of 100, and only then does the activity
					// finish, when the success dialog is dismissed. Any other code, or any
					// exception, just shows a toast.
					if (code == 100) {
						ThreadUtils.runOnUiThread(new Runnable() {
							public void run() {
								showDialogMsg("撤销寻车成功", new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
									}
								});
							}
						});
					} else {
						toast("买家撤销失败");
					}
				} catch (Exception e) {
					MyLog.e("BuyCarDetailActivity_Mine.class", e.getMessage());
					toast("请求失败,请稍后再试");
				}
			};
		}.start();
	}

	/**
	 * Runs the network call on the calling thread, so callers start a thread for it. The data
	 * object is read before the code is checked, so a response without it throws even on a failure
	 * code. When the code is 100 the server's flag is returned; otherwise the result is -1.
	 */
	protected int doCheckEditable() throws Exception {
		int flag = 0;
		String url = HttpURL.URL_BUYCAR_CHECK_EDITABLE + buyCar.FID;
		HttpGet httpRequest = new HttpGet(url);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		SharedPreferences preferences2 = getSharedPreferences("account", Context.MODE_PRIVATE);
		String token = preferences2.getString("token", "");
		httpRequest.addHeader("Bearer", token);
		Log.d("test", "check editable url = " + url);
		HttpResponse httpResponse = httpclient.execute(httpRequest);
		String ret = EntityUtils.toString(httpResponse.getEntity());
		Log.d("test", "check editable ret = " + ret);
		JSONObject json = new JSONObject(ret);
		JSONObject json_data = json.getJSONObject("data");
		int code = json.getInt("code");
		if (code == 100) {
			flag = json_data.getInt("flag");
		} else {
			flag = -1;
		}
		return flag;
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result codes 888 and 889 from a child screen both open MyDelegateActivity and close this
		// screen; any other result is ignored.
		if (resultCode == 888 || resultCode == 889) {
			startActivity(new Intent(this, MyDelegateActivity.class));
			finish();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			countdownHandler.sendEmptyMessageDelayed(0, 1000);
			countdownTime--;
			countdown.setText(Utils.getTime(countdownTime));
		};
	};
	private Dialog dialog;
	private int countdownTime;

	/**
	 * Posts to the UI thread, so the worker threads above can call it directly.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BuyCarDetailActivity_Mine.this, id, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//退出界面时移除所有消息；
		countdownHandler.removeMessages(0);
	}
}
