/*
 * Lets the user edit an existing buy-car request and send it back to the server. onCreate takes a
 * BuyCar record and a flag from the launching Intent, and initView fills the form from that
 * record. The picker methods start other activities with request codes, and onActivityResult
 * copies their answers into fields and labels. clickEdit checks every input in a fixed order
 * before doEdit sends a JSON PUT on a background thread. Results and errors are shown with toast,
 * which posts to the UI thread.
 */
package com.dalrolia.buycar;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.carsource.select.CarType;
import com.dalrolia.carsource.select.SelectBuyCarDurationActivity;
import com.dalrolia.carsource.select.SelectCarBandAcitivity;
import com.dalrolia.carsource.select.SelectCarInsideColorActivity;
import com.dalrolia.carsource.select.SelectCarOutsideColorActivity;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class EditBuyCarActivity extends BaseActivity {

	/**
	 * Record to edit, from the "buycar" extra. doEdit reads its FID for the URL and sends several
	 * of its fields back unchanged, so an edit needs a loaded record.
	 */
	private BuyCar buyCar;
	/**
	 * Read with a default of -1; only the value 1 makes a successful edit close this screen.
	 */
	private int flag;

	private TextView tvCarType;
	private TextView outcolorTV;
	private TextView incolorTV;
	private TextView dateTV;
	private TextView durationTV;
	private EditText priceET;
	private TextView guidePriceTV;
	private TextView platecityTV;
	private TextView carcityTV;
	private TextView invocetype;
	private EditText invoiceET;
	private EditText nameET;
	private EditText cellphoneET;

	/**
	 * Stays null until the car-model picker returns, even when a record is loaded, so both color
	 * pickers refuse to open until a model is chosen.
	 */
	private CarType cartype = null;
	private String outcolor = "";
	private String incolor = "";
	private String date = "";
	/**
	 * Pick-up time in seconds, as FGetCarTime stores it. Stays 0 when no record is loaded and no
	 * date is picked.
	 */
	private long getCarTime;
	private float price = 0;
	/**
	 * Listing duration in seconds: a picker result of 4 hours becomes 4 * 3600 = 14400.
	 */
	private int duration = 0;
	/**
	 * City ids sent to the server; the labels show province and city names instead.
	 */
	private String carcity = "";
	private String platecity = "";
	private String name = "";
	private String cellphone = "";
	/**
	 * Starts as true, so the agreement check passes unless the user taps to toggle it off.
	 */
	private boolean agree = true;
	/**
	 * Today's date, taken once in initView; the date listener rejects any day before it.
	 */
	private int now_year, now_month, now_day;
	/**
	 * Where the date dialog opens; changed only by an accepted pick.
	 */
	private int select_year, select_month, select_day;
	private ImageView iv_agree;

	@Override
	public int getLayoutId() {
		return R.layout.activity_edit_buycar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		buyCar = (BuyCar) getIntent().getSerializableExtra("buycar");
		flag = getIntent().getIntExtra("flag", -1);
		initView();
	}

	private void initView() {
		setTitleText("完善寻车信息");
		iv_agree = (ImageView) findViewById(R.id.iv_agree);
		guidePriceTV = (TextView) findViewById(R.id.guidePriceTV);
		durationTV = (TextView) findViewById(R.id.durationTV);
		outcolorTV = (TextView) findViewById(R.id.outcolorTV);
		incolorTV = (TextView) findViewById(R.id.incolorTV);
		dateTV = (TextView) findViewById(R.id.dateTV);
		carcityTV = (TextView) findViewById(R.id.carcityTV);
		platecityTV = (TextView) findViewById(R.id.platecityTV);
		tvCarType = (TextView) findViewById(R.id.tv_car_type);
		priceET = (EditText) findViewById(R.id.priceET);
		nameET = (EditText) findViewById(R.id.nameET);
		invoiceET = (EditText) findViewById(R.id.invoiceET);
		cellphoneET = (EditText) findViewById(R.id.cellphoneET);
		invocetype = (TextView) findViewById(R.id.tv_invocetype);

		// Calendar.MONTH counts from zero, so the label adds one: a month value of 0 shows as
		// "1月".
		Calendar mycalendar = Calendar.getInstance(Locale.CHINA);
		Date mydate = new Date();
		mycalendar.setTime(mydate);
		now_year = mycalendar.get(Calendar.YEAR);
		now_month = mycalendar.get(Calendar.MONTH);
		now_day = mycalendar.get(Calendar.DAY_OF_MONTH);

		// 初始化时间选择默认为当前时间
		select_year = now_year;
		select_month = now_month;
		select_day = now_day;

		dateTV.setText((new StringBuilder(String.valueOf(now_year)).append("年")
				.append(now_month + 1).append("月").append(now_day).append("日"))
				.toString());
		// Without a record the form keeps today's date and empty pickers, and the car-model label
		// is never set from the record.
		if (buyCar != null) {
			// Colors are stored as "outer/inner", the same format doEdit writes, so the stored
			// value must contain a slash for arr[1] to exist.
			String[] arr = buyCar.FCarColors.split("\\/");
			outcolorTV.setText(arr[0]);
			incolorTV.setText(arr[1]);
			// FGetCarTime holds seconds, so it is multiplied by 1000 to get the milliseconds the
			// formatter takes.
			dateTV.setText(Utils.getDateTimeByMillisecond(
					Long.parseLong(buyCar.FGetCarTime) * 1000, "yyyy-MM-dd"));
			getCarTime = Long.parseLong(buyCar.FGetCarTime);
			priceET.setText(buyCar.FPrice);
			carcityTV.setText(AssetsDatabaseManager.getManager()
					.getProviceCityName(buyCar.FCity));
			platecityTV.setText(AssetsDatabaseManager.getManager()
					.getProviceCityName(buyCar.FLiceneCity));
			carcity = buyCar.FCity;
			platecity = buyCar.FLiceneCity;
			durationTV.setText(Utils.getTime(Integer
					.parseInt(buyCar.FExpireTime)));
			// FExpireTime is parsed here for the label and again for the field, so it must be an
			// integer string.
			duration = Integer.parseInt(buyCar.FExpireTime);
			invocetype.setText(buyCar.FInvoiceType);
			invoiceET.setText(buyCar.FInvoiceTitle);
		}

	}

	public void selectCarModel(View v) {

		Intent i = new Intent(this, SelectCarBandAcitivity.class);
		i.putExtra("unlimited", false);
		// Request codes: 120 model, 101 and 102 colors, 105 duration, 999 car city, 998 plate
		// city. onActivityResult tells most of them apart by the result code alone.
		startActivityForResult(i, 120);
	}

	public void selectCarOutsideColor(View v) {
		if (cartype == null) {
			toast("请先选择车型");
		} else {
			Intent i = new Intent();
			i.setClass(this, SelectCarOutsideColorActivity.class);
			i.putExtra("cartype", cartype);
			startActivityForResult(i, 101);
		}
	}

	public void selectCarInsideColor(View v) {
		if (cartype == null) {
			toast("请先选择车型");
		} else {
			Intent i = new Intent();
			i.setClass(this, SelectCarInsideColorActivity.class);
			i.putExtra("cartype", cartype);
			startActivityForResult(i, 102);
		}
	}

	/**
	 * The dialog opens on the last accepted date, or on today before any date is accepted.
	 */
	public void selectGetCarTime(View v) {
		DatePickerDialog dpd = new DatePickerDialog(this, mDatelistener,
				select_year, select_month, select_day);
		dpd.show();
	}

	public void selectBuyCarDuration(View v) {
		Intent i = new Intent();
		i.setClass(this, SelectBuyCarDurationActivity.class);
		startActivityForResult(i, 105);
	}

	public void selectCarCity(View v) {
		Intent i = new Intent();
		i.setClass(this, FilterCarProvinceActivity.class);
		startActivityForResult(i, 999);
	}

	/**
	 * Uses the same province picker as selectCarCity; only request code 998 tells the plate city
	 * apart.
	 */
	public void selectPlateCity(View v) {
		Intent i = new Intent();
		i.setClass(this, FilterCarProvinceActivity.class);
		startActivityForResult(i, 998);
	}

	/**
	 * 点击切换是否同意协议
	 */
	public void clickAgree(View v) {
		// Each tap flips the flag and swaps the icon to match, so the icon always shows the
		// current state.
		agree = !agree;
		if (agree) {
			iv_agree.setBackgroundResource(R.drawable.agree);
		} else {
			iv_agree.setBackgroundResource(R.drawable.disagree);
		}
	}

	/**
	 * Checks run top to bottom and stop at the first failure with its toast. Only when every check
	 * passes does doEdit run.
	 */
	public void clickEdit(View v) {
		cartypeStr = tvCarType.getText().toString().trim();
		if (cartypeStr == null || cartypeStr.equals("")) {
			toast("请先选择车型");
			return;
		}
		outcolor = outcolorTV.getText().toString().trim();
		if (outcolor == null || outcolor.equals("")) {
			toast("请先选择外部颜色");
			return;
		}
		incolor = incolorTV.getText().toString().trim();
		if (incolor == null || incolor.equals("")) {
			toast("请先选择内饰颜色");
			return;
		}
		// Never empty in practice, because initView always writes a date into this label.
		date = dateTV.getText().toString();
		if (date == null || date.equals("")) {
			toast("请选择提车时间");
			return;
		}
		// Text that does not parse counts as 0, so both blank and non-numeric input get the "enter
		// a price" toast.
		try {
			price = Float.parseFloat(priceET.getText().toString());
		} catch (NumberFormatException e) {
			price = 0;
		}
		if (price == 0) {
			toast("请输入理想价格");
			return;
		}

		// Nonzero once a record is loaded or the duration picker has returned.
		if (duration == 0) {
			toast("请选择车源发布时长");
			return;
		}
		carcityStr = carcityTV.getText().toString();
		if (carcityStr == null || carcityStr.equals("")) {
			toast("请选择所在城市");
			return;
		}

		platecityStr = platecityTV.getText().toString();
		if (platecityStr == null || platecityStr.equals("")) {
			toast("请选择上牌城市");
			return;
		}

		invoce = invocetype.getText().toString().trim();
		if (invoce == null || invoce.equals("")) {
			toast("请选择发票类型");
			return;
		}

		invocetitle = invoiceET.getText().toString().trim();
		if (invocetitle == null || invocetitle.equals("")) {
			toast("请输入发票抬头");
			return;
		}

		// Name and phone are not trimmed, so a name of spaces passes this check.
		name = nameET.getText().toString();
		if (name.equals("")) {
			toast("请输入联系人姓名");
			return;
		}
		cellphone = cellphoneET.getText().toString();

		// Only the length is checked: any 11-character text passes, and an empty field gets the
		// "wrong number" toast.
		if (cellphone.length() != 11) {
			toast("您输入的手机号码有误");
			return;
		} else if (cellphone.equals("")) {
			toast("请输入手机号码");
			return;
		} else {
			if (!agree) {
				toast("拒绝易达汽车协议,无法发布车源");
				return;
			}
			doEdit();
		}
	}

	/**
	 * Network I/O is not allowed on Android's main thread, so the PUT runs on a new Thread. The
	 * thread reads the form fields that clickEdit has just set.
	 */
	private void doEdit() {
		new Thread() {
			public void run() {
				try {
					SharedPreferences sp = getSharedPreferences("account",
							MODE_PRIVATE);
					String userID = sp.getString("userID", "");
					// The record id is appended to the base edit URL.
					String url = HttpURL.URL_BUYCAR_EDIT + buyCar.FID;
					Log.d("test", "update buycar info url= " + url);
					HttpPut httpRequest = new HttpPut(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account",
							Context.MODE_PRIVATE).getString("token", "");
					// The saved login token is sent in a header named "Bearer".
					httpRequest.addHeader("Bearer", token);
					// 创建JSONObject对象
					JSONObject obj = new JSONObject();
					obj.put("FCreatorID", userID);
					obj.put("FCarInfoID", buyCar.FCarInfoID);
					obj.put("FCarColors", outcolor + "/" + incolor);
					obj.put("FStandard", buyCar.FStandard);
					// In seconds, as the record stores it: the loaded value or the picked day.
					obj.put("FGetCarTime", "" + getCarTime);
					obj.put("FCarStatus", buyCar.FCarStatus);
					// The float becomes text: 20 becomes "20.0" and 12.5 stays "12.5".
					obj.put("FPrice", "" + price);
					// The city ids come from the loaded record or from the pickers in this
					// session.
					obj.put("FCity", carcity);
					obj.put("FLiceneCity", platecity);
					obj.put("FInvoiceType", invoce);
					obj.put("FInvoiceTitle", invocetitle);
					obj.put("FContact", name);
					obj.put("FContactTel", cellphone);
					obj.put("FExpireTime", "" + duration);
					obj.put("FExtra", buyCar.FExtra);
					// 将JSONObject对象转成Stirng，并以UTF-8编码
					httpRequest.setEntity(new StringEntity(obj.toString(),
							"UTF-8"));
					Log.d("test", "update buycar info = " + obj.toString());
					// The body must be a JSON object with a "code" string, and
					// HttpRequestUtils.isSuccessCode decides whether that code means success.
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "update buycar info ret = " + ret);
					JSONObject o = new JSONObject(ret);
					if (HttpRequestUtils.isSuccessCode(EditBuyCarActivity.this,
							o.getString("code").trim())) {
						toast("编辑寻车信息成功");
						// With any other flag the screen stays open after the success toast.
						if (flag == 1) {
							finish();
						}
					} else {
						toast("发布寻车信息失败");
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Accepts today or a later day. It compares year, then month, then day, so a day in an earlier
	 * month of the same year is rejected. A rejected pick leaves the previous date, label and
	 * getCarTime unchanged.
	 */
	private DatePickerDialog.OnDateSetListener mDatelistener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int month,
				int dayOfMonth) {
			if (year < now_year) {
				toast("您选择的日期不正确");
				return;
			} else if (year == now_year && month < now_month) {
				toast("您选择的日期不正确");
				return;
			} else if (year == now_year && month == now_month
					&& dayOfMonth < now_day) {
				toast("您选择的日期不正确");
				return;
			} else {
				select_year = year;
				select_month = month;
				select_day = dayOfMonth;
				Calendar picked = Calendar.getInstance(Locale.CHINA);
				// set(year, month, day) keeps the current time of day, so the stored time is the
				// chosen day at the moment of picking.
				picked.set(year, month, dayOfMonth);
				// Milliseconds are divided by 1000 to match the seconds that FGetCarTime holds.
				getCarTime = picked.getTimeInMillis() / 1000;
				dateTV.setText((new StringBuilder(String.valueOf(year))
						.append("年").append(month + 1).append("月")
						.append(dayOfMonth).append("日")).toString());
			}

		}
	};
	/**
	 * Working copies of the form text; clickEdit sets them and doEdit sends them.
	 */
	private String cartypeStr;
	private String carcityStr;
	private String platecityStr;
	private String invoce;
	private String invocetitle;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled picker returns RESULT_CANCELED (0), which matches no branch, so data is
		// never read then.
		if (resultCode == 100) {
			cartype = (CarType) data.getSerializableExtra("cartype");
			if (cartype != null) {
				tvCarType.setText(cartype.seriesName + cartype.name);
				// This writes into the BuyCar object passed in by the caller, which the PUT
				// body later reads from.
				if (buyCar != null) {
					buyCar.FCarInfoID = cartype.FCarInfoID;
				}
			}
		} else if (resultCode == 101) {
			outcolor = data.getStringExtra("outcolor");
			outcolorTV.setText(outcolor);
		} else if (resultCode == 102) {
			incolor = data.getStringExtra("incolor");
			incolorTV.setText(incolor);
		} else if (resultCode == 105) {
			// The picker returns hours, with 4 as the default; the field stores seconds and the
			// label shows hours.
			duration = data.getIntExtra("duration", 4) * 3600;
			durationTV.setText(new StringBuilder().append(
					data.getIntExtra("duration", 4)).append("小时").toString());
		} else if (requestCode == 999 && resultCode == 999) {
			String cityName = data.getStringExtra("cityName");
			carcity = data.getStringExtra("cityId");
			String privinceName = data.getStringExtra("privinceName");
			data.getIntExtra("privinceId", 0);
			carcityTV.setText(privinceName + cityName);
		} else if (requestCode == 998 && resultCode == 999) {
			String cityName = data.getStringExtra("cityName");
			platecity = data.getStringExtra("cityId");
			String privinceName = data.getStringExtra("privinceName");
			data.getIntExtra("privinceId", 0);
			platecityTV.setText(privinceName + cityName);
		}
	}

	/**
	 * Wraps Toast in runOnUiThread so the worker thread in doEdit can call it. The parameter is
	 * the message text itself.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(EditBuyCarActivity.this, id, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

}
