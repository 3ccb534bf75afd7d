/*
 * Shows a fixed list built from the comma-separated ids in the "cityIds" extra, looked up in the
 * assets database. With FCityType "2" the rows are provinces, and a tap opens
 * FilterCarCityActivity for that province and relays its result. With "3" the rows are cities
 * wrapped as Province objects, and a tap returns that city at once. Every result uses code 999
 * with cityName and cityId; relayed and unlimited results also carry privinceName and privinceId.
 */
package com.dalrolia.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.AssetsDatabaseManager;

import java.util.ArrayList;

/**
 * 汽车信息筛选
 * 
 */
public class SelectCityOrProvinceActivity extends BaseActivity {

	private ListView lv_province;
	private MyAdapter adapter;

	private ArrayList<Province> privinces = new ArrayList<Province>();
	/**
	 * Last tapped row; onActivityResult reads its name and id, so the tap must come before the
	 * city screen returns.
	 */
	private Province p;
	private boolean unlimited;// 是否全国
	private RelativeLayout unlimitedRL;
	private String FCityType;

	@Override
	public int getLayoutId() {
		return R.layout.activity_filter_province;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		String tags = getIntent().getStringExtra("cityIds");
		FCityType = getIntent().getStringExtra("FCityType");
		lv_province = (ListView) findViewById(R.id.lv_province);
		unlimitedRL = (RelativeLayout) findViewById(R.id.unlimitedRL);
		// The unlimited row is hidden, although clickUnlimited remains defined.
		unlimitedRL.setVisibility(View.GONE);

		adapter = new MyAdapter();
		lv_province.setAdapter(adapter);

		if (FCityType.equals("2")) {
			setTitleText("选择省份");
		} else if (FCityType.equals("3")) {
			setTitleText("选择城市");
		}

		lv_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				p = privinces.get(position);
				if (FCityType.equals("2")) {
					Intent i = new Intent();
					i.setClass(SelectCityOrProvinceActivity.this, FilterCarCityActivity.class);
					i.putExtra("province", p.id);
					i.putExtra("unlimited", unlimited);
					i.putExtra("isXwCity", true);
					startActivityForResult(i, 999);
				} else if (FCityType.equals("3")) {
					Intent i = new Intent();
					i.putExtra("cityName", p.name);
					i.putExtra("cityId", p.id + "");
					setResult(999, i);
					finish();
				}
			}
		});

		// For example, "11,12" gives two rows, looked up by id in the order given.
		String[] cityArr = tags.split(",");
		for (int i = 0; i < cityArr.length; i++) {
			if (FCityType.equals("2")) {
				Province p = AssetsDatabaseManager.getManager().getProvinceById(Integer.parseInt(cityArr[i]));
				privinces.add(p);
			} else if (FCityType.equals("3")) {
				City c = AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(cityArr[i]));
				// Cities are wrapped as Province so one list and adapter serve both types; only id
				// and name are copied.
				Province p = new Province();
				p.id = c.id;
				p.name = c.name;
				privinces.add(p);
			}
		}
		adapter.notifyDataSetChanged();
	}

	public void clickUnlimited(View v) {
		Intent i = new Intent();
		// The nationwide choice returns cityId "-1" and privinceId 0, with "全国" as the province
		// name.
		i.putExtra("cityName", "");
		i.putExtra("cityId", "-1");
		i.putExtra("privinceName", "全国");
		i.putExtra("privinceId", 0);
		setResult(999, i);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Adds the tapped province to the city chosen on the next screen and passes both back.
		if (resultCode == 999) {
			Intent i = new Intent();
			i.putExtra("cityName", data.getStringExtra("cityName"));
			i.putExtra("cityId", data.getStringExtra("cityId"));
			i.putExtra("privinceName", p.name);
			i.putExtra("privinceId", p.id);
			setResult(999, i);
			finish();
		}
	}

	/**
	 * list adapter
	 * 
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			inflater = LayoutInflater.from(SelectCityOrProvinceActivity.this);
		}

		public class ViewHolder {
			public TextView name;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View rowView = convertView;
			if (rowView == null) {
				// Reuses the province row layout but fills only the name.
				rowView = inflater.inflate(R.layout.item_list_province, null);
				holder = new ViewHolder();
				holder.name = (TextView) rowView.findViewById(R.id.name);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			Province p = privinces.get(position);

			holder.name.setText(p.name);

			return rowView;
		}

		@Override
		public int getCount() {
			return privinces.size();
		}

		@Override
		public Object getItem(int arg0) {
			return privinces.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}
	}
}
