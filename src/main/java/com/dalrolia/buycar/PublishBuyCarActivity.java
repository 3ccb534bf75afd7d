/*
 * Collects the details of a car-wanted request, validates them, posts them as JSON to the server
 * and then sends the user to pay a deposit. When a BuyCar arrives in the "buycar" extra, initView
 * pre-fills the form from it. Each field is chosen on its own selector screen, and
 * onActivityResult copies the returned value into a field and its label. clickPublish checks the
 * fields in form order and calls doPublish only when all of them pass. doPublish runs the request
 * on a background thread and returns to the UI thread for the dialog and the next screen.
 */
package com.dalrolia.buycar;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.carsource.select.CarType;
import com.dalrolia.carsource.select.CustomCarInsideColor;
import com.dalrolia.carsource.select.CustomCarOutColor;
import com.dalrolia.carsource.select.SelectBuyCarDurationActivity;
import com.dalrolia.carsource.select.SelectBuyCarTimeActivity;
import com.dalrolia.carsource.select.SelectCarBandAcitivity;
import com.dalrolia.carsource.select.SelectCarInsideColorActivity;
import com.dalrolia.carsource.select.SelectCarOutsideColorActivity;
import com.dalrolia.carsource.select.SelectCarPaifangActivity;
import com.dalrolia.carsource.select.SelectInvoiceActivity;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.my.MyDelegateActivity;
import com.dalrolia.pay.PrePayActivity;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写信息,发布寻车
 */
public class PublishBuyCarActivity extends BaseActivity {

	/**
	 * Draft passed in through the "buycar" extra; null when the form starts empty, in which case
	 * no field is pre-filled.
	 */
	private BuyCar buyCar;
	private TextView outcolorTV;
	private TextView incolorTV;
	private TextView durationTV;
	private TextView paifangTV;
	private EditText priceET;
	private EditText edt_remark;
	private TextView guidePriceTV;
	private TextView carcityTV;
	private TextView platecityTV;
	private TextView tvCarType;
	private TextView dateTV;
	private ImageView iv_agree;

	/**
	 * An empty string means the colour or date has not been chosen yet; clickPublish rejects the
	 * form until these are set.
	 */
	private String outcolor = "";
	private String incolor = "";
	private String date = "";

	private float price = 0;
	/**
	 * Search duration in hours. The default of 4 is shown as "4小时", and doPublish sends it as
	 * seconds in FLimitTime.
	 */
	private int duration = 4;
	private int paifang = 0;
	/**
	 * Invoice type code; 2 is used both here and as the fallback when the invoice screen returns
	 * no value.
	 */
	private int invoice = 2;
	private String carcityId = "";
	private String platecityId = "";

	private String name = "";
	private String cellphone = "";

	/**
	 * Agreement checkbox state, toggled by clickAgree; publishing is refused while it is false.
	 */
	private boolean agree = true;
	/**
	 * Car model id sent to the server; "0" marks a model with no catalogue id.
	 */
	private String FCarInfoID;
	/**
	 * Pick-up deadline as Unix seconds in a string, set by getData. It stays null until a pick-up
	 * time is chosen.
	 */
	private String FGetCarTime;
	private SharedPreferences sp;
	private ProgressDialog pd;
	private boolean isImportCar;
	private String FExtra = "";
	/**
	 * When true, doPublish sends FCarInfoID "0" whatever FCarInfoID holds.
	 */
	private boolean iscustomCarModel;
	/**
	 * Selected model. Several screens and the publish check refuse to go on while it is null.
	 */
	private CarType cartype;

	@Override
	public int getLayoutId() {
		return R.layout.activity_publish_buycar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交寻车信息...");
		pd.setCancelable(false);
		buyCar = (BuyCar) getIntent().getSerializableExtra("buycar");

		initView();
	}

	private void initView() {
		showBack();
		setTitleText("完善寻车信息");

		iv_agree = (ImageView) findViewById(R.id.iv_agree);
		guidePriceTV = (TextView) findViewById(R.id.guidePriceTV);
		durationTV = (TextView) findViewById(R.id.durationTV);
		outcolorTV = (TextView) findViewById(R.id.outcolorTV);
		incolorTV = (TextView) findViewById(R.id.incolorTV);
		paifangTV = (TextView) findViewById(R.id.paifangTV);
		dateTV = (TextView) findViewById(R.id.dateTV);
		carcityTV = (TextView) findViewById(R.id.carcityTV);
		platecityTV = (TextView) findViewById(R.id.platecityTV);

		tvCarType = (TextView) findViewById(R.id.tv_car_type);
		priceET = (EditText) findViewById(R.id.priceET);
		edt_remark = (EditText) findViewById(R.id.edt_remark);
		guidePriceTV = (TextView) findViewById(R.id.guidePriceTV);
		sp = getSharedPreferences("account", MODE_PRIVATE);
		// 价格最多保留两位小数
		priceET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Cuts the text to two decimals and moves the cursor to the end. For example, "12.345"
			// has a dot at index 2 and "345" after it, so it becomes "12.34". The setText call
			// triggers this method again, but the second pass finds only two decimals and stops.
			@Override
			public void afterTextChanged(Editable et) {
				String price = et.toString();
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

		// Rebuilds a CarType from the draft so that the colour screens and doPublish can work as
		// if a model had been picked.
		if (buyCar != null) {
			cartype = new CarType();
			cartype.seriesName = buyCar.L2Content1;
			cartype.name = buyCar.FCarModel;
			cartype.FCarLogoAddr = buyCar.logo;
			cartype.FCarTypeName = buyCar.FCarTypeName;
			cartype.L1Content2 = buyCar.L1Content2;
			if (buyCar.FCarType != null && buyCar.FCarType.equals("2")) {
				isImportCar = true;
			}
			// A null, empty or literal "null" id is treated as a custom model and replaced with
			// "0".
			if (buyCar.FCarInfoID != null && !buyCar.FCarInfoID.equals("")
					&& !buyCar.FCarInfoID.equals("null")) {// 非自定义车型
				FCarInfoID = buyCar.FCarInfoID;
			} else {
				FCarInfoID = "0";
			}
			tvCarType.setText(cartype.seriesName + "  " + cartype.name);

			// Expects the stored value in the form outside/inside, which is how doPublish writes
			// FCarColors.
			String[] strArr = buyCar.FCarColors.split("/");
			outcolor = strArr[0];
			outcolorTV.setText(outcolor);
			incolor = strArr[1];
			incolorTV.setText(incolor);

			// A guide price of "0" or "" leaves the label unchanged.
			if (!buyCar.FOfficialPrice.equals("0")
					&& !buyCar.FOfficialPrice.equals("")) {
				guidePriceTV.setText(buyCar.FOfficialPrice);
			}

			durationTV.setText(duration + "小时");

			// Only standard codes 1 and 2 get a label. Any other code leaves the label empty, so
			// clickPublish asks for a standard.
			paifang = Integer.parseInt(buyCar.FStandard);
			if (paifang == 1) {
				paifangTV.setText("国Ⅳ");
			} else if (paifang == 2) {
				paifangTV.setText("国Ⅴ");
			}
			priceET.setText(buyCar.FPrice);

			carcityId = buyCar.FCity;
			// Draft city fields hold numeric ids, which are resolved to names through the bundled
			// asset database.
			carcityTV.setText(AssetsDatabaseManager.getManager().getCityById(
					Integer.parseInt(buyCar.FCity)).name);

			platecityId = buyCar.FLiceneCity;
			platecityTV.setText(AssetsDatabaseManager.getManager().getCityById(
					Integer.parseInt(buyCar.FLiceneCity)).name);

		}
	}

	/**
	 * 选择车型
	 * 
	 * @param v
	 */
	public void selectCarModel(View v) {
		Intent i = new Intent();
		i.putExtra("unlimited", false);
		i.setClass(this, SelectCarBandAcitivity.class);
		startActivityForResult(i, 100);
	}

	/**
	 * 选择车外颜色
	 * 
	 * @param v
	 */
	public void selectCarOutsideColor(View v) {

		if (cartype == null) {
			toast("请先选择车型");
			return;
		}

		// An empty colour list marks a custom model, so a free-form colour screen opens instead of
		// the model's colour list.
		if (cartype.color == null || cartype.color.equals("")) {// 自定义车型
			Intent i = new Intent(this, CustomCarOutColor.class);
			startActivityForResult(i, 101);
		} else {
			Intent i = new Intent();
			i.setClass(this, SelectCarOutsideColorActivity.class);
			i.putExtra("cartype", cartype);
			i.putExtra("buycar", true);
			startActivityForResult(i, 101);
		}
	}

	/**
	 * 选择车内颜色
	 * 
	 * @param v
	 */
	public void selectCarInsideColor(View v) {
		if (cartype == null) {
			toast("请先选择车型");
			return;
		}
		// The free-form inside-colour screen uses request code 100. Its result is read in the
		// RESULT_OK branch of onActivityResult, which is keyed by that request code.
		if (cartype.insideColor == null || cartype.insideColor.equals("")) {
			Intent i = new Intent(this, CustomCarInsideColor.class);
			startActivityForResult(i, 100);
		} else {
			Intent i = new Intent();
			i.setClass(this, SelectCarInsideColorActivity.class);
			i.putExtra("cartype", cartype);
			i.putExtra("buycar", true);
			startActivityForResult(i, 102);
		}
	}

	/**
	 * 选择排放标准
	 * 
	 * @param v
	 */
	public void selectCarPaifang(View v) {
		Intent i = new Intent();
		i.setClass(this, SelectCarPaifangActivity.class);
		startActivityForResult(i, 106);
	}

	/**
	 * 选择提车时间
	 * 
	 * @param v
	 */
	public void selectGetCarTime(View v) {
		Intent i = new Intent();
		i.setClass(this, SelectBuyCarTimeActivity.class);
		startActivityForResult(i, 115);
	}

	/**
	 * 选择寻车时长
	 * 
	 * @param v
	 */
	public void selectBuyCarDuration(View v) {
		Intent i = new Intent();
		i.setClass(this, SelectBuyCarDurationActivity.class);
		startActivityForResult(i, 105);
	}

	/**
	 * 选择车发票
	 * 
	 * @param v
	 */
	public void selectInvoice(View v) {
		Intent i = new Intent();
		i.setClass(this, SelectInvoiceActivity.class);
		startActivityForResult(i, 107);
	}

	/**
	 * 选择车所在城市
	 * 
	 * @param v
	 */
	public void selectCarCity(View v) {
		Intent i = new Intent();
		i.setClass(this, FilterCarProvinceActivity.class);
		startActivityForResult(i, 108);
	}

	/**
	 * 选择上牌城市
	 * 
	 * @param v
	 */
	public void selectPlateCity(View v) {
		Intent i = new Intent();
		i.setClass(this, FilterCarProvinceActivity.class);
		startActivityForResult(i, 109);
	}

	/**
	 * Flips the flag and swaps the checkbox image to match.
	 */
	public void clickAgree(View v) {
		agree = !agree;
		if (agree) {
			iv_agree.setBackgroundResource(R.drawable.agree);
		} else {
			iv_agree.setBackgroundResource(R.drawable.disagree);
		}
	}

	/**
	 * 发布寻车
	 * 
	 * @param v
	 */
	public void clickPublish(View v) {

		// Each check shows a toast and returns at the first failure, so only a fully valid form
		// reaches doPublish.
		if (cartype == null) {
			toast("请先选择车型");
			return;
		}

		if (outcolor.equals("")) {
			toast("请先选择外部颜色");
			return;
		}
		if (incolor.equals("")) {
			toast("请先选择内饰颜色");
			return;
		}
		String pf = paifangTV.getText().toString().trim();
		if (pf == null || pf.equals("")) {
			toast("请先选择排放标准");
			return;
		}
		// The date is validated from the label text; the timestamp actually sent is FGetCarTime.
		date = dateTV.getText().toString();
		if (date.equals("")) {
			toast("请选择提车时间");
			return;
		}

		String priceStr = priceET.getText().toString();
		if (priceStr.equals("")) {
			toast("请输入理想价格");
			return;
		}
		try {
			price = Float.parseFloat(priceStr);
		} catch (NumberFormatException e) {
			toast("请输入理想价格");
			return;
		}

		if (price <= 0) {
			toast("请输入理想价格");
			return;
		}

		// The toast gives the cap as 1000万, so the entered figure is read in units of 万. An entry
		// of 1000 passes, and 1000.01 is rejected.
		if (price > 1000) {
			toast("金额必须小于1000万");
			return;
		}

		if (duration == 0) {
			toast("请选择寻车时长");
			return;
		}

		if (carcityTV.getText().toString().equals("")) {
			toast("请选择所在城市");
			return;
		}

		if (platecityTV.getText().toString().equals("")) {
			toast("请选择上牌城市");
			return;
		}
		FExtra = edt_remark.getText().toString().trim();

		if (!agree) {
			toast("拒绝佳佳购车协议,无法发布车源");
			return;
		}
		doPublish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Most branches are selected by the result code that each selector screen returns, not by
		// the request code.
		if (resultCode == 100) {// 选择车型
			cartype = (CarType) data.getSerializableExtra("cartype");
			isImportCar = data.getBooleanExtra("isImportCar", false);
			iscustomCarModel = data.getBooleanExtra("customCarModel", false);
			tvCarType.setText(cartype.seriesName + "    " + cartype.name);
			guidePriceTV.setText(cartype.price);
			guidePriceTV.setText(cartype.price);
			FCarInfoID = cartype.FCarInfoID;
		} else if (resultCode == 101) { // 选择车外颜色
			outcolor = data.getStringExtra("outcolor");
			outcolorTV.setText(outcolor);
		} else if (resultCode == 102) { // 选择车内颜色
			incolor = data.getStringExtra("incolor");
			incolorTV.setText(incolor);
		} else if (resultCode == 105) {// 寻车时长
			duration = data.getIntExtra("duration", 4);
			durationTV.setText(duration + "小时");
		} else if (resultCode == 115) {// 提车时间
			String getCarTime = data.getStringExtra("FGetCarTime");
			if (getCarTime.equals("15天内")) {
				getData(15);
			} else if (getCarTime.equals("1个月内")) {
				getData(30);
			} else if (getCarTime.equals("2个月内")) {
				getData(60);
			}
			dateTV.setText(getCarTime);
		} else if (resultCode == 106) {// 排放标准
			paifang = data.getIntExtra("paifang", 0);
			if (paifang == 1) {
				paifangTV.setText("国Ⅳ");
			} else if (paifang == 2) {
				paifangTV.setText("国Ⅴ");
			} else {
				paifangTV.setText("");
			}
		} else if (resultCode == 107) {
			invoice = data.getIntExtra("invoice", 2);
		} else if (resultCode == 888) {// 支付完成后，跳转到我的寻车
			Intent i = new Intent();
			i.setClass(this, MyDelegateActivity.class);
			i.putExtra("item", 0);
			startActivity(i);
			finish();
		} else if (requestCode == 108 && resultCode == 999) {// 选择车所在城市
			String cityName = data.getStringExtra("cityName");
			carcityId = data.getStringExtra("cityId");
			carcityTV.setText(cityName);
		} else if (requestCode == 109 && resultCode == 999) {// 选择上牌城市
			String cityName = data.getStringExtra("cityName");
			platecityId = data.getStringExtra("cityId");
			platecityTV.setText(cityName);
		} else if (resultCode == RESULT_OK) {
			if (requestCode == 100) {// 选择车内颜色
				incolor = data.getStringExtra("incolor");
				incolorTV.setText(incolor);
			}
			if (requestCode == 101) { // 选择车外颜色
				outcolor = data.getStringExtra("outcolor");
				outcolorTV.setText(outcolor);
			}
		}
	};

	/**
	 * 发布寻车信息
	 */
	private void doPublish() {
		// The progress dialog cannot be cancelled. It is closed by toast on failure, or by the
		// success path on the UI thread.
		pd.show();

		new Thread() {

			@Override
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(HttpURL.URL_BUYCAR_PUBLISH);
					JSONObject obj = new JSONObject();
					// A custom model always sends "0" as its id, even if the chosen CarType
					// carries one.
					if (iscustomCarModel) {// 自定义车型
						obj.put("FCarInfoID", "0");
					} else {
						obj.put("FCarInfoID", FCarInfoID);
					}
					  
					obj.put("FCarColors", outcolor + "/" + incolor);
					
					obj.put("FStandard",""+paifang);
					obj.put("FExtra",""+FExtra);
					
					obj.put("FCarTypeName", ""+cartype.FCarTypeName);
					obj.put("FCarLogoAddr", ""+cartype.FCarLogoAddr);
					obj.put("L1Content2", ""+cartype.L1Content2);
					obj.put("L2Content1", ""+cartype.seriesName);
					obj.put("FOfficialPrice", "" + cartype.price);
					
					if (isImportCar) {
						obj.put("FCarType", "2");
					} else {
						obj.put("FCarType", "1");
					}

					obj.put("FCarModel", "" + cartype.name);
					obj.put("FGetCarTime", FGetCarTime);
					// Hours are converted to seconds; the default of 4 hours is sent as "14400".
					obj.put("FLimitTime", (duration * 3600) + "");
					obj.put("FCity", carcityId + "");
					obj.put("FCarStatus", "1");
					obj.put("FPrice", price + "");
					obj.put("FLiceneCity", platecityId + "");
					obj.put("FInvoiceType", invoice + "");

					httpRequest.setEntity(new StringEntity(obj.toString(),
							"UTF-8"));
					Log.d("test", "publish buycar param = " + obj.toString());

					HttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					// The token saved under "token" in the "account" preferences goes in a header
					// named "Bearer", or "" if none is stored.
					httpRequest.addHeader("Bearer", token);
					// 设置连接超时和 Socket 超时
					HttpConnectionParams.setConnectionTimeout(
							client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(),
							5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					final String result = EntityUtils
							.toString(httpResponse.getEntity());
					Log.d("test", "publish buycar result = " + result);

					JSONObject o = new JSONObject(result);
					// The response "data" field is itself a JSON string, which is parsed again to
					// read the new record's "id".
					if (HttpRequestUtils.isSuccessCode(PublishBuyCarActivity.this, o.getString("code").trim())) {
						final JSONObject ob = new JSONObject(o
								.getString("data"));
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								pd.dismiss();
								showDialogMsg("发布寻车信息成功,请支付保证金",
										new DialogInterface.OnDismissListener() {

											@Override
											public void onDismiss(
													DialogInterface dialog) {
												// The deposit screen is opened only after the
												// success dialog is dismissed. It receives fromWhere
												// 2 and the new id as FID, and a failure to read the
												// id is only logged.
												Intent i = new Intent();
												i.setClass(PublishBuyCarActivity.this,
														PrePayActivity.class);
												i.putExtra("fromWhere", 2);
												try {
													i.putExtra("FID",
															ob.getString("id"));
												} catch (JSONException e) {
													MyLog.e("PublishBuyCarActivity.class",
															e.getMessage());
												}
												startActivityForResult(i, 888);
											}
										});
							}
						});
					} else {
						toast("发布寻车信息失败");
					}
				} catch (Exception e) {
					MyLog.e("PublishBuyCarActivity.class", e.getMessage());
					toast("发布寻车信息失败");

				}
			}
		}.start();
	}

	/**
	 * Posts to the UI thread so that the background thread in doPublish can use it. It also closes
	 * the progress dialog, so no spinner is left showing after a failure.
	 */
	protected void toast(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(PublishBuyCarActivity.this, message, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	/**
	 * Adds the given number of days, in seconds, to the current Unix time. For example, 15 days
	 * adds 15 × 86400 = 1,296,000 seconds.
	 */
	private void getData(int days) {
		Long now = System.currentTimeMillis();
		Long l = (now / 1000 + 3600 * 24 * days);
		FGetCarTime = l + "";
	}

}
