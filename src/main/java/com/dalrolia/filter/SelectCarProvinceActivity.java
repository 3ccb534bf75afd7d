/*
 * Lets the user pick one or more provinces from a list loaded from a cache or a network request,
 * and shows each picked province as a tag. Selection is held twice: in each Province's isSelect
 * flag and in the parallel mTags list. List taps, tag taps and clickUnlimited update both, then
 * reset the right button. Exactly one selection shows "下一步", which opens SelectCarCityActivity for
 * that province; any other count shows "确定", which returns the comma-joined ids with result code
 * 999. Intent extras preselect rows: cityType "3" preselects the province of the first id in
 * carcityId, and cityType "2" preselects every province id listed in carcityId.
 */
package com.dalrolia.filter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.ACache;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.view.Tag;
import com.dalrolia.view.TagListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择汽车购买地区
 * 
 */
public class SelectCarProvinceActivity extends BaseActivity {

	private ListView lv_province;
	private MyAdapter adapter;

	/**
	 * Backs the list in row order; the isSelect flags here are what getSelectCount, isSelectAll
	 * and the button handler read.
	 */
	private ArrayList<Province> privinces = new ArrayList<Province>();
	/**
	 * Last tapped province, reused by the item click handler.
	 */
	private Province p;
	private City city;
	private RelativeLayout unlimitedRL;
	/**
	 * Flipped only by clickUnlimited; list and tag taps leave it unchanged, so the next unlimited
	 * click flips from its previous value.
	 */
	private boolean isAllSelect;
	private ImageView iv_select_all;

	private ACache aCache;

	private String carcityId;

	/**
	 * Province ids split from carcityId, set only when cityType is "2".
	 */
	private String[] proArr;

	private TagListView mTagListView;
	/**
	 * One tag per selected province, in the order selected, with the province id as the tag id;
	 * the confirm handler takes the first tag's title as cityName.
	 */
	private final List<Tag> mTags = new ArrayList<Tag>();

	private String cityType;

	@Override
	public int getLayoutId() {
		return R.layout.activity_select_province;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("销往省");
		aCache = ACache.get(getApplicationContext());
		this.carcityId = getIntent().getStringExtra("carcityId");
		cityType = getIntent().getStringExtra("cityType");
		setRight();
		// Only the first id is used. For example, carcityId "120,121" looks up city 120, and its
		// pid later preselects the matching province.
		if (cityType.equals("3") && carcityId != null && !carcityId.equals("")) {
			String[] arr = carcityId.split(",");
			city = AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(arr[0]));
		}
		lv_province = (ListView) findViewById(R.id.lv_province);
		unlimitedRL = (RelativeLayout) findViewById(R.id.unlimitedRL);
		iv_select_all = (ImageView) findViewById(R.id.iv_select_all);
		mTagListView = (TagListView) findViewById(R.id.tagview);
		mTagListView.setTags(mTags);

		mTagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
			@Override
			public void onTagClick(Tag tag) {
				// A tag tap deselects: the tag is removed and the first province with the same id
				// is cleared.
				mTags.remove(tag);
				mTagListView.setTags(mTags);
				for (int i = 0; i < privinces.size(); i++) {
					if (privinces.get(i).id == (tag.getId())) {
						privinces.get(i).isSelect = false;
						break;
					}
				}
				// The button label follows the count: one selection leads on to city picking, and
				// zero or several confirm directly.
				if (getSelectCount() == 1) {
					setRightText("下一步");
				} else {
					setRightText("确定");
				}
				adapter.notifyDataSetChanged();
			}
		});
		adapter = new MyAdapter();
		lv_province.setAdapter(adapter);
		lv_province.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				p = privinces.get(position);
				// Toggles the row and keeps mTags in step, adding or removing its tag.
				p.isSelect = !p.isSelect;
				if (p.isSelect) {
					addTag(p);
				} else {
					removeTag(p);
				}
				adapter.notifyDataSetChanged();

				// The "select all" mark shows only when every row is selected; isSelectAll also
				// returns true for an empty list.
				if (isSelectAll()) {
					iv_select_all.setVisibility(View.VISIBLE);
				} else {
					iv_select_all.setVisibility(View.GONE);
				}
				if (getSelectCount() == 1) {
					setRightText("下一步");
				} else {
					setRightText("确定");
				}
			}
		});
		if (cityType != null && cityType.equals("2")) {
			// For example, "3,5" gives ["3","5"], and each entry is parsed as an int when it is
			// matched against province ids.
			proArr = carcityId.split(",");
		}

		// getProvinceList stores this cache for 24 hours; when it is missing or fails to parse,
		// the list is fetched from the network instead.
		JSONObject o = aCache.getAsJSONObject("provinceList");
		if (o != null) {
			try {
				JSONArray data = o.getJSONArray("data");
				Log.d("test", "get cache provinceList data.length() = " + data.length());
				for (int i = 0; i < data.length(); i++) {
					Province pr = new Province();
					JSONObject obj = data.getJSONObject(i);
					pr.id = Integer.parseInt(obj.getString("FID"));
					pr.name = obj.getString("FName");
					// The single city's province takes precedence; the proArr ids are checked only
					// when no city matches.
					if (city != null && city.pid == pr.id) {
						pr.isSelect = true;
						addTag(pr);
					} else if (proArr != null && proArr.length > 0) {
						for (int j = 0; j < proArr.length; j++) {
							if (Integer.parseInt(proArr[j]) == pr.id) {
								pr.isSelect = true;
								addTag(pr);
							}
						}
					}
					privinces.add(pr);
				}
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				MyLog.e("test", e.getMessage());
				// Any JSON failure in the cached data falls back to a network fetch.
				getProvinceList();
			}
		} else {
			getProvinceList();
		}
	}

	/***
	 * 添加TAG
	 * 
	 * @param p
	 */
	public void addTag(Province p) {
		// Builds a checked tag from the province and appends it, then refreshes the tag view
		// directly on the main thread or by posting to the UI thread otherwise.
		Tag tag = new Tag();
		tag.setId(p.id);
		tag.setChecked(true);
		tag.setTitle(p.name);
		mTags.add(tag);
		if (ThreadUtils.isMainThread()) {
			mTagListView.setTags(mTags);
		} else {
			ThreadUtils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					mTagListView.setTags(mTags);

				}
			});
		}

	}

	/***
	 * 移除TAG
	 * 
	 * @param p
	 */
	public void removeTag(Province p) {
		// Removes only the first tag whose id matches the province id, then refreshes the view.
		for (int i = 0; i < mTags.size(); i++) {
			Tag tag = mTags.get(i);
			if (tag.getId() == (p.id)) {
				mTags.remove(tag);
				mTagListView.setTags(mTags);
				break;
			}
		}
	}

	/***
	 * 获取省级列表
	 */
	private void getProvinceList() {
		// The network call runs off the main thread; provinces are parsed here and added to the
		// list on the UI thread afterwards.
		new Thread() {
			public void run() {
				try {
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_PROVINCE);
					DefaultHttpClient client = new DefaultHttpClient();
					// The stored token (empty if absent) is sent in a header named "Bearer".
					String token = getSharedPreferences("account", Context.MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get band ret = " + ret);
					JSONObject o = new JSONObject(ret);
					// Only a success code caches the whole response for 86400 seconds (60*60*24)
					// and parses it; otherwise nothing is added to the list.
					if (HttpRequestUtils.isSuccessCode(SelectCarProvinceActivity.this, o.getString("code").trim())) {
						aCache.put("provinceList", o, 60 * 60 * 24);
						JSONArray data = o.getJSONArray("data");
						Log.d("test", "get province data.length() = " + data.length());
						// Parsing and preselection happen on this worker thread into a local list;
						// privinces and mTags are touched only in the UI-thread runnable below.
						final ArrayList<Province> list = new ArrayList<Province>();
						for (int i = 0; i < data.length(); i++) {
							Province pr = new Province();
							JSONObject obj = data.getJSONObject(i);
							pr.id = Integer.parseInt(obj.getString("FID"));
							pr.name = obj.getString("FName");
							if (city != null && city.pid == pr.id) {
								pr.isSelect = true;
							} else if (proArr != null && proArr.length > 0) {
								for (int j = 0; j < proArr.length; j++) {
									if (Integer.parseInt(proArr[j]) == pr.id) {
										pr.isSelect = true;
									}
								}
							}
							list.add(pr);
						}

						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								for (Province pr : list) {
									if (pr.isSelect) {
										addTag(pr);
									}
									privinces.add(pr);
								}
								adapter.notifyDataSetChanged();
							}
						});
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Sets the initial label, "下一步" when a city preselection was passed in. One listener serves
	 * both labels and branches on the text shown at click time.
	 */
	public void setRight() {
		String title = "确定";
		if (cityType.equals("3") && carcityId != null && !carcityId.equals("")) {
			title = "下一步";
		}
		setRightText(title, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TextView tv = (TextView) v;
				if (tv.getText().toString().trim().equals("确定")) {
					String cityId = "";
					// Joins selected ids with trailing commas and then drops the last one: ids 3
					// and 5 give "3,5," and then "3,5".
					for (int i = 0; i < privinces.size(); i++) {
						if (privinces.get(i).isSelect) {
							cityId += privinces.get(i).id + ",";
						}
					}
					// With nothing selected, a toast is shown and the screen stays open.
					if (cityId.equals("")) {
						ToastUtils.show(SelectCarProvinceActivity.this, "请选择销往省");
						return;
					} else {
						String cityName = mTags.get(0).getTitle();
						Intent i = new Intent();
						i.putExtra("cityName", cityName);
						i.putExtra("cityId", cityId.substring(0, cityId.length() - 1));
						i.putExtra("type", "2");
						setResult(999, i);
						finish();
					}
				} else if (tv.getText().toString().trim().equals("下一步")) {
					// Joins selected ids with no separator, so a single selected province 5 gives
					// "5".
					String cityId = "";
					for (int i = 0; i < privinces.size(); i++) {
						if (privinces.get(i).isSelect) {
							cityId += privinces.get(i).id;
						}
					}
					Intent i = new Intent();
					i.setClass(SelectCarProvinceActivity.this, SelectCarCityActivity.class);
					i.putExtra("province", cityId);
					// The original city preselection is forwarded so the city screen can mark it.
					if (cityType.equals("3") && carcityId != null && !carcityId.equals("")) {
						i.putExtra("carcityId", carcityId);
					}
					// The city screen's answer arrives in onActivityResult.
					startActivityForResult(i, 999);
				}
			}
		});
	}

	/**
	 * mTags is cleared before all provinces are re-added, so tags are not duplicated; the off
	 * branch clears every flag and tag.
	 */
	public void clickUnlimited(View v) {
		isAllSelect = !isAllSelect;
		if (isAllSelect) {
			mTags.clear();
			iv_select_all.setVisibility(View.VISIBLE);
			for (int i = 0; i < privinces.size(); i++) {
				privinces.get(i).isSelect = true;
				addTag(privinces.get(i));
			}
		} else {
			mTags.clear();
			mTagListView.setTags(mTags);
			iv_select_all.setVisibility(View.GONE);
			for (int i = 0; i < privinces.size(); i++) {
				privinces.get(i).isSelect = false;
			}
		}
		if (getSelectCount() == 1) {
			setRightText("下一步");
		} else {
			setRightText("确定");
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns true for an empty list.
	 */
	public boolean isSelectAll() {
		for (int i = 0; i < privinces.size(); i++) {
			if (privinces.get(i).isSelect == false) {
				return false;
			}
		}
		return true;
	}

	public int getSelectCount() {
		int count = 0;
		for (int i = 0; i < privinces.size(); i++) {
			if (privinces.get(i).isSelect) {
				count++;
			}
		}
		return count;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Relays the city screen's result unchanged with code 999 and closes this screen too; only
		// the result code is checked, not the request code.
		if (resultCode == 999) {
			Intent i = new Intent();
			i.putExtra("cityName", data.getStringExtra("cityName"));
			i.putExtra("cityId", data.getStringExtra("cityId"));
			i.putExtra("type", data.getStringExtra("type"));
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
			inflater = LayoutInflater.from(SelectCarProvinceActivity.this);
		}

		public class ViewHolder {
			public TextView name;
			public ImageView iv_select;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View rowView = convertView;
			// Rows are inflated once and then recycled through the ViewHolder stored in the view
			// tag.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_province, null);
				holder = new ViewHolder();
				holder.name = (TextView) rowView.findViewById(R.id.name);
				holder.iv_select = (ImageView) rowView.findViewById(R.id.iv_select);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			Province p = privinces.get(position);

			holder.name.setText(p.name);
			// The checkmark mirrors isSelect, so notifyDataSetChanged must follow any flag change.
			if (p.isSelect) {
				holder.iv_select.setVisibility(View.VISIBLE);
			} else {
				holder.iv_select.setVisibility(View.GONE);
			}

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
			// Uses the row position as the item id.
			return arg0;
		}
	}
}
