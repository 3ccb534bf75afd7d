/*
 * Collects filter criteria (city, vehicle status and brand) by launching picker screens and
 * reading back their results, then hands the collected values to its own caller. Each click method
 * starts a picker for a result. onActivityResult dispatches on the returned result code rather
 * than the request code, and updates both a field and its label. clickOK returns every field under
 * fixed extra keys with result code 999, so any field that was never picked keeps its initial
 * value.
 */
package com.dalrolia.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.carsource.select.CarType;
import com.dalrolia.carsource.select.SelectCarBandAcitivity;

public class FilterActivity extends BaseActivity {

	private TextView tv_city, tv_status, tv_band;
	/**
	 * These are the values clickOK returns when the matching picker was never used: "-1" for the
	 * strings and 1 for status.
	 */
	private String cityId = "-1";
	private int status = 1;
	private String L1Content2 = "-1";
	private String L2Content1 = "-1";
	private String FCarInfoID = "-1";

	@Override
	public int getLayoutId() {
		return R.layout.activity_filter;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("筛选条件");
		
		tv_city = (TextView) this.findViewById(R.id.tv_city);
		tv_status = (TextView) this.findViewById(R.id.tv_status);
		tv_band = (TextView) this.findViewById(R.id.tv_band);
	}

	public void clickOK(View v){
		Intent i = new Intent();
		i.putExtra("city", cityId);
		i.putExtra("FCarInfoID", FCarInfoID);
		i.putExtra("L1Content2", L1Content2);
		i.putExtra("L2Content1", L2Content1);
		i.putExtra("status", status);
		this.setResult(999, i);		
		FilterActivity.this.finish();
	}
	
	public void clickStatus(View v){
		Intent i = new Intent();
		i.setClass(FilterActivity.this, FilterCarStatusActivity.class);
		i.putExtra("unlimited", true);
		FilterActivity.this.startActivityForResult(i, 103);
	}
	
	public void clickBand(View v){
		
		Intent i = new Intent();
		i.putExtra("unlimited", true);
		i.putExtra("management", true);
		i.setClass(FilterActivity.this, SelectCarBandAcitivity.class);
		FilterActivity.this.startActivityForResult(i, 100);
	}
	
	public void clickCity(View v){
		Intent i = new Intent();
		i.setClass(FilterActivity.this, FilterCarProvinceActivity.class);
		i.putExtra("unlimited", true);
		FilterActivity.this.startActivityForResult(i, 999);
	}
	
	/**
	 * A back press gives the canceled result code, which matches no branch, so data is read only
	 * when a picker set a result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 999 comes from the province screen, either directly or forwarded from the city
		// screen. The label joins the province and city names; the city name is empty when the
		// province screen's no-limit option was used.
		if(resultCode == 999){
			String cityName =  data.getStringExtra("cityName");
			cityId =  data.getStringExtra("cityId");
			String privinceName =  data.getStringExtra("privinceName");
			int privinceId =  data.getIntExtra("privinceId", 0);
			
			tv_city.setText(privinceName + cityName);
		}
		else if(resultCode ==  103){
			// Status defaults to 1 when the extra is missing. Any value other than 1, 2 or -1 is
			// stored but leaves the label unchanged.
			status = data.getIntExtra("status", 1);
			if(status == 1){
				tv_status.setText("现货");
			}else if(status == 2){
				tv_status.setText("期货");
			}else if(status == -1){
				tv_status.setText("不限");
			}
		}
		else if (resultCode == 100) {
			CarType cartype = (CarType) data
					.getSerializableExtra("cartype");

			this.FCarInfoID = cartype.FCarInfoID;
			this.L1Content2 = cartype.L1Content2;
			this.L2Content1 = cartype.L2Content1;			
			
			// Empty, "-1" and "0" all collapse to "-1", so the caller sees a single no-limit
			// value.
			if(L1Content2.equals("") || L1Content2.equals("-1") || L1Content2.equals("0")){
				L1Content2 = "-1";
				tv_band.setText("不限");
			}else{
				tv_band.setText(L1Content2);
			}
			
		}else if(resultCode == 101){
			
			this.L1Content2 = "-2";
			tv_band.setText("平行进口车");
		}
	}
}
