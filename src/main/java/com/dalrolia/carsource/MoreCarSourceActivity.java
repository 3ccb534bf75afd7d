/*
 * Shows a paged list of vehicle listings fetched over HTTP, lets the user filter, refresh and load
 * more, and routes a tapped row to a detail or order screen based on its status and owner.
 * getCarsourceList runs on a worker thread. It builds a query from the filter fields and
 * currentpage, parses the JSON rows, and hands them to the UI thread, where they replace or extend
 * cars, which MyAdapter reads. currentpage is the page being requested and page is the last page
 * that loaded. Refresh and filter reset currentpage to 1, while load-more resumes from page plus
 * one. clickPublish gates publishing on account flags stored in the "account" preferences.
 */
package com.dalrolia.carsource;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.filter.FilterActivity;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.user.SelectApplyCerActivity;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.RefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MoreCarSourceActivity extends BaseActivity {

	/**
	 * Backing list for MyAdapter. It is changed only inside the UI-thread runnable of a successful
	 * fetch, right before notifyDataSetChanged.
	 */
	private ArrayList<CarSource> cars = new ArrayList<CarSource>();
	private ListView carList;
	private MyAdapter adapter;

	private com.dalrolia.view.RefreshLayout refreshLayout;

	/**
	 * Page number sent with the next request. It starts at 1 and is stepped back when a later page
	 * comes back empty or fails.
	 */
	protected int currentpage = 1;
	private Dialog dialog;

	/**
	 * Filter values start at "-1" or -1 and are sent as they are until FilterActivity returns a
	 * result.
	 */
	private String FCity = "-1";
	private int FCarStatus = -1;
	private String L1Content2="-1";
	private String L2Content1="-1";
	private String FCarInfoID="-1";
	/**
	 * Last page known to have loaded. Load-more continues from it, so a refresh that throws before
	 * success leaves it at the old value.
	 */
	private int page=1;

	@Override
	public int getLayoutId() {
		return R.layout.activity_more_carsource;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initView must run first, because the worker thread started by getCarsourceList touches
		// refreshLayout and adapter.
		initView();

		getCarsourceList();

		setListener();

	}

	private void initView() {
		showBack();

		// Opens the filter screen with request code 999. onActivityResult reacts to result code
		// 999, not to the request code.
		setRightText("筛选", new OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(MoreCarSourceActivity.this, "16");
				Intent i = new Intent();
				i.setClass(MoreCarSourceActivity.this, FilterActivity.class);
				startActivityForResult(i, 999);

			}
		});

		setTitleText("车源列表");

		carList = (ListView) findViewById(R.id.carlist);
		refreshLayout = (RefreshLayout) findViewById(R.id.refresh_view);
        
		adapter = new MyAdapter();
		refreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Example: after pages 1 to 3 have loaded, page becomes 3 and currentpage
						// becomes 1. A successful refresh then sets page to 1, so the next load
						// asks for page 2.
						page = currentpage;
						currentpage = 1;
						getCarsourceList();
					}
				});
		refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {

			@Override
			public void onLoad() {
				// Resumes from the last loaded page; for example, page 2 makes this request ask
				// for page 3.
				currentpage = page;
				currentpage++;
				getCarsourceList();
			}
		});

		carList.setAdapter(adapter);

	}

	private void setListener() {
		carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Used to tell the user's own listings apart. When logged out it is empty, so it
				// matches only a creator ID that is also empty.
				String userID = getSharedPreferences("account", MODE_PRIVATE)
						.getString("userID", "");
				CarSource cs = cars.get(position);
				// Status 9 always opens the bargain detail screen, whoever owns the listing.
				if (cs.status == 9) {
					// 显示议价池详情页
					Intent i = new Intent();
					i.setClass(MoreCarSourceActivity.this,
							CarSourceDetailBargainActivity.class);
					i.putExtra("carsource", cs);
					startActivity(i);
				} else {
					if (cs.FCreatorID.equals(userID)) {
						// 是自己的车源
						if (cs.status == 9) {
							// 显示我的议价池订单
							if (Integer.parseInt(cs.FOrderID)!=0) {
								Intent i = new Intent();
								i.setClass(MoreCarSourceActivity.this,
										OrderCarSourceActivity_Mine.class);
								i.putExtra("FID", cs.FID);
								startActivity(i);
							}
						} else {
							// 显示我的车源详情
							Intent i = new Intent();
							i.setClass(MoreCarSourceActivity.this,
									CarSourceDetailActivity_Mine.class);
							i.putExtra("FID", cs.FID);
							startActivity(i);
						}
					} else {
						// 不是自己的车源
						if (cs.status == 3 || cs.status == 5) {
							Intent i = new Intent();
							i.setClass(MoreCarSourceActivity.this,
									CarSourceDetailActivity.class);
							i.putExtra("FID", cs.FID);
							startActivity(i);
						} else if (cs.status == 6 || cs.status == 7
								|| cs.status == 8 || cs.status==9) {
							// 显示订单详情
							if (Integer.parseInt(cs.FOrderID)!=0) {
							Intent i = new Intent();
							i.setClass(MoreCarSourceActivity.this,
									OrderCarSourceActivity.class);
							i.putExtra("FOrderID", cs.FOrderID);
							startActivity(i);							
							}
						}
					}
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	private void getCarsourceList() {

		new Thread() {
			@Override
			public void run() {

				try {

					// Filter values are joined in without encoding, and only spaces are escaped,
					// on the next line. limit=10 sets the page size that the count >= 10 check
					// below depends on.
					String url = HttpURL.URL_GET_CARSOURCE_LIST + "?" +
							"FCarStatus="+FCarStatus + "&"
							+ "FCity="+FCity+"&"
							+"L1Content2="+L1Content2+"&"
							+ "page=" + currentpage
							+"&limit=10";
					
					
					url = url.replaceAll(" ", "%20");

					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					String token = getSharedPreferences("account",
							MODE_PRIVATE).getString("token", "");
					// The stored token goes in a header named "Bearer" and is empty when logged
					// out.
					httpRequest.addHeader("Bearer", token);
					HttpResponse hr = httpClient.execute(httpRequest);
					HttpEntity he = hr.getEntity();

					String ret = EntityUtils.toString(he);
					Log.d("test", "more get carsource_list ret = " + ret);

					JSONObject o = new JSONObject(ret);
					// 100 means success and 102 means the login has expired. Any other code is
					// handled as a failure.
					int code = o.getInt("code");

					if (code == 100) {

						JSONArray data = o.getJSONArray("data");
						int count = data.length();
						// Kept final because the UI runnable reads it later, by which time
						// currentpage may have changed.
						final boolean firstPage = currentpage == 1;
						final ArrayList<CarSource> rows = new ArrayList<CarSource>();
						if (currentpage==1) {
							page=currentpage;
							// A full first page of 10 rows enables load-more. For example, 7 rows
							// disables it, since no second page is expected.
							if (count>=10) {
								 refreshLayout.setHaveMoreData(true);
							}else {
								refreshLayout.setHaveMoreData(false);

							}
						}else {
						
						// An empty later page steps the counters back. For example, asking for
						// page 4 and getting 0 rows sets both currentpage and page to 3, so the
						// next load asks for 4 again.
						if (count==0) {
							refreshLayout.setHaveMoreData(false);
							toast("没有更多数据");
							currentpage--;
							page=currentpage;
						} else {
							page=currentpage;
						}
						
						
						
						}
						
										// Rows are read here; cars, which the adapter reads, takes
										// them on the UI thread.
										for (int i = 0; i < count; i++) {
											JSONObject obj = data
													.getJSONObject(i);
											String FID = obj.getString("FID");
											String FCreatorID = obj
													.getString("FCreatorID");// 车商用户
											String FCarColors = obj
													.getString("FCarColors");
											String FStatus = obj
													.getString("FStatus");
											String FCity = obj
													.getString("FCity");
											String FUpdateTime = obj
													.getString("FUpdateTime");

											String FCarType = obj
													.getString("FCarType");
											String FCarModel = obj
													.getString("FCarModel");
											String logo = obj
													.getString("FCarLogoAddr");
											String L1Content2 = obj
													.getString("L1Content2");
											String L2Content1 = obj
													.getString("L2Content1");

											// Read again for each row. isMine set here drives the
											// badge shown in getView.
											String userId = getSharedPreferences(
													"account", MODE_PRIVATE)
													.getString("userID", "");// 用户id
											CarSource cs = new CarSource();
											if (FCreatorID.equals(userId)) {
												// 是自己的车源
												cs.isMine = true;
											}
											cs.FCarType = FCarType;
											cs.FCarModel = FCarModel;
											cs.logo = logo;
											cs.L1Content2 = L1Content2;
											cs.L2Content1 = L2Content1;
											cs.FUpdateTime = FUpdateTime;
											cs.FID = FID;
											cs.FCreatorID = FCreatorID;
											cs.FCarColors = FCarColors;
											cs.FCity = FCity;
											// FOrderID is stored as a string and parsed only when
											// a row is tapped. "0" there means no order screen
											// opens.
											cs.FOrderID = obj.getString("FOrderID");
											// FStatus must be an integer string. A non-numeric
											// value throws, and the catch below treats the whole
											// page as failed.
											cs.status = Integer
													.parseInt(FStatus);
											rows.add(cs);

										}
									 // The first page replaces cars and later pages append to it.
									 // Both loading indicators are stopped before the adapter is
									 // told to redraw.
									 runOnUiThread(new Runnable() {
										
											@Override
											public void run() {
												if (firstPage) {
													cars.clear();
												}
												cars.addAll(rows);
												refreshLayout.setLoading(false);
												refreshLayout.setRefreshing(false);
												adapter.notifyDataSetChanged();
											}
										});
										
						} else if (code == 102) {

							// Expired login: stops both indicators and shows a dialog. Its second
							// button clears userID and token, sets FType to "0", commits, then
							// opens the login screen.
							ThreadUtils.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									refreshLayout.setLoading(false);
									refreshLayout.setRefreshing(false);

									dialog = ToastUtils
											.showDialogDelete(
													MoreCarSourceActivity.this,
													"登录信息已过期！\n去重新登录",
													"不登录", "去登录",
													new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															dialog.dismiss();
														}
													},
													new OnClickListener() {
														@Override
														public void onClick(
																View v) {
															dialog.dismiss();
															SharedPreferences.Editor editor = getSharedPreferences(
																	"account",
																	MODE_PRIVATE)
																	.edit();
															editor.putString(
																	"FType",
																	"0");
															editor.putString(
																	"userID",
																	"");
															editor.putString(
																	"token",
																	"");
															// commit writes synchronously, so LoginActivity2
															// starts with the cleared values already saved.
															editor.commit();
															startActivity(new Intent(
																	MoreCarSourceActivity.this,
																	LoginActivity2.class));
														}
													});

								}
							});

						} else {
							// If the failure happened during load-more, the flag is reset and the
							// page counters roll back by one, as in the empty-page case. Otherwise
							// a general failure toast is shown.
							if (refreshLayout.isShowMore) {
								refreshLayout.isShowMore=false;						
								currentpage -- ;
								page=currentpage;
								toast("加载更多失败");
							}else {
							toast("获取车源列表失败");
							}
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									refreshLayout.setLoading(false);
									refreshLayout.setRefreshing(false);
								}
							});
						}

			} catch (Exception e) {
				// Any exception, including a non-numeric field or malformed JSON, disables
				// load-more and leaves cars unchanged.
				MyLog.e("MoreCarSourceActivity.class", e.getMessage());
				refreshLayout.setHaveMoreData(false);
				toast("获取车源列表失败");
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						refreshLayout.setLoading(false);
						refreshLayout.setRefreshing(false);
					}
				});

			}
		}
		}.start();
	}

	/**
	 * 点击我要卖车
	 * 
	 * @param v
	 */
	public void clickPublish(View v) {
		// Sends an analytics event before deciding where the publish button leads.
		MobclickAgent.onEvent(this, "15");
		String token = getSharedPreferences("account", MODE_PRIVATE).getString(
				"token", "");
		// Both flags are stored as strings and parsed here. The defaults "0" and "2" make a
		// missing account look uncertified.
		int FType = Integer.parseInt(getSharedPreferences("account",
				MODE_PRIVATE).getString("FType", "0"));
		int isActive = Integer.parseInt(getSharedPreferences("account",
				MODE_PRIVATE).getString("isActive", "2"));

		// Branches are checked in order. An empty token always goes to login, before any
		// certification state is looked at. Combinations matched by no branch, such as isActive 3
		// with FType 0, do nothing.
		if (token.equals("")) {
			// 未登录
			Intent i = new Intent();
			i.setClass(MoreCarSourceActivity.this, LoginActivity2.class);
			startActivity(i);
		} else if (isActive == 2 && FType == 0) {
			// 未认证，提示去认证
			dialog = ToastUtils.showDialogDelete(MoreCarSourceActivity.this,
					"目前我要卖车功能只对4S店认证和平行进口车商认证开放,不便之处敬请谅解!", "知道了", "去认证",
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Intent i = new Intent(MoreCarSourceActivity.this,
									SelectApplyCerActivity.class);
							startActivity(i);
						}
					});

		} else if (isActive == 2 && (FType == 1 || FType == 3)) {
			// 综合店认证，提示联系客服
			dialog = ToastUtils.showDialogDelete(MoreCarSourceActivity.this,
					"目前我要卖车功能只对4S店认证用户和平行进口车商认证开放,您是综合店认证,不便之处敬请谅解!",
					"知道了", "联系客服", new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_CALL);  
				        	Uri data = Uri.parse("tel:" + "4000000000");  
				        	intent.setData(data);  
				        	startActivity(intent);    
				        	dialog.dismiss();
						}
					});
		} else if (isActive == 1 || FType == 2 || FType == 5) {
			// 认证通过，跳转到发布车源页面
			 Intent i = new Intent();
			 // Reached when isActive is 1 or FType is 2 or 5. For example, isActive 2 with FType 5
			 // publishes, because the earlier branches test only FType 0, 1 and 3.
			 i.setClass(MoreCarSourceActivity.this,
			 PublishCarSourceActivity.class);
			 startActivity(i);

		} else if (isActive == 2 && FType == 4) {
			// 提示4S店正在认证中
			dialog = ToastUtils.showDialogMsgQd(MoreCarSourceActivity.this,
					"4S店认证审核中，通过后即可使用该功能", new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		} else if (isActive == 2 && FType == 6) {
			// 提示认证进口车商正在审核
			dialog = ToastUtils.showDialogMsgQd(MoreCarSourceActivity.this,
					"平行进口商认证审核中，审核通过之后即可开启卖车功能", new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
		}

	}

	/**
	 * Reads cars directly, so its count changes only when cars is modified and
	 * notifyDataSetChanged is called on the UI thread.
	 */
	private class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter() {
			inflater = LayoutInflater.from(MoreCarSourceActivity.this);
		}

		@Override
		public int getCount() {
			return cars.size();
		}

		@Override
		public Object getItem(int position) {
			return cars.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View view = convertView;
			// A holder is built once for each inflated row and kept in the view's tag. Recycled
			// rows reuse it instead of searching the views again.
			if (view == null) {
				view = inflater.inflate(R.layout.item_list_carsource, null);
				holder = new ViewHolder();
				holder.logo = (ImageView) view.findViewById(R.id.logo);
				holder.name = (TextView) view.findViewById(R.id.name);
				holder.desc = (TextView) view.findViewById(R.id.desc);
				holder.status = (TextView) view.findViewById(R.id.status);
				holder.city = (TextView) view.findViewById(R.id.city);
				holder.iv_ycj = (ImageView) view.findViewById(R.id.iv_ycj);
				holder.color = (TextView) view.findViewById(R.id.color);
				holder.iv_mine = (ImageView) view.findViewById(R.id.iv_mine);
				holder.time = (TextView) view.findViewById(R.id.time);
				view.setTag(holder);
			}else {
				holder = (ViewHolder) view.getTag();
				 holder.time=(TextView) view.findViewById(R.id.time);
			}
			CarSource cs = cars.get(position);
			ImageLoader.getInstance().displayImage(cs.logo, holder.logo);
			holder.name.setText(cs.L1Content2 + " " + cs.L2Content1);
			holder.desc.setText(cs.FCarModel);
			if (cs.isMine) {
				holder.iv_mine.setVisibility(View.VISIBLE);
			} else {
				holder.iv_mine.setVisibility(View.GONE);
			}
			// FCity holds a numeric city ID as a string. It is parsed and looked up in the bundled
			// database to get the displayed name.
			holder.city.setText(AssetsDatabaseManager.getManager().getCityById(
					Integer.parseInt(cs.FCity)).name);
			// Status 9 rows show the iv_ycj marker. Every other status hides it, so recycled views
			// don't keep a stale marker.
			if (cs.status == 9) {
				holder.iv_ycj.setVisibility(View.VISIBLE);
			} else {
				holder.iv_ycj.setVisibility(View.GONE);
			}
			holder.color.setText(cs.FCarColors);
			// FUpdateTime is in seconds and the formatter takes milliseconds. For example,
			// 1500000000 becomes 1500000000000.
			holder.time.setText(Utils.getDateTimeByMillisecond(Long.parseLong(cs.FUpdateTime) * 1000));

			return view;
		}

		public class ViewHolder {
			public ImageView logo;
			public TextView name;
			public TextView desc;
			public TextView status;
			public TextView city;
			public ImageView iv_ycj;
			public TextView color;
			public ImageView iv_mine;
			 public TextView time;
		}

	}

	/**
	 * Can be called from the worker thread, because the Toast is posted to the UI thread.
	 */
	protected void toast(final String message) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				Toast.makeText(MoreCarSourceActivity.this, message,
						Toast.LENGTH_SHORT).show();
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// FilterActivity must set result code 999. Extras it leaves out become null for the string
		// fields and -1 for the status.
		if (resultCode == 999) {
			FCity = data.getStringExtra("city");
			FCarStatus = data.getIntExtra("status", -1);
			FCarInfoID = data.getStringExtra("FCarInfoID");
			L1Content2 = data.getStringExtra("L1Content2");
			L2Content1 = data.getStringExtra("L2Content1");

			Log.d("aaa", "L1Content2 = " + L1Content2);
			Log.d("aaa", "L2Content1 = " + L2Content1);
			Log.d("aaa", "FCarInfoID = " + FCarInfoID);
			Log.d("aaa", "FCarStatus = " + FCarStatus);
			Log.d("aaa", "FCity = " + FCity);
			// Saves and resets the page counters the same way a pull-to-refresh does, then reloads
			// from page 1 with the new filters.
			page=currentpage;
			currentpage = 1;
			getCarsourceList();
		}
	}

}
