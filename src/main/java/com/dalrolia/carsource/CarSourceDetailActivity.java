/*
 * Shows one car listing. The listing arrives either as a serialized CarSource extra or as a bare
 * FID string, and in both cases it is fetched again from the server by FID on a worker thread,
 * then drawn by initData on the UI thread. The shared cs object is filled by the network threads
 * and later read by initData, the click handlers and the countdown handler, so those paths see
 * full data only after a fetch completes. initData picks the action-button label from cs.status,
 * and clickAction acts on that label. A destination chosen in a picker returns through
 * onActivityResult and triggers calculateLogisticsMoney, whose stored freight cost buying
 * requires.
 */
package com.dalrolia.carsource;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.filter.SelectCityOrProvinceActivity;
import com.dalrolia.filter.XwCityActivity;
import com.dalrolia.my.MyDelegateActivity;
import com.dalrolia.pay.PrePayActivity;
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
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CarSourceDetailActivity extends BaseActivity{
	private Button btnLxkf,leftBtn;
	private CustomProgressDialog dialogPro;
	private ImageView iv0,iv1,iv2,iv3,iv4,iv5,iv6,iv7,logo,statusIV;
	private TextView name,desc,price,baozhengjin,city,countdown,
	carStatus,paifang,logisticsMoney,g_price,tv_remark,tv_produced_data,
	color,tv_car_city,tv_msgtip,tv_xw_city,number;
	private TextView statusTV,tv_cartype,tv_importType;
	private View layout_importType;
	private Dialog dialog;
	/**
	 * FLogisticsCity is a snapshot of cs.FLogisticsCity taken in initData and read only by
	 * clickXwCity. startCity is cs.FCity, the origin segment of the freight-pricing URL.
	 */
	private String FLogisticsCity,startCity;
	/**
	 * Replaced in onCreate by the intent extra, or by a fresh object when only an FID is given;
	 * worker threads then write into this same instance.
	 */
	private CarSource cs = new CarSource();
	private LinearLayout llBottom;
	/**
	 * The "account" preferences, read for the token sent in every request's "Bearer" header.
	 */
	private SharedPreferences sp;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_carsourcedetail;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("车源详情");
		sp = getSharedPreferences("account", MODE_PRIVATE);
		// Null when the caller passed only an FID.
		cs = (CarSource) getIntent().getSerializableExtra("carsource");
		String id = getIntent().getStringExtra("FID");
		initView();
		// Three cases. With only FID "12", an empty CarSource is created and filled by
		// getCarSource("12"). With a passed listing, its FID is refetched to get current data.
		// With neither, nothing can be shown, so the activity closes.
		if(cs ==null && id!=null && !id.equals("")){
			cs = new CarSource();
			getCarSource(id);
		}else if(cs != null){
			getCarSource(cs.FID);
		}else if(cs==null && (id==null || id.equals(""))){
			finish();
		}
	}
	
	/**
	 * The view's tag must be an integer string. Tags 0–3 open the gallery on ies1. Higher tags
	 * open ies2, but only when status is 5 or more; for example, tag "5" with status 3 does
	 * nothing.
	 */
	public void clickIV(View v){
		int tag = Integer.parseInt(v.getTag().toString());
		Intent i = new Intent(this,GalleryActivity2.class);
		if(tag<4){
			i.putExtra("list", cs.ies1);
			startActivity(i);
		}else if(tag > 3){
			i.putExtra("list", cs.ies2);
			if(cs.status >=5){
				startActivity(i);
			}
		}
	}
	
	/**
	 * Loads the order named by cs.FOrderID and copies its fields into cs, then redraws with
	 * initData. It does not create dialogPro, so a progress dialog must already exist. On a
	 * non-100 code or any exception it toasts and closes the activity.
	 */
	private void getOrderInfoByOrderID(){
		new Thread(){
			public void run(){
				try{
					String token = sp.getString("token", "");
					String url = HttpURL.URL_GET_CARSOURCE_ORDER_ONE+cs.FOrderID;
					Log.d("test", "get order one url ="+url);
					HttpGet httpRequest = new HttpGet(url);
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get order one  = "+ret);
					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					if(code==100){
						JSONObject data = o.getJSONObject("data");
						String FOrderID = data.getString("FOrderID");
						// The value is discarded, but org.json's getString throws if the key is
						// absent, so the key must still be present in the response.
						data.getString("FInfoID");
						String FSellerID = data.getString("FSellerID");
						String FBuyyerID = data.getString("FBuyyerID");
						String FCash = data.getString("FCash");
						String FSellerCity = data.getString("FSellerCity");
						String FInvoiceType = data.getString("FInvoiceType");
						String FInvoiceTitle = data.getString("FInvoiceTitle");
						String FBuyyerIdentity = data.getString("FBuyyerIdentity");
						String FLogisticsID = data.getString("FLogisticsID");
						String FLogisticsMoney = data.getString("FLogisticsMoney");
						String FAddr = data.getString("FAddr");
						String FStatus = data.getString("FStatus");
						String FExpireTime = data.getString("FExpireTime");
						data.getString("FID");
						
						String FCarColors = data.getString("FCarColors");
						String FCarStatus = data.getString("FCarStatus");
						String FStandard = data.getString("FStandard");
						String FPrice = data.getString("FPrice");
						String FLogisticsCity = data.getString("FLogisticsCity");
						String FToCity = data.getString("FToCity");
						String FOfficialPrice = data.getString("FOfficialPrice");
						String FCarType = data.getString("FCarType");
						String FCarModel = data.getString("FCarModel");
						String logo = data.getString("FCarLogoAddr");
						String L1Content2 = data.getString("L1Content2");
						String L2Content1 = data.getString("L2Content1");
						String FCarTypeName = data.getString("FCarTypeName");
						
						JSONArray FCarPhotos = data.getJSONArray("FCarPhotos");
						
						cs.FCarTypeName = FCarTypeName;
						cs.FOfficialPrice = FOfficialPrice;
						cs.L1Content2 = L1Content2;
						cs.L2Content1 = L2Content1;
						cs.FCarType = FCarType;
						cs.FCarModel = FCarModel;
						cs.logo = logo;
						
						cs.FToCity = FToCity;
						cs.FSellerCity = FSellerCity;
						cs.FLogisticsCity = FLogisticsCity;
						// A non-numeric FStatus throws here and is handled by the outer catch,
						// which closes the activity.
						cs.status = Integer.parseInt(FStatus);
						cs.FCash = FCash;
						cs.FExpireTime = FExpireTime;
						cs.FBuyyerID = FBuyyerID;
						cs.FSellerID = FSellerID;
						cs.FOrderID = FOrderID;
						cs.FInvoiceType = FInvoiceType;
						cs.FInvoiceTitle = FInvoiceTitle;
						cs.FLogisticsID = FLogisticsID;
						cs.FLogisticsMoney = FLogisticsMoney;
						// Strips every bracket, so "[a,b]" becomes "a,b"; replace removes all
						// occurrences, not just the first.
						if(FAddr!=null){
							if(FAddr.contains("[")){
								FAddr = FAddr.replace("[", "");
							}
						}
						if(FAddr!=null){
							if(FAddr.contains("]")){
								FAddr = FAddr.replace("]", "");
							}
						}
						
						cs.FAddr = FAddr;
						cs.FCarColors = FCarColors;
						cs.FStandard = FStandard;
						cs.FPrice = FPrice;
						cs.FCarStatus = FCarStatus;
						cs.FBuyyerIdentity = FBuyyerIdentity;

						int count1 = FCarPhotos.length();
						// Each array element contributes its "photo" field, appended to ies1 after
						// any entries already there.
						for(int j=0;j<count1;j++){
							JSONObject o1 = FCarPhotos.getJSONObject(j);
							cs.ies1.add(o1.getString("photo"));
						}

						// Views may only be touched on the UI thread, so dismissing the dialog and
						// drawing happen in a posted Runnable.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogPro.dismiss();
								initData();
							}
						});
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
						toast("获取订单信息失败,请稍后再试");
						finish();
					}
				}catch(Exception e){
					MyLog.e("CarSourceDetailActivity.class", e.getMessage());
					toast("获取订单信息失败,请稍后再试");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialogPro.dismiss();
						}
					});
					finish();
				}
			}
		}.start();
	}
	
	/**
	 * Creates and shows the progress dialog on the calling thread, so callers must be on the UI
	 * thread, then runs the GET on a new thread. Every outcome dismisses the dialog: code 100
	 * fills cs and draws, 102 offers re-login, any other code, an empty body or an exception shows
	 * a failure toast.
	 */
	public void getCarSource(final String fid){
		dialogPro = new CustomProgressDialog(this, R.anim.frame);
		dialogPro.show();
		new Thread(){
			public void run() {
				try{
					// The id is appended straight onto the base URL.
					String url = HttpURL.URL_GET_CARSOURCE_ONE+fid;
					Log.d("test", "get carsource one url = "+url);
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					// An empty body is treated like a failed response rather than passed to the
					// JSON parser.
					if(ret!=null && !ret.equals("")){
						JSONObject o = new JSONObject(ret);
						// The code is compared as trimmed text, so both 100 and "100" in the JSON
						// match.
						if(o.getString("code").trim().equals("100")){
							JSONObject data = o.getJSONObject("data");
							String FID = data.getString("FID");
							String FLogisticsCity = data.getString("FLogisticsCity");
							cs.FCarColors = data.getString("FCarColors");
							cs.FCarStatus = data.getString("FCarStatus");
							String FPrice = data.getString("FPrice");
							String FStandard = data.getString("FStandard");
							String FCityType = data.getString("FCityType");
							String FStatus = data.getString("FStatus");
                            String FCash = data.getString("FCash");
							JSONArray FCarPhotos = data.getJSONArray("FCarPhotos");

							String FCity = data.getString("FCity");
							String FExpireTime = data.getString("FExpireTime");//车源到期时间
							String FCreateDate = data.getString("FCreateDate");
							String FExtra = data.getString("FExtra");
							String FOfficialPrice = data.getString("FOfficialPrice");
							String FCarType = data.getString("FCarType");
							String FCarModel = data.getString("FCarModel");
							String logo = data.getString("FCarLogoAddr");
							String L1Content2 = data.getString("L1Content2");
							String L2Content1 = data.getString("L2Content1");
							String FCarTypeName = data.getString("FCarTypeName");
							
							cs.FOrderID = data.getString("FOrderID");
							cs.FCarTypeName = FCarTypeName;
							cs.FOfficialPrice = FOfficialPrice;
							cs.L1Content2 = L1Content2;
							cs.L2Content1 = L2Content1;
							cs.FCarType = FCarType;
							cs.FCarModel = FCarModel;
							cs.logo = logo;
							
							cs.FCash = FCash;
							cs.FCityType = FCityType;
							cs.FLogisticsCity = FLogisticsCity;
							// FToCity keeps the seller's original destination list while
							// FLogisticsCity is later overwritten by the user's chosen city.
							// clickLogistics reads the former so the full list stays selectable.
							cs.FToCity = FLogisticsCity;
							cs.FExtra = FExtra;
							cs.FCreateDate=FCreateDate;
							cs.FID = FID;
							cs.FExpireTime = FExpireTime;
							cs.FStandard = FStandard;
							cs.FPrice = FPrice;
							cs.FCity = FCity;
							// Non-numeric FStatus throws and lands in the catch below, which shows
							// the failure toast.
							cs.status = Integer.parseInt(FStatus);

							int count1 = FCarPhotos.length();
							for(int j=0;j<count1;j++){
								JSONObject o1 = FCarPhotos.getJSONObject(j);
								cs.ies1.add(o1.getString("photo"));
							}
							
							// initData runs before the dialog is dismissed, so the spinner covers
							// the screen until the views are filled.
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									initData();
									dialogPro.dismiss();
								}
							});
						}else if(o.getString("code").trim().equals("102")){
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogPro.dismiss();
									// The dialog is kept in the field so both button listeners can
									// dismiss it.
									dialog = ToastUtils.showDialogDelete(CarSourceDetailActivity.this, "登录信息已过期！\n去重新登录", "不登录", "去登录", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											// Clears the login type, user id and token, each
											// committed separately, before opening the login
											// screen.
											getSharedPreferences("account", MODE_PRIVATE).edit().putString("FType", "0").commit();
											getSharedPreferences("account", MODE_PRIVATE).edit().putString("userID", "").commit();
											getSharedPreferences("account", MODE_PRIVATE).edit().putString("token", "").commit();
											startActivity(new Intent(CarSourceDetailActivity.this,LoginActivity2.class));
										}
									});
								}
							});
						}else{
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogPro.dismiss();
								}
							});
							ToastUtils.show(CarSourceDetailActivity.this, "获取车源详情失败");
						}
					}else{
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
						ToastUtils.show(CarSourceDetailActivity.this, "获取车源详情失败");
					}
					// Logged after the branches, so it records the raw body for every outcome that
					// did not throw.
					Log.d("test", "get carsource one ret = "+ret);
				}catch(Exception e){
					MyLog.e("CarSourceDetailActivity.class", e.getMessage());
					ToastUtils.show(CarSourceDetailActivity.this, "获取车源详情失败");
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dialogPro.dismiss();
						}
					});
				}
			};
		}.start();
	}
	
	/**
	 * Binds every view field. onCreate calls it before any fetch so that initData and the network
	 * callbacks never see unbound views.
	 */
	private void initView(){
		leftBtn = (Button) findViewById(R.id.leftBtn);
		tv_xw_city = (TextView) findViewById(R.id.tv_xw_city);
		number = (TextView) findViewById(R.id.number);
		tv_msgtip = (TextView) findViewById(R.id.tv_msgtip);
		name = (TextView) findViewById(R.id.name);
		desc = (TextView) findViewById(R.id.desc);
		color = (TextView) findViewById(R.id.color);
		price = (TextView) findViewById(R.id.price);
		logo = (ImageView) findViewById(R.id.logo);
		baozhengjin = (TextView) findViewById(R.id.baozhengjin);
		city = (TextView) findViewById(R.id.city);
		countdown = (TextView) findViewById(R.id.countdown);
		carStatus = (TextView) findViewById(R.id.carStatus);
		paifang = (TextView) findViewById(R.id.paifang);
		tv_car_city = (TextView) findViewById(R.id.tv_car_city);
		logisticsMoney = (TextView) findViewById(R.id.logisticsMoney);
		g_price = (TextView) findViewById(R.id.g_price);
		iv0 = (ImageView) findViewById(R.id.iv0);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		iv4 = (ImageView) findViewById(R.id.iv4);
		iv5 = (ImageView) findViewById(R.id.iv5);
		iv6 = (ImageView) findViewById(R.id.iv6);
		iv7 = (ImageView) findViewById(R.id.iv7);
		tv_cartype = (TextView) findViewById(R.id.tv_cartype);
		statusTV = (TextView) findViewById(R.id.statusTV);
		llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
		statusIV = (ImageView) findViewById(R.id.statusIV);
		btnLxkf = (Button) findViewById(R.id.btn_lxkf);
		tv_remark = (TextView) findViewById(R.id.tv_remark);
		tv_produced_data = (TextView) findViewById(R.id.tv_produced_data);
		tv_importType = (TextView) findViewById(R.id.tv_importType);//平行车or水货车标志
		layout_importType = findViewById(R.id.layout_importType);
	}
	
	/**
	 * Fills the views from cs and sets up status-specific controls. FCarType, FCarStatus and
	 * FStandard must be non-null, since equals is called on them directly.
	 */
	public void initData(){
		FLogisticsCity = cs.FLogisticsCity;
		number.setText("车源编号"+cs.FID);
		ImageLoader.getInstance().displayImage(cs.logo, logo);
		name.setText(cs.L1Content2+" "+cs.L2Content1);
		desc.setText(cs.FCarModel);
		color.setText(cs.FCarColors);
		price.setText(cs.FPrice+"万");
		// Empty or "0" official prices show "暂无" (none) instead of a number.
		if(cs.FOfficialPrice!=null && !cs.FOfficialPrice.equals("") && !cs.FOfficialPrice.equals("0")){
			g_price.setText(cs.FOfficialPrice);
		}else{
			g_price.setText("暂无");
		}
		// FCarType "2" marks the listing with the parallel-import icon and shows the import-type
		// row. setBounds is required because setCompoundDrawables draws nothing for a drawable
		// without bounds.
		if(cs.FCarType.equals("2")){
			Drawable drawable=getResources().getDrawable(R.drawable.parallel);
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			name.setCompoundDrawables(drawable, null, null, null);
			layout_importType.setVisibility(View.VISIBLE);
			tv_importType.setText(cs.FCarTypeName);
		}
		city.setText(AssetsDatabaseManager.getManager().getProviceCityName(cs.FCity));
		// Must be set before the destination block below, whose calculateLogisticsMoney calls
		// capture startCity as the route origin.
		startCity = cs.FCity;
		// FCarStatus values other than "1" or "2" leave the label untouched.
		if(cs.FCarStatus.equals("1")){
			carStatus.setText("现货");
		}else if(cs.FCarStatus.equals("2")){
			carStatus.setText("期货");
		}
		// Any FStandard other than "1" shows 国Ⅴ.
		if(cs.FStandard.equals("1")){
			paifang.setText("国Ⅳ");
		}else{
			paifang.setText("国Ⅴ");
		}
		//设置保证金
		Float cash_int = 0f;
		// A null or non-numeric FCash throws and is treated as 0, so the frozen-deposit line
		// appears only for a positive amount; for example, "5000" shows it.
		try {
			cash_int = Float.parseFloat(cs.FCash);
		} catch (Exception e) {
			cash_int = 0f;
		}
		if(cash_int > 0){
			baozhengjin.setText("已冻结保证金:"+cs.FCash+"元");
		}
		
		// Each slot shows the photo at its index. With only 2 photos, get(2) and get(3) throw, so
		// iv2 and iv3 become INVISIBLE, keeping their layout space.
		try{
			ImageLoader.getInstance().displayImage(Utils.getUrl(cs.ies1.get(0)), iv0);
		}catch(Exception e){
			iv0.setVisibility(View.INVISIBLE);
		}
		
		try{
			ImageLoader.getInstance().displayImage(Utils.getUrl(cs.ies1.get(1)), iv1);
		}catch(Exception e){
			iv1.setVisibility(View.INVISIBLE);
		}
		
		try{
			ImageLoader.getInstance().displayImage(Utils.getUrl(cs.ies1.get(2)), iv2);
		}catch(Exception e){
			iv2.setVisibility(View.INVISIBLE);
		}
		
		try{
			ImageLoader.getInstance().displayImage(Utils.getUrl(cs.ies1.get(3)), iv3);
		}catch(Exception e){
			iv3.setVisibility(View.INVISIBLE);
		}
		// The hint text shows only when the listing has no photos.
		if(cs.ies1.size()>0){
			tv_msgtip.setVisibility(View.GONE);
		}else{
			tv_msgtip.setVisibility(View.VISIBLE);
		}
		tv_remark.setText(cs.FExtra);
		// The literal text "null" counts as missing, as does an empty string.
		if(null != cs.FCreateDate && !cs.FCreateDate.equals("null")&&!cs.FCreateDate.equals("")){
			tv_produced_data.setText(cs.FCreateDate);
		}else{
			tv_produced_data.setText("未填写");
		}
		
		String endCity= cs.FLogisticsCity;// 终点城市
		 // 车源城市类型 FCityType：2 按省份显示，1、3 按城市显示
		
		if(cs.FCityType != null && cs.FCityType.equals("1") && endCity != null && !endCity.equals("-1") && !endCity.contains(",") && !endCity.equals("0")){
			String cityName=AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(endCity)).name;
			tv_car_city.setText(cityName);
			tv_xw_city.setText(cityName);
			calculateLogisticsMoney(endCity); 
		}else if(cs.FCityType != null && cs.FCityType.equals("1") && endCity != null && !endCity.equals("-1") && endCity.contains(",")){
			String endCity1 = endCity.split(",")[0];
			String cityName1 = AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(endCity1)).name;
			
			tv_xw_city.setText(cityName1+"等");
		} else if(endCity != null && !endCity.equals("-1") && !endCity.contains(",") && !endCity.equals("0")){
			if(cs.FCityType != null && cs.FCityType.equals("2")){
				String cityName=AssetsDatabaseManager.getManager().getProvinceById(Integer.parseInt(endCity)).name;
				tv_xw_city.setText(cityName);
			}else if(cs.FCityType != null && cs.FCityType.equals("3")){
				String cityName=AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(endCity)).name;
				tv_car_city.setText(cityName);
				tv_xw_city.setText(cityName);
				calculateLogisticsMoney(endCity);
			}
		}else if(endCity != null && endCity.equals("-1")){
			tv_car_city.setText("全国");
			tv_xw_city.setText("全国");
		} else if(endCity != null && endCity.contains(",")){
			String endCity1 = endCity.split(",")[0];
			if(cs.FCityType != null && cs.FCityType.equals("2")){
				String cityName=AssetsDatabaseManager.getManager().getProvinceById(Integer.parseInt(endCity1)).name;
				tv_xw_city.setText(cityName+"等");
			}else if(cs.FCityType != null && cs.FCityType.equals("3")){
				String cityName=AssetsDatabaseManager.getManager().getCityById(Integer.parseInt(endCity1)).name;
				tv_xw_city.setText(cityName+"等");
			}
		}
		
		// Status 3 shows a running countdown from FExpireTime and offers reservation. The first
		// message starts the handler, which then reschedules itself every second.
		if(cs.status==3){
			countdown.setText(Utils.getTime(Integer.parseInt(cs.FExpireTime)));
			countdownHandler.sendEmptyMessage(0);
			leftBtn.setText("我要预定");
		}else if(cs.status ==5){
			tv_cartype.setText("车源状态");
			countdown.setText("已锁定");
			leftBtn.setText("立即购买");
			statusTV.setText("预定成功,准备付款");
			statusTV.setVisibility(View.VISIBLE);
			statusIV.setBackgroundResource(R.drawable.watermark_reserve_success);
			statusIV.setVisibility(View.VISIBLE);
			setRightText("取消预订", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog = ToastUtils.showDialogDelete(CarSourceDetailActivity.this, "取消预订，保证金将无法返\n还！是否继续？", "取消操作", "继续操作", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							doCancel();
						}
					});
				}
			});
		}else if(cs.status == 14){
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
			countdown.setVisibility(View.GONE);
			statusTV.setText("交易关闭");
		}else if(cs.status == 54 || cs.status == 55 || cs.status == 56 || cs.status ==57){
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.VISIBLE);
			countdown.setVisibility(View.GONE);
			statusTV.setText("你取消了订单");
		} else if(cs.status == 6 || cs.status == 7 || cs.status == 8 || cs.status ==9){
			statusTV.setText("");
			countdown.setVisibility(View.GONE);
			llBottom.setVisibility(View.GONE);
			btnLxkf.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Uses FToCity. A single city only shows a toast, a city list or provinces open a picker under
	 * request 1999, and "-1" with type 1 opens the province filter under request 999. Any result is
	 * handled in onActivityResult.
	 */
	public void clickLogistics(View v){
		String endCity= cs.FToCity;// 终点城市
		// FCityType must be non-null here. A type 1 or 3 list opens the picker forced to type "3".
		// Type 3 with "-1" matches no branch and does nothing.
		if((cs.FCityType.equals("1") || cs.FCityType.equals("3")) && endCity != null && !endCity.equals("-1") && !endCity.contains(",") && !endCity.equals("0")){
			toast("卖家指定售往此城市");
		} else if((cs.FCityType.equals("1") || cs.FCityType.equals("3")) && endCity != null && !endCity.equals("-1") && endCity.contains(",")){
			Intent i = new Intent();
			i.setClass(this, SelectCityOrProvinceActivity.class);
			i.putExtra("cityIds",endCity);
			i.putExtra("FCityType","3");
			this.startActivityForResult(i, 1999);
		} else if(cs.FCityType.equals("1") && endCity != null && endCity.equals("-1")){
			
			Intent i = new Intent();
			i.setClass(this, FilterCarProvinceActivity.class);
			this.startActivityForResult(i, 999);
			
		} else if(endCity != null && (endCity.contains(",") || cs.FCityType.equals("2"))){
			Intent i = new Intent();
			i.setClass(this, SelectCityOrProvinceActivity.class);
			i.putExtra("cityIds",endCity);
			i.putExtra("FCityType",cs.FCityType);
			this.startActivityForResult(i, 1999);
		}
	}
	public void clickXwCity(View v){
		// Checks the snapshot taken in initData, so cities picked later through onActivityResult
		// do not change what this shows. A non-empty type 1 value is opened as a city list (type
		// "3"); every other type passes its own type.
		if(cs.FCityType.equals("1") && FLogisticsCity != null && FLogisticsCity.equals("")){
			ToastUtils.show(this, "销往地区为全国");
		}else if(cs.FCityType.equals("1") && FLogisticsCity != null && !FLogisticsCity.equals("")){
			Intent i = new Intent();
			i.setClass(this,XwCityActivity.class);
			i.putExtra("cityIds",FLogisticsCity);
			i.putExtra("FCityType","3");
			startActivity(i);
		}else{
			Intent i = new Intent();
			i.setClass(this,XwCityActivity.class);
			i.putExtra("cityIds",FLogisticsCity);
			i.putExtra("FCityType",cs.FCityType);
			startActivity(i);
		}
	}
	
	/**
	 * Acts on the button's visible label, which initData set from cs.status, so the label text and
	 * the compared strings must stay identical.
	 */
	public void clickAction(View v){
		Button btn = (Button) v;
		String tip = btn.getText().toString();
		if(tip.equals("我要预定")){
			doReserve();
		}else if(tip.equals("立即购买")){
			// Buying needs both a destination and a freight cost, and calculateLogisticsMoney sets
			// both. For example, with FLogisticsCity "-1" and no price yet, the first check passes
			// but the second asks the user to pick a city.
			if(cs.FLogisticsCity==null || cs.FLogisticsCity.equals("") || cs.FLogisticsCity.equals("0")){
				toast("请先计算物流");
			}else if(cs.FLogisticsMoney==null || cs.FLogisticsMoney.equals("") || cs.FLogisticsMoney.equals("0")){
				toast("请先选择物流城市，计算物流物流费");
			}else{
				Intent i = new Intent();
				i.setClass(this, OrderCarSourceActivity.class);
				// The whole cs object is passed serialized to the order screen.
				i.putExtra("carsource", cs);
				startActivityForResult(i, 888);
				finish();
			}
		}else if(tip.equals("取消订单")){
			doCancel();
		}
	}
	public void clickCancel(View v){
		// The call button uses ACTION_CALL, which dials directly rather than opening the dialer
		// and needs the CALL_PHONE permission.
		dialog = ToastUtils.showDialogDelete(this,"客服电话\n4000000000", "取消", "拨打", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		}, new View.OnClickListener() {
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
	/**
	 * Posts {"FOrderID": …} as UTF-8 JSON on a worker thread. Code 100 closes the activity;
	 * anything else, including an exception, shows a failure toast through the thread-safe toast
	 * helper.
	 */
	private void doCancel(){
		new Thread(){
			public void run(){
				try{
					String url = HttpURL.URL_CARSOURCE_CANCEL;
					HttpPost httpRequest = new HttpPost(url);
					Log.d("test", "url = "+url);
					
					JSONObject obj = new JSONObject();
					obj.put("FOrderID", cs.FOrderID);
					
					httpRequest.setEntity(new StringEntity(obj.toString(),"UTF-8"));
					
					DefaultHttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test","cancel ret = "+ret);
					JSONObject o = new JSONObject(ret);
					if(o.getInt("code") == 100){
						toast("您取消了该订单");
						finish();
					}else{
						toast("取消订单失败,请稍后再试");
					}
				}catch (Exception e) {
					MyLog.e("CarSourceDetailActivity.class", e.getMessage());
					toast("取消订单失败,请稍后再试");
				}
			};
		}.start();
	}
	
	/**
	 * Posts {"FID": …} to reserve the listing. data.FOrderID is read before the code is checked,
	 * so a failure response without "data" throws and ends in the same "预定失败" toast. On success,
	 * closing the confirmation opens the deposit payment screen with request code 888.
	 */
	private void doReserve(){
		new Thread(){
			public void run() {
				try{
					String FID = cs.FID;
					String token = sp.getString("token", "");
					String url = HttpURL.URL_CARSOURCE_RESERVE;
					Log.d("test","reserve book url = "+url);
					HttpPost httpRequest = new HttpPost(url);
					httpRequest.addHeader("Bearer", token);
					JSONObject o = new JSONObject();
					o.put("FID", FID);
					httpRequest.setEntity(new StringEntity(o.toString(),"UTF-8"));
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test","reserve book ret = "+ret);
					
					JSONObject obj = new JSONObject(ret);
					int code = obj.getInt("code");
					JSONObject data = obj.getJSONObject("data");
					final String FOrderID = data.getString("FOrderID");
					
					if(code ==100){
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDialogMsg("预定成功,请去缴纳买车保证金", new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										Intent i = new Intent();
										i.setClass(CarSourceDetailActivity.this, PrePayActivity.class);
										i.putExtra("fromWhere",1);
										i.putExtra("FID", FOrderID);
										startActivityForResult(i,888); 
									}
								});
							}
						});
						
					}else{
						toast("预定失败");
					}
				}catch (Exception e) {
					MyLog.e("CarSourceDetailActivity.class", e.getMessage());
					toast("预定失败");
				}
			};
		}.start();
	}
	
	/**
	 * Posts to the UI thread, so worker threads can call it; the parameter is the message text
	 * itself.
	 */
	protected void toast(final String id){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(CarSourceDetailActivity.this, id, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Each tick first schedules the next tick one second later, then decrements the stored
	 * seconds; for example, "120" becomes "119". The loop continues until onDestroy removes the
	 * pending messages.
	 */
	private Handler countdownHandler = new Handler(){
		public void handleMessage(Message msg) {
			countdownHandler.sendEmptyMessageDelayed(0, 1000);
			int FExpireTime = Integer.parseInt(cs.FExpireTime);
			FExpireTime -=1;
			cs.FExpireTime = FExpireTime+"";
			countdown.setText(Utils.getTime(Integer.parseInt(cs.FExpireTime)));
		};
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dropping the queued tick breaks the self-rescheduling loop, so the handler stops
		// touching views after the activity is gone.
		countdownHandler.removeMessages(0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both pickers return result 999 with a city name and id. The chosen id replaces
		// cs.FLogisticsCity and is priced immediately; cs.FToCity keeps the original list.
		if(requestCode==999 && resultCode==999){
			String cityName = data.getStringExtra("cityName");
			String endCity = data.getStringExtra("cityId");
			tv_car_city.setText(cityName);
			cs.FLogisticsCity = endCity;
			calculateLogisticsMoney(endCity);
		}else if(requestCode==1999 && resultCode==999){
			String cityName = data.getStringExtra("cityName");
			String endCity = data.getStringExtra("cityId");
			tv_car_city.setText(cityName);
			cs.FLogisticsCity = endCity;
			calculateLogisticsMoney(endCity);
		}else if(resultCode==888){//888：从下单或支付页返回，转到 MyDelegateActivity
			Intent i = new Intent();
			i.setClass(this, MyDelegateActivity.class);
			i.putExtra("item",3);
			startActivity(i);
			finish();
		}
	}
	/**
	 * The origin is copied into startCity1 when the thread object is built, so later changes to
	 * startCity do not affect a request already started. On code 100, the server's endcity and
	 * money are stored in cs, and these are what clickAction checks before buying. "data" is read
	 * before the code check, so a failure response without it ends in the catch with the same
	 * toast.
	 */
	private void calculateLogisticsMoney(final String endCity){
		new Thread(){
			final String startCity1 = startCity;
			final String endCity1 = endCity;
			public void run(){
				try{
					String url = HttpURL.URL_LOGISTICS+startCity1+"/"+endCity1;
					Log.d("test", "get logistics url = "+url);
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test","get logistics  ret = "+ret);
					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					JSONObject data = o.getJSONObject("data");
					if(code ==100){
						data.getString("startcity");
						final String endCity = data.getString("endcity");
						final String money = data.getString("money");
						cs.FLogisticsCity = endCity;
						cs.FLogisticsMoney = money;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								logisticsMoney.setText(money+"元");
							}
						});
					}else{
						toast("计算物流失败");
					}
				}catch (Exception e) {
					MyLog.e("CarSourceDetailActivity.class", e.getMessage());
					toast("计算物流失败");
				}
			};
		}.start();
	}
}
