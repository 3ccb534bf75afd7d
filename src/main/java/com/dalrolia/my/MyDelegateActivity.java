/*
 * Shows the signed-in user's buy requests and car sources as four swipeable list pages, each
 * filled from its own server endpoint in pages of ten. Pull-to-refresh and load-more gestures post
 * message codes 1 to 4 to mHandler, which starts the matching fetch. Each fetch runs on a new
 * thread, parses the JSON into entities, then swaps the rows into that page's list on the UI
 * thread and shows either the list or an empty-state message. A second handler ticks every second,
 * lowering each row's remaining-time field and redrawing. Tapping a row opens a detail, order or
 * prepayment screen chosen by the row's numeric status.
 */
package com.dalrolia.my;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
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
import com.dalrolia.my.adapter.AuctionAdapter;
import com.dalrolia.my.adapter.Buycar_MineAdapter;
import com.dalrolia.my.adapter.Buycar_OfferAdapter;
import com.dalrolia.my.adapter.Carsource_MineAdapter;
import com.dalrolia.my.adapter.Carsource_ReserveAdapter;
import com.dalrolia.my.entity.Auction;
import com.dalrolia.my.entity.BuyCar_Offer;
import com.dalrolia.pay.PrePayActivity;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.view.RefreshLayout;
import com.dalrolia.view.RefreshLayout.OnLoadListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MyDelegateActivity extends BaseActivity {

	private ViewPager viewPager;

	private View view_buycar_mine;

	/**
	 * Pager pages in display order; a page's index here is the index passed to setCurrentItem and
	 * received by onPageSelected.
	 */
	private ArrayList<View> viewList;

	private ListView lv_buycar_mine;
	private Buycar_MineAdapter buycarMineAdapter;

	/**
	 * Tab labels above the pager; updateUI colors the one matching the selected index red and the
	 * rest black, indexes 0 to 4.
	 */
	private TextView item0;
	private TextView item1;
	private TextView item2;
	private TextView item3;
	private TextView item4;

	private View view_buycar_offer;

	private ListView lv_buycar_offer;
	private Buycar_OfferAdapter buycarOfferAdapter;

	private View view_carsource_mine;

	private ListView lv_carsource_mine;
	private Carsource_MineAdapter carsourceMineAdapter;

	private View view_carsource_reserve;

	private ListView lv_carsource_reserve;
	private Carsource_ReserveAdapter carsourceReserveAdapter;

	/**
	 * Rows of the first page, passed to its adapter. The list contents change only inside
	 * runOnUiThread in getDalrolia_Mine, and countdownHandler lowers each row's FLimitTime string
	 * every second.
	 */
	private ArrayList<BuyCar> buycarMines = new ArrayList<BuyCar>();

	private View view_auction;

	private ListView lv_auction;
	private AuctionAdapter auctionAdapter;

	private ArrayList<BuyCar_Offer> buycarOffers = new ArrayList<BuyCar_Offer>();

	private ArrayList<CarSource> carsourceMines = new ArrayList<CarSource>();

	private ArrayList<CarSource> carsourceReserves = new ArrayList<CarSource>();

	private ArrayList<Auction> auctions = new ArrayList<Auction>();

	/**
	 * Account preferences; each fetch reads the "token" entry from here and falls back to an empty
	 * string when none is stored.
	 */
	private SharedPreferences sp;
	
	
	
	/**
	 * Latest confirmation dialog from ToastUtils.showDialogDelete. Its button handlers dismiss
	 * whichever dialog this field holds when clicked, so it is reassigned on every status tap that
	 * shows a dialog.
	 */
	protected Dialog dialog;

	/**
	 * One RefreshLayout per paged list, numbered to match the currentpage/page counters and
	 * mHandler message codes 1 to 4.
	 */
	private RefreshLayout refreshLayout;

	private RefreshLayout refreshLayout2;

	private RefreshLayout refreshLayout3;

	private RefreshLayout refreshLayout4;
	/**
	 * Page number each list's next request asks for, sent as the page query parameter. onStart and
	 * pull-to-refresh reset it to 1, and load-more sets it one past the confirmed page.
	 */
	protected int currentpage1 = 1;
	protected int currentpage2 = 1;
	protected int currentpage3 = 1;
	protected int currentpage4 = 1;

	/**
	 * Last page each list has confirmed. Load-more resumes from here (pageN + 1). An empty or
	 * failed load steps currentpageN back and copies it here, so the next attempt repeats the same
	 * page.
	 */
	protected int page1 = 1;

	protected int page2 = 1;

	protected int page3 = 1;

	protected int page4 = 1;

	@Override
	public int getLayoutId() {
		return R.layout.activity_mydelegate;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initView must run before setListener, because setListener attaches click handlers to the
		// list views that initView looks up inside the inflated pages.
		initView();
		setListener();

		// Starts the one-second countdown loop on countdownHandler. It keeps rescheduling itself until
		// onDestroy removes it.
		countdownHandler.sendEmptyMessage(0);
	}

	/**
	 * Empty-state messages for the four pages, shown in place of the matching RefreshLayout when
	 * its list has no rows.
	 */
	private TextView tv_msg1;
	private TextView tv_msg2;
	private TextView tv_msg3;
	private TextView tv_msg4;

	/**
	 * Builds the tab labels, the pager and its pages, and wires each page's list to its adapter
	 * and RefreshLayout. It ends by jumping to the page index passed as the "item" intent extra,
	 * which defaults to 0.
	 */
	private void initView() {
		showBack();
		setTitleText("我的委托");
		sp = getSharedPreferences("account", MODE_PRIVATE);

		item0 = (TextView) findViewById(R.id.item0);
		item1 = (TextView) findViewById(R.id.item1);
		item2 = (TextView) findViewById(R.id.item2);
		item3 = (TextView) findViewById(R.id.item3);
		item4 = (TextView) findViewById(R.id.item4);

		viewPager = (ViewPager) findViewById(R.id.pager);
		LayoutInflater lf = LayoutInflater.from(this);
		// Pages are inflated without a parent; pagerAdapter adds them to the pager and removes
		// them as it instantiates and destroys items.
		view_buycar_mine = lf.inflate(R.layout.layout_buycar_mine, null);
		view_buycar_offer = lf.inflate(R.layout.layout_buycar_offer, null);
		view_carsource_mine = lf.inflate(R.layout.layout_carsource_mine, null);
		view_carsource_reserve = lf.inflate(R.layout.layout_carsource_reserve,
				null);
		view_auction = lf.inflate(R.layout.layout_auction, null);

		viewList = new ArrayList<View>();
		viewList.add(view_buycar_mine);// 添加页卡
		viewList.add(view_buycar_offer);
		viewList.add(view_carsource_mine);
		viewList.add(view_carsource_reserve);

		viewPager.setAdapter(pagerAdapter);
		// A limit of 5 exceeds the four pages, so the pager keeps every page instantiated while
		// the user swipes between them.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int tag) {
				// Every page change recolors the tabs and logs the matching analytics event
				// through updateUI.
				updateUI(tag);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});

		/**************求购车源 发布车源列表***************************/
		lv_buycar_mine = (ListView) view_buycar_mine
				.findViewById(R.id.lv_buycar_mine);
		buycarMineAdapter = new Buycar_MineAdapter(this, buycarMines);
		tv_msg1 = (TextView) view_buycar_mine.findViewById(R.id.tv_tip_msg);
		refreshLayout = (RefreshLayout) view_buycar_mine
				.findViewById(R.id.refresh_view);
		refreshLayout.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Refresh stores the current page in page1 before requesting page 1. A successful
				// first-page response sets page1 to 1. A failed refresh leaves the old value, so a
				// later load-more still continues after it.
				page1 = currentpage1;
				currentpage1 = 1;
				mHandler.sendEmptyMessage(1);
			}
		});
		refreshLayout.setOnLoadListener(new OnLoadListener() {

			@Override
			public void onLoad() {
				// Load-more resumes from the last confirmed page, not from currentpage1, which a
				// refresh may have set to 1. For example, page1 = 2 makes the request ask for page
				// 3.
				currentpage1 = page1;
				currentpage1++;
				mHandler.sendEmptyMessage(1);
			}
		});
		lv_buycar_mine.setAdapter(buycarMineAdapter);

		/***************求购车源 报价列表******************************/
		lv_buycar_offer = (ListView) view_buycar_offer
				.findViewById(R.id.lv_buycar_offer);
		buycarOfferAdapter = new Buycar_OfferAdapter(this, buycarOffers);
		tv_msg2 = (TextView) view_buycar_offer.findViewById(R.id.tv_tip_msg);
		refreshLayout2 = (RefreshLayout) view_buycar_offer
				.findViewById(R.id.refresh_view2);
		// The second page repeats the first page's refresh/load-more pairing, using
		// page2/currentpage2 and message code 2.
		refreshLayout2.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				page2 = currentpage2;
				currentpage2 = 1;
				mHandler.sendEmptyMessage(2);
			}
		});

		lv_buycar_offer.setAdapter(buycarOfferAdapter);
		refreshLayout2.setOnLoadListener(new OnLoadListener() {

			@Override
			public void onLoad() {
				currentpage2 = page2;
				currentpage2++;
				mHandler.sendEmptyMessage(2);
			}
		});

		/***************发布车源 求购列表******************************/
		lv_carsource_mine = (ListView) view_carsource_mine
				.findViewById(R.id.lv_carsource_mine);
		carsourceMineAdapter = new Carsource_MineAdapter(this, carsourceMines);
		tv_msg3 = (TextView) view_carsource_mine.findViewById(R.id.tv_tip_msg);
		refreshLayout3 = (RefreshLayout) view_carsource_mine
				.findViewById(R.id.refresh_view3);
		// The third page uses the same pairing with counter 3 and message code 3.
		refreshLayout3.setOnRefreshListener(new OnRefreshListener() {

			

			@Override
			public void onRefresh() {
				page3 = currentpage3;
				currentpage3 = 1;
				mHandler.sendEmptyMessage(3);
			}
		});
		lv_carsource_mine.setAdapter(carsourceMineAdapter);
		refreshLayout3.setOnLoadListener(new OnLoadListener() {

			@Override
			public void onLoad() {
				currentpage3 = page3;
				currentpage3++;
				mHandler.sendEmptyMessage(3);
			}
		});

		/*****************车源预定列表******************************/
		lv_carsource_reserve = (ListView) view_carsource_reserve
				.findViewById(R.id.lv_carsource_reserve);
		carsourceReserveAdapter = new Carsource_ReserveAdapter(this,
				carsourceReserves);
		tv_msg4 = (TextView) view_carsource_reserve
				.findViewById(R.id.tv_tip_msg);
		refreshLayout4 = (RefreshLayout) view_carsource_reserve
				.findViewById(R.id.refresh_view4);
		// The fourth page uses the same pairing with counter 4 and message code 4.
		refreshLayout4.setOnRefreshListener(new OnRefreshListener() {

			

			@Override
			public void onRefresh() {
				page4 = currentpage4;
				currentpage4 = 1;
				mHandler.sendEmptyMessage(4);
			}
		});
		refreshLayout4.setOnLoadListener(new OnLoadListener() {

			@Override
			public void onLoad() {
				currentpage4 = page4;
				currentpage4++;
				mHandler.sendEmptyMessage(4);
			}
		});
		lv_carsource_reserve.setAdapter(carsourceReserveAdapter);

		/*******************拍卖列表*****************************/
		lv_auction = (ListView) view_auction.findViewById(R.id.lv_auction);
		auctionAdapter = new AuctionAdapter(this, auctions);
		lv_auction.setAdapter(auctionAdapter);

		// The starting page comes from the caller's "item" extra; without that extra the first
		// page is shown.
		int item = getIntent().getIntExtra("item", 0);
		viewPager.setCurrentItem(item);
		
	}
	
	/**
	 * Runs on every return to the screen, so lists reload from page 1 after a detail or payment
	 * screen closes.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		// With every counter at 1, each fetch below takes its first-page branch, so every list is
		// rebuilt from scratch and its has-more flag is recomputed from the response size.
		currentpage1 = currentpage2 = currentpage3 = currentpage4 = 1;
		getDalrolia_Mine();
		getDalrolia_Offer();
		getCarsource_Mine();
		getCarsource_Reserve();
	}

	/**
	 * Fetches page currentpage1 of the first list, ten rows per page, on a new thread. For page 1
	 * the rows replace the list. For later pages they are appended to a copy of the current rows,
	 * and an empty later page steps the counter back. Parsing happens off the UI thread; only the
	 * final swap into buycarMines goes through runOnUiThread.
	 */
	private void getDalrolia_Mine() {

		new Thread() {
			public void run() {
				try {
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_DALROLIA_MINE
							+ "?page="+currentpage1+"&limit=10");
					DefaultHttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					// The session token from preferences is sent in a header named "Bearer"; when
					// no token is stored the header value is empty.
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get buycar_mine ret = " + ret);

					JSONObject o = new JSONObject(ret);
					// getJSONArray and getString throw when a key is missing or has the wrong
					// type. Control then jumps to the catch block and the displayed list is left
					// unchanged.
					JSONArray datas = o.getJSONArray("data");
					final String code = o.getString("code").trim();
					// Success is judged by HttpRequestUtils.isSuccessCode on the trimmed code. Any
					// other code goes to the else branch, which may show the server's msg.
					if (HttpRequestUtils.isSuccessCode(
							MyDelegateActivity.this, code)) {
						// Rows start as a copy of the displayed list so that later pages append to
						// it; the first-page branch clears the copy instead.
						final ArrayList<BuyCar> rows = new ArrayList<BuyCar>(buycarMines);
						int count = datas.length();
						if(currentpage1 == 1){//第一页数据
							page1 = currentpage1;
							// A full page of ten, the limit sent in the query, means more may
							// follow. 10 rows enables load-more; 9 or fewer disables it.
							if(count >= 10){
								refreshLayout.setHaveMoreData(true);
							}else{
								refreshLayout.setHaveMoreData(false);
							}
							rows.clear();
						}else{//第n页数据
							// An empty later page means the previous page was the last. For
							// example, currentpage1 = 3 with no rows returns both counters to 2.
							if(count==0){
								refreshLayout.setHaveMoreData(false);
								currentpage1--;
								page1 = currentpage1;
								toast("没有更多数据");
							}else{
								// A non-empty later page becomes the confirmed page, so the next
								// load-more asks for the page after it.
								page1 = currentpage1;
							}
						}
						for (int i = 0; i < count; i++) {
							JSONObject obj = datas.getJSONObject(i);
							final String FID = obj.getString("FID");
							final String FCarColors = obj.getString("FCarColors");
							final String FStatus = obj.getString("FStatus");
							final String FQuoteAccounts = obj.getString("FQuoteAccounts");
							final String FQuoteCounts = obj.getString("FQuoteCounts");
							final String FQuoteFlag = obj.getString("FQuoteFlag");
							final String FLimitTime = obj.getString("FLimitTime");
							final String FLowestQuotation = obj.getString("FLowestQuotation");
							final String FCarType = obj.getString("FCarType");
							final String FCarModel = obj.getString("FCarModel");
							final String logo = obj.getString("FCarLogoAddr");
							
							final String L1Content2 = obj.getString("L1Content2");
							final String L2Content1 = obj.getString("L2Content1");
							BuyCar bm = new BuyCar();
							bm.L1Content2 = L1Content2;
							bm.L2Content1 = L2Content1;
							bm.FCarType = FCarType;
							bm.FCarModel = FCarModel;
							bm.logo = logo;
							bm.FLowestQuotation = FLowestQuotation;
							bm.FID = FID;
							bm.FCarColors = FCarColors;
							bm.FQuoteAccounts = FQuoteAccounts;
							bm.FQuoteCounts = FQuoteCounts;
							bm.FLimitTime = FLimitTime;
							bm.FQuoteFlag  = FQuoteFlag;
							// A non-numeric FStatus throws NumberFormatException here. That
							// abandons the whole page through the catch block rather than skipping
							// just that row.
							int status = Integer.parseInt(FStatus);
							bm.status = status;
							rows.add(bm);
						}

						// The list is changed only on the UI thread: the spinners stop, the list
						// is cleared and refilled from rows, and then either the empty-state text
						// or the refresh layout is shown.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshLayout.setLoading(false);
								refreshLayout.setRefreshing(false);
								buycarMines.clear();
								buycarMines.addAll(rows);
								if (buycarMines == null
										|| buycarMines.size() == 0) {
									tv_msg1.setVisibility(View.VISIBLE);
									refreshLayout.setVisibility(View.GONE);
								} else {
									tv_msg1.setVisibility(View.GONE);
									refreshLayout.setVisibility(View.VISIBLE);
									buycarMineAdapter
											.notifyDataSetChanged();
								}
							}
						});
					} else {
						// isShowMore, a RefreshLayout flag, separates a failed load-more from a
						// failed refresh. A failed load-more clears the flag and steps the
						// counters back one page so the same page is requested again. A failed
						// refresh shows the server's msg.
						if (refreshLayout.isShowMore) {
							refreshLayout.isShowMore = false;
							currentpage1--;
							page1 = currentpage1;
							toast("加载更多失败");
						} else {
							toast(o.getString("msg"));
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
					// Network, JSON and number-format errors all end here. Load-more is disabled,
					// a failure toast is shown and the spinners stop, but buycarMines keeps its
					// previous rows.
					MyLog.e("test", e.getMessage());
					refreshLayout.setHaveMoreData(false);
					toast("获取我的寻车信息失败");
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
	 * Same paging scheme as getDalrolia_Mine, for quotes the user has made on other users' buy
	 * requests.
	 */
	private void getDalrolia_Offer() {
		// Follows getDalrolia_Mine's paging, parsing and UI-thread swap, using currentpage2/page2,
		// buycarOffers and refreshLayout2.
		new Thread() {
			public void run() {
				try {
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_DALROLIA_OFFER
							+ "?page="+currentpage2+"&limit=10");
					DefaultHttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get buycar_offer ret = " + ret);

					JSONObject o = new JSONObject(ret);
					JSONArray datas = o.getJSONArray("data");
					final String code = o.getString("code").trim();
					if (HttpRequestUtils.isSuccessCode(
							MyDelegateActivity.this, code)) {
						final ArrayList<BuyCar_Offer> rows = new ArrayList<BuyCar_Offer>(buycarOffers);
						int count = datas.length();
						if(currentpage2 == 1){//第一页数据
							page2 = currentpage2;
							if(count >= 10){
								refreshLayout2.setHaveMoreData(true);
							}else{
								refreshLayout2.setHaveMoreData(false);
							}
							rows.clear();
						}else{//第n页数据
							if(count==0){
								refreshLayout2.setHaveMoreData(false);
								currentpage2--;
								page2 = currentpage2;
								toast("没有更多数据");
							}else{
								page2 = currentpage2;
							}
						}
						for (int i = 0; i < count; i++) {
							JSONObject obj = datas.getJSONObject(i);
							final String FOrderID = obj.getString("FOrderID");
							final String FInfoID = obj.getString("FInfoID");
							final int FStatus= Integer.parseInt(obj.getString("FStatus"));
							final String FPrice = obj.getString("FPrice");
							final String FCarColors = obj.getString("FCarColors");
							final String FLimitTime = obj.getString("FLimitTime");
							final String FQuoteAccounts = obj.getString("FQuoteAccounts");
							final String FQuoteCounts = obj.getString("FQuoteCounts");
							final String FCarType = obj.getString("FCarType");
							final String FCarModel = obj.getString("FCarModel");
							final String logo = obj.getString("FCarLogoAddr");
							final String L1Content2 = obj.getString("L1Content2");
							final String L2Content1 = obj.getString("L2Content1");
							BuyCar_Offer bo = new BuyCar_Offer();
							bo.L1Content2 = L1Content2;
							bo.L2Content1 = L2Content1;
							bo.FCarType = FCarType;
							bo.FCarModel = FCarModel;
							bo.logo = logo;
							bo.FCarColors = FCarColors;
							bo.FInfoID = FInfoID;
							// FID is filled from FInfoID, so the detail screen opened from this
							// page receives the info id under the "FID" extra.
							bo.FID = FInfoID;
							bo.FOrderID = FOrderID;
							bo.FPrice = FPrice;
							bo.FQuoteAccounts = FQuoteAccounts;
							bo.FQuoteCounts = FQuoteCounts;
							bo.status = FStatus;
							bo.FLimitTime = FLimitTime;
							rows.add(bo);
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshLayout2.setLoading(false);
								refreshLayout2.setRefreshing(false);
								buycarOffers.clear();
								buycarOffers.addAll(rows);
								if (buycarOffers == null
										|| buycarOffers.size() == 0) {
									refreshLayout2.setVisibility(View.GONE);
									tv_msg2.setVisibility(View.VISIBLE);
								} else {
									refreshLayout2.setVisibility(View.VISIBLE);
									tv_msg2.setVisibility(View.GONE);
									buycarOfferAdapter
											.notifyDataSetChanged();
								}
							}
						});
					} else {
						// Same load-more rollback as the first list: one page back when isShowMore
						// is set, the server's msg otherwise.
						if (refreshLayout2.isShowMore) {
							refreshLayout2.isShowMore = false;
							currentpage2--;
							page2  = currentpage2;
							toast("加载更多失败");
						} else {
						toast(o.getString("msg"));
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshLayout2.setRefreshing(false);
							}
						});
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					toast("获取我的报价信息失败");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							refreshLayout2.setRefreshing(false);
						}
					});
				}
			}

		}.start();

	}

	// 发布车源列表
	private void getCarsource_Mine() {

		// Fetches the third list with getDalrolia_Mine's paging scheme on currentpage3/page3. Each
		// row also records FOrderID and FCreatorID. FExpireTime is the field countdownHandler
		// later lowers for this list.
		new Thread() {
			public void run() {
				try {
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_CARSOURCE_MINE
							+ "?page="+currentpage3+"&limit=10");
					DefaultHttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get carsource_mine ret = " + ret);

					JSONObject o = new JSONObject(ret);
					JSONArray datas = o.getJSONArray("data");
					final String code = o.getString("code").trim();
					if (HttpRequestUtils.isSuccessCode(
							MyDelegateActivity.this, code)) {
						final ArrayList<CarSource> rows = new ArrayList<CarSource>(carsourceMines);
						int count = datas.length();
						if(currentpage3 == 1){//第一页数据
							page3 = currentpage3;
							if(count >= 10){
								refreshLayout3.setHaveMoreData(true);
							}else{
								refreshLayout3.setHaveMoreData(false);
							}
							rows.clear();
						}else{//第n页数据
							if(count==0){
								refreshLayout3.setHaveMoreData(false);
								currentpage3--;
								page3 = currentpage3;
								toast("没有更多数据");
							}else{
								page3 = currentpage3;
							}
						}
						for (int i = 0; i < count; i++) {
							JSONObject obj = datas.getJSONObject(i);
							final String FID = obj.getString("FID");
							final String FCreatorID = obj.getString("FCreatorID");
							final String FCarColors = obj.getString("FCarColors");
							final String FStatus = obj.getString("FStatus");
							final String FCarType = obj.getString("FCarType");
							final String FExpireTime= obj.getString("FExpireTime");
							final String FCarModel = obj.getString("FCarModel");
							final String logo = obj.getString("FCarLogoAddr");
							final String L1Content2 = obj.getString("L1Content2");
							final String L2Content1 = obj.getString("L2Content1");
							
							final String FOrderID = obj.getString("FOrderID");
							
							CarSource cm = new CarSource();
							cm.L1Content2 = L1Content2;
							cm.L2Content1 = L2Content1;
							cm.FCarType = FCarType;
							cm.FCarModel = FCarModel;
							cm.logo = logo;
							cm.FID = FID;
							cm.FCreatorID = FCreatorID;
							cm.FCarColors = FCarColors;
							cm.FExpireTime = FExpireTime;
							// The integer status parsed here drives this list's click routing in
							// setListener.
							cm.status = Integer.parseInt(FStatus);
							cm.FOrderID  = FOrderID;
							rows.add(cm);
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshLayout3.setLoading(false);
								refreshLayout3.setRefreshing(false);
								carsourceMines.clear();
								carsourceMines.addAll(rows);
								if (carsourceMines == null
										|| carsourceMines.size() == 0) {
									refreshLayout3.setVisibility(View.GONE);
									tv_msg3.setVisibility(View.VISIBLE);
								} else {
									refreshLayout3.setVisibility(View.VISIBLE);
									tv_msg3.setVisibility(View.GONE);
									carsourceMineAdapter
											.notifyDataSetChanged();
								}
							}
						});
					} else {
						if (refreshLayout3.isShowMore) {
							refreshLayout3.isShowMore = false;
							currentpage3--;
							page3 = currentpage3;
							toast("加载更多失败");
						} else {
						toast(o.getString("msg"));
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshLayout3.setRefreshing(false);
							}
						});
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					toast("获取我的车源信息失败");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							refreshLayout3.setRefreshing(false);
						}
					});
				}
			}

		}.start();
	}

	// 预定车源列表
	private void getCarsource_Reserve() {
		// Fetches the fourth list with the same paging scheme on currentpage4/page4. Each row
		// keeps two statuses: FStatus becomes status, which the click handler routes on, and
		// FCarStatus is stored separately as text.
		new Thread() {
			public void run() {
				try {
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_CARSOURCE_RESERVE
							+ "?page="+currentpage4+"&limit=10");
					DefaultHttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get carsource_reserve ret = " + ret);

					JSONObject o = new JSONObject(ret);
					JSONArray datas = o.getJSONArray("data");
					final String code = o.getString("code").trim();
					if (HttpRequestUtils.isSuccessCode(
							MyDelegateActivity.this, code)) {
						final ArrayList<CarSource> rows = new ArrayList<CarSource>(carsourceReserves);
						int count = datas.length();
						if(currentpage4 == 1){//第一页数据
							page4 = currentpage4;
							if(count >= 10){
								refreshLayout4.setHaveMoreData(true);
							}else{
								refreshLayout4.setHaveMoreData(false);
							}
							rows.clear();
						}else{//第n页数据
							if(count==0){
								refreshLayout4.setHaveMoreData(false);
								toast("没有更多数据");
								currentpage4--;
								page4 = currentpage4;
							}else{
								page4 = currentpage4;
							}
						}
						for (int i = 0; i < count; i++) {
							JSONObject obj = datas.getJSONObject(i);
							final String FOrderID = obj.getString("FOrderID");
							final String FID = obj.getString("FID");
							final String L1Content2 = obj.getString("L1Content2");
							final String L2Content1 = obj.getString("L2Content1");
							final String FCarType = obj.getString("FCarType");
							final String FCarLogoAddr = obj.getString("FCarLogoAddr");
							final String FCarModel = obj.getString("FCarModel");
							final String FCarColors = obj
									.getString("FCarColors");
							final String FCarStatus = obj.getString("FCarStatus");
							final String FStatus = obj.getString("FStatus");
							final String FExpireTime = obj.getString("FExpireTime");

							CarSource cr = new CarSource();
							cr.FOrderID = FOrderID;
							cr.L1Content2 = L1Content2;
							cr.L2Content1 = L2Content1;
							cr.logo = FCarLogoAddr;
							cr.FCarType = FCarType;
							cr.status = Integer.parseInt(FStatus);//车源订单状态
							cr.FCarModel = FCarModel;
							cr.FCarColors = FCarColors;
							cr.FExpireTime = FExpireTime;
							cr.FID = FID;
							cr.FCarStatus = FCarStatus;//车源状态
							rows.add(cr);
						}
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshLayout4.setLoading(false);
								refreshLayout4.setRefreshing(false);
								carsourceReserves.clear();
								carsourceReserves.addAll(rows);
								if (carsourceReserves == null
										|| carsourceReserves.size() == 0) {
									refreshLayout4.setVisibility(View.GONE);
									tv_msg4.setVisibility(View.VISIBLE);
								} else {
									refreshLayout4.setVisibility(View.VISIBLE);
									tv_msg4.setVisibility(View.GONE);
									carsourceReserveAdapter
											.notifyDataSetChanged();
								}
							}
						});
					} else {
						if (refreshLayout4.isShowMore) {
							refreshLayout4.isShowMore = false;
							currentpage4--;
							page4 = currentpage4;
							toast("加载更多失败");
						} else {
						toast(o.getString("msg"));
						}
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								refreshLayout4.setLoading(false);
								refreshLayout4.setRefreshing(false);
							}
						});
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					// Unlike a server-side error code, an exception also turns off load-more for
					// this list until a first-page response recomputes it.
					refreshLayout4.setHaveMoreData(false);
					toast("获取我的预定信息失败");
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							refreshLayout4.setLoading(false);
							refreshLayout4.setRefreshing(false);
						}
					});
				}
			}

		}.start();
	}

	/**
	 * Attaches row-tap routing to the pager lists. Each handler reads the tapped row from the same
	 * list its adapter was built with and picks a screen by the row's integer status. A status
	 * that matches no branch does nothing.
	 */
	private void setListener() {
		lv_buycar_mine.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final BuyCar bm = buycarMines.get(position);
				// Status 1 asks for confirmation first. Only the confirm button opens
				// PrePayActivity, with fromWhere 2 and the row's FID; both buttons dismiss the
				// dialog.
				if (bm.status == 1) {
					// 跳支付保证金
					dialog = ToastUtils.showDialogDelete(
							MyDelegateActivity.this, "你还没交保证金,是否现在去缴纳保证金", "等一会",
							"确定", new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();

								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent i = new Intent();
									i.setClass(MyDelegateActivity.this,
											PrePayActivity.class);
									i.putExtra("fromWhere", 2);// 求购
									i.putExtra("FID", bm.FID);
									startActivity(i);
									dialog.dismiss();
								}
							});
				} else if (bm.status == 2
						|| bm.status == 3
						|| bm.status == 9
						|| bm.status == 10
						|| bm.status == 11) {
					// 跳求购详情
					Intent i = new Intent();
					// This branch and the order branch below both pass FID. Status 13, and any
					// value outside the listed sets, falls through with no action.
					i.setClass(MyDelegateActivity.this,
							BuyCarDetailActivity_Mine.class);
					i.putExtra("FID", bm.FID);
					startActivity(i);
				} else if (bm.status == 4
						|| bm.status == 5
						|| bm.status == 6
						|| bm.status == 7
						|| bm.status == 8
						|| bm.status == 12
						|| bm.status == 14) {
					// 跳订单流程
					Intent i = new Intent();
					i.setClass(MyDelegateActivity.this,
							OrderBuyCarActivity_Mine.class);
					i.putExtra("FID", bm.FID);
					startActivity(i);
				}
			}
		});

		lv_buycar_offer.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Routing uses BuyCar's named status constants. The first group opens
				// BuyCarDetailActivity by FID, which holds FInfoID; the second opens
				// OrderBuyCarActivity by FOrderID.
				BuyCar_Offer bo = buycarOffers.get(position);
				if (bo.status == BuyCar.STATUS_ONE
						|| bo.status == BuyCar.STATUS_TWO
						|| bo.status == BuyCar.STATUS_THREE
						|| bo.status == BuyCar.STATUS_FOUR
						|| bo.status == BuyCar.STATUS_NINE
						|| bo.status == BuyCar.STATUS_TEN
						|| bo.status == BuyCar.STATUS_ELEVEN) {
					// 跳求购详情
					Intent i = new Intent();
					i.setClass(MyDelegateActivity.this,
							BuyCarDetailActivity.class);
					i.putExtra("FID", bo.FID);
					startActivity(i);
				} else if (bo.status == BuyCar.STATUS_FIVE
						|| bo.status == BuyCar.STATUS_SIX
						|| bo.status == BuyCar.STATUS_SEVEN
						|| bo.status == BuyCar.STATUS_EIGHT
						|| bo.status == BuyCar.STATUS_THIRTEEN
						|| bo.status == BuyCar.STATUS_TWELVE) {
					// 跳订单流程
					Intent i = new Intent();
					i.setClass(MyDelegateActivity.this,
							OrderBuyCarActivity.class);
					i.putExtra("FOrderID", bo.FOrderID);
					startActivity(i);
				}
			}
		});

		lv_carsource_mine.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final CarSource cm = carsourceMines.get(position);
				// Status 1 shows the same confirmation as the first list but passes fromWhere 0.
				// Statuses 2 to 5, 10, 11, 15 and 54 to 57 open the owner's detail screen, and 6
				// to 9 open the owner's order screen, all keyed by FID.
				if (cm.status == 1) {
					// 跳支付保证金
					dialog = ToastUtils.showDialogDelete(
							MyDelegateActivity.this, "你还没交保证金,是否现在去缴纳保证金", "等一会",
							"确定", new OnClickListener() {

								@Override
								public void onClick(View v) {
									dialog.dismiss();

								}
							}, new OnClickListener() {

								@Override
								public void onClick(View v) {
									// Here the dialog is dismissed before the payment screen
									// starts, whereas the first list starts the screen first and
									// dismisses afterwards.
									dialog.dismiss();
									Intent i = new Intent();
									i.setClass(MyDelegateActivity.this,
											PrePayActivity.class);
									i.putExtra("fromWhere", 0);
									i.putExtra("FID", cm.FID);
									startActivity(i);

								}
							});
				} else if (cm.status == 2 || cm.status == 3
						|| cm.status == 4 || cm.status == 5 || cm.status == 10
						|| cm.status == 11||cm.status==54||cm.status==55||cm.status==56||cm.status==57||cm.status==15) {
					// 跳车源发布详情
					Intent i = new Intent();
					i.setClass(MyDelegateActivity.this,
							CarSourceDetailActivity_Mine.class);
					i.putExtra("FID", cm.FID);
					startActivity(i);
				} else if (cm.status == 6 || cm.status == 7
						|| cm.status == 8 || cm.status == 9) {
					// 跳订单流程
					Intent i = new Intent();
					i.setClass(MyDelegateActivity.this,
							OrderCarSourceActivity_Mine.class);
					i.putExtra("FID", cm.FID);
					startActivity(i);
				}
			}
		});

		lv_carsource_reserve.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final CarSource cr = carsourceReserves.get(position);
				// The branches cover separate status sets. 54 to 57 take no action, 5 and 14 open
				// the public detail by FID, 6 to 9 open the order by FOrderID, and 4 asks for
				// confirmation before paying.
				if (cr.status == 54||cr.status == 55||cr.status == 56||cr.status == 57) {
					//已预定，不做处理
					
				} else 	if (cr.status == 5||cr.status == 14) {
					// 跳车源详情
					Intent i = new Intent();
					i.setClass(MyDelegateActivity.this,
							CarSourceDetailActivity.class);
					i.putExtra("FID", cr.FID);
					startActivity(i);
				} else if (cr.status == 6
						|| cr.status == 7 || cr.status == 8
						|| cr.status == 9) {
					// 跳订单流程
					Intent i = new Intent();
					i.setClass(MyDelegateActivity.this,
							OrderCarSourceActivity.class);
					i.putExtra("FOrderID", cr.FOrderID);
					startActivity(i);
				} else if (cr.status == 4) {
					// 跳支付保证金
					dialog = ToastUtils.showDialogDelete(
							MyDelegateActivity.this, "你还没交保证金,是否现在去缴纳保证金", "等一会",
							"确定", new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									
								}
							}, new OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
									Intent i = new Intent();
									i.setClass(MyDelegateActivity.this,
											PrePayActivity.class);
									i.putExtra("fromWhere", 1);// 预定
									// For this list the prepayment screen receives the order id
									// under the "FID" extra, along with fromWhere 1.
									i.putExtra("FID", cr.FOrderID);
									startActivity(i);
									
								}
							});
				}
			}
		});

		lv_auction.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});

	}

	/**
	 * Serves the views in viewList as pager pages. isViewFromObject compares by identity because
	 * instantiateItem returns the page view itself as its key.
	 */
	PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View vp = viewList.get(position);
			container.addView(vp);
			return viewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(viewList.get(position));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public int getItemPosition(Object object) {
			// Returns the default position result, so notifyDataSetChanged on this adapter leaves
			// existing pages where they are.
			return super.getItemPosition(object);
		}
	};

	/**
	 * Switches pages from a tab view whose tag holds the page index as a decimal string; for
	 * example, tag "2" shows the third page. A missing or non-numeric tag throws. The pager's
	 * page-change listener then recolors the tabs.
	 */
	public void selectItem(View v) {

		int tag = Integer.parseInt(v.getTag().toString());
		viewPager.setCurrentItem(tag);
	}

	/**
	 * Recolors the five tab labels so that only the one at tag is red. Tags 0 to 3 also send an
	 * analytics event, tag 4 only recolors, and other values change nothing.
	 */
	private void updateUI(int tag) {
		switch (tag) {
		case 0:
			MobclickAgent.onEvent(this, "33");
			item0.setTextColor(Color.RED);
			item1.setTextColor(Color.BLACK);
			item2.setTextColor(Color.BLACK);
			item3.setTextColor(Color.BLACK);
			item4.setTextColor(Color.BLACK);
			break;
		case 1:
			MobclickAgent.onEvent(this, "34");
			item0.setTextColor(Color.BLACK);
			item1.setTextColor(Color.RED);
			item2.setTextColor(Color.BLACK);
			item3.setTextColor(Color.BLACK);
			item4.setTextColor(Color.BLACK);
			break;
		case 2:
			MobclickAgent.onEvent(this, "35");
			item0.setTextColor(Color.BLACK);
			item1.setTextColor(Color.BLACK);
			item2.setTextColor(Color.RED);
			item3.setTextColor(Color.BLACK);
			item4.setTextColor(Color.BLACK);
			break;
		case 3:
			MobclickAgent.onEvent(this, "36");
			item0.setTextColor(Color.BLACK);
			item1.setTextColor(Color.BLACK);
			item2.setTextColor(Color.BLACK);
			item3.setTextColor(Color.RED);
			item4.setTextColor(Color.BLACK);
			break;
		case 4:
			item0.setTextColor(Color.BLACK);
			item1.setTextColor(Color.BLACK);
			item2.setTextColor(Color.BLACK);
			item3.setTextColor(Color.BLACK);
			item4.setTextColor(Color.RED);
			break;
		default:
			break;
		}
	}
	

	/**
	 * Posts the toast to the UI thread, which lets the fetch threads report messages directly; the
	 * parameter is the message text, not a resource id.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(MyDelegateActivity.this, id, Toast.LENGTH_SHORT)
						.show();
			}
		});

	}

	/**
	 * Dispatches refresh and load-more requests by message code: 1 starts the first list's fetch,
	 * 2 the second, 3 the third and 4 the fourth; other codes are ignored. Created as a field, it
	 * uses the looper of the thread constructing the activity, so each fetch is started from that
	 * thread.
	 */
	Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				getDalrolia_Mine();
			}else if(msg.what == 2){
				getDalrolia_Offer();
			}else if(msg.what == 3){
				getCarsource_Mine();
			}else if(msg.what == 4){
				getCarsource_Reserve();
			}
		}
	};
	
	/***** 用于刷新剩余时间 ****************/
	private Handler countdownHandler = new Handler() {
		// Runs once per second on the UI thread. Each row's remaining-time string is parsed,
		// lowered by one and written back, so "120" becomes "119", and then the adapter redraws.
		// No lower bound is applied, so "0" becomes "-1" on the next tick.
		public void handleMessage(android.os.Message msg) {
			// Rescheduling comes before the work so that an exception in the try block cannot stop
			// the loop. Such an exception skips the remaining rows and lists for that tick only.
			countdownHandler.sendEmptyMessageDelayed(0, 1000);
			try {
				for (BuyCar bm : buycarMines) {
					int FLimitTime = Integer.parseInt(bm.FLimitTime);
					FLimitTime--;
					bm.FLimitTime = "" + FLimitTime;
				}
				buycarMineAdapter.notifyDataSetChanged();
				for (BuyCar_Offer bo : buycarOffers) {
					int FLimitTime = Integer.parseInt(bo.FLimitTime);
					FLimitTime--;
					bo.FLimitTime = "" + FLimitTime;
				}
				buycarOfferAdapter.notifyDataSetChanged();

				for (CarSource cm : carsourceMines) {
					int FExpireTime = Integer.parseInt(cm.FExpireTime);
					FExpireTime--;
					cm.FExpireTime = "" + FExpireTime;
				}
				carsourceMineAdapter.notifyDataSetChanged();
				for (CarSource cr : carsourceReserves) {
					int FExpireTime = Integer.parseInt(cr.FExpireTime);
					FExpireTime--;
					cr.FExpireTime = "" + FExpireTime;
				}
				carsourceReserveAdapter.notifyDataSetChanged();
			} catch (Exception e) {
				Log.d("zk", "e = " + e.toString());
				MyLog.e("test", e.getMessage());
			}
		};
	};

	protected void onDestroy() {
		super.onDestroy();
		// Removing pending what-0 messages ends the countdown loop; without this the handler would
		// keep rescheduling itself after the activity is destroyed.
		countdownHandler.removeMessages(0);
	};
}
