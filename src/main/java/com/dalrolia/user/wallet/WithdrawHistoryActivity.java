/*
 * Shows a paged list of wallet withdrawal records fetched from the server ten at a time. The
 * pull-to-refresh and load-more listeners set which page to request, then post a message to
 * mHandler, which calls getHistoryList. That method runs the HTTP GET on a new thread and parses
 * the JSON. It then hands the rows to the UI thread, where they replace or extend cbs and the
 * adapter redraws. currentpage is the page being requested and page is the last page accepted, so
 * a failed or empty load can roll currentpage back.
 */
package com.dalrolia.user.wallet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.entity.WithdrawHistory;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.RefreshLayout;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawHistoryActivity extends BaseActivity {

	private ListView historyList;
	private SharedPreferences sp;
	private MyAdapter adapter;
	private RefreshLayout refreshLayout;
	/**
	 * Backing list for MyAdapter. It is changed only in Runnables posted to the UI thread, and it
	 * is cleared before page 1's rows are added.
	 */
	private ArrayList<WithdrawHistory> cbs = new ArrayList<WithdrawHistory>();
	private int currentpage = 1;
	/**
	 * Last accepted page; load-more counts on from here.
	 */
	private int page = 1;

	@Override
	public int getLayoutId() {
		return R.layout.activity_withdraw_history;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("提现记录");
		historyList = (ListView) findViewById(R.id.history_list);
		sp = getSharedPreferences("account", Activity.MODE_PRIVATE);
		adapter = new MyAdapter();
		refreshLayout = (RefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setColorScheme(R.color.black_50, R.color.orange,
				R.color.light_blue, R.color.gray);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Keeps the page in progress before resetting to 1; a successful page-1 response
				// sets page to 1 anyway.
				page = currentpage;
				currentpage = 1;
				mHandler.sendEmptyMessage(0);
			}
		});
		refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {

			@Override
			public void onLoad() {
				// Requests one past the last accepted page, so page 2 leads to a request for page
				// 3.
				currentpage = page;
				currentpage++;
				mHandler.sendEmptyMessage(0);
			}
		});
		historyList.setAdapter(adapter);
		getHistoryList();
	}

	private void getHistoryList() {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_WITHDRAW
							+ "?page=" + currentpage + "&limit=10");
					DefaultHttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					// The token goes under a header named Bearer, and is an empty string when none
					// is stored.
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = client.execute(httpRequest);
					String ret = EntityUtils
							.toString(httpResponse.getEntity());
					Log.d("test", "ret = " + ret);
					final JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					// Only code 100 counts as success; any other code takes the error branch
					// below.
					if (code == 100) {
						JSONArray List = o.getJSONArray("data");
						int count = List.length();
						// Fixed here so the UI Runnable knows whether to clear cbs.
						final boolean refresh = currentpage == 1;
						final ArrayList<WithdrawHistory> items = new ArrayList<WithdrawHistory>();
						if (currentpage == 1) {
							page = currentpage;
							// With limit=10, a full page means more may remain: 10 rows enables
							// load-more, 7 disables it.
							if (count >= 10) {
								refreshLayout.setHaveMoreData(true);
							}else{
								refreshLayout.setHaveMoreData(false);
							}
						} else {
							// An empty later page undoes the increment. For example, requesting
							// page 3 and getting nothing leaves currentpage and page at 2.
							if (count == 0) {
								refreshLayout.setHaveMoreData(false);
								toast("没有更多数据");
								currentpage--;
								page = currentpage;
							} else {
								page = currentpage;
							}
						}
						for (int i = 0; i < count; i++) {
							JSONObject obj = List.getJSONObject(i);
							String FID = obj.getString("FID");
							String FAccount = obj.getString("FAccount");
							// FStatus and FInsertTime come as strings; a non-numeric value throws
							// into the catch below, so one bad row drops the whole page.
							int FStatus = Integer.parseInt(obj
									.getString("FStatus"));
							String FMoney = obj.getString("FMoney");
							String FTradeID = obj.getString("FTradeID");
							String FInsertTime = obj.getString("FInsertTime");
							WithdrawHistory cb = new WithdrawHistory();
							cb.FStatus = FStatus;
							cb.FTime = Long.parseLong(FInsertTime);
							cb.Id = FID;
							cb.money = FMoney;
							cb.FAccount=FAccount;
							cb.FTradeID=FTradeID;
							items.add(cb);
						}
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setLoading(false);
								refreshLayout.setRefreshing(false);
								if (refresh) {
									cbs.clear();
								}
								cbs.addAll(items);
								adapter.notifyDataSetChanged();
							}
						});
					} else {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setLoading(false);
								refreshLayout.setRefreshing(false);
								// isShowMore marks a load-more in progress, and only then is the
								// page rolled back; otherwise the server's msg is shown.
								if (refreshLayout.isShowMore) {
									refreshLayout.isShowMore = false;
									currentpage--;
									page = currentpage;
									toast("加载更多失败");
								} else {
									try {
										ToastUtils.show(
												WithdrawHistoryActivity.this,
												o.getString("msg"));
									} catch (JSONException e) {
										MyLog.e("test", e.getMessage());
									}
								}
							}
						});
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					// After any network or parse failure, load-more stays off until a page-1
					// response with 10 rows turns it back on.
					refreshLayout.setHaveMoreData(false);
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setLoading(false);
							refreshLayout.setRefreshing(false);
							ToastUtils.show(WithdrawHistoryActivity.this, "获取提现记录失败");
						}
					});
				}
			}
		}.start();
	}
	
	Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Fetches whatever currentpage the sending listener just set.
			getHistoryList();
		}
	};

	/**
	 * Shows a short toast from any thread by posting to the UI thread; id is the text shown.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(WithdrawHistoryActivity.this, id,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater = LayoutInflater
				.from(WithdrawHistoryActivity.this);

		public MyAdapter() {
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View rowView = convertView;
			// Inflates the row and looks up the four TextViews only for new rows; recycled rows
			// reuse the holder kept in the tag.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_history, null);
				holder = new ViewHolder();
				holder.tv_type = (TextView) rowView.findViewById(R.id.tv_type);
				holder.tv_time = (TextView) rowView.findViewById(R.id.tv_time);
				holder.tv_money = (TextView) rowView.findViewById(R.id.tv_money);
				holder.tv_status = (TextView) rowView
						.findViewById(R.id.tv_status);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			final WithdrawHistory cb = cbs.get(position);

			holder.tv_type.setText("钱包提现");
			// Maps FStatus 1 to 4 to a label; any other value sets no text.
			if (cb.FStatus == 1) {
				holder.tv_status.setText("申请中");
			} else if (cb.FStatus == 2) {
				holder.tv_status.setText("处理中");
			} else if (cb.FStatus == 3) {
				holder.tv_status.setText("提现成功");
			} else if (cb.FStatus == 4) {
				holder.tv_status.setText("提现失败");
			}
			holder.tv_money.setText(cb.money);
			// FTime is in seconds, so it is multiplied by 1000 to get the milliseconds the
			// formatter takes.
			holder.tv_time.setText(Utils.getDateTimeByMillisecond(cb.FTime
					* 1000L, "yyyy年MM月dd日 HH:mm"));
			return rowView;
		}

		@Override
		public int getCount() {
			return cbs.size();
		}

		@Override
		public WithdrawHistory getItem(int arg0) {
			return cbs.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// The row position serves as the id.
			return arg0;
		}

		public class ViewHolder {
			public TextView tv_type;
			public TextView tv_time;
			public TextView tv_money;
			public TextView tv_status;
		}

	}

}
