/*
 * Shows the user's Alipay accounts, fetched from the server, and returns the tapped account to the
 * calling screen. onCreate binds the list view to an adapter over the shared cbs list and then
 * starts a background fetch. The fetch parses the response into new entries and appends them on
 * the UI thread, which makes the adapter redraw. Tapping a row sets result code 1023 with that
 * account under "name" and closes the screen.
 */
package com.dalrolia.user.wallet;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.entity.MyAliPay;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ToastUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyAliPayActivity extends BaseActivity {
	private ListView my_list;
	private MyAdapter adapter;
	/**
	 * The adapter reads this list and the fetch appends to it. Entries are added only inside
	 * runOnUiThread, so the list never changes off the UI thread.
	 */
	private ArrayList<MyAliPay> cbs = new ArrayList<MyAliPay>();
	private SharedPreferences sp;

	@Override
	public int getLayoutId() {
		return R.layout.activity_my_alipay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("我的支付宝");
		my_list = (ListView) findViewById(R.id.my_list);
		// The fetch later reads the login token from these "account" preferences.
		sp = getSharedPreferences("account", MODE_PRIVATE);

		adapter = new MyAdapter();
		my_list.setAdapter(adapter);
		my_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The flipped flag and redraw are visible only briefly, because finish follows
				// right after.
				cbs.get(position).isSelect = !cbs.get(position).isSelect;

				adapter.notifyDataSetChanged();

				Intent i = new Intent();
				i.putExtra("name", cbs.get(position).name);
				// Callers recognise this result by code 1023 and read the account string from the
				// "name" extra.
				setResult(1023, i);
				finish();
			}
		});

		getMyAliPayList();
	}

	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			inflater = LayoutInflater.from(MyAliPayActivity.this);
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

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder = null;

			// New rows are inflated and tagged with a holder. Recycled rows reuse their tagged
			// holder instead.
			if (rowView == null) {
				rowView = inflater.inflate(
						R.layout.item_list_my_alipay, null);
				holder = new ViewHolder();
				holder.tv_name = (TextView) rowView
						.findViewById(R.id.tv_name);
				holder.select_zhifubao = (ImageView) rowView
						.findViewById(R.id.select_zhifubao);
				rowView.setTag(holder); // 利用setTag(),自动保存ViewHolder
			} else {
				holder = (ViewHolder) rowView.getTag(); // 获得当前convertView绑定的ViewHolder，避免了重复创建对象
			}

			// 获取当前条目的数据并绑定到控件上
			MyAliPay cb = cbs.get(position);
			if (cb.isSelect) {
				holder.select_zhifubao.setVisibility(View.VISIBLE);
			} else {
				holder.select_zhifubao.setVisibility(View.GONE);
			}
			// Type 1 is labelled as phone Alipay and type 2 as email Alipay, with the account
			// after padding spaces. No other value sets the text.
			if(cb.FStatus==1){
				holder.tv_name.setText("手机支付宝                 "+cb.name);
			}else if(cb.FStatus==2){
				holder.tv_name.setText("邮箱支付宝                 "+cb.name);
			}

			return rowView;
		}

		/**
		 * 用于保存子控件的引用，目的是更快的执行View.
		 */
		public class ViewHolder {
			public TextView tv_name;
			public ImageView select_zhifubao;
		}
	}

	/**
	 * 获取我的支付宝列表
	 */
	private void getMyAliPayList() {
		new Thread() {
			public void run() {
				try {
					HttpGet httpRequest = new HttpGet(
							HttpURL.URL_GET_ALIPAY_LIST);
					DefaultHttpClient client = new DefaultHttpClient();
					// If no token is stored, an empty string is sent in the "Bearer" header.
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "ret = " + ret);
					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					// Code 100 means success. For any other code, the server's "msg" is shown
					// instead.
					if (code == 100) {
						JSONArray List = o.getJSONArray("data");
						int count = List.length();
						// Entries are built in a local list off the UI thread and handed over in
						// one step.
						final ArrayList<MyAliPay> items = new ArrayList<MyAliPay>();
						for (int i = 0; i < count; i++) {
							JSONObject obj = List.getJSONObject(i);
							String type = obj.getString("type");
							String acct = obj.getString("acct");
							MyAliPay cb = new MyAliPay();
							// A type of "2" becomes FStatus 2. A non-numeric type throws, and the
							// catch below then drops the whole list.
							cb.FStatus = Integer.parseInt(type);
							cb.name = acct;
							items.add(cb);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Entries are appended, so running the fetch twice would list each
								// account twice.
								cbs.addAll(items);
								adapter.notifyDataSetChanged();
							}
						});
					}else {
						ToastUtils.show(MyAliPayActivity.this, o.getString("msg"));
					}
				} catch (Exception e) {
					// Network, JSON and number-parsing failures all end here with one generic
					// message.
					MyLog.e("test", e.getMessage());
					ToastUtils.show(MyAliPayActivity.this, "获取我们支付宝列表失败，请稍后重试");
				}
			}
		}.start();
	}
}
