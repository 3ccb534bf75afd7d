/*
 * Lists the signed-in user's vouchers, fetched once when the screen is created. onCreate attaches
 * an adapter that reads the shared cbs list, then getCouponList sends the token saved in the
 * "account" preferences and parses the reply on a worker thread. It hands the parsed rows to the
 * UI thread, which swaps them into cbs. A reply with no rows, a code other than 100, or any
 * exception hides the list and shows the tip text instead.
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

public class MyCouponActivity extends BaseActivity {
	protected String FMoney;
	/**
	 * Sole data source for the adapter. It is changed only inside the runnables given to
	 * ThreadUtils.runOnUiThread, so getCount and getView never see a list that is half filled.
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
		setTitleText("我的代金券");
		sp = getSharedPreferences("account", MODE_PRIVATE);
		lv_cashback = (ListView)findViewById(R.id.lv_cashback);
		tv_tip_msg = (TextView)findViewById(R.id.tv_tip_msg);
		// The layout is shared with the cashback screen, so the empty-state text is set here for
		// vouchers.
		tv_tip_msg.setText("您还没有代金券哦！");
		adapter = new MyAdapter();
		lv_cashback.setAdapter(adapter);
		// Runs after the adapter is attached, so the callback that calls notifyDataSetChanged
		// always finds an adapter in place.
		getCouponList();
		
	}
	
	
	/**
	 * Runs the request on a new thread. Parsing happens there, and the list refresh, visibility
	 * and notifyDataSetChanged are posted to the UI thread.
	 */
	private void getCouponList() {
		new Thread() {
			public void run() {
				try {
					
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_COUPON_LIST);
					DefaultHttpClient httpclient = new DefaultHttpClient();
					// With no saved token this is an empty string, and the request is still sent.
					String token =sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = httpclient
							.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "ret = " + ret);
					JSONObject jso = new JSONObject(ret);
					// Only code 100 counts as success. A missing "code" key throws, which ends in
					// the catch branch.
					int code = jso.getInt("code");
					if (code == 100) {
						JSONArray List = jso.getJSONArray("data");

						int count = List.length();
						// The rows are parsed into a new list, and the list is cleared before
						// refilling on the UI thread, so a repeat call replaces the rows
						// instead of adding to them.
						final ArrayList<Cashback> rows = new ArrayList<Cashback>();
						for (int i = 0; i < count; i++) {
							JSONObject obj = List.getJSONObject(i);
							String FPoint=obj.getString("FPoint");
							String FExpireTime=obj.getString("FExpireTime");
							String FInsertTime=obj.getString("FInsertTime");
							String FStatus=obj.getString("FStatus");
							
							Cashback cb=new Cashback();
							cb.FPoint=FPoint;
							// FStatus is stored as FType. A non-numeric status or time throws,
							// which drops the whole reply into the catch branch, so no rows are
							// shown rather than a partial list.
							cb.FType=Integer.parseInt(FStatus);
							cb.FExpireTime=Long.parseLong(FExpireTime);
							cb.FInsertTime=Long.parseLong(FInsertTime);
							rows.add(cb);
						}
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
								cbs.clear();
								cbs.addAll(rows);
								adapter.notifyDataSetChanged();
								// Visibility is decided after the swap, so an empty "data" array
								// shows the tip text, not an empty list.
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
						// Shows the server's own message. If "msg" is absent, getString throws and
						// the catch branch shows the generic failure toast instead.
						ToastUtils.show(MyCouponActivity.this, jso.getString("msg"));
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							lv_cashback.setVisibility(View.GONE);
							tv_tip_msg.setVisibility(View.VISIBLE);
						}
					});
					ToastUtils.show(MyCouponActivity.this, "查询优惠券列表失败");
				}
			}
		}.start();
	}

	
	
	/**
	 * Reads cbs directly, so every change to cbs must be followed by notifyDataSetChanged on the
	 * UI thread.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			inflater = LayoutInflater.from(MyCouponActivity.this);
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
			// The position is used as the id, so ids are not stable across refreshes.
			return position;
		}

		public class ViewHolder {
			public TextView FPointTV,tv_time;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// A new row is inflated only when there is no recycled view. A recycled row reuses the
			// holder kept in its tag and skips findViewById.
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
			holder.FPointTV.setText("返券奖励"+cb.FPoint+"元");
			// FExpireTime is in seconds and is scaled to milliseconds before formatting. For
			// example, 1000 becomes 1000000 ms and is shown as a day only, with no time.
			holder.tv_time.setText("有效期至："+Utils.getDateTimeByMillisecond(cb.FExpireTime*1000, "yyyy-MM-dd"));
			return rowView;
		}

	}
}
