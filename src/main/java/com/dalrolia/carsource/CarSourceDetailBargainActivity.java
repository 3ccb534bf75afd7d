/*
 * Shows one car source in detail. onCreate takes a CarSource from the Intent and binds the views,
 * then getCarSource fetches the full record over HTTP on a worker thread and writes the JSON
 * fields back into that same object. It then posts initData to the UI thread, which fills the
 * views from it. The progress dialog opened before the request is dismissed on every outcome:
 * success, expired login, other codes, an empty body or an exception. clickIV opens a gallery on
 * the photo list that the fetch gathered into cs.ies1.
 */
package com.dalrolia.carsource;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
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
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CarSourceDetailBargainActivity extends BaseActivity {

	private TextView 
					number,
					name,
					desc,
					color,
					paifang,
					price,
					baozhengjin,
					city,
					tv_remark,
					tv_produced_data,
					carStatus,
					g_price,
					tv_msgtip;
	/**
	 * iv0 to iv3 show the first four entries of cs.ies1; initData hides any of them that has no
	 * photo at its index.
	 */
	private ImageView logo,iv0,iv1,iv2,iv3;
	
	//车源
	private CarSource cs;
	/**
	 * Kept as a field so the login-expired dialog's own button listeners can dismiss it.
	 */
	private Dialog dialog;
	/**
	 * A new instance is created on each getCarSource call, before its worker thread starts.
	 */
	private CustomProgressDialog dialogPro;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_carsourcedetail_bargain;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("车源详情");
		// The Intent must carry a CarSource under "carsource", because its FID keys the request
		// and the fetched fields are written into this object.
		cs = (CarSource) this.getIntent().getSerializableExtra("carsource");
		// Must run before initData, which writes into the views bound here.
		initView();
		getCarSource(cs.FID);
	}

	
    // 获取车源信息 
	public void getCarSource(final String fid){
		dialogPro = new CustomProgressDialog(CarSourceDetailBargainActivity.this, R.anim.frame);
		dialogPro.show();
		new Thread(){
			@Override
			public void run() {
				try {
					// The id is appended directly to the endpoint, so an FID of "42" requests
					// URL_GET_CARSOURCE_ONE followed by "42".
					String url = HttpURL.URL_GET_CARSOURCE_ONE+fid;
					Log.d("test", "get carsource one url = "+url);
					HttpGet httpRequest = new HttpGet(url);
					HttpClient client = new DefaultHttpClient();
					// The token comes from the "account" preferences, empty when absent, and is
					// sent in a header whose name is "Bearer".
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse r = client.execute(httpRequest);
					String ret = EntityUtils.toString(r.getEntity());
					if(ret != null && !ret.equals("")){
						JSONObject o = new JSONObject(ret);
						// Code "100" means success and "102" means an expired login; any other
						// code, like an empty body, ends in the failure toast.
						if(o.getString("code").trim().equals("100")){
							JSONObject dataO = o.getJSONObject("data");
							// getString throws when a key is absent, so one missing field sends
							// the whole response to the catch block and nothing is shown.
							String FID = dataO.getString("FID");//ID  
							String FLogisticsCity = dataO.getString("FLogisticsCity");//物流城市 
							cs.FCarColors = dataO.getString("FCarColors");//车辆颜色  
							cs.FCarStatus = dataO.getString("FCarStatus");// 1=现货，2=期货  
							String FPrice = dataO.getString("FPrice");//  车辆价格 
							String FStandard = dataO.getString("FStandard");//  排放标准 
							String FCityType = dataO.getString("FCityType");//  城市类型 
							String FStatus = dataO.getString("FStatus");// 状态 
							String FCash = dataO.getString("FCash");// 保证金 
							JSONArray array1 = dataO.getJSONArray("FCarPhotos");//车辆图
							String FCity = dataO.getString("FCity");//   
							String FExpireTime = dataO.getString("FExpireTime");//过期时间  
							String FCreateDate = dataO.getString("FCreateDate");//生产日期  
							String FExtra = dataO.getString("FExtra");//备注(留言) 
							String FOfficialPrice = dataO.getString("FOfficialPrice");//官方指导价   
							String FCarType = dataO.getString("FCarType");//车型   
							String FCarModel =  dataO.getString("FCarModel");//型号     
							String logo =  dataO.getString("FCarLogoAddr");//车辆logo 
							String  L1Content2 = dataO.getString("L1Content2");// 品牌名称  
							String L2Content1 = dataO.getString("L2Content1");// 车系名称  
							String FCarTypeName =  dataO.getString("FCarTypeName");//车型名称   
						    cs.FOrderID = dataO.getString("FOrderID");// 订单需求ID
							cs.FCarTypeName = FCarTypeName;
							cs.FOfficialPrice = FOfficialPrice;
							cs.L1Content2=L1Content2;
							cs.L2Content1=L2Content1;
							cs.FCarType = FCarType;
							cs.FCarModel =FCarModel;
							cs.logo=logo;
							cs.FCash=FCash;
							cs.FCityType=FCityType;
							cs.FLogisticsCity= FLogisticsCity;
							// The destination city is set to the same value as the logistics city.
							cs.FToCity=FLogisticsCity;
							cs.FExtra = FExtra;
							cs.FCreateDate=FCreateDate;
							cs.FID = FID;
							cs.FExpireTime=FExpireTime;
							cs.FStandard= FStandard;
							cs.FPrice=FPrice;
							cs.FCity = FCity;
							// parseInt throws on a non-numeric FStatus, which also lands in the
							// catch block.
							cs.status=Integer.parseInt(FStatus);
							// Photos are appended to whatever ies1 already holds; the list is not
							// cleared first.
							int count1 = array1.length();
							for(int j=0;j<count1;j++){
								JSONObject po = array1.getJSONObject(j);
								String photo = po.getString("photo");
								cs.ies1.add(photo);
							}
							// Views may only be touched on the UI thread, so binding and dismissal
							// are posted there.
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
									// 登录信息过期，提示重新登录
									dialog = ToastUtils.showDialogDelete(CarSourceDetailBargainActivity.this, "登录信息已过期！\n去重新登录", "不登录", "去登录", new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
										}
									}, new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											dialog.dismiss();
											// Resets FType to "0" and empties userID and token,
											// each through its own edit and commit.
											getSharedPreferences("account", MODE_PRIVATE).edit().putString("FType", "0").commit();
											getSharedPreferences("account", MODE_PRIVATE).edit().putString("userID", "").commit();
											getSharedPreferences("account", MODE_PRIVATE).edit().putString("token", "").commit();
											CarSourceDetailBargainActivity.this.startActivity(new Intent(CarSourceDetailBargainActivity.this, LoginActivity2.class));
										}
									});
								}
							});
						}else {
							ThreadUtils.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									dialogPro.dismiss();
								}
							});
							ToastUtils.show(CarSourceDetailBargainActivity.this, "获取车源详情失败");
						}
					}else{
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dialogPro.dismiss();
							}
						});
						ToastUtils.show(CarSourceDetailBargainActivity.this, "获取车源详情失败");
					}
					Log.d("test", "get carsource one ret = "+ret);
				} catch (Exception e) {
					// Network, JSON and number-format failures all end here: the message is
					// logged, a toast is shown and the progress dialog is closed.
					MyLog.e("CarSourceDetailBargainActivity.class",e.getMessage());
					ToastUtils.show(CarSourceDetailBargainActivity.this, "获取车源详情失败");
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
	
	//查看大图
	public void clickIV(View v){
		Intent i2 = new Intent(this, GalleryActivity2.class);
		// The gallery receives the photo list under the key "list".
		i2.putExtra("list", cs.ies1);
		startActivity(i2);
	}
	
	private void initView() {
		number = (TextView) findViewById(R.id.number);
		logo = (ImageView) findViewById(R.id.logo);
		name = (TextView) findViewById(R.id.name);
		desc = (TextView) findViewById(R.id.desc);
		color = (TextView) findViewById(R.id.color);
		paifang = (TextView) findViewById(R.id.paifang);
		price = (TextView) findViewById(R.id.price);
		baozhengjin = (TextView) findViewById(R.id.baozhengjin);
		city = (TextView) findViewById(R.id.city);
		tv_remark = (TextView) findViewById(R.id.tv_remark); 
		tv_produced_data = (TextView) findViewById(R.id.tv_produced_data);
		carStatus = (TextView) findViewById(R.id.carStatus);
		g_price = (TextView) findViewById(R.id.g_price);	
		iv0 = (ImageView) findViewById(R.id.iv0);	
		iv1 = (ImageView) findViewById(R.id.iv1);	
		iv2 = (ImageView) findViewById(R.id.iv2);	
		iv3 = (ImageView) findViewById(R.id.iv3);	
		tv_msgtip = (TextView) findViewById(R.id.tv_msgtip);
	}
	
	public  void initData(){
		
		// A JSON null read through getString becomes the text "null", so that is treated as empty
		// along with null and "".
		if(cs.FExtra==null||cs.FExtra.equals("")||cs.FExtra.equals("null")){
			tv_remark.setText("暂无备注");
		}else{
			tv_remark.setText(cs.FExtra);
		}
		
		if(cs.FCreateDate==null||cs.FCreateDate.equals("")||cs.FCreateDate.equals("null")){
			tv_produced_data.setText("未填写");
		}else{
			tv_produced_data.setText(cs.FCreateDate);
		}
		
		// An FID of "1024" shows as "车源编号1024".
		number.setText("车源编号"+cs.FID);
		
		ImageLoader.getInstance().displayImage(cs.logo, logo);
		
		
		name.setText(cs.L1Content2+" "+cs.L2Content1);
		desc.setText(cs.FCarModel);
		color.setText(cs.FCarColors);
		// Prices are in units of 万, so "12.5" shows as "12.5万".
		price.setText(cs.FPrice+"万");
		
		// Only the exact string "0" counts as no guide price; a value such as "0.0" is shown as it
		// is.
		if(cs.FOfficialPrice==null||cs.FOfficialPrice.equals("")||cs.FOfficialPrice.equals("0")){
			g_price.setText("暂无");
		}else{
			g_price.setText(cs.FOfficialPrice);
		}
		// FCity holds a code that the bundled assets database turns into a province and city name.
		city.setText(AssetsDatabaseManager.getManager().getProviceCityName(cs.FCity));
		//现货  期货
		if(cs.FCarStatus.equals("1")){
			carStatus.setText("现货");
		}else if(cs.FCarStatus.equals("2")){
			carStatus.setText("期货");
		}
		
		// Any value other than "1", including an empty one, displays 国Ⅴ.
		if(cs.FStandard.equals("1")){
			paifang.setText("国Ⅳ");
		}else {
			paifang.setText("国Ⅴ");
		}
		
		// parseFloat throws on a null or non-numeric FCash; such a value is treated as 0. When
		// the deposit is 0 or less, the label keeps its layout text.
		Float cash_int=0f;
		try {
			cash_int=Float.parseFloat(cs.FCash);
		} catch (Exception e) {
			cash_int=0f;
		}
		if( cash_int> 0){
			baozhengjin.setText("已冻结保证金:"+cs.FCash+"元");
		}
		
		
		 	// The hint is shown only when the record has no photos at all.
		 	if(cs.ies1.size()>0){
				tv_msgtip.setVisibility(View.GONE);
		 	}else{
		 		tv_msgtip.setVisibility(View.VISIBLE);
		 	}
		 	
		 	
			// get throws when the list is shorter than the index, which hides that slot; with two
			// photos, iv0 and iv1 load while iv2 and iv3 become invisible and keep their space.
			try {
				ImageLoader.getInstance().displayImage(Utils.getUrl(cs.ies1.get(0)),iv0);
			} catch (Exception e) {
				iv0.setVisibility(View.INVISIBLE);
			}
			
			try {
				ImageLoader.getInstance().displayImage(Utils.getUrl(cs.ies1.get(1)),iv1);
			} catch (Exception e) {
				iv1.setVisibility(View.INVISIBLE);
			}
			
			try {
				ImageLoader.getInstance().displayImage(Utils.getUrl(cs.ies1.get(2)),iv2);
			} catch (Exception e) {
				iv2.setVisibility(View.INVISIBLE);
			}
			
			try {
				ImageLoader.getInstance().displayImage(Utils.getUrl(cs.ies1.get(3)),iv3);
			} catch (Exception e) {
				iv3.setVisibility(View.INVISIBLE);
			}
			
	}

}
