/*
 * Shows the car models of one series, fetched from the server, grouped under header rows, with one
 * more row for entering a custom model. onCreate reads the series, brand and import details from
 * the launching intent, sets up the list and starts getCarTypeList on a worker thread. That thread
 * parses and groups the reply, then swaps the shared types list on the UI thread. A tapped model,
 * or a model typed into CustomCarModel, is filled with the intent's brand data and returned with
 * result code 999.
 */
package com.dalrolia.carsource.select;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCarTypeActivity extends BaseActivity {
	@Override
	public int getLayoutId() {
		return R.layout.activity_selectcartype;
	}

	private ListView lv_types;
	private RelativeLayout unlimitedRL;
	/**
	 * Holds the fetched models in group order. Both the adapter and the click listener read this
	 * field, and a successful fetch replaces it whole rather than appending to it.
	 */
	private ArrayList<CarType> types = new ArrayList<CarType>();
	private MyAdapter adapter;
	private String importType;
	private String bandImg;
	private String bandName;

	/**
	 * When true, getCarTypeList sends carType=2 instead of 1.
	 */
	private boolean isimport;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("选择车型");
		unlimitedRL = (RelativeLayout) findViewById(R.id.unlimitedRL);
		// When true the unlimitedRL row is shown; its handler clickUnlimited does nothing in this
		// screen.
		boolean unlimited = getIntent().getBooleanExtra("unlimited", false);
		isimport = getIntent().getBooleanExtra("isimport", false);
		importType = getIntent().getStringExtra("importType");
		bandImg = getIntent().getStringExtra("bandImg");
		bandName = getIntent().getStringExtra("bandName");
		if (unlimited) {
			unlimitedRL.setVisibility(View.VISIBLE);
		} else {
			unlimitedRL.setVisibility(View.GONE);
		}
		// Must be set before getCarTypeList runs, since the worker thread builds its query from
		// it.
		series = getIntent().getStringExtra("series");
		lv_types = (ListView) this.findViewById(R.id.lv_types);

		adapter = new MyAdapter();
		lv_types.setAdapter(adapter);
		lv_types.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions below types.size() are fetched models, and position types.size() is
				// the extra row that getCount adds. For example, with 3 models, position 3 opens
				// CustomCarModel.
				if (position != types.size()) {
					CarType cartype = types.get(position);

					// Before it is returned, the picked model is filled with the series and brand
					// data from the launching intent.
					cartype.seriesName = series;
					cartype.FCarTypeName = importType;
					cartype.FCarLogoAddr = bandImg;
					cartype.L1Content2 = bandName;
					Intent i = new Intent();
					i.putExtra("cartype", cartype);
					// Result code 999 is the value that
					// SelectImportCarBandAcitivity.onActivityResult checks for.
					setResult(999, i);
					finish();
				} else {
					// Request code 100 is matched in onActivityResult, which builds the custom
					// CarType.
					startActivityForResult(new Intent(
							SelectCarTypeActivity.this, CustomCarModel.class),
							100);
				}
			}
		});
		types.clear();
		getCarTypeList();
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			super();
			inflater = LayoutInflater.from(SelectCarTypeActivity.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View rowView = convertView;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_types, null);
				holder = new ViewHolder();
				holder.name = (TextView) rowView.findViewById(R.id.tv_name);
				holder.head = (TextView) rowView.findViewById(R.id.head);
				holder.des = (TextView) rowView.findViewById(R.id.tv_des);
				holder.price = (TextView) rowView.findViewById(R.id.tv_price);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			CarType ct;
			// With no models, either before the fetch completes or after it fails, getCount is 1
			// and this single row is the custom-model entry.
			if (types.size() == 0) {
				holder.head.setVisibility(View.GONE);
				holder.name.setText("自定义车型");
				holder.des.setVisibility(View.INVISIBLE);
				holder.price.setVisibility(View.INVISIBLE);
			} else {
				if (position == types.size()) {
					holder.head.setVisibility(View.GONE);
					holder.name.setText("自定义车型");
					holder.des.setVisibility(View.INVISIBLE);
					holder.price.setVisibility(View.INVISIBLE);
				} else {
					ct = types.get(position);
					// getCarTypeList sets isFirst on the first model of each group, so only that
					// row shows the group header.
					if (ct.isFirst) {
						holder.head.setVisibility(View.VISIBLE);
					} else {
						holder.head.setVisibility(View.GONE);
					}
					holder.des.setVisibility(View.VISIBLE);
					holder.price.setVisibility(View.VISIBLE);
					holder.head.setText(ct.group);
					holder.name.setText(ct.name);
					holder.des.setText(ct.desc);
					holder.price.setText(ct.price);
				}
			}

			return rowView;
		}

		public class ViewHolder {
			public TextView name;
			public TextView head;
			public TextView des;
			public TextView price;
		}

		@Override
		public int getCount() {
			// The one extra row after the models holds the custom-model entry.
			return types.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return types.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}

	public void clickUnlimited(View v) {

	}

	/**
	 * Series name from the intent. It is sent as L2Content1 in the query and copied into each
	 * returned CarType.
	 */
	String series = null;

	/**
	 * Fetches the series' models on a new thread and parses each JSON entry into a CarType. It
	 * then reorders them so that models of one group sit together, with groups in order of first
	 * appearance, and publishes the result on the UI thread.
	 */
	private void getCarTypeList() {
		new Thread() {
			@Override
			public void run() {
				try {
					int type = 1;
					if (isimport) {
						type = 2;
					}
					String url = HttpURL.URL_GET_BRANDCACHE + "&L2Content1="
							+ series + "&carType=" + type;
					// HttpGet rejects a URI that contains raw spaces, so spaces in the series name
					// are encoded first.
					url = url.replaceAll(" ", "%20");
					HttpGet httpRequest = new HttpGet(url);
					SharedPreferences pref = getSharedPreferences("account",
							Context.MODE_PRIVATE);
					// An empty token is sent when none is stored in the account preferences.
					String token = pref.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity(),
							"utf-8");
					Log.d("test", "get CarType ret = " + ret);

					JSONObject o = new JSONObject(ret);
					String code = o.getString("code");
					// Only code "100" counts as success. Any other reply is logged and the list is
					// left as it was.
					if (code.equals("100")) {
						JSONArray data = o.getJSONArray("data");
						ArrayList<CarType> types2 = new ArrayList<CarType>();
						Log.d("test", "get CarType data.length() = "
								+ data.length());
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							String id = obj.getString("id");
							String L2CarColors = obj.getString("L2CarColors");
							String L2InsideColors = obj
									.getString("L2InsideColors");
							String L3Title = obj.getString("L3Title");
							String L3Content1 = obj.getString("L3Content1");
							String L3Content2 = obj.getString("L3Content2");
							String L3OfficialPrice = obj
									.getString("L3OfficialPrice");

							CarType car = new CarType();
							car.FCarInfoID = id;
							car.group = L3Title;
							car.price = L3OfficialPrice;
							car.name = L3Content2;
							car.desc = L3Content1;
							car.color = L2CarColors;
							car.insideColor = L2InsideColors;
							types2.add(car);
						}
						final ArrayList<CarType> sorted = new ArrayList<CarType>();
						// Comma-terminated list of distinct group names, e.g. "A,B,".
						String groups = "";
						// collect the group names in order of first appearance
						for (int i = 0; i < types2.size(); i++) {
							// Containment is tested on comma-delimited names, so a group whose
							// name is part of an earlier name (e.g. "A" after "AB") is still added.
							if (!("," + groups).contains("," + types2.get(i).group + ",")) {
								groups += types2.get(i).group + ",";
							}
						}
						// An empty string means there are no models. A length of one means the
						// only group name was empty, leaving just a comma. In both cases the
						// models keep server order with no headers.
						if (groups.equals("") || groups.length() == 1) {
							sorted.addAll(types2);
						} else {
							groups = groups
									.substring(0, groups.length() - 1);
							// The -1 limit keeps empty names, including a trailing one, so a model
							// whose group is empty still matches.
							String[] arr = groups.split(",", -1);
							// Worked example: groups A, B, A in server order give arr [A, B].
							// sorted then becomes A1, A2, B1, with isFirst set on A1 and B1.
							for (int j = 0; j < arr.length; j++) {
								for (int i = 0; i < types2.size(); i++) {
									if (arr[j].equals(types2.get(i).group)) {
										// the first car of a group shows the group header
										if (sorted.size() == 0
												|| (sorted.size() > 0 && !sorted
														.get(sorted.size() - 1).group
														.trim().equals(
																types2.get(i).group
																		.trim()))) {
											types2.get(i).isFirst = true;
										}
										sorted.add(types2.get(i));
									}
								}
							}
						}
						// The adapter reads types, so the sorted list replaces it on the UI thread.
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The field is reassigned rather than mutated, so the list on
								// screen is never touched from the worker thread.
								types = sorted;
								adapter.notifyDataSetChanged();
							}

						});

					} else {
						MyLog.e(url, ret);
					}
				} catch (Exception e) {
					// Network, JSON and number failures end here. The list keeps its previous
					// contents and the custom row stays available.
					MyLog.e("test", e.getMessage());
				}
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful reply to the CustomCarModel request is handled; a cancelled one leaves
		// this screen open.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			CarType cartype = new CarType();

			cartype.seriesName = series;
			// Custom models carry price "0" and take their name from the carModel extra.
			cartype.price = "0";
			cartype.FCarTypeName = importType;
			cartype.FCarLogoAddr = bandImg;
			cartype.L1Content2 = bandName;
			cartype.name = data.getStringExtra("carModel");
			Intent i = new Intent();
			i.putExtra("cartype", cartype);
			// Tells the receiver that the model name was typed in rather than picked from the
			// list.
			i.putExtra("customCarModel", true);
			setResult(999, i);
			finish();
		}
	}
}
