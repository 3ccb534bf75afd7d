/*
 * Shows two paged message lists in one screen with two tabs, system notices and assistant
 * messages, and opens a matching screen when an item is tapped. The field type picks the tab.
 * onResume, the tab buttons, pull-to-refresh and load-more all end in getSystemMsgList or
 * getMsgList, either directly or through mHandler. Each loader fetches one page on a new thread,
 * builds a fresh list and hands it to its MyAdapter on the UI thread. For assistant items whose
 * target is not settled by the item alone, a lookup method fetches the record from the server and
 * routes by the status it gets back.
 */
package com.dalrolia.notification;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.BuyCarCheckOfferActivity;
import com.dalrolia.buycar.BuyCarDetailActivity;
import com.dalrolia.buycar.BuyCarDetailActivity_Mine;
import com.dalrolia.buycar.OrderBuyCarActivity;
import com.dalrolia.buycar.OrderBuyCarActivity_Mine;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.carsource.CarSourceDetailActivity;
import com.dalrolia.carsource.CarSourceDetailActivity_Mine;
import com.dalrolia.carsource.OrderCarSourceActivity;
import com.dalrolia.carsource.OrderCarSourceActivity_Mine;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.my.entity.BuyCar_Offer;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyDBHelper;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.RefreshLayout;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.message.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyNotificationActivity extends BaseActivity {
	private Button btnNotification;
	private Button btnAssistant;
	private MyAdapter notificationAdapter;
	private MyAdapter assistantAdapter;
	private ListView notificationlist;
	private ListView assistantlist;
	private TextView tv_tip_msg;
	private RefreshLayout refreshLayout;
	private RefreshLayout refreshLayout2;
	private BuyCar buyCar;
	private CarSource carSourceOrder;
	private MyDBHelper db;
	private Dialog dialog;
	/**
	 * Each successful load replaces these with a new list object, which is then handed to the
	 * matching adapter; the assistant tap handler reads assistants to ignore taps while it is
	 * empty.
	 */
	private ArrayList<MyNotification> notifications = new ArrayList<MyNotification>();
	private ArrayList<MyNotification> assistants = new ArrayList<MyNotification>();
	/**
	 * currentpage1/currentpage2 hold the page number appended to the request URL, and page1/page2
	 * the last page that loaded, which load-more uses as its base. type is 1 for the system tab
	 * and 2 for the assistant tab; it starts at 2, so the first onResume loads the assistant list.
	 */
	private int currentpage1 = 1,
			currentpage2 = 1, // 设置第一页
			page1 = 1, page2 = 1,
			type = 2;
	private BuyCar_Offer buyCarOffer;
	private CarSource carSource;
	/**
	 * 判断当前是否是二次退出
	 */
	private boolean mCanQuit;
	/**
	 * Clears mCanQuit 2000 ms after a first back press; it is cancelled and dropped when the
	 * second press finishes the activity.
	 */
	private Timer mTimer;

	@Override
	public int getLayoutId() {
		isShow = true;
		return R.layout.activity_mynotification;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only views and listeners are set up here; the first fetch comes from onResume, which
		// always follows onCreate.
		initView();
	}

	/***
	 * 刷新当前页面
	 */
	public void refreshData(View v) {
		// For the shown tab, page1 (or page2) keeps the last page that loaded; currentpage1 (or
		// currentpage2) is reset to 1 for the request. If page 3 was showing, page1 becomes 3 and
		// page 1 is fetched, and a later load resumes from page1.
		if (type == 1) {
			page1 = currentpage1;
			currentpage1 = 1;
		} else {
			page2 = currentpage2;
			currentpage2 = 1;
		}
		// handleMessage ignores the what value and reads the field type when it runs, so the tab
		// shown at that moment decides which list reloads.
		mHandler.sendEmptyMessage(type);
	}

	/**
	 * Built on the main thread, so handleMessage runs there; it only starts a loader, and the
	 * loader does its network work on its own thread.
	 */
	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (type == 1) {
				getSystemMsgList();
			} else {

				getMsgList();
			}
		};
	};

	private void initView() {
		db = new MyDBHelper(this);
		btnNotification = (Button) findViewById(R.id.btn_notification);
		btnAssistant = (Button) findViewById(R.id.btn_assistant);
		notificationlist = (ListView) findViewById(R.id.notificationlist);
		refreshLayout = (RefreshLayout) findViewById(R.id.refresh_view);
		tv_tip_msg = (TextView) findViewById(R.id.tv_tip_msg);
		notificationAdapter = new MyAdapter(1);
		assistantlist = (ListView) findViewById(R.id.assistantlist);
		refreshLayout2 = (RefreshLayout) findViewById(R.id.refresh_view2);
		assistantAdapter = new MyAdapter(2);
		// System notices always open MsgDetailActivity with the whole item as an extra, so
		// MyNotification has to be Serializable or Parcelable for this putExtra call to compile.
		notificationlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				MyNotification mn = (MyNotification) notificationAdapter.getItem(arg2);
				Intent i = new Intent(MyNotificationActivity.this,
						MsgDetailActivity.class);
				i.putExtra("myNotification", mn);
				startActivity(i);
			}
		});
		assistantlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				// Returns when the field list is empty, so getItem is not called while nothing has
				// loaded.
				if (assistants == null || assistants.size() == 0)
					return;
				MyNotification mn = (MyNotification) assistantAdapter.getItem(position);
				// 网络
				if (mn.FActionType == 2) {
					if (mn.url != null && !mn.url.equals("")) {

						Uri uri = Uri.parse(mn.url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);

					}
				} else if (mn.action == 1) {// 求购订单
					// type 1, 2, 3, 9, 10 or 11 opens BuyCarDetailActivity_Mine, and 4 to 8, 12 or
					// 14 opens OrderBuyCarActivity_Mine, both keyed by FID. Any other type goes to
					// getBuyCar, which applies the same two sets to the status the server returns.
					if (mn.type == 1
							|| mn.type == 2
							|| mn.type == 3
							|| mn.type == 9
							|| mn.type == 10
							|| mn.type == 11) {
						Intent i = new Intent(MyNotificationActivity.this,
								BuyCarDetailActivity_Mine.class);
						i.putExtra("FID", mn.FID);
						startActivity(i);
					} else if (mn.type == 4
							|| mn.type == 5
							|| mn.type == 6
							|| mn.type == 7
							|| mn.type == 8
							|| mn.type == 12
							|| mn.type == 14) {
						Intent i = new Intent(MyNotificationActivity.this,
								OrderBuyCarActivity_Mine.class);
						i.putExtra("FID", mn.FID);
						startActivity(i);
					} else {
						// 根据求购id获取求购详情信息，判断状态，跳转详情
						getBuyCar(mn.FID, mn.id);
					}
				} else if (mn.action == 2) {// 求购订单
					// The buyer-side detail opens by FID only when FID is non-empty and type is
					// STATUS_ONE to FOUR, NINE, TEN or ELEVEN. Otherwise FIVE to EIGHT, TWELVE or
					// THIRTEEN opens the order by FOrderID, and anything else calls getOrder. For
					// example, an empty FID with type STATUS_ONE fails both checks and reaches
					// getOrder, which applies the same two sets to the quote status.
					if (mn.FID == null || mn.FID.equals("")
							|| (mn.type != BuyCar.STATUS_ONE
									&& mn.type != BuyCar.STATUS_TWO
									&& mn.type != BuyCar.STATUS_THREE
									&& mn.type != BuyCar.STATUS_FOUR
									&& mn.type != BuyCar.STATUS_NINE
									&& mn.type != BuyCar.STATUS_TEN && mn.type != BuyCar.STATUS_ELEVEN)) {
						if (mn.type == BuyCar.STATUS_FIVE
								|| mn.type == BuyCar.STATUS_SIX
								|| mn.type == BuyCar.STATUS_SEVEN
								|| mn.type == BuyCar.STATUS_EIGHT
								|| mn.type == BuyCar.STATUS_THIRTEEN
								|| mn.type == BuyCar.STATUS_TWELVE) {
							Intent i = new Intent(MyNotificationActivity.this,
									OrderBuyCarActivity.class);
							i.putExtra("FOrderID", mn.FOrderID);
							startActivity(i);
						} else {
							getOrder(mn.FOrderID, mn.id);
						}
					} else {
						Intent i = new Intent(MyNotificationActivity.this,
								BuyCarDetailActivity.class);
						i.putExtra("FID", mn.FID);
						startActivity(i);
					}

				} else if (mn.action == 3) {// 车源订单
					// Car sources follow the same pattern: type 2 to 5, 10, 11, 15 or 54 to 57
					// opens CarSourceDetailActivity_Mine, and 6 to 9 opens
					// OrderCarSourceActivity_Mine, both by FID. Other types go to
					// getCarSourceByID, which checks the fetched status against the same sets.
					if (mn.type == 2 || mn.type == 3
							|| mn.type == 4 || mn.type == 5 || mn.type == 10
							|| mn.type == 11 || mn.type == 54 || mn.type == 55
							|| mn.type == 56 || mn.type == 57 || mn.type == 15) {
						Intent i = new Intent();
						i.setClass(MyNotificationActivity.this,
								CarSourceDetailActivity_Mine.class);
						i.putExtra("FID", mn.FID);
						startActivity(i);
					} else if (mn.type == 6
							|| mn.type == 7 || mn.type == 8 || mn.type == 9) {
						Intent i = new Intent();
						i.setClass(MyNotificationActivity.this,
								OrderCarSourceActivity_Mine.class);
						i.putExtra("FID", mn.FID);
						startActivity(i);
					} else {
						getCarSourceByID(mn.FID, mn.id);
					}
				} else if (mn.action == 4) {// 车源订单
					// CarSourceDetailActivity opens by FID only when FID is non-empty and type is
					// 5, 14 or 54 to 57. Otherwise 6 to 9 opens OrderCarSourceActivity by
					// FOrderID, and the rest call getOrderInfoByOrderID, which uses the same sets
					// on the fetched order status.
					if (mn.FID == null
							|| mn.FID.equals("")
							|| !(mn.type == 5 || mn.type == 14
									|| mn.type == 54 || mn.type == 55
									|| mn.type == 56 || mn.type == 57)) {
						if (mn.type == 6 || mn.type == 7 || mn.type == 8
								|| mn.type == 9) {
							Intent i = new Intent();
							i.setClass(MyNotificationActivity.this,
									OrderCarSourceActivity.class);
							i.putExtra("FOrderID", mn.FOrderID);
							startActivity(i);
						} else {
							getOrderInfoByOrderID(mn.FOrderID, mn.id);
						}

					} else {
						Intent i = new Intent();
						i.setClass(MyNotificationActivity.this,
								CarSourceDetailActivity.class);
						i.putExtra("FID", mn.FID);
						startActivity(i);
					}
				}//签名单
				else  if(mn.action == 5){
					// action 5 always opens BuyCarCheckOfferActivity by FID, whatever the type.
					Intent i = new Intent(MyNotificationActivity.this,
									BuyCarCheckOfferActivity.class);
							i.putExtra("FID", mn.FID);
							startActivity(i);
					
				}else {
					// 其他 action 打开消息详情
					Intent i = new Intent(MyNotificationActivity.this,
							MsgDetailActivity.class);
					i.putExtra("myNotification", mn);
					startActivity(i);

				}
			}
		});
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Same bookkeeping as refreshData, for the system list. The message reloads
				// whichever tab type names at the time.
				page1 = currentpage1;
				currentpage1 = 1;
				mHandler.sendEmptyMessage(type);
			}
		});

		refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {

			public void onLoad() {
				// Asks for the page after the last one that loaded: with page1 = 2, currentpage1
				// becomes 3. If that page comes back empty, the loader steps both counters back to
				// 2.
				currentpage1 = page1;
				currentpage1++;
				mHandler.sendEmptyMessage(type);
			}
		});
		notificationlist.setAdapter(notificationAdapter);

		refreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				page2 = currentpage2;
				currentpage2 = 1;
				mHandler.sendEmptyMessage(type);
			}
		});

		refreshLayout2.setOnLoadListener(new RefreshLayout.OnLoadListener() {

			public void onLoad() {
				// Same load-more arithmetic as the system list, applied to currentpage2 and page2.
				currentpage2 = page2;
				currentpage2++;
				mHandler.sendEmptyMessage(type);
			}
		});

		assistantlist.setAdapter(assistantAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first start and on every return from a detail or login screen, reloading
		// page 1 of the tab in type.
		refresh();
	}

	/**
	 * Sets type to 1 before calling refresh, because refresh picks the loader from type. It also
	 * restyles both buttons and shows only the system list's refresh layout.
	 */
	public void clickNotification(View v) {
		MobclickAgent.onEvent(MyNotificationActivity.this, "23");
		type = 1;
		btnNotification.setTextColor(getResources().getColor(R.color.orange));
		btnAssistant.setTextColor(getResources().getColor(R.color.white));
		btnNotification
				.setBackgroundResource(R.drawable.btn_round_right_white_bg);
		btnAssistant.setBackgroundResource(R.color.transparent);
		refreshLayout.setVisibility(View.VISIBLE);
		refreshLayout2.setVisibility(View.GONE);
		refresh();
	}

	/**
	 * Mirror of clickNotification for the assistant tab, with type 2 and refreshLayout2.
	 */
	public void clickAssistant(View v) {
		MobclickAgent.onEvent(MyNotificationActivity.this, "22");
		type = 2;
		btnAssistant.setTextColor(getResources().getColor(R.color.orange));
		btnNotification.setTextColor(getResources().getColor(R.color.white));
		btnNotification.setBackgroundResource(R.color.transparent);
		btnAssistant.setBackgroundResource(R.drawable.btn_round_left_white_bg);
		refreshLayout2.setVisibility(View.VISIBLE);
		refreshLayout.setVisibility(View.GONE);
		refresh();
	}

	/**
	 * Unlike refreshData, this does not save the current page into page1 or page2. On a successful
	 * load of page 1 the loader sets those to 1 anyway.
	 */
	private void refresh() {
		if (type == 1) {
			currentpage1 = 1;
			getSystemMsgList();
		} else {
			currentpage2 = 1;
			getMsgList();
		}
	}

	/**
	 * 获取系统通知列表
	 */
	private void getSystemMsgList() {
		// The blocking HttpClient call runs on its own thread. currentpage1 is read when the
		// thread runs, not when the method is called; page 2, for example, appends 2 to the base
		// URL.
		new Thread() {
			@Override
			public void run() {

				try {
					HttpGet httpRequest = new HttpGet(
							HttpURL.URL_GET_SYSTEM_MSG + (currentpage1));
					DefaultHttpClient client = new DefaultHttpClient();
					// The token saved under account/token goes out in a header named Bearer.
					String token = getSharedPreferences("account",
							Context.MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get system msg ret = " + ret);
					JSONObject o = new JSONObject(ret);
					// getInt throws if code is not numeric, which ends in the catch block. Code
					// 100 is parsed as a page of messages, 102 shows the expired-login dialog, and
					// any other code counts as a failed load.
					int code = o.getInt("code");
					if (code == 100) {
						JSONArray datas = o.getJSONArray("data");

						int count = datas.length();
						if (currentpage1 == 1) {
							page1 = currentpage1;
							// Ten or more rows on page 1 turns load-more on, and fewer turns it
							// off. With 7 rows, for example, no load-more is offered.
							if (count >= 10) {
								refreshLayout.setHaveMoreData(true);
							} else {
								refreshLayout.setHaveMoreData(false);
							}
							// Only page 1 starts an empty list. Later pages append to a copy of the
							// shown one, so a refresh is the only way rows are dropped.
							notifications = new ArrayList<MyNotification>();
							notifications.clear();
						} else {
							// Shown rows are copied into a new list and new rows are appended to
							// the copy. The list the adapter holds is not changed on this thread;
							// the copy replaces it when it is handed over on the UI thread.
							notifications = new ArrayList<MyNotification>(notifications);
							if (count == 0) {
								refreshLayout.setHaveMoreData(false);
								toast("没有更多数据");
								// An empty later page ends paging. Both counters step back, so a
								// load of page 4 that comes back empty leaves currentpage1 and
								// page1 at 3.
								currentpage1--;
								page1 = currentpage1;
							} else {
								page1 = currentpage1;
							}
						}

						for (int i = 0; i < count; i++) {
							JSONObject obj = datas.getJSONObject(i);
							String FID = obj.getString("FID");
							String FMsgTitle = obj.getString("FMsgTitle");
							String FMsgContent = obj.getString("FMsgContent");
							String FStatus = obj.getString("FStatus");
							String FInsertTime = obj.getString("FInsertTime");
							MyNotification mn = new MyNotification();
							// A non-numeric FID throws here and drops the whole page into the
							// catch block. An FStatus other than 0 or 1 leaves readed as
							// MyNotification initialises it.
							mn.id = Integer.parseInt(FID);
							if (FStatus.equals("0")) {
								mn.readed = false;
							} else if (FStatus.equals("1")) {
								mn.readed = true;
							}
							mn.permanent = true;
							mn.time = FInsertTime;
							mn.title = FMsgTitle;
							mn.content = FMsgContent;
							notifications.add(mn);
						}
						// All view changes are posted to the UI thread; this run() only parses.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setLoading(false);
								refreshLayout.setRefreshing(false);
								// The adapter keeps a reference to this list, not a copy. Each load
								// makes a new list object, so the adapter has to be handed the
								// list again after every load.
								notificationAdapter.setData(notifications);
								notificationAdapter.notifyDataSetChanged();
								// An empty result hides the list and shows tv_tip_msg, a single
								// tip view shared by both tabs.
								if (notifications == null
										|| notifications.size() == 0) {
									refreshLayout.setVisibility(View.GONE);
									tv_tip_msg.setVisibility(View.VISIBLE);
								} else {
									refreshLayout.setVisibility(View.VISIBLE);
									tv_tip_msg.setVisibility(View.GONE);
								}

							}
						});
					} else if (o.getString("code").trim().equals("102")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setLoading(false);
								refreshLayout.setRefreshing(false);
								// The stored account is cleared only when the user picks the login
								// button: FType is set to 0 and userID and token to empty, each in
								// its own commit, and then LoginActivity2 starts. The other button
								// only closes the dialog.
								dialog = ToastUtils.showDialogDelete(
										MyNotificationActivity.this,
										"登录信息已过期！\n去重新登录", "不登录", "去登录",
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										}, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
												getSharedPreferences(
														"account",
														Context.MODE_PRIVATE)
														.edit()
														.putString("FType", "0")
														.commit();
												getSharedPreferences(
														"account",
														Context.MODE_PRIVATE)
														.edit()
														.putString("userID", "")
														.commit();
												getSharedPreferences(
														"account",
														Context.MODE_PRIVATE)
														.edit()
														.putString("token", "")
														.commit();
												startActivity(new Intent(
														MyNotificationActivity.this,
														LoginActivity2.class));
											}
										});
							}
						});
					} else {
						// When refreshLayout.isShowMore is set, the request is treated as a
						// load-more: the flag is cleared and the page rolls back as for an empty
						// page. A failed refresh only shows a toast.
						if (refreshLayout.isShowMore) {
							refreshLayout.isShowMore = false;
							currentpage1--;
							page1 = currentpage1;
							toast("加载更多失败");
						} else {
							toast("通知列表失败");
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
					// Any network, JSON or number error ends here. Load-more stays off until a
					// later page 1 returns ten or more rows, and both spinners are stopped on the
					// UI thread.
					MyLog.e("test", e.getMessage());
					refreshLayout.setHaveMoreData(false);
					toast("获取通知列表失败");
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
	 * 获取消息列表
	 */
	private void getMsgList() {
		// Same paging, list replacement and code handling as getSystemMsgList, applied to
		// assistants, refreshLayout2 and currentpage2/page2. It also keeps the fields the tap
		// handler routes on, and on an exception it shows no toast.
		new Thread() {
			public void run() {
				try {

					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_MSG
							+ (currentpage2));
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account",
							Context.MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get msg ret = " + ret);
					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					if (code == 100) {
						JSONArray datas = o.getJSONArray("data");
						int count = datas.length();
						if (currentpage2 == 1) {
							page2 = currentpage2;
							if (count >= 10) {
								refreshLayout2.setHaveMoreData(true);
							} else {
								refreshLayout2.setHaveMoreData(false);
							}
							assistants = new ArrayList<MyNotification>();
							assistants.clear();
						} else {
							assistants = new ArrayList<MyNotification>(assistants);
							if (count == 0) {
								refreshLayout2.setHaveMoreData(false);
								toast("没有更多数据");
								currentpage2--;
								page2 = currentpage2;
							} else {
								page2 = currentpage2;
							}
						}
						for (int i = 0; i < count; i++) {
							JSONObject obj = datas.getJSONObject(i);
							String FID = obj.getString("FID");
							String FMsgTitle = obj.getString("FMsgTitle");
							String FMsgContent = obj.getString("FMsgContent");
							String FStatus = obj.getString("FStatus");
							String FActionType = obj.getString("FActionType");
							String action = "";
							// action is read only when the text action appears somewhere in the
							// object's JSON; otherwise it stays an empty string.
							if (obj.toString().contains("action")) {
								action = obj.getString("action");
							}
							String FInsertTime = obj.getString("FInsertTime");
							MyNotification mn = new MyNotification();
							// FActionType 3 items carry FInfoID (stored as FID), FOrderID and a
							// numeric action. An empty or non-numeric action throws here and drops
							// the page.
							if (FActionType != null && FActionType.equals("3")) {
								String FInfoID = obj.getString("FInfoID");
								String FOrderID = obj.getString("FOrderID");
								mn.FID = FInfoID;
								mn.FOrderID = FOrderID;
								mn.action = Integer.parseInt(action);
							} else if (FActionType != null
									&& FActionType.equals("2")) {
								if (action != null && !action.equals("")) {
									mn.url = action;
								}
							}
							// Every item needs a numeric FActionType and FID, or parsing stops in
							// the catch block.
							mn.FActionType = Integer.parseInt(FActionType);
							mn.id = Integer.parseInt(FID);
							if (FStatus.equals("0")) {
								mn.readed = false;
							} else if (FStatus.equals("1")) {
								mn.readed = true;
							}
							mn.permanent = true;
							mn.time = FInsertTime;
							mn.title = FMsgTitle;
							mn.content = FMsgContent;
							assistants.add(mn);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout2.setLoading(false);
								refreshLayout2.setRefreshing(false);
								assistantAdapter.setData(assistants);
								assistantAdapter.notifyDataSetChanged();
								if (assistants == null || assistants.size() == 0) {
									refreshLayout2.setVisibility(View.GONE);
									tv_tip_msg.setVisibility(View.VISIBLE);
								} else {
									refreshLayout2.setVisibility(View.VISIBLE);
									tv_tip_msg.setVisibility(View.GONE);

								}

							}
						});

					} else if (o.getString("code").trim().equals("102")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout2.setLoading(false);
								refreshLayout2.setRefreshing(false);
								dialog = ToastUtils.showDialogDelete(
										MyNotificationActivity.this,
										"登录信息已过期！\n去重新登录", "不登录", "去登录",
										new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
											}
										}, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												dialog.dismiss();
												getSharedPreferences(
														"account",
														Context.MODE_PRIVATE)
														.edit()
														.putString("FType", "0")
														.commit();
												getSharedPreferences(
														"account",
														Context.MODE_PRIVATE)
														.edit()
														.putString("userID", "")
														.commit();
												getSharedPreferences(
														"account",
														Context.MODE_PRIVATE)
														.edit()
														.putString("token", "")
														.commit();
												startActivity(new Intent(
														MyNotificationActivity.this,
														LoginActivity2.class));
											}
										});
							}
						});
					} else {
						// Same load-more rollback as the system list, on refreshLayout2 and the
						// page2 counters.
						if (refreshLayout2.isShowMore) {
							refreshLayout2.isShowMore = false;
							currentpage2--;
							page2 = currentpage2;
							toast("加载更多失败");
						} else {
							toast("助手列表失败");
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout2.setLoading(false);
								refreshLayout2.setRefreshing(false);

							}
						});
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					refreshLayout2.setHaveMoreData(false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshLayout2.setLoading(false);
							refreshLayout2.setRefreshing(false);
						}
					});
				}
			}
		}.start();
	}

	/**
	 * One adapter serves both lists: type 1 shows the system logo and any other value the
	 * assistant logo. It starts with an empty list and shows nothing until setData hands it a
	 * loaded one.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;
		private ArrayList<MyNotification> notificationList = new ArrayList<MyNotification>();

		private int type = 0;

		public class ViewHolder {
			public TextView title, content, time;
			public ImageView unread, logo;

		}

		public MyAdapter(int type) {
			inflater = LayoutInflater.from(MyNotificationActivity.this);
			this.type = type;
		}

		/**
		 * Both loaders call notifyDataSetChanged right after this, so the ListView redraws from
		 * the new list.
		 */
		public void setData(ArrayList<MyNotification> notifications) {
			notificationList = notifications;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			// A new row is inflated and its child views cached in a ViewHolder stored as the tag.
			// A recycled row takes its holder back from the tag.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_notification,
						null);
				holder = new ViewHolder();
				holder.title = (TextView) rowView.findViewById(R.id.title);
				holder.content = (TextView) rowView.findViewById(R.id.content);
				holder.time = (TextView) rowView.findViewById(R.id.time);
				holder.unread = (ImageView) rowView.findViewById(R.id.unread);
				holder.logo = (ImageView) rowView.findViewById(R.id.logo);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
				holder.time = (TextView) rowView.findViewById(R.id.time);
			}

			MyNotification mn = notificationList.get(position);
			holder.title.setText(mn.title);
			holder.content.setText(Utils.ToDBC(mn.content));
			// mn.time holds whole seconds as text and is passed on multiplied by 1000, so
			// 1500000000 becomes 1500000000000. A non-numeric time throws while the row is drawn.
			holder.time.setText(Utils.getDateTimeByMillisecond(Long
					.parseLong(mn.time) * 1000));
			if (type == 1) {
				holder.logo.setImageResource(R.drawable.system_message);
			} else {
				holder.logo.setImageResource(R.drawable.assistant);
			}
			// The unread marker shows only while readed is false; the loaders set readed from
			// FStatus.
			if (mn.readed) {// 已读
				holder.unread.setVisibility(View.GONE);
			} else {// 未读
				holder.unread.setVisibility(View.VISIBLE);
			}

			return rowView;
		}

		@Override
		public int getCount() {
			return notificationList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return notificationList.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back needs two presses within 2000 ms. The first press shows a hint, sets mCanQuit and
		// schedules a task to clear it; a second press in time cancels the timer and finishes.
		// Returning true consumes the key, so the default back handling does not run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCanQuit) {
				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
				finish();
			} else {
				toast("再按一次退出");
				mCanQuit = true;
				if (mTimer == null) {
					// One Timer is reused across first presses, and each such press schedules
					// another clearing task on it.
					mTimer = new Timer();
				}
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mCanQuit = false;
					}
				}, 2000);
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Posts to the UI thread, so the loader threads can call it directly. The String argument is
	 * shown as text, not looked up as a resource id.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyNotificationActivity.this, id,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 根据id获取求购信息
	 * 
	 * @param FID
	 */
	private void getBuyCar(final String FID, final long notifId) {
		// Fetches one buy request by FID and writes its status against notifId through
		// db.updateNotificationType. It then opens the owner's detail or order screen for that
		// status, and any other status opens nothing. Errors are only logged, so a tap can end
		// with no visible result.
		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_GET_DALROLIA_ONE + FID;
					Log.d("test", "get buycar one url = " + url);

					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account",
							Context.MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());

					// An empty reply body skips parsing and routing.
					if (ret != null && !ret.equals("")) {
						JSONObject o = new JSONObject(ret);

						if (o.getString("code").trim().equals("100")) {
							buyCar = new BuyCar();
							JSONObject data = o.getJSONObject("data");
							String FID1 = data.getString("FID");
							String FCreatorID = data.getString("FCreatorID");
							String FCarColors = data.getString("FCarColors");
							String FStandard = data.getString("FStandard");
							int FStatus = Integer.parseInt(data
									.getString("FStatus"));
							String userID = getSharedPreferences("account",
									Context.MODE_PRIVATE).getString("userID",
									"");
							// FOrderID is read only for these statuses, the same ones that route
							// to OrderBuyCarActivity_Mine below.
							if (FStatus == 4 || FStatus == 5 || FStatus == 6
									|| FStatus == 7 || FStatus == 8
									|| FStatus == 12 || FStatus == 14) {
								String FOrderID = data.getString("FOrderID");
								buyCar.FOrderID = FOrderID;
							}
							// isMine is set when the creator matches the userID stored in the
							// account preferences.
							if (FCreatorID.equals(userID)) {
								buyCar.isMine = true;
							}
							buyCar.FCreatorID = FCreatorID;
							buyCar.FID = FID1;
							buyCar.FCarColors = FCarColors;
							buyCar.FStandard = FStandard;
							buyCar.status = FStatus;
							Log.d("test", "get buycar one ret = 成功" + ret);
							buyCar.notifId = notifId;
							// The status is written before routing, so it is recorded even when no
							// screen opens.
							db.updateNotificationType(buyCar.status, notifId);
							if (buyCar.status == 1
									|| buyCar.status == 2
									|| buyCar.status == 3
									|| buyCar.status == 9
									|| buyCar.status == 10
									|| buyCar.status == 11) {
								Intent i = new Intent(MyNotificationActivity.this,
										BuyCarDetailActivity_Mine.class);
								i.putExtra("FID", buyCar.FID);
								startActivity(i);
							} else if (buyCar.status == 4
									|| buyCar.status == 5
									|| buyCar.status == 6
									|| buyCar.status == 7
									|| buyCar.status == 8
									|| buyCar.status == 12
									|| buyCar.status == 14) {
								Intent i = new Intent(MyNotificationActivity.this,
										OrderBuyCarActivity_Mine.class);
								i.putExtra("FID", buyCar.FID);
								startActivity(i);
							}
						}
					}

				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					Log.d("test", "get buycar one 失败");
				}
			}
		}.start();
	}

	/**
	 * 根据订单id获取求购报价
	 * 
	 * @param FOrderID
	 */
	private void getOrder(final String FOrderID, final long notifId) {
		// Fetches a quote by order id. Its FQuoteFStatus is written to the database against
		// notifId and then decides between the buy-request detail by FID and the order screen by
		// FOrderID, using the same BuyCar status sets as the tap handler's action 2.
		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_BUYCAR_OFFER_RANK + FOrderID;
					Log.d("test", "get buycar one url = " + url);

					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account",
							Context.MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());

					// There is no empty-body check here; a body that is not JSON throws and is
					// only logged.
					JSONObject o = new JSONObject(ret);

					int code = o.getInt("code");
					if (code == 100) {

						JSONObject data = o.getJSONObject("data");
						String FID = data.getString("FID");
						String FOrderID1 = data.getString("FOrderID");
						String FStatus = data.getString("FQuoteFStatus");
						buyCarOffer = new BuyCar_Offer();
						buyCarOffer.FOrderID = FOrderID1;
						buyCarOffer.FID = FID;
						buyCarOffer.status = Integer.parseInt(FStatus);
						Log.d("test", "get application buycar order one url  成功");

						buyCarOffer.notifId = notifId;
						db.updateNotificationType(buyCarOffer.status, notifId);
						if (buyCarOffer != null
								&& (buyCarOffer.status == BuyCar.STATUS_ONE
										|| buyCarOffer.status == BuyCar.STATUS_TWO
										|| buyCarOffer.status == BuyCar.STATUS_THREE
										|| buyCarOffer.status == BuyCar.STATUS_FOUR
										|| buyCarOffer.status == BuyCar.STATUS_NINE
										|| buyCarOffer.status == BuyCar.STATUS_TEN || buyCarOffer.status == BuyCar.STATUS_ELEVEN)) {
							Intent i = new Intent(MyNotificationActivity.this,
									BuyCarDetailActivity.class);
							i.putExtra("FID", buyCarOffer.FID);
							startActivity(i);
						} else if (buyCarOffer != null
								&& (buyCarOffer.status == BuyCar.STATUS_FIVE
										|| buyCarOffer.status == BuyCar.STATUS_SIX
										|| buyCarOffer.status == BuyCar.STATUS_SEVEN
										|| buyCarOffer.status == BuyCar.STATUS_EIGHT
										|| buyCarOffer.status == BuyCar.STATUS_THIRTEEN || buyCarOffer.status == BuyCar.STATUS_TWELVE)) {
							Intent i = new Intent(MyNotificationActivity.this,
									OrderBuyCarActivity.class);
							i.putExtra("FOrderID", buyCarOffer.FOrderID);
							startActivity(i);
						}

					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					Log.d("test", "get application buycar order one url " + " 失败");
				}
			}
		}.start();
	}

	/**
	 * 根据id获取经销商车源
	 * 
	 * @param fid
	 */
	private void getCarSourceByID(final String fid, final long notifId) {
		// Fetches one car source by FID and reads its FStatus. It opens
		// CarSourceDetailActivity_Mine or OrderCarSourceActivity_Mine with the same status sets as
		// action 3 in the tap handler; other statuses open nothing, and this lookup writes nothing
		// to the database.
		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_GET_CARSOURCE_ONE + fid;
					Log.d("test", "get carsource one url = " + url);

					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account",
							Context.MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());

					if (ret != null && !ret.equals("")) {
						JSONObject o = new JSONObject(ret);

						if (o.getString("code").trim().equals("100")) {
							carSource = new CarSource();
							JSONObject data = o.getJSONObject("data");
							carSource.FID = data.getString("FID");
							carSource.FCreatorID = data
									.getString("FCreatorID");

							carSource.FOrderID = data
									.getString("FOrderID");
							carSource.status = Integer.parseInt(data
									.getString("FStatus"));

							if (carSource != null
									&& (carSource.status == 2 || carSource.status == 3
											|| carSource.status == 4
											|| carSource.status == 5
											|| carSource.status == 10
											|| carSource.status == 11
											|| carSource.status == 54 || carSource.status == 55
											|| carSource.status == 56 || carSource.status == 57 || carSource.status == 15)) {
								Intent i = new Intent();
								i.setClass(MyNotificationActivity.this,
										CarSourceDetailActivity_Mine.class);
								i.putExtra("FID", carSource.FID);
								startActivity(i);
							} else if( carSource != null 
									&& (carSource.status == 6 || carSource.status == 7
									|| carSource.status == 8 || carSource.status == 9 )){
								Intent i = new Intent();
								i.setClass(MyNotificationActivity.this,
										OrderCarSourceActivity_Mine.class);
								i.putExtra("FID", carSource.FID);
								startActivity(i);
							}

						}
					}

					Log.d("test", "myapplication get carsource one ret 成功= " + ret);
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					Log.d("test", "application get carsource one " + " 失败");
				}
			}
		}.start();
	}
	
	/**
	 * 根据订单id获取经销商详情
	 * 
	 * @param FOrderID
	 */
	private void getOrderInfoByOrderID(final String FOrderID, final long notifId) {
		// Fetches a car-source order and copies its fields into carSourceOrder, then writes the
		// status against notifId. It opens the car-source detail by FInfoID for status 5, 14 or 54
		// to 57, or the order screen by FOrderID for 6 to 9, the same sets used for action 4.
		new Thread() {
			public void run() {
				try {
					String token = getSharedPreferences("account",
							Context.MODE_PRIVATE).getString("token", "");
					String url = HttpURL.URL_GET_CARSOURCE_ORDER_ONE + FOrderID;
					Log.d("test", "get order one url =" + url);
					
						HttpGet httpRequest = new HttpGet(url);
						httpRequest.addHeader("Bearer", token);
						DefaultHttpClient client = new DefaultHttpClient();
						HttpResponse response = client.execute(httpRequest);
						String ret = EntityUtils.toString(response.getEntity());
						Log.d("test", "get order one  = " + ret);

						JSONObject o;
							o = new JSONObject(ret);
						// data is read before code is checked, so a reply without a data object
						// goes to the catch block whatever its code.
						JSONObject data = o.getJSONObject("data");
						int code = o.getInt("code");
						if (code == 100) {
							carSourceOrder = new CarSource();
							// This local FOrderID, taken from the reply, shadows the method
							// parameter inside run, so the order screen gets the server's value.
							String FOrderID = data.getString("FOrderID");
							carSourceOrder.FID = data.getString("FInfoID");
							carSourceOrder.FSellerID = data.getString("FSellerID");
							carSourceOrder.FBuyyerID = data.getString("FBuyyerID");
							carSourceOrder.FCash = data.getString("FCash");
							String FCity = data.getString("FCity");
							String FInvoiceType = data.getString("FInvoiceType");
							String FInvoiceTitle = data.getString("FInvoiceTitle");
							String FLogisticsID = data.getString("FLogisticsID");
							String FLogisticsMoney = data.getString("FLogisticsMoney");
							carSourceOrder.status = Integer.parseInt(data.getString("FStatus"));
							carSourceOrder.FOrderID = FOrderID;
							carSourceOrder.FCity = FCity;
							carSourceOrder.FInvoiceType = FInvoiceType;
							carSourceOrder.FInvoiceTitle = FInvoiceTitle;
							carSourceOrder.FLogisticsID = FLogisticsID;
							carSourceOrder.FLogisticsMoney = FLogisticsMoney;
							Log.d("test", "application get CarSource order one  成功"); 

							carSourceOrder.notifId = notifId;
							db.updateNotificationType(carSourceOrder.status, notifId);
							if (carSourceOrder != null
									&& (carSourceOrder.status == 5 || carSourceOrder.status == 14
											||carSourceOrder.status == 54||carSourceOrder.status == 55
											||carSourceOrder.status == 56||carSourceOrder.status == 57)) {
								Intent i = new Intent();
								i.setClass(MyNotificationActivity.this,
										CarSourceDetailActivity.class);
								i.putExtra("FID", carSourceOrder.FID);
								startActivity(i);
							} else if( carSourceOrder != null && (carSourceOrder.status == 6
									||carSourceOrder.status == 7||carSourceOrder.status == 8
									||carSourceOrder.status == 9 )){
								Intent i = new Intent();
								i.setClass(MyNotificationActivity.this,
										OrderCarSourceActivity.class);
								i.putExtra("FOrderID", carSourceOrder.FOrderID);
								startActivity(i);
							}
						}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					Log.d("test", "application get CarSource order one "+ " 失败");
				}
			}
		}.start();
	}
}
