/*
 * Shows the dealer quotes for one car-finding request, a countdown for the request's time limit,
 * and a form to cancel the request with a reason. onCreate either uses the BuyCar passed in the
 * intent, or, when given only an FID, fetches the request details on a worker thread and then
 * calls getOffers on the UI thread. getOffers refreshes status, price and time limit from the
 * server, replaces the offer list, then calls initView to start the countdown and wire row clicks.
 * clickCancel asks for confirmation before doRevoke sends the reason in a PUT. countdownHandler
 * ticks each second until onDestroy clears its messages.
 */
package com.dalrolia.buycar;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.my.entity.OfferContent;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.CustomProgressDialog;
import com.dalrolia.view.MyListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 寻车管理-寻车报价查看
 */
public class BuyCarCheckOfferActivity extends BaseActivity{


	private Button clickCancel;
	private TextView price;
	private TextView countdown;
	private TextView tvTime;
	private EditText et_mark;
	private ImageView iv_agree;
	private ImageView avatar2;
	private MyListView offerList;
	private LinearLayout ll_more;
	
	/**
	 * Backing list for MyAdapter, read directly by getView and getCount; it is only replaced
	 * inside a UI-thread runnable so the adapter never sees a half-filled list.
	 */
	private ArrayList<OfferContent> offers = new ArrayList<OfferContent>();	
	private MyAdapter adapter;
	private BuyCar buyCar;
	/**
	 * Starts true, so typing a reason alone is enough to enable the cancel button; clickAgree
	 * flips it.
	 */
	private boolean agree = true;
	/**
	 * Captured on the UI thread in clickCancel and read later by the worker thread in doRevoke.
	 */
	private String markStr;
	private Dialog dialog;
	/**
	 * Decremented by one on each one-second handler tick and formatted through Utils.getTime.
	 */
	private int countdownTime;
	/**
	 * Status label placed before the formatted time on every tick, set in initView according to
	 * buyCar.status.
	 */
	private String countdownPrefix;
	private CustomProgressDialog dialogPro;

	@Override
	public int getLayoutId() {
		return R.layout.activity_buycar_checkoffer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// May be null when the activity is opened with only an "FID" extra; onCreate then builds a
		// stub holding just that ID.
		buyCar = (BuyCar)getIntent().getSerializableExtra("buycar");    
		String fid = getIntent().getStringExtra("FID");
		showBack();
		setTitleText("我的寻车报价列表");
		clickCancel = (Button)findViewById(R.id.clickCancel);
		price = (TextView)findViewById(R.id.price);
		countdown = (TextView)findViewById(R.id.countdown);
		tvTime = (TextView)findViewById(R.id.tv_time);
		et_mark = (EditText)findViewById(R.id.et_mark);
		iv_agree = (ImageView)findViewById(R.id.iv_agree);
		// 设置原因输入监听
		et_mark.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable et) {
				String username = et.toString();
				// Unlike clickAgree, this check does not trim, so a reason made only of spaces
				// counts as non-empty here.
				if (username != null && !username.equals("") && agree) {
					clickCancel.setEnabled(true);
				} else {
					clickCancel.setEnabled(false);
				}
			}
		});
		avatar2 = (ImageView)findViewById(R.id.avatar2);
		ll_more = (LinearLayout)findViewById(R.id.ll_more);
		offerList = (MyListView)findViewById(R.id.offerList);
		offerList.setFocusable(false);
		adapter = new MyAdapter();
		offerList.setAdapter(adapter);
		// With only an FID, the details must be loaded first because getOffers and initView read
		// fields of buyCar; getBuyCar chains into getOffers when it succeeds.
		if (buyCar == null && (fid!=null && !fid.equals(""))) {
			buyCar = new BuyCar();
			buyCar.FID = fid;
			getBuyCar(fid);
		}else {
			getOffers();			
		}
	}
	/**
	 * Fetches one request's details with the stored token in a "Bearer" header and copies each
	 * field into the shared buyCar. Failures are only logged, so the screen then stays with an
	 * empty list and no progress dialog.
	 */
	public void getBuyCar(String FID) {
		new Thread() {

			public void run() {
				try {
					String url = HttpURL.URL_GET_DALROLIA_ONE + FID;// 寻车详情
					Log.d("test", "get buycar one url = " + url);

					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client2 = new DefaultHttpClient();
					SharedPreferences preference = getSharedPreferences(
							"account", Activity.MODE_PRIVATE);
					String token = preference.getString("token", "");
					BasicHeader header = new BasicHeader("Bearer", token);
					httpRequest.addHeader(header);
					HttpResponse response = client2.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					// An empty body shows a toast and never reaches getOffers, so no quotes are
					// loaded.
					if (ret==null||ret.equals("")) {
						ToastUtils.show(BuyCarCheckOfferActivity.this, "获取寻车详情失败");
					}else {
							
						JSONObject o = new JSONObject(ret);
						String code = o.getString("code");
						// The code is trimmed before the shared success check; any other code ends
						// the method silently.
						if (HttpRequestUtils.isSuccessCode(BuyCarCheckOfferActivity.this, code.trim())) {
							JSONObject data = o.getJSONObject("data");
							String FID2 = data.getString("FID");// 寻车ID
							String FCreatorID = data.getString("FCreatorID");// 寻车请求人ID
							String FCarColors = data.getString("FCarColors");// 车辆颜色
							String FGetCarTime = data.getString("FGetCarTime");// 最晚提车时间
							String FPrice = data.getString("FPrice");// 预期价格
							String FCity = data.getString("FCity");// 目的地
							String FCash = data.getString("FCash");// 寻车定金支付状态
							String FLiceneCity = data.getString("FLiceneCity");// 上牌城市
							String L1Content2 = data.getString("L1Content2");// 车型级别
							String L2Content1 = data.getString("L2Content1");// 品牌
							String FCarType = data.getString("FCarType");// 车系
							String FCarTypeName = data.getString("FCarTypeName");// 车系名
							String FCarLogoAddr = data.getString("FCarLogoAddr");// 车系logo图片地址
							String FCarModel = data.getString("FCarModel");// 寻车车型
							String FOfficialPrice = data.getString("FOfficialPrice");//  官方指导价
							String FStatus = data.getString("FStatus");//  寻车状态
							String FStandard = data.getString("FStandard");//  寻车报价排放标准
							String FQuoteAccounts = data.getString("FQuoteAccounts");//  寻车参与报价人数
							String FQuoteCounts = data.getString("FQuoteCounts");//  寻车参与报价次数
							String FLowestQuotation = data.getString("FLowestQuotation");//  寻车最低报价
							String FLimitTime = data.getString("FLimitTime");//  寻车限时
							String FExtra = data.getString("FExtra");//  其他需求
							SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
							String userID = sp.getString("userID", "");
							// isMine is only ever set to true here; a stub BuyCar keeps its
							// default otherwise.
							if (FCreatorID.equals(userID)) {
								buyCar.isMine = true;
							}
							buyCar.FCarTypeName = FCarTypeName;
							buyCar.logo = FCarLogoAddr;
							buyCar.FCarModel = FCarModel;
							buyCar.L1Content2 = L1Content2;
							buyCar.L2Content1 = L2Content1;
							buyCar.FCarType = FCarType;
							buyCar.FOfficialPrice = FOfficialPrice;
							buyCar.FExtra = FExtra;
							buyCar.FCash = FCash;
							buyCar.FCreatorID = FCreatorID;
							buyCar.FLowestQuotation = FLowestQuotation;
							buyCar.FID = FID2;
							buyCar.FCarColors = FCarColors;
							buyCar.FCity = FCity;
							buyCar.FLimitTime = FLimitTime;
							buyCar.FGetCarTime = FGetCarTime;
							buyCar.FLiceneCity = FLiceneCity;
							buyCar.FPrice = FPrice;
							buyCar.FQuoteAccounts = FQuoteAccounts;
							buyCar.FQuoteCounts = FQuoteCounts;
							buyCar.FStandard = FStandard;
							// A non-numeric FStatus throws into the catch, which skips getOffers
							// entirely.
							buyCar.status = Integer.parseInt(FStatus);
							// getOffers creates and shows a dialog, so it is posted to the UI
							// thread rather than called from this worker.
							ThreadUtils.runOnUiThread(new Runnable() {
								public void run() {
									getOffers();// 获取报价列表
								}
							});
						}
					}

					
					Log.d("test", "get carsource one ret = " + ret);

				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					MyLog.e("BuyCarCheckOfferActivity.class", e.getMessage());
				}
			}

		}.start();

	}
	/**
	 * 同意 不同意
	 * @param v
	 */
	public void clickAgree(View v) {
		// Turning agree on enables the button only when the trimmed reason is non-empty; turning
		// it off always disables it. The icon tracks the new state.
		agree = !agree;
		if (agree) {
			String username = et_mark.getText().toString().trim();
			if (username != null && !username.equals("") ) {
				clickCancel.setEnabled(true);
			}
			iv_agree.setBackgroundResource(R.drawable.agree);
		}else {
			clickCancel.setEnabled(false);
			iv_agree.setBackgroundResource(R.drawable.disagree);
		}
	}
	/**
	 * Runs after each successful offer load, using the status and time limit that getOffers just
	 * refreshed. Status 2 counts down while searching; status 3 shows the ended text or a
	 * screening countdown and reveals ll_more; other statuses leave the countdown text as laid
	 * out.
	 */
	private void initView() {
		price.setText("我的理想价格:"+buyCar.FPrice+"万");
		
		String userHead = getSharedPreferences("account", MODE_PRIVATE).getString("FAvatar", "");
		if (userHead != null && !userHead.equals("") && !userHead.equals("null")) {
			ImageLoader.getInstance().displayImage(userHead, avatar2);
		} else {
			avatar2.setImageResource(R.drawable.head_portrait);
		}
		if (buyCar.status == 2) {
			countdownPrefix = "寻车中:";
			countdownTime = Integer.parseInt(buyCar.FLimitTime);
			countdown.setText(countdownPrefix + Utils.getTime(countdownTime));
			// The first tick runs at once, so with FLimitTime "3600" the text shows getTime(3600),
			// immediately becomes getTime(3599), then getTime(3598) one second later.
			countdownHandler.sendEmptyMessage(0);

		} else if (buyCar.status == 3) {
			countdownPrefix = "筛选中:";
			countdown.setText("寻车已结束");
			// When no time remains, the "寻车已结束" text stays and no ticks are scheduled.
			countdownTime = Integer.parseInt(buyCar.FLimitTime);
			if (countdownTime > 0) {
				countdown.setText(countdownPrefix + Utils.getTime(countdownTime));
				countdownHandler.sendEmptyMessage(0);

			} 
			ll_more.setVisibility(View.VISIBLE);
			
		}
		// The tapped offer's FOrderID is written into the shared buyCar before it is sent, with
		// request code 888; onActivityResult handles the 889 result.
		offerList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				OfferContent oc = offers.get(position);
				Intent i = new Intent();
				i.setClass(BuyCarCheckOfferActivity.this, BuyCarCheckOfferDetailActivity.class);
				buyCar.FOrderID = oc.FOrderID;
				i.putExtra("buycar", buyCar);
				startActivityForResult(i, 888);
			}
		});
		


	}
	
	/**
	 * Renders each OfferContent in offers, recycling rows through a ViewHolder stored in the row's
	 * tag.
	 */
	private class MyAdapter extends BaseAdapter {

		private LayoutInflater inflater;


		public MyAdapter() {
			inflater = LayoutInflater.from(BuyCarCheckOfferActivity.this);
		}

		public class ViewHolder {
			public TextView name;
			public TextView price;
			public TextView city;
			public ImageView avatar;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder = null;
			// Inflation and view lookups happen only for new rows; recycled rows reuse the cached
			// holder.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.item_list_checkoffer, null);
				holder = new ViewHolder();
				holder.name = (TextView) rowView.findViewById(R.id.tv_name);
				holder.price = (TextView) rowView.findViewById(R.id.tv_price);
				holder.city = (TextView) rowView.findViewById(R.id.tv_city);
				holder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			OfferContent car = offers.get(position);

			holder.name.setText(car.name+"  "+"已认证");
			// For lowest_offer 12.5 and times 3 this reads "最低报价:12.5万/3次".
			holder.price.setText("最低报价:"+car.lowest_offer+"万/"+car.times+"次");
			// cityName is passed to getProviceCityName, and its result is what the row shows.
			holder.city.setText(AssetsDatabaseManager.getManager().getProviceCityName(car.cityName));
			if (car.userHead != null && !car.userHead.equals("")) {
				ImageLoader.getInstance().displayImage(car.userHead, holder.avatar);
			} else {
				holder.avatar.setBackgroundResource(R.drawable.head_portrait);
			}
		
			return rowView;
		}

		@Override
		public int getCount() {
			return offers.size();
		}

		@Override
		public Object getItem(int position) {
			return offers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

	}
	/**
	 * Shows a progress dialog, then loads the request's quotes on a worker thread with 5-second
	 * connect and read timeouts. Must be called on the UI thread because of the dialog.
	 */
	private void getOffers() {
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
		dialogPro.show();
		new Thread(){
			
			public void run() {
				try {
					// The rows are collected here and replace the list on the UI thread. A failed
					// load closes the activity.
					String url = HttpURL.URL_BUYCAR_GET_ALL_OFFERS+buyCar.FID;
					HttpGet httpRequest = new HttpGet(url);

					DefaultHttpClient client2 = new DefaultHttpClient();
					SharedPreferences preference = getSharedPreferences(
							"account", Activity.MODE_PRIVATE);
					String token = preference.getString("token", "");
					BasicHeader header = new BasicHeader("Bearer", token);
					httpRequest.addHeader(header);
					
					HttpConnectionParams.setConnectionTimeout(client2.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client2.getParams(), 5000);

					HttpResponse response = client2.execute(httpRequest);

					String result = EntityUtils.toString(response.getEntity());
					Log.d("test", "buycar get all offers result = " + result);

					JSONObject o = new JSONObject(result);
					// Success here is the literal code 100, not the isSuccessCode check used in
					// getBuyCar.
					int code = o.getInt("code");
					if (code == 100) {
						JSONObject obj = o.getJSONObject("data");
						JSONObject j = obj.getJSONObject("findCar");
						// These fields are refreshed even when buyCar came from the intent, so
						// initView works from the server's current status and time limit.
						buyCar.FLimitTime = j.getString("FLimitTime");
						buyCar.FPrice = j.getString("FPrice");
						buyCar.status = Integer.parseInt(j.getString("FStatus"));
						
						JSONArray arr = obj.getJSONArray("list");
						final ArrayList<OfferContent> rows = new ArrayList<OfferContent>();
						for (int i = 0; i < arr.length(); i++) {
							JSONObject json = arr.getJSONObject(i);
							OfferContent oc = new OfferContent();
							oc.FSellerID = json.getString("FSellerID");
							oc.FOrderID = json.getString("FOrderID");
							// The price arrives as a string; a non-numeric value throws into the
							// catch, which closes the activity.
							oc.lowest_offer = Float.parseFloat(json.getString("FPrice"));
							oc.times = json.getInt("FQuoteCount");
							oc.cityName = json.getString("FCity");
							oc.name = json.getString("FTrueName");
							oc.userHead = json.getString("FAvatar");
							oc.Ftype = json.getString("FType");
							rows.add(oc);
						}
						ThreadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								offers.clear();
								offers.addAll(rows);
								// initView runs before notifyDataSetChanged, so the countdown and
								// click listener are set when the new rows appear.
								initView();			
								if (dialogPro != null && dialogPro.isShowing()) {
									dialogPro.dismiss();
								}
								adapter.notifyDataSetChanged();			
							}
						});

					
					} else {
						// Dismissing the dialog is posted to the UI thread, while finish is called
						// straight from the worker.
						ToastUtils.show(BuyCarCheckOfferActivity.this, "获取寻车报价列表失败");
						ThreadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if (dialogPro != null && dialogPro.isShowing()) {
									dialogPro.dismiss();
								}
							}
						});
						finish();
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					MyLog.e("BuyCarCheckOfferActivity.class", e.getMessage());
					ToastUtils.show(BuyCarCheckOfferActivity.this, "获取寻车报价列表失败");
					ThreadUtils.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if (dialogPro != null && dialogPro.isShowing()) {
								dialogPro.dismiss();
							}
						}
					});
					finish();
				}
			}
		}.start();
	}
	/**
	 * The trimmed reason is captured before the confirmation dialog opens; doRevoke runs only from
	 * the second ("继续操作") button.
	 */
	public void clickCancel(View v) {
		markStr = et_mark.getText().toString().trim();
		dialog = ToastUtils.showDialogDelete(this, "已有经销商参与报价,删除该寻车\n信息,订金将无法退还", "取消操作", "继续操作",
				 new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				},new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doRevoke();
						dialog.dismiss();
					}
				});
	}
	
	/**
	 * Sends a PUT whose UTF-8 JSON body carries the reason, e.g. markStr "价格太高" gives
	 * {"FCancelRemark":"价格太高"}. Code 100 shows a success dialog whose dismissal finishes the
	 * activity; any other code or an exception only shows a toast. No timeouts are set on this
	 * client.
	 */
	private void doRevoke() {
		new Thread(){
			@Override
			public void run() {
				try{
					String url = HttpURL.URL_BUYCAR_SELLER_REVOKE+buyCar.FID;

					HttpPut httpRequest = new HttpPut(url);
					JSONObject obj = new JSONObject();
					obj.put("FCancelRemark", markStr);
					httpRequest.setEntity(new StringEntity(obj.toString(), HTTP.UTF_8));
					DefaultHttpClient client2= new DefaultHttpClient();
					SharedPreferences preference = getSharedPreferences("account", Activity.MODE_PRIVATE);
					String token  = preference.getString("token", "");
					BasicHeader header = new BasicHeader("Bearer", token);
					httpRequest.addHeader(header);
					Log.d("test", "buyyer revoke url = "+url);

					HttpResponse response = client2.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "buyyer revoke ret = "+ret);
					JSONObject json = new JSONObject(ret);
					int code = json.getInt("code");
					if (code==100) {
						ThreadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								showDialogMsg("撤销寻车成功",new OnDismissListener() {

									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
									}
								});							
							}
						});
						
					}else{
						ToastUtils.show(BuyCarCheckOfferActivity.this, "撤销寻车失败");
					}
				}catch(Exception e){
					MyLog.e("test", e.getMessage());
					MyLog.e("BuyCarCheckOfferActivity.class", e.getMessage());
					ToastUtils.show(BuyCarCheckOfferActivity.this, "请求失败,请稍后再试");
				}
			};
		}.start();
	}
	// 每秒刷新一次倒计时
	private Handler countdownHandler = new Handler() {
		// The next tick is scheduled before the decrement and redraw, so the chain keeps running
		// until onDestroy removes the pending messages.
		public void handleMessage(Message msg) {
			countdownHandler.sendEmptyMessageDelayed(0, 1000);
			countdownTime--;
			countdown.setText(countdownPrefix + Utils.getTime(countdownTime));
		};
	};

	@Override
	protected void onDestroy() {
		// Dropping pending ticks stops the handler from updating views after the activity is gone.
		countdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 889 from the detail screen is passed on to this activity's caller, and this screen then
		// closes.
		if (resultCode == 889) {
			setResult(889);
			finish();
		}
	}
}
