/*
 * Shows the cities under one province and returns a result to the province screen with result code
 * 999: either the tapped city, or every listed city id at once. Without the isXwCity extra, cities
 * come synchronously from the bundled assets database. With it, a cached JSON response is parsed
 * first; on a cache miss or a parse failure, the list is fetched over HTTP on a background thread.
 * The fetched response is cached, and its entries are appended to the shared list on the UI
 * thread, where the adapter reads it.
 */
package com.dalrolia.filter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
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
import com.dalrolia.util.ACache;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterCarCityActivity extends BaseActivity{
	
	private ListView lv_city;
	private MyAdapter adapter;
	/**
	 * The adapter reads this field on every call, so replacing the list object in onCreate is
	 * still seen by the list view. Changes to it from a fetch are applied on the UI thread.
	 */
	private ArrayList<City> citys = new ArrayList<City>();
	private boolean unlimited;
	private RelativeLayout unlimitedRL;
	private boolean isXwCity;
	private ACache aCache;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_filter_city;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("选择城市");
		
		lv_city = (ListView) this.findViewById(R.id.lv_city);
		unlimited = this.getIntent().getBooleanExtra("unlimited", false);
		isXwCity = this.getIntent().getBooleanExtra("isXwCity", false);
		unlimitedRL = (RelativeLayout) this.findViewById(R.id.unlimitedRL);
		
		if(unlimited){
			unlimitedRL.setVisibility(View.VISIBLE);
		}else{
			unlimitedRL.setVisibility(View.GONE);
		}
		
		adapter = new MyAdapter();
		lv_city.setAdapter(adapter);
		
		// The id is 0 when the extra is missing. It is used both as the database parent id and as
		// part of the cache key.
		int provinceId = this.getIntent().getIntExtra("province", 0);
		
		lv_city.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				City c = citys.get(position);
				Intent i = new Intent();
				i.putExtra("cityName",c.name);
				// The id is sent as a string, matching the type of the comma-joined ids from
				// clickUnlimited.
				i.putExtra("cityId", ""+c.id);
				FilterCarCityActivity.this.setResult(999, i);
				FilterCarCityActivity.this.finish();
			}
		});	
		
		citys.clear();
		if(!isXwCity){
			citys  = AssetsDatabaseManager.getManager().getCityListByParentId(provinceId);
			adapter.notifyDataSetChanged();
		}else{
			
			aCache = ACache.get(getApplicationContext());
			// The key is cityListByPId plus the province id, e.g. cityListByPId5; getCityList
			// writes the same key.
			JSONObject o = aCache.getAsJSONObject("cityListByPId"+provinceId);
			if(o!=null)
			{
				try{
					JSONArray data = o.getJSONArray("data");
					Log.d("test", "get cache province data.length() = " + data.length());
			        for (int i = 0; i < data.length(); i++) {
			        	City pr = new City();
			
			            JSONObject obj = data.getJSONObject(i);
			            // FID arrives as a string and is parsed. A non-numeric value ends the loop
			            // and falls back to the network fetch.
			            pr.id = Integer.parseInt(obj.getString("FID"));
			            pr.name = obj.getString("FName");	        
			            citys.add(pr);
			        }					
					 adapter.notifyDataSetChanged();					
				}catch(NumberFormatException  e1)
		    	{
		    		MyLog.e("test", e1.getMessage());
		    		getCityList(provinceId);
		    	}
				catch(JSONException e1)
		    	{
		    		MyLog.e("test", e1.getMessage());
		    		getCityList(provinceId);
		    	}
			}
			else
			{
				getCityList(provinceId);
			}
		}
	}
	
	/**
	 * Runs entirely off the UI thread. aCache is already set when this runs, because only the
	 * isXwCity branch calls it. A non-success code, or any network or JSON exception, leaves the
	 * list as it was; exceptions are only logged.
	 */
	private void getCityList(final int provinceId){
		new Thread(){
			public void run() {	
		    	  try {		    	
		    		  String  urlStr= HttpURL.URL_GET_CITY+ provinceId ;
		    		  HttpGet httpRequest = new HttpGet(urlStr);
		    		  
		    		  DefaultHttpClient client = new DefaultHttpClient();
		    		  SharedPreferences prefs  = FilterCarCityActivity.this.getSharedPreferences("account",MODE_PRIVATE);
		    		  String token = prefs.getString("token", "");
			  	      // The token stored in the account preferences, or an empty string if there
			  	      // is none, is sent under a header named Bearer.
			  	      httpRequest.addHeader("Bearer", token);
		    		  HttpResponse response = client.execute(httpRequest);
		    		  String ret = EntityUtils.toString(response.getEntity());
		    		  Log.d("test", "get band ret = "+ret);
		    
		    		if (HttpRequestUtils.isSuccessCode(FilterCarCityActivity.this, new JSONObject(ret).getString("code").trim())) {
                        JSONObject o = new  JSONObject(ret);
						// The whole response object is cached before parsing, with a lifetime of
						// 60*60*24 = 86400 seconds (one day). A later visit to the same province
						// within that time reads it from the cache.
						aCache.put("cityListByPId"+provinceId, o,60*60*24); 
						
						JSONArray data = new JSONObject(ret).getJSONArray("data");
						final ArrayList<City> fetched = new ArrayList<City>();
			    		Log.d("test", "get province data.length() = " + data.length());
			            for (int i = 0; i < data.length(); i++) {
			            	City pr = new City();
			
			                JSONObject obj = data.getJSONObject(i);
			                pr.id = Integer.parseInt(obj.getString("FID"));
			                pr.name = obj.getString("FName");	        
					    
			                // Parsed into a local list here; it is added to the shown list on the
			                // UI thread after the loop ends.
			                fetched.add(pr);
					    }
			            ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								citys.addAll(fetched);
								adapter.notifyDataSetChanged();
							}
						});
		            }
				
		    	}catch (Exception e) {
		    		 MyLog.e("FilterCarCityActivity.class", e.getMessage());
		    	}
			}
		}.start();
	}
	
	/**
	 * Joins the ids of all currently listed cities. For example, ids 3 and 7 give "3,7"; an empty
	 * list gives an empty string.
	 */
	public void clickUnlimited(View v){
		String cityId = "";
		for (int i = 0; i < citys.size(); i++) {
			cityId += citys.get(i).id+",";
		}
		
		Intent i = new Intent();
		i.putExtra("cityName","");
		// drop the trailing comma, if any
		i.putExtra("cityId", cityId.length() > 0 ? cityId.substring(0, cityId.length()-1) : cityId);
		this.setResult(999, i);
		this.finish();
	}
	
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater
				.from(FilterCarCityActivity.this);

		public MyAdapter() {
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder = null;
			// Rows are recycled: a new row is inflated and its holder attached only when no view
			// is passed in.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_city, null);

				holder = new ViewHolder();
				holder.name = (TextView) rowView
						.findViewById(R.id.name);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			City p = citys.get(position);
			holder.name.setText(p.name);
			
			return rowView;
		}

		@Override
		public int getCount() {
			return citys.size();
		}

		@Override
		public Object getItem(int arg0) {
			return citys.get(arg0);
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
