/*
 * Lists the import types fetched from the server and opens the brand screen for the tapped one.
 * getImportTypeList requests the base cache URL with no filters on a worker thread. It appends the
 * parsed entries to importType on the UI thread, and MyAdapter shows one name per row. When the
 * brand flow finishes with code 100, the returned intent is marked isImportCar and passed back
 * with -1, the value of Activity.RESULT_OK.
 */
package com.dalrolia.carsource.select;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectImportType extends BaseActivity implements OnItemClickListener {
	@Override
	public int getLayoutId() {
		return R.layout.activity_select_import_type;
	}

	private ListView mListView;
	private MyAdapter adapter;
	/**
	 * Shared by MyAdapter and onItemClick, and filled only on the UI thread.
	 */
	private List<ImportType> importType = new ArrayList<ImportType>(); 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("进口方式");
		mListView = (ListView) findViewById(R.id.listview);
		importType.clear();
		adapter = new MyAdapter();
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(this);
		getImportTypeList();
	}
	
	/**
	 * Sends the stored token in a Bearer header and accepts only code "100". Other replies are
	 * logged and leave the list empty.
	 */
	private void getImportTypeList() {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = HttpURL.URL_GET_BRANDCACHE;
					HttpGet httpRequest = new HttpGet(url);
					SharedPreferences pref = getSharedPreferences("account",
							Context.MODE_PRIVATE);
					String token = pref.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity(),
							"utf-8");
					Log.d("test", "get ImportType ret = " + ret);
					JSONObject o = new JSONObject(ret);
					String code = o.getString("code");
					if (code.equals("100")) {
						JSONArray data = o.getJSONArray("data");
						final List<ImportType> fetched = new ArrayList<ImportType>();
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj = data.getJSONObject(i);
							String id = obj.getString("id");
							String CarTypeName = obj.getString("CarTypeName");
							
							ImportType car = new ImportType();
							// A non-numeric id throws, and the catch discards every entry fetched
							// so far.
							car.id=Integer.parseInt(id);
							car.name=CarTypeName;
							// Items are collected on this worker thread; the adapter's list is
							// filled and the list view refreshed only after the loop, on the UI thread.
							fetched.add(car);
						}
						
					ThreadUtils.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					importType.addAll(fetched);
					adapter.notifyDataSetChanged();
				}
			});
					}else {
						MyLog.e(url, ret);
					}
				} catch (Exception e) {
					// Network and parse failures are only logged, and the screen then shows no
					// rows.
					MyLog.e("test", e.getMessage());
				}
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent i = new Intent();
		i.setClass(SelectImportType.this,
				SelectImportCarBandAcitivity.class);
		// The brand screen hides its unlimited row and learns through the "import" extra that this
		// is an import flow.
		i.putExtra("unlimited", false);
		i.putExtra("import", true);
		String Type = importType.get(position).name;
		i.putExtra("importType", Type);
		// The reply is matched by its result code 100 in onActivityResult, not by this request
		// code.
		startActivityForResult(i, 100);
		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 100) {
			CarType cartype = (CarType) data.getSerializableExtra("cartype");
			boolean customCarModel = data.getBooleanExtra("customCarModel", false);
			Intent i = new Intent();
			i.putExtra("cartype", cartype);
			i.putExtra("customCarModel", customCarModel);
			// The flag is added to the intent received from the brand screen, and that intent is
			// the one returned.
			data.putExtra("isImportCar", true);
			setResult(-1, data);
			finish();
		}
	}
	class MyAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return importType.size();
		}

		@Override
		public ImportType getItem(int position) {
			
			return importType.get(position);
		}

		@Override
		public long getItemId(int position) {
			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHodel hodel = null;
			if(convertView == null){
				// Each row is inflated once and then reused through the holder stored in its tag.
				convertView = View.inflate(SelectImportType.this, R.layout.item_list_import_type, null);
				hodel = new ViewHodel();
				hodel.name = (TextView) convertView.findViewById(R.id.name);
				convertView.setTag(hodel);
			}else {
				hodel = (ViewHodel) convertView.getTag();
			}
			String name = importType.get(position).name;
			hodel.name.setText(name);
			return convertView;
		}
		class ViewHodel{
			public TextView name;
		}
		
	}
}
