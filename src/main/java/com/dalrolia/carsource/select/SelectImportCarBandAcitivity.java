/*
 * Lists the brands for one import type, sorted by pinyinComparator, with a SideBar that jumps to
 * the first brand under a touched letter. onCreate stores importType before initViews because
 * initViews starts getBandList. Its worker thread builds the query from that field and appends the
 * parsed brands to bandList on the UI thread. A tapped brand is either returned directly, when the
 * intent sets management, or passed on to SelectCarSeriesActivity. A result coded 999 from there
 * is forwarded upward with code 100.
 */
package com.dalrolia.carsource.select;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.view.sortlistview.PinyinComparator;
import com.dalrolia.view.sortlistview.SideBar;
import com.dalrolia.view.sortlistview.SideBar.OnTouchingLetterChangedListener;
import com.dalrolia.view.sortlistview.SortAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class SelectImportCarBandAcitivity extends BaseActivity {
	@Override
	public int getLayoutId() {
		return R.layout.activity_selectcarband;
	}

	/**
	 * Name of the last tapped brand; "-1" until a row is tapped.
	 */
	private String name = "-1";
	private String importType;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private ListView sortListView;
	/**
	 * The list handed to the SortAdapter. It is cleared in initViews and afterwards only appended
	 * to, on the UI thread.
	 */
	private List<CarBand> bandList = new ArrayList<CarBand>();
	private PinyinComparator pinyinComparator;

	private RelativeLayout unlimitedRL;
	private boolean unlimited;
	private RelativeLayout importRL;
	private boolean isimport;

	private void initViews() {
		showBack();
		setTitleText("选择品牌");
		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// Scrolling is skipped when the adapter returns -1 for the touched letter.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);
		bandList.clear();

		adapter = new SortAdapter(this, bandList);
		sortListView.setAdapter(adapter);
		sortListView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				name = ((CarBand) adapter.getItem(position)).name;
				// In management mode the flow stops here: a CarType holding only the brand name is
				// returned with code 100.
				boolean management = getIntent().getBooleanExtra("management",
						false);
				if (management) {
					Intent i = new Intent();

					CarType cartype = new CarType();
					cartype.L1Content2 = name;

					i.putExtra("cartype", cartype);
					i.putExtra("band", name);
					setResult(100, i);
					finish();
				} else {

					Intent i = new Intent();
					i.setClass(SelectImportCarBandAcitivity.this,
							SelectCarSeriesActivity.class);
					// The next screen learns that this is an import flow and receives the brand
					// name, logo url and import type.
					i.putExtra("unlimited", unlimited);
					i.putExtra("band", name);
					i.putExtra("isimport", true);
					i.putExtra("importType", importType);
					i.putExtra("bandImg", bandList.get(position).url);
					startActivityForResult(i, 999);
				}
			}

		});
		getBandList();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before initViews, which starts the fetch that reads importType.
		importType = getIntent().getStringExtra("importType");
		initViews();
		unlimitedRL = (RelativeLayout) findViewById(R.id.unlimitedRL);
		importRL = (RelativeLayout) findViewById(R.id.importRL);
		unlimited = getIntent().getBooleanExtra("unlimited", false);
		// Read from the "import" extra, which SelectImportType sets to true.
		isimport = getIntent().getBooleanExtra("import", false);
		if (unlimited) {
			unlimitedRL.setVisibility(View.VISIBLE);
		} else {
			unlimitedRL.setVisibility(View.GONE);
		}
		importRL.setVisibility(View.GONE);
	}

	/**
	 * Returns an empty CarType with code 100, the same code used when a brand is chosen.
	 */
	public void clickUnlimited(View v) {
		Intent i = new Intent();
		CarType cartype = new CarType();
		i.putExtra("cartype", cartype);
		setResult(100, i);
		finish();
	}

	public void clickImport(View v) {

	}

	private void getBandList() {
		new Thread() {
			@Override
			public void run() {
				try {
					// The import type chosen on the previous screen is the filter, and carType is
					// fixed at 2.
					String url = HttpURL.URL_GET_BRANDCACHE + "&CarTypeName="
							+ importType + "&carType=2";
					HttpGet httpRequest = new HttpGet(url);
					SharedPreferences pref = getSharedPreferences("account",
							Context.MODE_PRIVATE);
					String token = pref.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity(),
							"utf-8");
					Log.d("test", "get band ret = " + ret);

					JSONObject o = new JSONObject(ret);
					String code = o.getString("code");
					if (code.equals("100")) {
						JSONArray data = o.getJSONArray("data");
						final List<CarBand> brands = new ArrayList<CarBand>();

						Log.d("test", "get band data.length() = "
								+ data.length());
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							String id = obj.getString("id");
							String L1Title = obj.getString("L1Title");
							String L1Content1 = obj.getString("L1Content1");
							String L1Content2 = obj.getString("L1Content2");

							CarBand car = new CarBand();
							// A non-numeric id throws here, and the catch below then discards the
							// whole batch.
							car.id = Integer.parseInt(id);
							car.name = L1Content2;
							car.sortLetters = L1Title;
							car.url = L1Content1;
							brands.add(car);
						}
						// The worker's local list is sorted before it is handed to the UI thread.
						Collections.sort(brands, pinyinComparator);
						// The list the adapter is showing is filled on the UI thread.
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								bandList.addAll(brands);
								adapter.notifyDataSetChanged();
							}

						});

					} else {
						MyLog.e(url, ret);
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code is accepted. A 999 result carries the chosen CarType and customCarModel
		// flag, and the received intent itself is passed on with code 100.
		if (resultCode == 999) {
			CarType cartype = (CarType) data.getSerializableExtra("cartype");
			boolean customCarModel = data.getBooleanExtra("customCarModel",
					false);
			Intent i = new Intent();
			i.putExtra("cartype", cartype);
			i.putExtra("customCarModel", customCarModel);
			setResult(100, data);
			finish();
		}
	}
}
