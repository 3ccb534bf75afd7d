/*
 * Shows the signed-in user's shipping addresses in a list and reloads them each time the screen
 * starts. Cached JSON fills the list at once, then a background GET replaces it with server data.
 * The `address` list is shared state: the adapter reads it, both load paths replace its contents,
 * and the editor receives it as an extra. Tapping a row opens the editor with the whole list and
 * the tapped index. When started with isOrderCar true, tapping instead returns that address with
 * result code 1010 and closes the screen.
 */
package com.dalrolia.my;

import android.app.ProgressDialog;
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
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.my.entity.Address;
import com.dalrolia.util.ACache;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.view.CustomProgressDialog;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressActivity extends BaseActivity {
	private MyAddressAdapter adapter;
	private ListView addressLV;
	/**
	 * Backing list for the adapter and the payload handed to the editor; both load paths change it
	 * only on the UI thread.
	 */
	private ArrayList<Address> address = new ArrayList<Address>();
	private SharedPreferences sp;
	private CustomProgressDialog dialogPro;
	private ProgressDialog pd;
	/**
	 * When true, the screen acts as a picker that returns one address instead of opening the
	 * editor.
	 */
	private boolean isOrderCar;
	/**
	 * Holds the last non-empty server response, keyed "addressList" plus the user ID.
	 */
	private ACache aCache;
	@Override
	public int getLayoutId() {
		return R.layout.activity_address;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aCache = ACache.get(getApplicationContext());
		sp = getSharedPreferences("account", MODE_PRIVATE);
		isOrderCar = this.getIntent().getBooleanExtra("isOrderCar", false);
		pd = new ProgressDialog(this);
		pd.setMessage("网络请求中...");
		showBack();
		setTitleText("我的地址");
		addressLV = (ListView) findViewById(R.id.addressList);
		adapter = new MyAddressAdapter();
		addressLV.setAdapter(adapter);
		addressLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

				if (!isOrderCar) {
					Intent i = new Intent(AddressActivity.this, EditAddressActivity.class);
					// The whole list travels with the index because the editor uploads the full
					// list, not one entry.
					i.putExtra("address", address);
					i.putExtra("position", position);
					startActivity(i);
				} else {
					Intent data = new Intent();
					data.putExtra("address", (Serializable) address.get(position));
					// Result code 1010 carries the chosen Address as a Serializable extra back to
					// the caller.
					setResult(1010, data);
					finish();
				}
			}
		});
		
	}
	/** 每次回到页面时重新加载地址列表 */
	@Override
	protected void onStart() {
		super.onStart();
		// Reloading here rather than in onCreate makes edits done in the editor appear when this
		// screen returns to the front.
		getAllAddress();
	}
	/**
	 * Two-stage load: the cache paints the list immediately, then the network result replaces it.
	 * The spinner shown here is closed only by the network thread's callbacks.
	 */
	private void getAllAddress() {
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
		dialogPro.show();
		
		// For userID "42" the key is "addressList42"; with no stored userID it is just
		// "addressList".
		JSONObject o = aCache.getAsJSONObject("addressList" + sp.getString("userID", ""));
		if (o != null) {
			try {
				JSONArray addressList = o.getJSONObject("data").getJSONArray("addressList");
				int count = addressList.length();
				// Cleared only after the array is found, so a cache without "data" leaves the old
				// rows; a bad row mid-loop leaves the list partly refilled and is only logged.
				address.clear();
				for (int i = 0; i < count; i ++) {
					JSONObject obj = addressList.getJSONObject(i);
					String name = obj.getString("name");
					String cellphone = obj.getString("cellphone");
					String zipcode = obj.getString("zipcode");
					String city = obj.getString("city");
					String addressStr = obj.getString("address");
					Address a = new Address();
					a.name = name;
					a.phone = cellphone;
					a.zipcode = zipcode;
					a.city = city;
					a.detailedAddress = addressStr;
					address.add(a);
				}
				// onStart calls this on the UI thread, so this Runnable runs immediately.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.notifyDataSetChanged();
					}
				});
			} catch (JSONException e1) {
				MyLog.e("test", e1.getMessage());
			}
		}
		// The request runs off the main thread; the token is sent in a header named "Bearer".
		new Thread() {
			public void run() {
				String userID = sp.getString("userID", "");
				String token = sp.getString("token", "");
				try {
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_ADDRESS_LIST + userID);
					httpRequest.addHeader("Bearer", token);

					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get address list ret = " + ret);
					JSONObject o = new JSONObject(ret);
					if (HttpRequestUtils.isSuccessCode(AddressActivity.this, o.getString("code").trim())) {
						JSONObject data = o.getJSONObject("data");
						JSONArray addressList = data.getJSONArray("addressList");
						int count = addressList.length();
						// Only non-empty lists are cached, for 86400 seconds (one day), so an
						// empty reply keeps any older cached list.
						if (count > 0) {
							aCache.put("addressList" + userID, o, 86400);
						}
						// Rows are built into a local list and swapped in on the UI thread, so the
						// adapter never reads a half-filled list.
						final ArrayList<Address> rows = new ArrayList<Address>();
						for (int i = 0; i < count; i ++) {
							JSONObject obj = addressList.getJSONObject(i);
							String name = obj.getString("name");
							String cellphone = obj.getString("cellphone");
							String zipcode = obj.getString("zipcode");
							String city = obj.getString("city");
							String addressStr = obj.getString("address");
							Address a = new Address();
							a.name = name;
							a.phone = cellphone;
							a.zipcode = zipcode;
							a.city = city;
							a.detailedAddress = addressStr;
							rows.add(a);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								address.clear();
								address.addAll(rows);
								dialogPro.dismiss();
								adapter.notifyDataSetChanged();
							}
						});
						return;
					} else {
					    runOnUiThread(new Runnable() {
					        
					        @Override
					        public void run() {
					                dialogPro.dismiss();
					            }
					    });
						// toast also dismisses pd; the spinner itself was closed just above.
						toast("获取我的收货地址失败");
					}
				} catch (Exception e) {
					// Any failure, such as a network error, a non-JSON body or a missing key,
					// closes the spinner and keeps whatever the cache loaded.
					runOnUiThread(new Runnable() {
					    
					    @Override
					    public void run() {
					            dialogPro.dismiss();
					        }
					});
					MyLog.e("test", e.getMessage());
				}
			};
		}.start();
	}

	public void clickAdd(View v) {
		// The cap is five loaded entries; below it the editor opens without a position extra,
		// which puts it in add mode.
		if (address.size() == 5) {
			toast("您最多能添加5个收货地址!");
			return;
		}
		Intent i = new Intent(AddressActivity.this, EditAddressActivity.class);
		i.putExtra("address", address);
		startActivity(i);
	}

	/**
	 * Safe to call from the worker thread because the toast is posted to the UI thread.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				pd.dismiss();
				Toast.makeText(AddressActivity.this, id, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class MyAddressAdapter extends BaseAdapter {  
		private LayoutInflater inflater;

		public MyAddressAdapter() {
			inflater = LayoutInflater.from(AddressActivity.this);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {  
			ViewHolder holder;  
			View rowView = convertView;  
			// Row views are recycled; the ViewHolder tag avoids repeated findViewById calls.
			if (rowView == null) {  
				rowView = inflater.inflate(R.layout.item_list_address, null);
				holder = new ViewHolder();  
				holder.name = (TextView) rowView.findViewById(R.id.tv_name);  
				holder.phone = (TextView) rowView.findViewById(R.id.tv_phone);  
				holder.address = (TextView) rowView.findViewById(R.id.tv_address);  
				rowView.setTag(holder);  
			} else {  
				holder = (ViewHolder) rowView.getTag();  
			}  

			Address cc= address.get(position);
			holder.name.setText(cc.name);
			holder.phone.setText(cc.phone);
			// City and street are joined with no separator, e.g. "Beijing" and "Road 1" show as
			// "BeijingRoad 1".
			holder.address.setText(cc.city + cc.detailedAddress);
			return rowView;  
		}  

		public class ViewHolder {   
			public TextView name;  
			public TextView phone;  
			public TextView address;  
		}  

		@Override  
		public int getCount() {  
			return address.size();  
		}  

		@Override  
		public Object getItem(int arg0) {  
			return address.get(arg0);  
		}  

		@Override  
		public long getItemId(int arg0) {  
			// The position is used as the row id, so ids shift whenever the list changes.
			return arg0;  
		}  

	}  
}
