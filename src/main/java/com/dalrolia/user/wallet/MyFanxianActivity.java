/*
 * Lists the user's cashback entries, fetched once when the screen is created. onCreate binds an
 * adapter over cbs and starts getCouponList, which requests the list with the saved token and
 * parses it on a worker thread. It then posts the parsed rows to the UI thread, which replaces
 * cbs. The empty state, a non-100 code and any exception all hide the list and show the tip view.
 */
package com.dalrolia.user.wallet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.entity.Cashback;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyFanxianActivity extends BaseActivity {
	protected String FMoney;
	/**
	 * Read by the adapter. It is only cleared and refilled in a runnable passed to
	 * ThreadUtils.runOnUiThread.
	 */
	private ArrayList<Cashback> cbs = new ArrayList<Cashback>();
	private MyAdapter adapter;
	private ListView lv_cashback;
	protected int currentpage=1;
	private SharedPreferences sp;
	private TextView tv_tip_msg;
	@Override
	public int getLayoutId() {
		return R.layout.activity_fanxian;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("我的返现");
		sp = getSharedPreferences("account", MODE_PRIVATE);
		lv_cashback = (ListView)findViewById(R.id.lv_cashback);
		// No text is set here, so the tip view keeps whatever the shared layout gives it.
		tv_tip_msg = (TextView)findViewById(R.id.tv_tip_msg);
		adapter = new MyAdapter();
		lv_cashback.setAdapter(adapter);
		getCouponList();
		
	}
	
	
	/**
	 * Background request for the cashback list. Parsing runs off the UI thread, and only the
	 * list swap and view updates are posted back.
	 */
	private void getCouponList() {
		new Thread() {
			public void run() {
				try {
					
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_FANXIAN_LIST);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					// Falls back to an empty token when none is stored, and the request goes out
					// regardless.
					String token =sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = httpclient
							.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "ret = " + ret);
					JSONObject jso = new JSONObject(ret);
					int code = jso.getInt("code");
					// Any code other than 100 takes the failure branch, even when "data" is
					// present.
					if (code == 100) {
						JSONArray List = jso.getJSONArray("data");

						int count = List.length();
						// A fresh list per request keeps one copy of each row if the request runs again.
						final ArrayList<Cashback> list = new ArrayList<Cashback>();
						for (int i = 0; i < count; i++) {
							JSONObject obj = List.getJSONObject(i);
							// FID is kept as the row's Id. Rows do not display it.
							String FOwnerID=obj.getString("FID");
							String FPoint=obj.getString("FPoint");
							String FExpireTime=obj.getString("FExpireTime");
							String FInsertTime=obj.getString("FInsertTime");
							String FStatus=obj.getString("FStatus");
							
							Cashback cb=new Cashback();
							cb.FPoint=FPoint;
							// Status and the two times are parsed from strings. One bad value
							// throws and discards every row of this reply.
							cb.FType=Integer.parseInt(FStatus);
							cb.FExpireTime=Long.parseLong(FExpireTime);
							cb.Id=FOwnerID;
							cb.FInsertTime=Long.parseLong(FInsertTime);
							list.add(cb);
						}
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								cbs.clear();
								cbs.addAll(list);
								adapter.notifyDataSetChanged();
								// Checked after the swap, so a successful reply with zero rows
								// shows the tip view.
								if(null==cbs||cbs.size()==0){
									lv_cashback.setVisibility(View.GONE);
 									tv_tip_msg.setVisibility(View.VISIBLE);
								}else{
									tv_tip_msg.setVisibility(View.GONE);
									lv_cashback.setVisibility(View.VISIBLE);
									adapter.notifyDataSetChanged();
								}
							}
						});

					} else {
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								lv_cashback.setVisibility(View.GONE);
								tv_tip_msg.setVisibility(View.VISIBLE);
								
							}
						});
						// Uses the server's "msg". A reply without it throws here and falls
						// through to the catch branch.
						ToastUtils.show(MyFanxianActivity.this, jso.getString("msg"));
					}
				} catch (Exception e) {
					// The views are reset before the error is logged and the fixed failure toast
					// is shown.
					ThreadUtils.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							lv_cashback.setVisibility(View.GONE);
							tv_tip_msg.setVisibility(View.VISIBLE);
							
						}
					});
					MyLog.e("test", e.getMessage());
					ToastUtils.show(MyFanxianActivity.this, "查询返现列表失败");
				}
			}
		}.start();
	}

	
	
	/**
	 * Binds cbs to rows, so it relies on notifyDataSetChanged after each swap.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			inflater = LayoutInflater.from(MyFanxianActivity.this);
		}

		@Override
		public int getCount() {
			return cbs.size();
		}

		@Override
		public Object getItem(int position) {
			return cbs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public class ViewHolder {
			public TextView FPointTV,tv_time;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// Only a missing convertView is inflated. Otherwise the ViewHolder stored as its tag
			// supplies the two TextViews.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_cashback, null);
				holder = new ViewHolder();
				holder.FPointTV = (TextView) rowView.findViewById(R.id.FPointTV);
				holder.tv_time = (TextView) rowView.findViewById(R.id.tv_time);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			Cashback cb = cbs.get(position);
			holder.FPointTV.setText("返现奖励"+cb.FPoint+"元");
			// The expiry is stored in seconds, so it is multiplied by 1000. For example, 86400
			// becomes 86400000 ms, formatted as year-month-day.
			holder.tv_time.setText("有效期至："+Utils.getDateTimeByMillisecond(cb.FExpireTime*1000, "yyyy-MM-dd"));
			return rowView;
		}

	}
}
