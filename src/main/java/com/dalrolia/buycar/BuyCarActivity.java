/*
 * Shows a paged list of car-wanted posts fetched from a server as JSON, with pull-to-refresh,
 * load-more, a filter screen and login-gated links to detail and publish screens. Pull-to-refresh,
 * load-more, refreshData, onResume and onActivityResult each set the filter fields and page
 * counters and then start getBuycarList, either directly or through mHandler. Each fetch runs on
 * its own worker thread, and the request number requestSeq plus a lock on the activity let only
 * the newest request's result change the list. Parsed rows become a new BuyCar list that is handed
 * to MyAdapter on the UI thread.
 */
package com.dalrolia.buycar;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.filter.FilterActivity;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.RefreshLayout;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen holding the list, its paging counters and its filters; the counters are read and written
 * both on the UI thread and inside the worker threads' synchronized block.
 */
public class BuyCarActivity extends BaseActivity{

	private RefreshLayout refreshLayout;
	/**
	 * Page number the next fetch sends; it is reset to 1 by refresh, filtering and resume.
	 */
	private int currentpage = 1;
	/**
	 * Filter values sent as the FStatus, FCity and l1Content2 query parameters; -1 and "-1" are
	 * the values restored whenever a refresh clears the filters.
	 */
	private int FStatus = -1;
	private String FCity =  "-1";
	private String Content2 = "-1";
	private ListView carList;
	private MyAdapter adapter;
	private ArrayList<BuyCar> carListData = new ArrayList<BuyCar>();
	private TextView tv_tip_msg;
	private SharedPreferences sp;
	// 是否已按过一次返回键
	private boolean mCanQuit;
	private Timer mTimer;
	private Dialog dialog;
	// Number of the latest list request; results of older requests are dropped.
	private volatile int requestSeq = 0;
	
	
	@Override
	public int getLayoutId() {
		isShow = true;
		return R.layout.activity_buycar;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initTitle();
		initView();
		setListener();
	}
	/**
	 * Does the same reset as pull-to-refresh, but posts through mHandler, so the fetch starts on a
	 * later pass of the main thread's message loop.
	 */
	public void refreshData(View v){
		FStatus = -1;
		FCity =  "-1";
		Content2 = "-1";
		page = currentpage ;
		currentpage = 1;
		mHandler.sendEmptyMessage(0);
	}
	/**
	 * Last page a response confirmed, or the page in use before a refresh reset currentpage;
	 * load-more counts on from here rather than from currentpage, so with page 2 a load asks for
	 * page 3.
	 */
	private int page = 1;
	private void initView() {
		tv_tip_msg = (TextView) findViewById(R.id.tv_tip_msg);
		carList = (ListView) findViewById(R.id.carlist);
		sp = getSharedPreferences("account", MODE_PRIVATE);
		adapter = new MyAdapter(carListData);
		refreshLayout = (RefreshLayout) findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				FStatus = -1;
				FCity =  "-1";
				Content2 = "-1";
				page = currentpage ;
				currentpage = 1;
				mHandler.sendEmptyMessage(0);
			}
		});
		refreshLayout.setOnLoadListener(new RefreshLayout.OnLoadListener() {
			@Override
			public void onLoad() {
				// Restarts from page, so a refresh that set currentpage to 1 but failed still lets
				// load-more continue past the pages already shown.
				currentpage = page ;
				currentpage ++;
				mHandler.sendEmptyMessage(0);
			}
		});
		carList.setAdapter(adapter);
	}

	private void setListener() {
		carList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int positioin, long id) {
				// Reads from the adapter's current list, which is the list the user is looking at,
				// not the worker's copy.
				BuyCar bc = adapter.getItem(positioin);
				// An empty username in the account preferences means no login, so the login screen
				// opens instead of any detail screen.
				if(getSharedPreferences("account", MODE_PRIVATE).getString("username", "").equals("")){
					//需要登录
					Intent i = new Intent();
					i.setClass(BuyCarActivity.this, LoginActivity2.class);
					startActivity(i);
				}else{
					// Status 8 posts go to the bargain screen whatever their owner; otherwise
					// isMine chooses between the owner's and another user's detail screen, and
					// every branch passes the post's FID.
					if(bc.status == 8){
						Intent i = new Intent();
						i.setClass(BuyCarActivity.this, BuyCarDetailBargainActivity.class);
						i.putExtra("FID", bc.FID);
						startActivity(i);
					}else{
						if(!bc.isMine){
							Intent i = new Intent();
							i.setClass(BuyCarActivity.this, BuyCarDetailActivity.class);
							i.putExtra("FID", bc.FID);
							startActivity(i);
						}else{
							Intent i = new Intent();
							i.setClass(BuyCarActivity.this, BuyCarDetailActivity_Mine.class);
							i.putExtra("FID", bc.FID);	
							startActivity(i);
						}
					}
				}
			}
		});
	}
	
	
	/**
	 * Created on the main thread, so it runs there; every message starts a fetch whatever its what
	 * value.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			getBuycarList();
		}
	};
	@Override
	protected void onResume() {
		super.onResume();
		// The list is fetched again from its first page on every resume, including the first one
		// right after onCreate, using whatever filters are current.
		currentpage = 1;
		// After onActivityResult this fetch runs as well, and since it takes the newer request
		// number, its result is the one that is shown.
		getBuycarList();
	}

	private void getBuycarList() {
		// The number and page are captured on the calling thread, so later changes to currentpage
		// don't alter what this worker requests.
		final int seq = ++requestSeq;
		final int reqPage = currentpage;
		new Thread(){
			@Override
			public void run() {
				try {
					// The page size is fixed at 10, and the full-page check below depends on it;
					// only spaces are escaped, as %20.
					String url = HttpURL.URL_GET_DALROLIA_LIST+"?FStatus="+FStatus+"&FCity="+FCity+"&l1Content2="+Content2+"&page="+reqPage+"&limit=10";
					url = url.replaceAll(" ", "%20");
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					// The saved token is sent in a header named Bearer; an empty string is sent
					// when no token is stored.
					httpRequest.addHeader("Bearer",token);
					String ret = EntityUtils.toString(client.execute(httpRequest).getEntity());
					Log.d("test", "get buycar_list ret = " + ret);
					// Holding the activity's lock makes workers handle results one at a time, so
					// the sequence check and the updates to carListData, page and currentpage
					// don't interleave.
					synchronized (BuyCarActivity.this) {
					// A newer request has started, so this result is dropped.
					if(seq != requestSeq) return;
					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					// 100 means success, 102 an expired login, and any other code a failed fetch.
					if(code == 100){
						JSONArray datas = o.getJSONArray("data");
 						int count = datas.length();
						// Page 1 starts a new list object instead of clearing the old one; later
						// pages append to a copy of it, and setData hands the new object to the
						// adapter on the UI thread.
						if(reqPage == 1){
							page = currentpage;
							carListData = new ArrayList<BuyCar>();
							//判断数量是否大于10
							if(count >= 10){
								refreshLayout.setHaveMoreData(true);
							}else{
								refreshLayout.setHaveMoreData(false);
							}
						}else{
							carListData = new ArrayList<BuyCar>(carListData);
							// An empty later page means the end was reached; page keeps the empty
							// page's number and currentpage steps back, and the check after the
							// loop can lower it once more.
							if(count == 0){
								refreshLayout.setHaveMoreData(false);
								page = currentpage; 
								currentpage--;
								toast("没有更多数据");
							}else{
								page = currentpage;
							}
						}
						for (int i = 0; i < count; i++) {
							 o = datas.getJSONObject(i);
							String FID = o.getString("FID");
							String FCreatorID = o.getString("FCreatorID");
							String FCarColors = o.getString("FCarColors");
							String FQuoteAccounts = o.getString("FQuoteAccounts");
							String FQuoteCounts = o.getString("FQuoteCounts");
							String FUpdateTime = o.getString("FUpdateTime");
							String FStatus = o.getString("FStatus");
							String FCarType = o.getString("FCarType");
							String FCarModel = o.getString("FCarModel");
							String logo = o.getString("FCarLogoAddr");
							String L1Content2 = o.getString("L1Content2");
							String L2Content1 = o.getString("L2Content1");
							BuyCar bc = new BuyCar();
							
							// A post counts as the user's own when its creator ID equals the saved
							// userID.
							final String userID = sp.getString("userID", "");
							if(FCreatorID.equals(userID)){
								//我自己发布的
								bc.isMine = true;
							}
							bc.L1Content2 = L1Content2;
							bc.L2Content1 = L2Content1;
							bc.FCarType = FCarType;
							bc.FCarModel = FCarModel;
							bc.logo = logo;
							// A non-numeric status throws here, which skips the rest of the
							// response and lands in the catch block.
							bc.status = Integer.parseInt(FStatus);
							bc.FUpdateTime = FUpdateTime;
							bc.FID = FID;
							bc.FCarColors = FCarColors;
							bc.FQuoteAccounts = FQuoteAccounts;
							bc.FQuoteCounts = FQuoteCounts;
							carListData.add(bc);
						}
						if(count == 0 && currentpage > 1){
							currentpage--;
						}
						// A final local lets the UI runnable see the list built by this worker
						// even if a later worker replaces carListData.
						final ArrayList<BuyCar> list = carListData;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setLoading(false);
								refreshLayout.setRefreshing(false);
								// The spinners are stopped before the sequence check, so a
								// superseded request still clears them.
								if(seq != requestSeq) return;
								// An empty result hides the list and shows the tip text instead.
								if(list != null && list.size() != 0){
									refreshLayout.setVisibility(View.VISIBLE);
									tv_tip_msg.setVisibility(View.GONE);
									adapter.setData(list);
									adapter.notifyDataSetChanged();
								}else{
									tv_tip_msg.setVisibility(View.VISIBLE);
									refreshLayout.setVisibility(View.GONE);
								}
							}
						});
					}else if(code == 102){
						ThreadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								refreshLayout.setLoading(false);
								refreshLayout.setRefreshing(false);
								// The dialog is kept in a field so both button listeners can
								// dismiss it; the second button also clears FType, userID and
								// token before opening login.
								dialog = ToastUtils.showDialogDelete(BuyCarActivity.this, "登录信息已过期！\n去重新登录", "不登录", 
										"去登录", new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								}, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
										//退出登录
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("FType", "0").commit();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("userID", "").commit();
										getSharedPreferences("account", MODE_PRIVATE).edit().putString("token", "").commit();
										startActivity(new Intent(BuyCarActivity.this,
												LoginActivity2.class));
									}
								});
							}
						});
					}else{
						if(refreshLayout.isShowMore){
							//加载更多失败，页数回滚到上一页
							refreshLayout.isShowMore = false;
							currentpage--;
							page = currentpage;
							toast("加载更多失败");
						}else{
							toast("获取寻车列表失败");
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								refreshLayout.setLoading(false);
								refreshLayout.setRefreshing(false);
							}
						});
					}
					}
				} catch (Exception e) {
					// Network errors, malformed JSON and unparsable numbers all end here; the
					// layout stops offering more data and both spinners are stopped on the UI
					// thread.
					MyLog.e("test", e.getMessage());
					refreshLayout.setHaveMoreData(false);
					toast("获取寻车列表失败");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshLayout.setLoading(false);
							refreshLayout.setRefreshing(false);
						}
					});
				}
			};
		}.start();
	}

	//初始化title
	private void initTitle() {
		setTitleText("寻车信息");
		setLeftText("筛选", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(BuyCarActivity.this, "20");
				Intent i = new Intent();
				i.setClass(BuyCarActivity.this, FilterActivity.class);
				// The filter screen is started with code 999, and onActivityResult accepts its
				// data when the result code is 999.
				startActivityForResult(i,999);
			}
		});
		setRightText("发布", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(BuyCarActivity.this, "19");
				if(getSharedPreferences("account", MODE_PRIVATE).getString("username", "").equals("")){
					Intent i = new Intent();
					i.setClass(BuyCarActivity.this, LoginActivity2.class);
					startActivity(i);
				}else{
					startActivity(new Intent(BuyCarActivity.this, PublishBuyCarActivity.class));
				}
			}
		});
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Two back presses within 2000 ms close the screen: the first only shows a hint and arms
		// mCanQuit, and a TimerTask clears the flag later, so presses at 0 s and 1.5 s exit while
		// presses at 0 s and 2.5 s show the hint twice.
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mCanQuit == false) {
				toast("再按一次退出");
				mCanQuit = true;
				if (mTimer == null) {
					mTimer = new Timer();
				}
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						mCanQuit = false;
					}
				}, 2000);
			} else {
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				finish();
			}
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Posts to the UI thread, so worker threads can call it; the parameter is the message text
	 * itself.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BuyCarActivity.this, id, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Filter choices come from the result extras, the page counters are reset as in a refresh,
		// and page 1 is fetched at once.
		if(resultCode == 999){
			Content2 = data.getStringExtra("L1Content2");
			FCity = data.getStringExtra("city");
			FStatus = data.getIntExtra("status", -1);
			page = currentpage ;
			currentpage = 1;
			getBuycarList();
		}
	}

	/**
	 * Adapter over a list reference that setData replaces; the worker builds new lists instead of
	 * changing the one held here.
	 */
	private class MyAdapter extends BaseAdapter{
		private ArrayList<BuyCar> cars = new ArrayList<BuyCar>();
		private LayoutInflater inflater;
		public MyAdapter(ArrayList<BuyCar> cars){
			this.cars = cars;
			inflater = LayoutInflater.from(BuyCarActivity.this);
		}
		public void setData(ArrayList<BuyCar> cars){//刷新数据的BaseAdapter
			this.cars = cars;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder;
			if (rowView == null) {
				// Rows are inflated once and reused; the ViewHolder stored in the tag saves the
				// view lookups on reuse.
				rowView = inflater.inflate(R.layout.item_list_buycar, null);
				holder = new ViewHolder();
				holder.name = (TextView) rowView.findViewById(R.id.name);
				holder.logo = (ImageView) rowView.findViewById(R.id.logo);
				holder.color = (TextView) rowView.findViewById(R.id.color);
				holder.count = (TextView) rowView.findViewById(R.id.tv_count);
				holder.time = (TextView) rowView.findViewById(R.id.time);
				holder.desc = (TextView) rowView.findViewById(R.id.tv_desc);
				holder.iv_mine = (ImageView) rowView.findViewById(R.id.iv_mine);
				holder.iv_ycj = (ImageView) rowView.findViewById(R.id.iv_ycj);
				rowView.setTag(holder);
			}else
				holder = (ViewHolder) rowView.getTag();

			BuyCar bc = cars.get(position);
			ImageLoader.getInstance().displayImage(bc.logo, holder.logo,options);
			holder.name.setText(bc.L1Content2 + " "+ bc.L2Content1);
			holder.desc.setText(bc.FCarModel);
			holder.color.setText(bc.FCarColors);
			// Shows the two quote figures with fixed suffixes, for example "3" and "5" give 3家5次.
			holder.count.setText(bc.FQuoteAccounts+"家"+bc.FQuoteCounts+"次");
			// FUpdateTime is read as seconds and scaled to milliseconds, so "120" becomes 120000;
			// non-numeric text throws from getView.
			holder.time.setText(Utils.getDateTimeByMillisecond(Long.parseLong(bc.FUpdateTime)*1000L));
			// Both badges are set visible or gone on every bind because recycled rows keep the
			// last state.
			if(bc.isMine){
				holder.iv_mine.setVisibility(View.VISIBLE);
			}else{
				holder.iv_mine.setVisibility(View.GONE);
			}
			if(bc.status == 8){
				holder.iv_ycj.setVisibility(View.VISIBLE);
			}else{
				holder.iv_ycj.setVisibility(View.GONE);
			}
			return rowView;
		}
		@Override
		public int getCount() {
			return cars.size();
		}
		@Override
		public BuyCar getItem(int position) {
			return cars.get(position);
		}
		@Override
		public long getItemId(int position) {
			// The row position doubles as the item ID, so IDs don't follow a post when the list
			// changes.
			return position;
		}
		public class ViewHolder{
			public TextView name;
			public ImageView logo;
			public TextView color;
			public TextView count;
			public TextView time;
			public TextView desc;
			public ImageView iv_mine;
			public ImageView iv_ycj;
		}
	}
}
