/*
 * Lists provinces from the bundled assets database and acts as the first step of a two-screen city
 * picker. Tapping a province remembers it in p and opens the city screen with its id and the
 * unlimited flag. When that screen returns code 999, its city name and id are forwarded to this
 * screen's caller along with the remembered province's name and id. The no-limit option skips the
 * city screen and returns fixed nationwide values directly.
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

public class FilterCarProvinceActivity extends BaseActivity {

	private ListView lv_province;
	private MyAdapter adapter;
	private ArrayList<Province> privinces = new ArrayList<Province>();
	/**
	 * The last tapped province; it stays null until a tap or a restore from saved state.
	 */
	private Province p;
	private boolean unlimited;
	private RelativeLayout unlimitedRL;

	@Override
	public int getLayoutId() {
		return R.layout.activity_filter_province;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("选择省份");
		
		unlimited = this.getIntent().getBooleanExtra("unlimited", false);
		lv_province = (ListView) this.findViewById(R.id.lv_province);
		unlimitedRL = (RelativeLayout) this.findViewById(R.id.unlimitedRL);
		
		if(unlimited){
			unlimitedRL.setVisibility(View.VISIBLE);
		}else{
			unlimitedRL.setVisibility(View.GONE);
		}
		
		adapter = new MyAdapter();
		lv_province.setAdapter(adapter);
		lv_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				p = privinces.get(position);
				Intent i = new Intent();
				i.setClass(FilterCarProvinceActivity.this, FilterCarCityActivity.class);
				i.putExtra("province", p.id);
				i.putExtra("unlimited", unlimited);
				FilterCarProvinceActivity.this.startActivityForResult(i, 999);
			}
		});	
		
		privinces.clear();
		// The list is loaded with parent id 1, and the returned object replaces the field that the
		// adapter reads on each call.
		privinces  = AssetsDatabaseManager.getManager().getProvinceListByParentId(1);
		if (savedInstanceState != null) {
			// -1 means no province was saved. An index outside the reloaded list is ignored, so p
			// stays null.
			int index = savedInstanceState.getInt("provinceIndex", -1);
			if (index >= 0 && index < privinces.size()) {
				p = privinces.get(index);
			}
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// indexOf gives -1 when p is null or not in the list, and the restore check treats that as
		// nothing saved.
		outState.putInt("provinceIndex", privinces.indexOf(p));
	}
	
	public void clickUnlimited(View v){
		Intent i = new Intent();
		i.putExtra("cityName","");
		// These are the fixed no-limit values: city id "-1", province id 0, an empty city name and
		// a nationwide province name.
		i.putExtra("cityId", "-1");
		i.putExtra("privinceName","全国");
		i.putExtra("privinceId", 0);
		this.setResult(999, i);
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result, including a back press from the city screen, leaves this screen open
		// for another choice.
		if(resultCode == 999){
			Intent i = new Intent();
			i.putExtra("cityName", data.getStringExtra("cityName"));
			i.putExtra("cityId", data.getStringExtra("cityId"));
			// Depends on p set by the item tap that opened the city screen. If this activity is
			// recreated in between, p is restored from the saved instance state.
			i.putExtra("privinceName", p.name);
			i.putExtra("privinceId", p.id);
			FilterCarProvinceActivity.this.setResult(999, i);
			FilterCarProvinceActivity.this.finish();
		}
	}
	

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater
				.from(FilterCarProvinceActivity.this);

		public MyAdapter() {
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder = null;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_province, null);

				holder = new ViewHolder();
				holder.name = (TextView) rowView
						.findViewById(R.id.name);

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
		
		public class ViewHolder {
			public TextView name;
		}
	}
}
