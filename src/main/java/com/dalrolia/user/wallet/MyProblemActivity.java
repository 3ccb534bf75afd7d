/*
 * Lets the user choose one question from a list and returns it to the calling screen. getMyProblem
 * first shows rows from an ACache entry keyed by "MyProblem" plus the saved userID. It then
 * fetches a fresh list on a worker thread, caches it when it has rows, and replaces cbs on the UI
 * thread. Item clicks keep at most one row selected through select and each row's isSelect flag.
 * clickQd returns the selected row's name and key with result code 1123, or asks the user to
 * choose.
 */
package com.dalrolia.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.entity.MyAliPay;
import com.dalrolia.util.ACache;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ToastUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyProblemActivity extends BaseActivity {

	private ArrayList<MyAliPay> cbs = new ArrayList<MyAliPay>();
	private MyAdapter adapter;
	private ListView my_list;
	private Button btn_qd;
	/**
	 * Index of the row clicked last, or -1 before any click and after server rows replace the
	 * list.
	 */
	int select=-1;
	private ACache aCache;
	@Override
	public int getLayoutId() {
		return R.layout.activity_my_alipay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aCache = ACache.get(getApplicationContext());
		showBack();
		setTitleText("选择问题");
		my_list = (ListView) findViewById(R.id.my_list);
		btn_qd = (Button)findViewById(R.id.btn_qd);
		btn_qd.setVisibility(View.VISIBLE);
		adapter = new MyAdapter();
		my_list.setAdapter(adapter);
		my_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Clears the previous row only when a different row is clicked, so clicking the
				// same row toggles it off. Example: clicking 2 then 5 leaves only row 5 set with
				// select at 5. Clicking 5 again clears it and select stays 5.
				if(select!=-1&&select!=position){
					cbs.get(select).isSelect=false;
				}
				cbs.get(position).isSelect=!cbs.get(position).isSelect;
				adapter.notifyDataSetChanged();
				select=position;
			}
		});
		getMyProblem();
	}
	private void getMyProblem() {
		JSONObject jobj = aCache.getAsJSONObject("MyProblem"+getSharedPreferences("account", MODE_PRIVATE).getString("userID", ""));
		// When a cached reply exists, its rows appear at once, before the network result.
		if (jobj != null) {
			
			JSONArray List;
			try {
				List = jobj.getJSONArray("data");
			
			int count = List.length();
			cbs.clear();
			for (int i = 0; i < count; i++) {
				JSONObject obj = List.getJSONObject(i);
				String key=obj.getString("key");
				String value=obj.getString("value");
				MyAliPay cb=new MyAliPay();
				cb.name=value;
				cb.Id=key;
				cbs.add(cb);
			}
			// Called from onCreate on the UI thread, so Activity.runOnUiThread runs this
			// immediately.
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
		
		new Thread() {
			public void run() {
				try {
					
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_QUESTION_LIST);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					String token =getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = httpclient
							.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "ret = " + ret);
					JSONObject jso = new JSONObject(ret);
					int code = jso.getInt("code");
					if (code == 100) {
						JSONArray List = jso.getJSONArray("data");

						int count = List.length();
						// Only a reply with at least one row is written to the cache, so an empty
						// reply leaves the earlier entry in place.
						if(count>0){
						aCache.put("MyProblem"+getSharedPreferences("account", MODE_PRIVATE).getString("userID", ""), jso, 60*60*24);
						}
						// The server data replaces the cached rows, which also drops any selection
						// made before the reply arrived. select is reset along with it.
						final ArrayList<MyAliPay> list = new ArrayList<MyAliPay>();
						for (int i = 0; i < count; i++) {
							JSONObject obj = List.getJSONObject(i);
							String key=obj.getString("key");
							String value=obj.getString("value");
							MyAliPay cb=new MyAliPay();
							cb.name=value;
							cb.Id=key;
							list.add(cb);
						}
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								cbs.clear();
								cbs.addAll(list);
								// New rows start unselected, so the old index must not point into
								// them.
								select=-1;
								adapter.notifyDataSetChanged();
								
							}
						});

					} else {
						// On a non-100 code the cached rows stay on screen, and only the server
						// message is shown.
						ToastUtils.show(MyProblemActivity.this, jso.getString("msg"));
					}
				} catch (Exception e) {
					// An exception likewise leaves any cached rows visible.
					MyLog.e("test", e.getMessage());
					ToastUtils.show(MyProblemActivity.this, "获取问题列表失败");
				}
			}
		}.start();
	}
	
	public void clickQd(View v){
		String name="";
		String key="";
		// Takes the first row with isSelect set. Because clicks keep at most one row selected,
		// this is the chosen row.
		for(int i=0;i<cbs.size();i++){
			MyAliPay ma=cbs.get(i);
			if(ma.isSelect){
				name=ma.name;
				key=ma.Id;
				break;
			}
		}
		// An empty name counts as no choice.
		if(name.equals("")){
			ToastUtils.show(this, "请选择问题");
		}else{
			Intent i = new Intent();
			i.putExtra("name", name);
			i.putExtra("key", key);
			setResult(1123, i);
			finish();
		}
		
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		
		public MyAdapter() {
			inflater = LayoutInflater.from(MyProblemActivity.this);
		}

		@Override
		public int getCount() {
			return cbs.size();
		}

		@Override
		public MyAliPay getItem(int position) {
			return cbs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			public TextView tv_name;
			public ImageView select_zhifubao;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_my_alipay, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) rowView.findViewById(R.id.tv_name);
				holder.select_zhifubao= (ImageView) rowView.findViewById(R.id.select_zhifubao);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			MyAliPay ma = cbs.get(position);
			// Both branches set visibility, because a recycled row may still show the check mark
			// of the row it last displayed.
			if(ma.isSelect){
				holder.select_zhifubao.setVisibility(View.VISIBLE);
			}else{
				holder.select_zhifubao.setVisibility(View.GONE);
			}
			holder.tv_name.setText(ma.name);
			return rowView;
		}

	}
}
