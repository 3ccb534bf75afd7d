/*
 * Tracks two picked cities and shows the freight fee between them. Picker request 998 fills the
 * start and request 999 fills the destination, each storing a cityId and a label. Every answer
 * clears the shown fee. Once both ids are set, a background thread requests the fee for the pair
 * and posts the amount back to the UI thread.
 */
package com.dalrolia.carsource;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ToastUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 物流: the home tab's logistics entry. The user picks a start city and a destination city with
 * the province/city picker, and the logistics fee between them is looked up, as the car-source
 * detail screen does for one car.
 */
public class LogisticsActivity extends BaseActivity{
	private TextView fromAddress,toAddress,logisticsMoney;
	/**
	 * The cityIds returned by the picker. Each stays null until its side is picked, and a later
	 * pick of the same side replaces it.
	 */
	private String startCity,endCity;

	@Override
	public int getLayoutId() {
		return R.layout.activity_logistics;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("物流");
		fromAddress = (TextView) findViewById(R.id.fromAddress);
		toAddress = (TextView) findViewById(R.id.toAddress);
		logisticsMoney = (TextView) findViewById(R.id.logisticsMoney);
	}

	public void clickFromCity(View v){
		// The request code alone tells the two fields apart, because both pickers answer with the
		// same result code 999.
		startActivityForResult(new Intent(this, FilterCarProvinceActivity.class), 998);
	}

	public void clickToCity(View v){
		startActivityForResult(new Intent(this, FilterCarProvinceActivity.class), 999);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The picker answers 999 with one city's cityId, cityName and privinceName.
		if(resultCode==999){
			// The label is the province name directly followed by the city name, with no separator
			// between them.
			String cityName = data.getStringExtra("privinceName")+data.getStringExtra("cityName");
			if(requestCode==998){
				startCity = data.getStringExtra("cityId");
				fromAddress.setText(cityName);
			}else if(requestCode==999){
				endCity = data.getStringExtra("cityId");
				toAddress.setText(cityName);
			}
			// Clears the previous fee so it is never shown for a changed pair, whether the new
			// lookup is still running or never succeeds.
			logisticsMoney.setText("");
			if(startCity!=null && endCity!=null){
				calculateLogisticsMoney(startCity, endCity);
			}
		}
	}

	private void calculateLogisticsMoney(final String startCity1,final String endCity1){
		new Thread(){
			public void run(){
				try{
					// The ids are appended as two path segments. For example, start "12" and end
					// "34" give URL_LOGISTICS + "12/34".
					String url = HttpURL.URL_LOGISTICS+startCity1+"/"+endCity1;
					Log.d("test", "get logistics url = "+url);
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					// Reads the token from the same "account" prefs a login writes to. When no one
					// is signed in, the empty default is sent as is.
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test","get logistics  ret = "+ret);
					JSONObject o = new JSONObject(ret);
					// Only code 100 counts as success. Any other code, a missing field, bad JSON
					// or a network error ends in the same failure toast.
					if(o.getInt("code") ==100){
						final String money = o.getJSONObject("data").getString("money");
						// The TextView may only be changed on the main thread, so the amount is
						// posted there.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								logisticsMoney.setText(money+"元");
							}
						});
					}else{
						ToastUtils.show(LogisticsActivity.this, "计算物流失败");
					}
				}catch (Exception e) {
					MyLog.e("LogisticsActivity.class", e.getMessage());
					ToastUtils.show(LogisticsActivity.this, "计算物流失败");
				}
			};
		}.start();
	}
}
