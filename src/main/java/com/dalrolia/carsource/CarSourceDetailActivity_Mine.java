/*
 * Shows one of the user's own car listings, fetched from the server by ID, and lets the user
 * cancel, resubmit or republish it. onCreate reads either a CarSource or a bare FID from the
 * intent. getCarSourceByID then downloads the listing on a background thread, rebuilds the shared
 * cm field from the JSON and posts initData to the UI thread, which fills the views and picks the
 * status text and buttons. While the listing has status 3, countdownHandler ticks once a second,
 * decrementing cm.FExpireTime, until onDestroy removes its messages. Cancelling goes from
 * clickAction's confirmation dialog to doDelete, which posts the ID and finishes the activity on
 * success; a result code of 1023 from the publish screen also finishes it.
 */
package com.dalrolia.carsource;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.filter.XwCityActivity;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CarSourceDetailActivity_Mine extends BaseActivity {
	/**
	 * The listing on screen. Each successful fetch replaces it, and every click handler reads it,
	 * so those handlers rely on the intent or a fetch having supplied it.
	 */
	private CarSource cm;	
	private TextView number,name, desc, color, paifang, price, baozhengjin, city, duration, countdown, statusTV,g_price,tv_xw_city,tv_remark,tv_produced_data,tvMsg,tv_importType;
	private Button leftBtn,btnLxkf;
	private ImageView iv0, iv1, iv2, iv3, iv4, iv5, iv6, iv7,logo;
	private LinearLayout llBottom;
	private ImageView statusIV;
	/**
	 * 处理倒计时
	 */
	private Handler countdownHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Posts the next tick before decrementing, so the loop runs every second until
			// onDestroy removes message 0. For example, FExpireTime "120" becomes "119" on the
			// first tick, which initData fires at once, and "118" one second later.
			countdownHandler.sendEmptyMessageDelayed(0, 1000);
			// FExpireTime must hold an integer string; anything else throws NumberFormatException
			// here, on the UI thread.
			int t = Integer.parseInt(cm.FExpireTime);
			--t;
			cm.FExpireTime = t + "";

			countdown.setText(Utils.getTime(Integer.parseInt(cm.FExpireTime)));
		}
	};
	private TextView tv_msgtip;
	private CustomProgressDialog dialogPro;
	private Dialog dialog;
	private View layout_importType;

	@Override
	public int getLayoutId() {
		return R.layout.activity_carsourcedetail_mine;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("我的车源");
		// Opens the publish screen with request code 1023; onActivityResult looks only at the
		// result code, not the request code.
		setRightImg(R.drawable.release, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(CarSourceDetailActivity_Mine.this,
						PublishCarSourceActivity.class);
				// Clears FID on the current object before passing it on, so the publish screen
				// gets the existing details with no ID. The FID is restored here once the intent
				// has been sent, so a later cancel from this screen still sends it.
				final String keptFID = cm.FID;
				cm.FID = "";
				i.putExtra("carsource", cm);
				startActivityForResult(i, 1023);
				cm.FID = keptFID;
			}
		});

		// Either a full CarSource or just an FID may arrive. With neither, no request is made and
		// cm stays null.
		cm = (CarSource) getIntent().getSerializableExtra("carsource");
		String FID = getIntent().getStringExtra("FID");
		// Views are bound before the fetch starts, because initData, posted when the fetch
		// succeeds, writes into them.
		initView();
		if (cm == null && FID != null && !FID.equals("")) {
			// Placeholder so cm is not null while the fetch runs; a successful response replaces
			// it.
			cm = new CarSource();
			getCarSourceByID(FID);
		} else if (cm != null) {
			// A passed-in listing is still re-fetched by its FID, so the screen shows server data
			// rather than the intent's copy.
			getCarSourceByID(cm.FID);
		}
	}

	/**
	 * Tags below 4 open the first photo list and larger tags the second. For example, tag "2"
	 * opens ies1 and tag "5" opens ies2. A tag that is not an integer throws
	 * NumberFormatException.
	 */
	public void clickIV(View v) {
		int tag = Integer.parseInt(v.getTag().toString());
		Intent i = new Intent(this, GalleryActivity2.class);
		if (tag < 4) {
			i.putExtra("list", cm.ies1);
		} else if (tag > 3) {
			i.putExtra("list", cm.ies2);
		}
		startActivity(i);
	}

	/**
	 * Shows a progress dialog, then fetches the listing on a new thread. Every path, whether
	 * success, expired login, error code or exception, dismisses the dialog on the UI thread. Only
	 * success calls initData.
	 */
	public void getCarSourceByID(final String fid) {
		 dialogPro = new CustomProgressDialog(CarSourceDetailActivity_Mine.this, R.anim.frame);
		dialogPro.show();
		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_GET_CARSOURCE_ONE + fid;
					Log.d("test", "get carsource one url = " + url);
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient httpClient = new DefaultHttpClient();
					SharedPreferences preferences = getSharedPreferences(
							"account", Context.MODE_PRIVATE);
					String token = preferences.getString("token", "");
					// The token from the "account" preferences goes in a header named "Bearer";
					// when no token is stored, an empty value is sent.
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					if (ret != null && !ret.equals("")) {
						JSONObject o = new JSONObject(ret);
						// Code "100" means success and "102" means the login has expired; any
						// other code, or an empty body, counts as failure.
						if (o.getString("code").trim().equals("100")) {
							// cm is replaced before any field is read. If a key is missing,
							// getString throws JSONException, which leaves cm partly filled; the
							// catch then dismisses the progress dialog without calling initData.
							cm = new CarSource();
							JSONObject data = o.getJSONObject("data");
							String FID = data.getString("FID");
							String FCityType = data.getString("FCityType");
							String FCarInfoID = data.getString("FCarInfoID");
							cm.FCarColors = data.getString("FCarColors");
							cm.FCarStatus = data.getString("FCarStatus");
							String FPrice = data.getString("FPrice");
							String FStandard = data.getString("FStandard");
							String FLeftTime = data.getString("FLeftTime");
							String FLogisticsCity = data
									.getString("FLogisticsCity");
							String FStatus = data.getString("FStatus");
							String FCash = data.getString("FCash");
							JSONArray FCarPhotos = data
									.getJSONArray("FCarPhotos");
							String FCity = data.getString("FCity");
							String FExpireTime = data.getString("FExpireTime");
							String FCreateDate = data.getString("FCreateDate");
							String FExtra = data.getString("FExtra");
							String FNote = data.getString("FNote");
							String FOfficialPrice = data.getString("FOfficialPrice");
							String FCarType = data.getString("FCarType");
							String FCarModel = data.getString("FCarModel");
							String logo = data.getString("FCarLogoAddr");
							String L1Content2 = data.getString("L1Content2");
							String L2Content1 = data.getString("L2Content1");
							String FCarTypeName =data.getString("FCarTypeName");
							cm.FOrderID = data.getString("FOrderID");
							cm.FCarTypeName = FCarTypeName;
							
							cm.FOfficialPrice = FOfficialPrice;
							cm.L1Content2 = L1Content2;
							cm.L2Content1 = L2Content1;
							cm.FCarType = FCarType;
							cm.FCarModel = FCarModel;
							cm.logo = logo;
							cm.FCityType = FCityType;
							cm.FNote = FNote;
							cm.FExtra = FExtra;
							cm.FCreateDate = FCreateDate;
							cm.FLogisticsCity = FLogisticsCity;
							cm.FLeftTime = FLeftTime;
							cm.FID = FID;
							cm.FCarInfoID = FCarInfoID;
							cm.FExpireTime = FExpireTime;
							cm.FStandard = FStandard;
							cm.FPrice = FPrice;
							cm.FCity = FCity;
							// FStatus must parse as an integer; initData's status switch depends
							// on it.
							cm.status = Integer.parseInt(FStatus);
							cm.FCash = FCash;
							int count1 = FCarPhotos.length();
							// Photo URLs are appended in server order. In initData, indexes 0 to 3
							// feed iv0 to iv3.
							for (int j = 0; j < count1; j++) {
								JSONObject o1 = FCarPhotos.getJSONObject(j);
								cm.ies1.add(o1.getString("photo"));
							}
							// Views are touched only on the UI thread, and the progress dialog is
							// dismissed after initData has filled them.
							ThreadUtils.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									initData();
									dialogPro.dismiss();
								}
							});

						} else if (o.getString("code").trim().equals("102")) {
							ThreadUtils.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dialogPro.dismiss();
									// The first button only closes the dialog. The second clears
									// the stored login and opens the login screen.
									dialog = ToastUtils.showDialogDelete(CarSourceDetailActivity_Mine.this, "登录信息已过期！\n去重新登录", "不登录", "去登录", new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											
										}
									}, new OnClickListener() {
										
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											// Sets FType to "0" and empties userID and token
											// before starting login. This activity is not
											// finished, so it stays in the back stack.
											getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("FType", "0").commit();
											getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("userID", "").commit();
											getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "").commit();
											startActivity(new Intent(CarSourceDetailActivity_Mine.this,LoginActivity2.class));
										}
									});
									
								}
							});
						} else {
							ThreadUtils.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									dialogPro.dismiss();
								}
							});
							// toast posts itself to the UI thread, so it can be called from this
							// worker thread.
							toast("获取车源详情失败");
						}
					} else {
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
						toast("获取车源详情失败");
					}
					Log.d("test", "get carsource one ret = " + ret);

				} catch (Exception e) {
					// Network errors, JSON errors and number-parse errors in the fetch all land
					// here.
					toast("获取车源详情失败");
					MyLog.e("CarSourceDetailActivity_Mine.class", e.getMessage());
					ThreadUtils.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							dialogPro.dismiss();
							
						}
					});
					
				}
			}
		}.start();
	}
	/**
	 * Binds every view field once. Each of these lookups must succeed before initData runs.
	 */
	private void initView(){
    	g_price = (TextView) findViewById(R.id.g_price);
    	tv_xw_city = (TextView) findViewById(R.id.tv_xw_city);
    	tv_remark = (TextView) findViewById(R.id.tv_remark);
    	tv_produced_data = (TextView) findViewById(R.id.tv_produced_data);
    	logo = (ImageView) findViewById(R.id.logo);
    	tv_msgtip = (TextView) findViewById(R.id.tv_msgtip);
    	number = (TextView) findViewById(R.id.number);
    	name = (TextView) findViewById(R.id.name);
    	desc = (TextView) findViewById(R.id.desc);
    	color = (TextView) findViewById(R.id.color);
    	paifang = (TextView) findViewById(R.id.paifang);
    	price = (TextView) findViewById(R.id.price);
    	baozhengjin = (TextView) findViewById(R.id.baozhengjin);
    	city = (TextView) findViewById(R.id.city);
    	duration = (TextView) findViewById(R.id.duration);
    	countdown = (TextView) findViewById(R.id.countdown);
    	statusTV = (TextView) findViewById(R.id.statusTV);
    	statusIV = (ImageView) findViewById(R.id.statusIV);
    	llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
    	btnLxkf= (Button) findViewById(R.id.btn_lxkf);
    	leftBtn = (Button) findViewById(R.id.leftBtn);
    	tvMsg = (TextView) findViewById(R.id.tv_msg);
    	iv0 = (ImageView) findViewById(R.id.iv0);
    	iv1 = (ImageView) findViewById(R.id.iv1);
    	iv2 = (ImageView) findViewById(R.id.iv2);
    	iv3 = (ImageView) findViewById(R.id.iv3);
    	iv4 = (ImageView) findViewById(R.id.iv4);
    	iv5 = (ImageView) findViewById(R.id.iv5);
    	iv6 = (ImageView) findViewById(R.id.iv6);
    	iv7 = (ImageView) findViewById(R.id.iv7);
    	tv_importType = (TextView) findViewById(R.id.tv_importType);
    	layout_importType = findViewById(R.id.layout_importType);
    }
	/**
	 * For city type "1" with an empty region list, it only shows a nationwide toast. For type "1"
	 * with IDs such as "12,15", it opens the region screen with type "3". For any other type, or a
	 * null list, it passes cm's own type and list through.
	 */
	public void clickXwCity(View v){
		if(cm.FCityType.equals("1")&& cm.FLogisticsCity!=null && cm.FLogisticsCity.equals("")){
			ToastUtils.show(this, "销往地区为全国");
		}else if(cm.FCityType.equals("1")&& cm.FLogisticsCity!=null && !cm.FLogisticsCity.equals(""))
		{
			Intent i = new Intent();
			i.setClass(CarSourceDetailActivity_Mine.this, XwCityActivity.class);
			i.putExtra("cityIds", cm.FLogisticsCity);
			i.putExtra("FCityType", "3");
			startActivity(i);
		}else{
		Intent i = new Intent();
		i.setClass(CarSourceDetailActivity_Mine.this, XwCityActivity.class);
		i.putExtra("cityIds", cm.FLogisticsCity);
		i.putExtra("FCityType", cm.FCityType);
		startActivity(i);
		}
	}
	/**
	 * Copies cm into the views, then picks the status text, watermark and button layout by
	 * cm.status. It must run on the UI thread.
	 */
	public void initData(){
		number.setText("车源编号"+cm.FID);
		ImageLoader.getInstance().displayImage(cm.logo, logo);
		desc.setText(cm.FCarModel);
		name.setText(cm.L1Content2+" "+cm.L2Content1);
		// An official price that is null, "" or "0" shows the placeholder text instead of a
		// number.
		if(!(cm.FOfficialPrice==null || cm.FOfficialPrice.equals("") || cm.FOfficialPrice.equals("0")))
		{
			g_price.setText(cm.FOfficialPrice);
		}else{
			g_price.setText("暂无");
		}
		if(cm.FCarType.equals("2")){
			Drawable drawable= getResources().getDrawable(R.drawable.parallel);
			 drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight()); //必须设置图片大小，否则不显示
			name.setCompoundDrawables(drawable, null, null, null);
			layout_importType.setVisibility(View.VISIBLE);
			tv_importType.setText(cm.FCarTypeName);
		}
		color.setText(cm.FCarColors);
		// An FStandard other than "1" or "2" leaves the text that the layout already holds.
		if(cm.FStandard.equals("1")){
			paifang.setText("国Ⅳ");
		}else if(cm.FStandard.equals("2")){
			paifang.setText("国Ⅴ");
		}
		price.setText(cm.FPrice+"万");
		baozhengjin.setText("已冻结保证金:"+cm.FCash+"元");
		city.setText(AssetsDatabaseManager.getManager().getProviceCityName(cm.FCity));
		// The literal text "null" is treated the same as a missing date.
		if (cm.FCreateDate == null || cm.FCreateDate.equals("null")||cm.FCreateDate.equals("")) {
			tv_produced_data.setText("未填写");
		 } else{
			 tv_produced_data.setText(cm.FCreateDate);
		 }
		tv_remark.setText(cm.FExtra);
		try {
		// Each slot reads its own index. When the list is shorter, get throws and the slot is
		// hidden; for example, with two photos iv2 and iv3 become invisible.
		ImageLoader.getInstance().displayImage(Utils.getUrl(cm.ies1.get(0)), iv0);
		} catch (Exception e) {
			iv0.setVisibility(View.INVISIBLE);
		}
		try {
			ImageLoader.getInstance().displayImage(Utils.getUrl(cm.ies1.get(1)), iv1);
			} catch (Exception e) {
				iv1.setVisibility(View.INVISIBLE);
			}
		try {
			ImageLoader.getInstance().displayImage(Utils.getUrl(cm.ies1.get(2)), iv2);
			} catch (Exception e) {
				iv2.setVisibility(View.INVISIBLE);
			}
		try {
			ImageLoader.getInstance().displayImage(Utils.getUrl(cm.ies1.get(3)), iv3);
			} catch (Exception e) {
				iv3.setVisibility(View.INVISIBLE);
			}
		// The tip is shown only when there are no photos.
		if (cm.ies1.size()>0) {
			tv_msgtip.setVisibility(View.GONE);
		}else{
			tv_msgtip.setVisibility(View.VISIBLE);
		}
		 // 销往地区
		    String endCity = cm.FLogisticsCity;
		 // For type "1", a single ID such as "12" shows that city's name, and a list such as
		 // "12,15" shows the first city followed by "等". IDs must parse as integers.
		 if(cm.FCityType.equals("1") &&endCity!=null && !endCity.equals("") && !endCity.equals("-1") && !endCity.contains(",") && !endCity.equals("0")){
			 String cityName = AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(endCity)).name;
			tv_xw_city.setText(cityName);
		 }else if(cm.FCityType.equals("1") &&endCity!=null && !endCity.equals("-1") && endCity.contains(","))
		 {
			 String endCity1 = endCity.split(",")[0];
			 String cityName = AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(endCity1)).name;
			tv_xw_city.setText(cityName+"等");
		 }
			else if(endCity!=null && !endCity.equals("-1") && !endCity.contains(",") && !endCity.equals("0")){
				if(cm.FCityType.equals("2")){
					String cityName = AssetsDatabaseManager.getManager().getProvinceById(Integer.parseInt(endCity)).name;
					tv_xw_city.setText(cityName);
				}else if(cm.FCityType.equals("3")){
					String cityName = AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(endCity)).name;
					tv_xw_city.setText(cityName);
				}
				 
			}else if(endCity!=null && endCity.equals("-1")){
				// "-1" shows the nationwide label whatever the city type. Type "1" with "0"
				// matches no branch and leaves the text as it was.
				tv_xw_city.setText("全国");
			}else if(endCity!=null && endCity.contains(","))
			{
				String endCity1 = endCity.split(",")[0];
				if(cm.FCityType.equals("2")){
					String cityName = AssetsDatabaseManager.getManager().getProvinceById(Integer.parseInt(endCity1)).name;
					tv_xw_city.setText(cityName+"等");
				}else if(cm.FCityType.equals("3")){
					String cityName = AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(endCity1)).name;
					tv_xw_city.setText(cityName+"等");
				}
			}
		// The countdown text is set before the status switch. Statuses 2, 4, 5, 11, 15, 54 to 57
		// and 6 to 9 then hide it.
		countdown.setText(Utils.getTime(Integer.parseInt(cm.FExpireTime)));
		if (cm.status == 2) {
			statusTV.setText("车源审核中");
			countdown.setVisibility(View.GONE);
		} else if (cm.status == 3) {
			statusTV.setText("车源发布中");
			countdown.setText(Utils.getTime(Integer.parseInt(cm.FExpireTime)));
			// Starts the ticking loop. The first message is handled right away, so the time drops
			// by one second immediately.
			countdownHandler.sendEmptyMessage(0);
			countdown.setVisibility(View.VISIBLE);
		} else if (cm.status == 4) {
			statusTV.setText("车源已预定,等待买家下单");
			countdown.setVisibility(View.GONE);
			statusIV.setBackgroundResource(R.drawable.watermark_reserved);
			statusIV.setVisibility(View.VISIBLE);
		} else if (cm.status == 5) {
			statusTV.setText("车源已预定,等待买家下单");
			countdown.setVisibility(View.GONE);
			statusIV.setBackgroundResource(R.drawable.watermark_reserved);
			statusIV.setVisibility(View.VISIBLE);
		} else if (cm.status == 10) {
			// Renaming leftBtn sends its next click in clickAction to the resubmit branch. The
			// countdown view is reused here to show the rejection reason from FNote.
			leftBtn.setText("重新提交");
			statusTV.setText("审核未通过");
			countdown.setText("原因:"+cm.FNote);
			countdown.setVisibility(View.VISIBLE);
		} else if (cm.status == 11) {
			statusTV.setText("发布车源已结束");
			countdown.setVisibility(View.GONE);
			statusIV.setBackgroundResource(R.drawable.watermark_timeover);
			statusIV.setVisibility(View.VISIBLE);
			// Statuses 11 and 15 swap the bottom bar for the customer-service button.
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
		} else if (cm.status == 15) {
			statusTV.setText("你取消了该车源");
			countdown.setVisibility(View.GONE);
			statusIV.setBackgroundResource(R.drawable.watermark_failure);
			statusIV.setVisibility(View.VISIBLE);
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
		} else if (cm.status == 54) {
			statusTV.setText("买家取消了预定");
			countdown.setVisibility(View.GONE);
		} else if (cm.status == 55) {
			statusTV.setText("买家取消了预定");
			countdown.setVisibility(View.GONE);
		} else if (cm.status == 56) {
			statusTV.setText("买家取消了预定");
			countdown.setVisibility(View.GONE);
		} else if (cm.status == 57) {
			statusTV.setText("买家取消了预定");
			countdown.setVisibility(View.GONE);
		} else if (cm.status == 6) {
			// Statuses 6 to 9 clear the status text and hide both the bottom bar and the service
			// button. Statuses not listed keep the layout's defaults.
			statusTV.setText("");
			countdown.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.GONE);
		} else if (cm.status == 7) {
			statusTV.setText("");
			countdown.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.GONE);
		} else if (cm.status == 8) {
			statusTV.setText("");
			countdown.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.GONE);
		} else if (cm.status == 9) {
			statusTV.setText("");
			countdown.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.GONE);
		} 
		
	}

	/**
	 * Chooses the action by the button's current label, which initData may have changed.
	 */
	public void clickAction(View v) {
		String text = ((Button) v).getText().toString();
		if (text.equals("取消车源") || text.equals("取消审核")) {
			// Statuses 4 and 5 warn that the deposit will be lost, and statuses 2 and 3 that it
			// will be returned within 24 hours. With any other status, the cancel labels do
			// nothing.
			if (cm.status == 4 || cm.status == 5) {
				dialog = ToastUtils.showDialogDelete(CarSourceDetailActivity_Mine.this, "已有人预定了,取消该车源信\n息,你的订金将无法退还", "取消操作", "继续操作", new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
					}
				}, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// doDelete only starts a thread and returns at once, so the dialog closes
						// before the request finishes.
						doDelete();
						dialog.dismiss();
						
					}
				});
			}else if (cm.status == 2 || cm.status == 3) {
				dialog = ToastUtils.showDialogDelete(CarSourceDetailActivity_Mine.this, "还没有人报价，取消该车源信\n息,保证金将在24小时内返还", "取消操作", "继续操作", new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
					}
				}, new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doDelete();	
						dialog.dismiss();
						
					}
				});
		}} else if (text.equals("重新提交")) {
			// Unlike the title-bar button, this passes cm with its FID intact.
			Intent i = new Intent();
			i.setClass(CarSourceDetailActivity_Mine.this, PublishCarSourceActivity.class);
			i.putExtra("carsource", cm);
			startActivityForResult(i, 1023);
		} 
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any launched screen that returns result code 1023 closes this one as well.
		if (resultCode == 1023) {
			finish();
		}
	}
	/**
	 * ACTION_CALL dials directly rather than opening the dialer, so Android requires the
	 * CALL_PHONE permission for it.
	 */
	public void clickLxkf(View v){
		dialog = ToastUtils.showDialogDelete(CarSourceDetailActivity_Mine.this, "客服电话\n4000000000","取消", "拨打", new OnClickListener() {
			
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
	}
	protected void doDelete() {
		// The FID is read before the thread starts, so a later replacement of cm cannot change
		// which listing is deleted.
		final String carID = cm.FID;
		new Thread() {
			public void run() {
				try {
					String url = HttpURL.URL_GET_CARSOURCE_DELETE;
					Log.d("test", "delete cs url = " + url);
					HttpPost httpRequest = new HttpPost(url);
					JSONObject obj = new JSONObject();
					// The request body is the JSON object {"FID": id}, encoded as UTF-8.
					obj.put("FID", carID);
					httpRequest.setEntity(new StringEntity(obj.toString(),
							HTTP.UTF_8));
					DefaultHttpClient httpClient = new DefaultHttpClient();
					SharedPreferences preferences = getSharedPreferences(
							"account", Context.MODE_PRIVATE);
					String token = preferences.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "delete car source ret = " + ret);
					// A body that is not JSON, or has no integer "code", throws and is reported by
					// the catch as a failure.
					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					if (code == 100) {
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The activity finishes only once the user dismisses the success
								// message.
								showDialogMsg("取消我的车源成功",
										new OnDismissListener() {

											@Override
											public void onDismiss(
													DialogInterface dialog) {
												finish();
											}
										});
							}
						});
					} else {
						toast("取消我的车源失败");
					}

				} catch (Exception e) {
					MyLog.e("CarSourceDetailActivity_Mine.class", e.getMessage());
					toast("取消我的车源失败");
				}

			}
		}.start();
	}

	/**
	 * Posts the toast to the UI thread, so the worker threads above can call it directly.
	 */
	protected void toast(final String message) {
		CarSourceDetailActivity_Mine.this.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(CarSourceDetailActivity_Mine.this, message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Without this, the handler would keep posting a tick every second after the activity is
		// destroyed.
		countdownHandler.removeMessages(0);
	}

}
