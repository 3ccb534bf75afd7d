/*
 * Lets the user pick several cities of one province, whose id comes from the "province" extra, and
 * returns the chosen city ids. Each city row holds an isSelect flag and a matching removable tag
 * in mTags; row clicks, tag clicks and the "unlimited" toggle all update both together. Cities
 * come from a per-province cache if present, otherwise from an HTTP fetch on a worker thread that
 * caches the response for a day. Ids preselected through the comma-separated "carcityId" extra are
 * checked and tagged while loading. The confirm button joins the selected ids and finishes with
 * result code 999.
 */
package com.dalrolia.filter;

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

public class SelectCarCityActivity extends BaseActivity {

	private MyAdapter adapter;

	private ListView producttypeLV;

	private ArrayList<City> listCity = new ArrayList<City>();

	private String pId;

	private ACache aCache;

	private String carcityId;

	/**
	 * Ids split from the "carcityId" extra; stays null when the extra is null or empty, so nothing
	 * is preselected.
	 */
	private String[] carcityArr;
	private ImageView iv_select_all;

	/**
	 * Toggled only by clickUnlimited; row and tag clicks change the flags without touching it.
	 */
	private boolean isAllSelect;

	private RelativeLayout unlimitedRL;

	private TagListView mTagListView;
	// 已选中城市标志
	private final List<Tag> mTags = new ArrayList<Tag>();

	/**
	 * Last city row clicked; onActivityResult reads its name and id.
	 */
	private City selectedCity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		showBack();
		setTitleText("销往市");
		setRight();
		pId = getIntent().getStringExtra("province");

		carcityId = getIntent().getStringExtra("carcityId");

		producttypeLV = (ListView) findViewById(R.id.lv_province);
		unlimitedRL = (RelativeLayout) findViewById(R.id.unlimitedRL);
		iv_select_all = (ImageView) findViewById(R.id.iv_select_all);

		mTagListView = (TagListView) findViewById(R.id.tagview);
		// The same mTags list is handed over again after each change, so the tag view redraws from
		// it.
		mTagListView.setTags(mTags);

		mTagListView.setOnTagClickListener(new TagListView.OnTagClickListener() {
			// 移除标签
			@Override
			public void onTagClick(Tag tag) {
				// Clears the flag of the city with the tag's id so its row and the tags stay in
				// step; the all-selected icon is hidden because at least one city is now
				// unselected.
				mTags.remove(tag);
				mTagListView.setTags(mTags);
				//改实体中选中状态
				for (int i = 0; i < listCity.size(); i++) {
					if (listCity.get(i).id == tag.getId()) {
						listCity.get(i).isSelect = false;
						break;
					}
				}
				iv_select_all.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
			}
		});

		
		adapter = new MyAdapter();
		producttypeLV.setAdapter(adapter);

		producttypeLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Flips the clicked row's flag and adds or removes its tag to match, then shows
				// the all-selected icon only if every city is now selected.
				selectedCity =	listCity.get(position);
				selectedCity.isSelect = !selectedCity.isSelect;
			  if(selectedCity.isSelect){
				 addTag(selectedCity);
			  }else{
				  removeTag(selectedCity);
			  }
				
				adapter.notifyDataSetChanged();

				if (isSelectAll()) {
					iv_select_all.setVisibility(View.VISIBLE);
				} else {
					iv_select_all.setVisibility(View.GONE);
				}
			}
		});

		// For example "12,15" becomes ["12","15"]; each part is parsed as an int while the list
		// loads.
		if (null != carcityId && !"".equals(carcityId)) {
			carcityArr = carcityId.split(",");
		}

		aCache = ACache.get(getApplicationContext());
		// The key carries the province id, so each province has its own entry, written by
		// getCityList.
		JSONObject dataJSON = aCache.getAsJSONObject("cityListByPId" + pId);
		if (null != dataJSON) {
			try {
				JSONArray dataArr = dataJSON.getJSONArray("data");
				Log.d("test", "get cache province data.length() = "
						+ dataArr.length());
				for (int i = 0; i < dataArr.length(); i++) {
					City pr = new City();
					JSONObject obj = (JSONObject) dataArr.getJSONObject(i);

					pr.id = Integer.parseInt(obj.getString("FID"));
					pr.name = obj.getString("FName");
					// A city is flagged once even if its id appears twice in carcityArr, but it
					// gets one tag per occurrence.
					if (null != carcityArr && carcityArr.length > 0) {

						for (int j = 0; j < carcityArr.length; j++) {
							int carId = Integer.parseInt(carcityArr[j]);
							if (carId == pr.id) {
								pr.isSelect = true;
								//选中状态的才加标签
								addTag(pr);
							}
						}
					}

					listCity.add(pr);
				}
				adapter.notifyDataSetChanged();
			}  catch (NumberFormatException e) {
				MyLog.e("test", e.getMessage());
				getCityList();
			}catch (JSONException e) {
				MyLog.e("test", e.getMessage());
				getCityList();
			}
		} else {
			getCityList();
		}

	}

	/**
	 * 添加标签
	 * 
	 * @param p
	 */
	public void addTag(City p) {

		// No duplicate check here; callers add a tag only when a city becomes selected.
		Tag tag = new Tag();
		tag.setId(p.id);
		tag.setChecked(true);
		tag.setTitle(p.name);
		mTags.add(tag);
		mTagListView.setTags(mTags);
	}

	/**
	 * 移除标签
	 * 
	 * @param p
	 */
	public void removeTag(City p) {
		// Removes only the first tag whose id matches the city, then redraws the tags.
		for (int i = 0; i < mTags.size(); i++) {
			Tag tagRemove = mTags.get(i);
			if (tagRemove.getId() == p.id) {
				mTags.remove(tagRemove);
				mTagListView.setTags(mTags);
				break;
			}
		}

	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_select_province;
	}

	/**
	 * 获取城市
	 */
	private void getCityList() {
		// The request runs off the UI thread; listCity and mTags are changed only in the Runnable
		// posted back through ThreadUtils.
		new Thread() {
			public void run() {

				try {
					HttpGet httpRequest = new HttpGet(
							HttpURL.URL_GET_CITY + pId);

					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account",
							MODE_PRIVATE).getString("token", "");
					// The token comes from the "account" preferences, empty if absent, and is sent
					// in a header named "Bearer".
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());

					Log.d("test", "get band ret = " + ret);

					JSONObject dataJSON = new JSONObject(ret);

					// Only a success code caches the response for 86400 seconds (one day) and
					// fills the list; otherwise nothing changes on screen, and any exception is
					// only logged.
					if (HttpRequestUtils.isSuccessCode(SelectCarCityActivity.this,
							dataJSON.getString("code").trim())) {
						// 缓存一天
						aCache.put("cityListByPId" + pId, dataJSON,
								86400);
						JSONArray dataArr = dataJSON.getJSONArray("data");
						Log.d("test",
								"get province data.length() = "
										+ dataArr.length());
						// Parsed into a local list first, so the UI thread adds all cities and
						// their tags in one pass.
						final ArrayList<City> newCities = new ArrayList<City>();
						for (int i = 0; i < dataArr.length(); i++) {
							City pr = new City();
							JSONObject obj = (JSONObject) dataArr
									.getJSONObject(i);

							pr.id = Integer.parseInt(obj.getString("FID"));
							pr.name = obj.getString("FName");
							if (null != carcityArr && carcityArr.length > 0) {

								for (int j = 0; j < carcityArr.length; j++) {
									int carId = Integer.parseInt(carcityArr[j]);
									if (carId == pr.id) {
										pr.isSelect = true;
									}
								}
							}

							newCities.add(pr);
						}

						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								for (City pr : newCities) {
									//选中状态的才加标签
									if (pr.isSelect) {
										addTag(pr);
									}
									listCity.add(pr);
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
	 * 设置右边的按钮和点击事件
	 */
	public void setRight() {
		setRightText("确定", new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				TextView tv = (TextView) view;
				String value = tv.getText().toString().trim();

				if (value.equals("确定")) {
					String cityId = "";
					for (int i = 0; i < listCity.size(); i++) {						
						if (listCity.get(i).isSelect) {
							cityId += listCity.get(i).id + ",";
						}
					}

					// With no city selected the user gets a toast and the screen stays open.
					if (cityId.equals("")) {
						ToastUtils.show(SelectCarCityActivity.this, "请选择销往城市 ");
						return;
					}
					// Only the first tag's title is returned as the city name, not all selected
					// names.
					String cityName = mTags.get(0).getTitle();
					Intent i = new Intent();
					i.putExtra("cityName", cityName);
					i.putExtra("cityId", cityId.substring(0, cityId.length() - 1));
					i.putExtra("type", "3");
					// Code 999 is the same value onActivityResult checks for.
					setResult(999, i);
					finish();
				}
			}
		});
	}

	/**
	 * 不限：全选或全不选
	 * 
	 * @param v
	 */
	public void clickUnlimited(View v) {
		// Each call flips between select-all and select-none; tags are cleared first so each city
		// ends up with exactly one tag.
		isAllSelect = !isAllSelect;

		if (isAllSelect) {
			mTags.clear();
			iv_select_all.setVisibility(View.VISIBLE);
			for (int i = 0; i < listCity.size(); i++) {
				listCity.get(i).isSelect = true;
				addTag(listCity.get(i));
			}
		} else {
			mTags.clear();
			mTagListView.setTags(mTags);
			iv_select_all.setVisibility(View.GONE);
			for (int i = 0; i < listCity.size(); i++) {
				listCity.get(i).isSelect = false;
			}
		}

		adapter.notifyDataSetChanged();

	}

	/** 是否全部选中 */
	public boolean isSelectAll() {
		// Returns true for an empty list because the loop never runs; otherwise false at the first
		// unselected city.
		boolean isSelectAll = true;
		for (int i = 0; i < listCity.size(); i++) {
			if (listCity.get(i).isSelect)
				isSelectAll = true;
			else {
				isSelectAll = false;
				break;
			}
		}
		return isSelectAll;
	}

	/** 选中的城市数 */
	public int getSelectCount() {
		// Counts the flags in listCity rather than the tags.
		int count = 0;
		for (int i = 0; i < listCity.size(); i++) {
			if (listCity.get(i).isSelect) {
				count++;
			}
		}
		return count;
	}

	/** 城市列表 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;

		public MyAdapter() {
			inflater = LayoutInflater.from(SelectCarCityActivity.this);
		}

		@Override
		public int getCount() {
			return listCity.size();
		}

		@Override
		public Object getItem(int position) {
			return listCity.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position serves as the id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;

			// A new row is inflated only when no recycled view is given; recycled rows reuse the
			// ViewHolder stored in their tag.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_province, null);
				holder = new ViewHolder();

				holder.name = (TextView) rowView.findViewById(R.id.name);

				holder.iv_select = (ImageView) rowView
						.findViewById(R.id.iv_select);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			City p = listCity.get(position);
			holder.name.setText(p.name);
			if (p.isSelect) {
				holder.iv_select.setVisibility(View.VISIBLE);
			} else {
				holder.iv_select.setVisibility(View.GONE);
			}

			return rowView;
		}

		public class ViewHolder {
			public TextView name;

			public ImageView iv_select;
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// On a 999 result the city extras are passed on unchanged and the last clicked row is
		// added under the "privinceName" and "privinceId" keys, then this screen finishes with 999
		// too.
		if(resultCode == 999){
			Intent i = new Intent();
			i.putExtra("cityName", data.getStringExtra("cityName"));
			i.putExtra("cityId", data.getStringExtra("cityId"));
			i.putExtra("privinceName", selectedCity.name);
			i.putExtra("privinceId", selectedCity.id);		
			setResult(999, i);
			finish();
		}
	}
}
