/*
 * Shows the details of one buy-car request, identified by the "FID" intent extra. onCreate binds
 * the views and then calls getBuyCar. getBuyCar fetches JSON on a background thread using the
 * stored account token and copies the fields of "data" into bm. It then dismisses the progress
 * dialog on the UI thread and calls initData to fill the views. Each failure path dismisses the
 * dialog and shows a toast instead, leaving the views empty.
 */
package com.dalrolia.buycar;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class BuyCarDetailBargainActivity extends BaseActivity {

	private TextView number, desc, city, paifang, getcartime, platecity, color, baozhengjin, tv_remark, guidePrice;
	private ImageView logo;
	private TextView name;

	private Dialog dialog;

	private CustomProgressDialog dialogPro;

	/**
	 * Written on the worker thread and read by initData only after the UI-thread post, so every
	 * field is assigned before display.
	 */
	private BuyCar bm = new BuyCar();

	@Override
	public int getLayoutId() {
		return R.layout.activity_buycar_detail_bargain;
	}

	/**
	 * Reads the request id before loading, so the fetch always targets the id passed by the
	 * caller.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If the extra is absent this is null, and string concatenation then appends "null" to the
		// request URL.
		String FID = getIntent().getStringExtra("FID");
		// Must run before getBuyCar, because the success callback's initData writes into the views
		// bound here.
		initView();
		getBuyCar(FID);
	}

	public void getBuyCar(final String FID) {

		// A new dialog is created on each call, and every path of the thread dismisses it:
		// success, rejected code, empty body and exception.
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
		dialogPro.show();

		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_GET_BUYCAR + FID;
					Log.d("test", "get buycar one url = " + url);
					HttpGet httpRequest = new HttpGet(url);
					HttpClient httpclient = new DefaultHttpClient();
					// When no token has been saved, the header is sent with an empty value.
					SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					// An empty body is treated like a rejected code: the dialog is dismissed and
					// the failure toast is shown.
					if (ret != null && !ret.equals("")) {
						JSONObject jsonRet = new JSONObject(ret);
						// getString throws JSONException when "code" is missing, which lands in
						// the catch block below.
						if (HttpRequestUtils.isSuccessCode(BuyCarDetailBargainActivity.this, jsonRet.getString("code").trim())) {
							JSONObject data = jsonRet.getJSONObject("data");
							// Each getString throws if its key is absent, so one missing field
							// fails the whole load; bm is assigned only after all fields are read.
							String FID = data.getString("FID");
							String FCarColors = data.getString("FCarColors");
							String FCash = data.getString("FCash");
							String FStandard = data.getString("FStandard");
							String FLiceneCity = data.getString("FLiceneCity");
							String FGetCarTime = data.getString("FGetCarTime");
							String FCarTypeName = data.getString("FCarTypeName");
							String FCarType = data.getString("FCarType");
							String FCarModel = data.getString("FCarModel");
							String logo = data.getString("FCarLogoAddr");
							String L1Content2 = data.getString("L1Content2");
							String L2Content1 = data.getString("L2Content1");
							String FOfficialPrice = data.getString("FOfficialPrice");
							String FCity = data.getString("FCity");
							String FExtra = data.getString("FExtra");
							bm.FCarModel = FCarModel;
							bm.FCarType = FCarType;
							bm.logo = logo;
							bm.L1Content2 = L1Content2;
							bm.L2Content1 = L2Content1;
							bm.FCarTypeName = FCarTypeName;
							bm.FOfficialPrice = FOfficialPrice;
							bm.FExtra = FExtra;
							bm.FCash = FCash;
							bm.FID = FID;
							bm.FCarColors = FCarColors;
							bm.FCity = FCity;
							bm.FGetCarTime = FGetCarTime;
							bm.FLiceneCity = FLiceneCity;
							bm.FStandard = FStandard;
							// Views may only be touched on the UI thread, so dismissal and binding
							// are posted there.
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogPro.dismiss();
									initData();
								}
							});

						} else {
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogPro.dismiss();
								}
							});
							ToastUtils.show(BuyCarDetailBargainActivity.this, "获取寻车详情失败");
						}
					} else {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
						ToastUtils.show(BuyCarDetailBargainActivity.this, "获取寻车详情失败");
					}

					Log.d("test", "get carsource one ret = " + ret);
				} catch (Exception e) {
					// getMessage can return null, for example for some runtime exceptions.
					MyLog.e("BuyCarDetailBargainActivity.class", e.getMessage());
					ToastUtils.show(BuyCarDetailBargainActivity.this, "获取寻车详情失败");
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

	private void initView() {
		showBack();
		setTitleText("寻车详情");
		number = (TextView) findViewById(R.id.number);
		logo = (ImageView) findViewById(R.id.logo);
		name = (TextView) findViewById(R.id.name);
		desc = (TextView) findViewById(R.id.desc);
		color = (TextView) findViewById(R.id.color);
		paifang = (TextView) findViewById(R.id.paifang);
		guidePrice = (TextView) findViewById(R.id.guidePrice);
		baozhengjin = (TextView) findViewById(R.id.baozhengjin);
		getcartime = (TextView) findViewById(R.id.getcartime);
		city = (TextView) findViewById(R.id.city);
		platecity = (TextView) findViewById(R.id.platecity);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
	}

	private void initData() {
		// The literal "null" is checked because JSONObject.getString returns "null" for a JSON
		// null value.
		if (bm.FExtra == null || bm.FExtra.equals("") || bm.FExtra.equals("null"))
			tv_remark.setText("暂无备注");
		else
			tv_remark.setText(bm.FExtra);
		number.setText("寻车编号:" + bm.FID);
		ImageLoader.getInstance().displayImage(bm.logo, logo, options);
		desc.setText(bm.FCarModel);
		name.setText(bm.L1Content2 + " " + bm.L2Content1);
		// A price of "0" shows a placeholder instead; any other string, such as "12.5", is shown
		// unchanged.
		if (!bm.FOfficialPrice.equals("0")) {
			guidePrice.setText(bm.FOfficialPrice);
		} else {
			guidePrice.setText("暂无");
		}
		// Type "2" gets an extra icon on the left of the name; setBounds is needed because
		// setCompoundDrawables draws using the drawable's own bounds.
		if (bm.FCarType.equals("2")) {
			Drawable dClose = getResources().getDrawable(R.drawable.parallel);
			dClose.setBounds(0, 0, dClose.getMinimumWidth(), dClose.getMinimumHeight());
			name.setCompoundDrawables(dClose, null, null, null);
		}
		color.setText(bm.FCarColors);
		// FGetCarTime is either display text or a timestamp in seconds
		if (!CommonUtil.isNumeric(bm.FGetCarTime))
			getcartime.setText(bm.FGetCarTime);
		else
			getcartime.setText(Utils.getDateTimeByMillisecond(Long.parseLong(bm.FGetCarTime) * 1000,
					"yyyy-MM-dd"));
		// Both city codes are turned into display names through the asset database manager.
		city.setText(AssetsDatabaseManager.getManager().getProviceCityName(bm.FCity));
		platecity.setText(AssetsDatabaseManager.getManager().getProviceCityName(bm.FLiceneCity));
		// Only "1" selects the first emission label; every other value, including an empty string,
		// shows the second.
		if (bm.FStandard.equals("1"))
			paifang.setText("国Ⅳ");
		else
			paifang.setText("国Ⅴ");
		// The deposit text is shown as received, without number formatting.
		baozhengjin.setText("已冻结保证金:" + bm.FCash + "元");
	}

}
