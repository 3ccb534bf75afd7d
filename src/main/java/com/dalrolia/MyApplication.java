/*
 * Application subclass that sets up process-wide services at startup: social platform keys, crash
 * reporting, the Umeng push agent, an asset database manager, the global image loader, and the
 * screen density. Incoming push messages go through a handler that reads the JSON in msg.custom.
 * It hides a notification when the logged-in user (stored in the "account" preferences) is
 * excluded, and otherwise builds a custom-layout or default notification. Taps on a notification
 * reach a click handler that reads isTag and action from the same JSON. It either opens a screen
 * directly or starts one of four fetch methods. Each fetch runs a blocking HTTP GET on a new
 * thread, stores the parsed reply in a field, and opens an activity chosen by the returned status.
 */
package com.dalrolia;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;
import android.widget.Toast;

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
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.tencent.bugly.crashreport.CrashReport;
import com.umeng.common.message.Log;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;
import com.umeng.socialize.PlatformConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public class MyApplication extends Application {
	
	protected static final String TAG = "test";
	
	//屏幕密度
	public static float density;
	/**
	 * Each of these four entity fields is overwritten by the worker thread of its fetch method; no
	 * locking is used, so a second fetch simply replaces the previous object.
	 */
	private BuyCar buyCar;
	private CarSource carSource;
	private BuyCar_Offer buyCarOffer;
	private CarSource carSourceOrder;
	/**
	 * Copied onto every entity built by the fetch methods; nothing in this class assigns it, so it
	 * carries the field default of 0.
	 */
	private long notifId;
	private PushAgent mPushAgent;

	@Override
	public void onCreate() {
		super.onCreate();
		//微信 appid appsecret
		PlatformConfig.setWeixin("YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		// QQ和Qzone appid appkey
		PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		// Third-party SDKs are configured first so that crash reporting and sharing are ready
		// before the push handlers below can start activities.
		CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
		
		// The same PushAgent instance receives both the message handler and the click handler
		// below.
		mPushAgent = PushAgent.getInstance(this);
		
		UmengMessageHandler messageHandler = new UmengMessageHandler(){
			/**
			 * 自定义消息的回调方法
			 * */
			@Override
			public void dealWithCustomMessage(final Context context, final UMessage msg) {
				// The callback work is posted to a Handler created on the calling thread, so the
				// toast and tracking run through that thread's message queue.
				new Handler().post(new Runnable() {

					@Override
					public void run() {
						// 对自定义消息的处理方式，点击或者忽略
						boolean isClickOrDismissed = true;
						// The flag is fixed to true, so only the click-tracking branch runs.
						if(isClickOrDismissed) {
							//自定义消息的点击统计
							UTrack.getInstance(getApplicationContext()).trackMsgClick(msg);
						} else {
							//自定义消息的忽略统计
							UTrack.getInstance(getApplicationContext()).trackMsgDismissed(msg);
						}
						Toast.makeText(context, msg.custom, Toast.LENGTH_LONG).show();
					}
				});
			}

			/**
			 * 自定义通知栏的回调方法
			 * */
			@Override
			public Notification getNotification(Context context, UMessage msg) {
				// Stays null when a filter below rejects the message, so those early returns hand
				// back null instead of a built notification.
				Notification mNotification = null;
				
				Log.d(TAG, "message="+msg);  //消息体
		        Log.d(TAG, "custom="+msg.custom); //自定义消息的内容
		        Log.d(TAG, "title="+msg.title); //通知标题
		        Log.d(TAG, "text="+msg.text); //通知内容
		        
		        // The userID default is "0" and the FType default is "", which is what the two
		        // filters below compare against when nothing is stored.
		        String userId = getSharedPreferences("account", MODE_PRIVATE).getString("userID", "0");
		        String FType = getSharedPreferences("account", MODE_PRIVATE).getString("FType", "");
				
				JSONObject j;
				try {
					j = new JSONObject(msg.custom);
					// The key test is a substring search on the raw JSON text; the actual value is
					// then read with getString, which throws JSONException if the text matched but
					// the key is absent.
					if(msg.custom.contains("ext")) { // 如果当前有这个key
						String ext = j.getString("ext");
						if(ext!=null&&!ext.equals("")){
							//包含当前的登录用户，直接不显示
							if(Arrays.asList(ext.split("[\\[\\]\",\\s]+")).contains(userId)){
								return mNotification;
							}
						}
					}
					
					if(msg.custom.contains("userType")) {
						//接收某类人信息(app上身份)
						String userType = j.getString("userType");
						// The value "-1" means the message is for every user type, so the type
						// filter is skipped.
						if(userType!=null&&!userType.equals("-1")){
							//"[1,2,3]"
							//不包含当前用户的身份，直接不显示
							if(!userType.replace("[", "").replace("]", "").contains(FType)){
								return mNotification;
							}
						}
					}
				} catch (JSONException e) {
					// A malformed payload only logs the error; control falls through and a
					// notification is still built as if no filter applied.
					MyLog.e("MyApplication", e.getMessage());
				}
				
				
				// builder_id comes from the push message; only 1 selects the custom RemoteViews
				// layout.
				switch(msg.builder_id){
					case 1:
						NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
						RemoteViews myNotificationView = new RemoteViews(context.getPackageName(), R.layout.notification_view);
						myNotificationView.setTextViewText(R.id.notification_title, msg.title);
						myNotificationView.setTextViewText(R.id.notification_text, msg.text);
						builder.setContent(myNotificationView)
							.setContentTitle(msg.title)
							.setSmallIcon(R.drawable.logo)
							.setContentText(msg.text)
							.setTicker(msg.ticker)
							.setAutoCancel(true);
						
						mNotification = builder.build();
						//手动把contentView设置为自定义的view
						mNotification.contentView = myNotificationView;
					break;
					default:
						//其他builder_id使用默认通知
						mNotification =  super.getNotification(context, msg);
					break;
				}
				return mNotification;
			}
		};
		mPushAgent.setMessageHandler(messageHandler);
		
		/**
         * 自定义通知打开动作的回调处理，
         * 启动Activity时添加Intent.FLAG_ACTIVITY_NEW_TASK
         * */
        UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler(){
			@Override
			public void dealWithCustomAction(Context context, UMessage msg) {
				// The stored userID defaults to "0", so the not-logged-in branch runs only when an
				// empty value was explicitly stored.
				String userId = getSharedPreferences("account", MODE_PRIVATE).getString("userID", "0");
				if(userId==null||userId.equals("")){
					Intent i = new Intent(context, MainActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is required by Android when starting an activity from
					// a non-Activity context such as this Application; each startActivity in this
					// class sets it for that reason.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("fromLogin", false);
					context.startActivity(i);
				}else {
					try {
						JSONObject j = new JSONObject(msg.custom);
						// Every routing field has a default (0 or ""), so a payload missing a key
						// still reaches the switch. For example, with no action key, action stays
						// 0 and the default branch opens MainActivity.
						int isTag = 0;
						if(msg.custom.contains("isTag")){
							isTag = j.getInt("isTag");
						}
						
						String FID = "";
						if(msg.custom.contains("FInfoID")){
							FID = j.getString("FInfoID");
						}
						
						String FOrderID = "";
						if(msg.custom.contains("FOrderID")){
							FOrderID = j.getString("FOrderID");
						}
						
						int action = 0;
						if(msg.custom.contains("action")){
							action = j.getInt("action");
						}
						
						// Any isTag other than 1 uses the default branch, which fetches data
						// before choosing a screen. isTag 1 opens a detail screen directly from
						// FInfoID without a network call.
						switch (isTag)
						{
							default :
								// Actions 1 and 5 both go to getBuyCar, which uses the action
								// value to choose between the owner's screens and the offer
								// screen.
								if(action==1||action==5){
									//根据求购的状态打开求购详情
									getBuyCar(FID,action);
									
								}else if(action==2){
									//通用有单号的 订单详情
									getOrder(FOrderID);
								}else if(action==3){
									getCarSourceByID(FID);
								}else if(action==4){
									//查询订单详情,并且知道具体的id,进入订单
									getOrderInfoByOrderID(FOrderID);
								}else{
									Intent i = new Intent(context, MainActivity.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									context.startActivity(i);
								}
								
								break;
							case 1 :
								if(action==1){
									//打开求购详情
									Intent i = new Intent(MyApplication.this, BuyCarDetailActivity.class);
			            		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.putExtra("FID", FID);
			            		    startActivity(i);
									
								}else if(action==3){
									//打开车源详情
									Intent i = new Intent(MyApplication.this, CarSourceDetailActivity.class);
			            		    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									i.putExtra("FID", FID);
			            		    startActivity(i);
									
								}
								// With isTag 1, actions other than 1 and 3 open nothing.
								break;
						}
			            		    
					} catch (JSONException e) {
						MyLog.e("MyApplication", e.getMessage());
					}
				}
		        
			}
		};
		//使用自定义的NotificationHandler
		mPushAgent.setNotificationClickHandler(notificationClickHandler);
		
		// Image loading is configured with memory and disc caching on by default, a thread
		// priority below normal, one cached size per image in memory, MD5 disc file names, and
		// LIFO ordering so the newest requests are served first.
		AssetsDatabaseManager.initManager(this);
		// Create global configuration and initialize ImageLoader with this configuration
		DisplayImageOptions options = new DisplayImageOptions.Builder() 
			.cacheInMemory(true).cacheOnDisc(true)
			.build();
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())  
				.defaultDisplayImageOptions(options)  
				.threadPriority(Thread.NORM_PRIORITY-2)  
			    .denyCacheImageMultipleSizesInMemory()  
			    .discCacheFileNameGenerator(new Md5FileNameGenerator()) 
			    .tasksProcessingOrder(QueueProcessingType.LIFO)  
			    .build();  
		ImageLoader.getInstance().init(config);
		
		density = getApplicationContext().getResources().getDisplayMetrics().density;
	}
	
	/**
	 * 求购详情 
	 * action 1，根据状态展示我的求购详情或订单
	 * 其他 action 展示出价
	 * @param FID
	 */
	private void getBuyCar(final String FID,final int action) {
		
		// The HTTP call blocks, so it runs on a new thread; startActivity from this thread works
		// because each intent sets FLAG_ACTIVITY_NEW_TASK.
		new Thread(){
            public void run() {
            	try {
    				String url = HttpURL.URL_GET_DALROLIA_ONE + FID;
    				Log.d(TAG, "get buycar one url = " + url);
    				HttpGet httpRequest = new HttpGet(url);
    				DefaultHttpClient httpClient = new DefaultHttpClient();
    				String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
    				// The stored token is sent in a header literally named "Bearer"; an empty
    				// token is sent as an empty header value.
    				httpRequest.addHeader("Bearer", token);
    				HttpResponse httpResponse = httpClient.execute(httpRequest);
    				String ret = EntityUtils.toString(httpResponse.getEntity());
    				
    				if (ret == null || ret.equals("")) {
    					return;
    				}
    				
    				JSONObject o = new JSONObject(ret);
    				String code = o.getString("code").trim();
    				// Success is the string "100" after trimming; any other code returns silently
    				// without opening a screen.
    				if (code.equals("100")) {
    					
    					buyCar = new BuyCar();
    					JSONObject data = o.getJSONObject("data");
    					// This local FID is the one from the response and shadows the method
    					// parameter for the rest of the block.
    					String FID = data.getString("FID");
    					String FCreatorID = data.getString("FCreatorID");
    					String FCarColors = data.getString("FCarColors");
    					String FGetCarTime = data.getString("FGetCarTime");
    					String FPrice = data.getString("FPrice");
    					String FCity = data.getString("FCity");
    					String FCash = data.getString("FCash");
    					String FLiceneCity = data.getString("FLiceneCity");
    					String L1Content2 = data.getString("L1Content2");
    					String L2Content1 = data.getString("L2Content1");
    					String FCarType = data.getString("FCarType");
    					String fCarTypeName = data.getString("FCarTypeName");
    					String fCarLogoAddr = data.getString("FCarLogoAddr");
    					String FCarModel = data.getString("FCarModel");
    					String FOfficialPrice = data.getString("FOfficialPrice");
    					String FStatus = data.getString("FStatus");
    					String FStandard =  data.getString("FStandard");
    					String FQuoteAccounts =  data.getString("FQuoteAccounts");
    					String FQuoteCounts = data.getString("FQuoteCounts");
    					String FLowestQuotation = data.getString("FLowestQuotation");
    					String FLimitTime = data.getString("FLimitTime");
    					String FExtra = data.getString("FExtra");
    					String userID = getSharedPreferences("account", MODE_PRIVATE).getString("userID", "");
    					
    					// isMine becomes true only when the creator matches the stored userID,
    					// whose default here is "", unlike the "0" used in the push handlers.
    					if(FCreatorID.equals(userID)){
    						buyCar.isMine = true;
    					}
    					buyCar.FCarTypeName = fCarTypeName;
    					buyCar.logo = fCarLogoAddr;
    					buyCar.FCarModel = FCarModel;
    					buyCar.L1Content2 = L1Content2;
    					buyCar.L2Content1 = L2Content1;
    					buyCar.FCarType = FCarType;
    					buyCar.FOfficialPrice = FOfficialPrice;
    					buyCar.FExtra = FExtra;
    					buyCar.FCash = FCash;
    					buyCar.FCreatorID = FCreatorID;
    					buyCar.FLowestQuotation = FLowestQuotation;
    					
    					buyCar.FID = FID;
    					buyCar.FCarColors = FCarColors;
    					buyCar.FCity = FCity;
    					buyCar.FLimitTime = FLimitTime;
    					buyCar.FGetCarTime = FGetCarTime;
    					buyCar.FLiceneCity = FLiceneCity;
    					buyCar.FPrice = FPrice;
    					buyCar.FQuoteAccounts = FQuoteAccounts;
    					buyCar.FQuoteCounts = FQuoteCounts;
    					buyCar.FStandard = FStandard;
    					buyCar.FCreatorID = FCreatorID;
    					buyCar.FID = FID;
    					// parseInt throws NumberFormatException on a non-numeric status; the outer
    					// catch logs it and nothing is opened.
    					buyCar.status = Integer.parseInt(FStatus);
    					Log.d(TAG, "get buycar one ret = 成功" + ret);
    					
    					buyCar.notifId = notifId;
    					
    					if(action==1){
    						// For action 1, statuses 1, 2, 3, 9, 10 and 11 open the owner's
    						// request detail. Statuses 4–8, 12 and 14 open the owner's order
    						// screen. Any other status, for example 13, opens nothing.
    						if(buyCar!=null&&(buyCar.status==1||buyCar.status==2||buyCar.status==3||
    								buyCar.status==9||buyCar.status==10||buyCar.status==11)){
    							Intent i = new Intent(MyApplication.this, BuyCarDetailActivity_Mine.class);
    							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            	i.putExtra("FID",  buyCar.FID);
    							startActivity(i);
    						}else if(buyCar!=null&&(buyCar.status==4||buyCar.status==5||buyCar.status==6||
    								buyCar.status==7||buyCar.status==8||buyCar.status==12||buyCar.status==14)){
    							
    							// FOrderID is read only in this branch, so the entity carries an
    							// order ID only for order-stage statuses; getString throws if the
    							// key is missing.
    							String FOrderID = data.getString("FOrderID");
    							buyCar.FOrderID = FOrderID;
    							
    							Intent i = new Intent(MyApplication.this, OrderBuyCarActivity_Mine.class);
    							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    							i.putExtra("FID", buyCar.FID);
    							startActivity(i);
    							
    						}
    					}else {
    						// Every action other than 1 (action 5 from the click handler) opens
    						// the offer check screen and passes the whole BuyCar object as an
    						// extra instead of just its ID.
    						Intent i = new Intent(MyApplication.this, BuyCarCheckOfferActivity.class);
    						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    						i.putExtra("buycar",  buyCar);
    						startActivity(i);
    					}
    				}
            	}catch (Exception e) {
        			// Network, JSON and number-parsing failures all end here, so the user sees
        			// nothing when a fetch fails.
        			MyLog.e("MyApplication", e.getMessage());
        			Log.d(TAG, "get buycar one 失败");
        		}
            }
		}.start();
	}
	
	//根据订单ID查询，按状态打开求购详情或订单详情
	private void getOrder(final String FOrderID) {
		
		new Thread(){
            public void run() {
            	
            	
            	try{
            		// Unlike getBuyCar, there is no empty-reply check here; an empty body makes
            		// the JSONObject constructor throw, and the catch below handles it.
            		String url = HttpURL.URL_BUYCAR_OFFER_RANK  + FOrderID;
            		Log.d(TAG, "get buycar one url = " + url);
            		HttpGet httpRequest = new HttpGet(url);
            		DefaultHttpClient httpClient = new DefaultHttpClient();
            		String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
            		httpRequest.addHeader("Bearer", token);
            		HttpResponse httpResponse = httpClient.execute(httpRequest);
            		String ret = EntityUtils.toString(httpResponse.getEntity());
            		JSONObject o2 = new JSONObject(ret);
            		
            		int code = o2.getInt("code");
            		if (code!=100) {
            			return ;
            		}
            		JSONObject data = o2.getJSONObject("data");
            		String FID = data.getString("FID");
            		String FOrderID1 = data.getString("FOrderID");
            		// The status comes from the quote's FQuoteFStatus field, not from FStatus, and
            		// is compared against the BuyCar status constants.
            		String FStatus = data.getString("FQuoteFStatus");
            		buyCarOffer = new BuyCar_Offer();
    				buyCarOffer.FOrderID = FOrderID1;
    				buyCarOffer.FID = FID;
    				buyCarOffer.status = Integer.parseInt(FStatus);
    				
    				buyCarOffer.notifId = notifId;
    				// Statuses in the first constant group open the public request detail by FID.
    				// The second group opens the order screen by FOrderID. Any other status opens
    				// nothing.
    				if(buyCarOffer!=null&&(buyCarOffer.status==BuyCar.STATUS_ONE||buyCarOffer.status==BuyCar.STATUS_TWO||buyCarOffer.status==BuyCar.STATUS_THREE||
    				buyCarOffer.status==BuyCar.STATUS_FOUR||buyCarOffer.status==BuyCar.STATUS_NINE||buyCarOffer.status==BuyCar.STATUS_TEN||buyCarOffer.status==BuyCar.STATUS_ELEVEN)){
    					Intent i = new Intent(MyApplication.this, BuyCarDetailActivity.class);
    					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	i.putExtra("FID",  buyCarOffer.FID);
    					startActivity(i);
    				}else if(buyCarOffer!=null&&(buyCarOffer.status==BuyCar.STATUS_FIVE||buyCarOffer.status==BuyCar.STATUS_SIX||buyCarOffer.status==BuyCar.STATUS_SEVEN||
    						buyCarOffer.status==BuyCar.STATUS_EIGHT||buyCarOffer.status==BuyCar.STATUS_THIRTEEN||buyCarOffer.status==BuyCar.STATUS_TWELVE)){
    					Intent i = new Intent(MyApplication.this, OrderBuyCarActivity.class);
    					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			            i.putExtra("FOrderID",  buyCarOffer.FOrderID);
    					startActivity(i);
    				}
            	}catch (Exception e) {
    	       		MyLog.e("MyApplication", e.getMessage());
            		Log.d(TAG, "get application buycar order one url  失败");
            	}
            	
            }
		}.start();
	}

	private void getCarSourceByID(String fid) {
		new Thread(){
			@Override
			public void run() {
				try {
						// The parameter is used directly inside the anonymous thread, so it must
						// stay effectively final.
						String url = HttpURL.URL_GET_CARSOURCE_ONE + fid;
						Log.d(TAG, "get carsource one url = " + url);
						HttpGet httpRequest = new HttpGet(url);
						DefaultHttpClient httpClient = new DefaultHttpClient();
						String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
						httpRequest.addHeader("Bearer", token);
						HttpResponse httpResponse = httpClient.execute(httpRequest);
						String ret = EntityUtils.toString(httpResponse.getEntity());
						if(ret!=null&&!ret.equals("")){
							JSONObject o = new JSONObject(ret);
							String code = o.getString("code").trim();
							if (code.equals("100")) {
								
								carSource=new CarSource();
								JSONObject data = o.getJSONObject("data");
								carSource.FID = data.getString("FID");
								carSource.FCreatorID = data.getString("FCreatorID");
								carSource.status = Integer.parseInt(data.getString("FStatus"));
								
								// The substring test on the whole reply decides whether to read
								// FOrderID, so the field stays unset when the reply never mentions
								// it.
								if(ret.contains("FOrderID")){
									carSource.FOrderID = data.getString("FOrderID");
								}
								carSource.notifId = notifId;
								// Statuses 2–5, 10, 11, 15 and 54–57 open the owner's car-source
								// detail; statuses 6–9 open the owner's order view. Both screens
								// receive only the FID.
								if(carSource!=null&&(carSource.status==2||carSource.status==3||carSource.status==4||
										carSource.status==5||carSource.status==10||carSource.status==11||carSource.status==54||
										carSource.status==55||carSource.status==56||carSource.status==57||carSource.status==15)){
									Intent i = new Intent(MyApplication.this, CarSourceDetailActivity_Mine.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            	i.putExtra("FID",  carSource.FID);
									startActivity(i);
								}else if(carSource!=null&&(carSource.status==6||carSource.status==7||carSource.status==8||
										carSource.status==9)){
									Intent i = new Intent(MyApplication.this, OrderCarSourceActivity_Mine.class);
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					            	i.putExtra("FID",  carSource.FID);
									startActivity(i);
								}
							}
						}
						// This success log runs whenever no exception occurred, including when the
						// reply was empty or the code was not "100".
						Log.d(TAG, "myapplication get carsource one ret 成功= " + ret);
            		} catch (Exception e) {
            			MyLog.e("MyApplication", e.getMessage());
            			Log.d(TAG, "application get carsource one  失败");
            		}
			}
		}.start();
	}
	
	private void getOrderInfoByOrderID(String FOrderID) {
		new Thread(){
			@Override
			public void run() {
				try{
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
		    		String url = HttpURL.URL_GET_CARSOURCE_ORDER_ONE + FOrderID;
		    		Log.d(TAG, "get order one url =" + url);
		    		HttpGet httpRequest = new HttpGet(url);
		    		httpRequest.addHeader("Bearer", token);
		    		DefaultHttpClient httpClient = new DefaultHttpClient();
		    		HttpResponse response = httpClient.execute(httpRequest);
		    		String ret = EntityUtils.toString(response.getEntity());
		    		Log.d(TAG, "get order one  = " + ret);
		    		JSONObject o = new JSONObject(ret);
		    		// data is read before code is checked, so a reply with no data object ends in
		    		// the catch even when the code alone would have caused the return.
		    		JSONObject data = o.getJSONObject("data");
		    		int code = o.getInt("code");
		    		if(code!=100){
		    			return ;
		    		}
		    		carSourceOrder=new CarSource();
		    		// This local FOrderID from the reply shadows the method parameter, so the
		    		// intent below carries the server's value.
		    		String FOrderID = data.getString("FOrderID");
		    		carSourceOrder.FID = data.getString("FInfoID");
		    		carSourceOrder.status = Integer.parseInt(data.getString("FStatus"));
		    		carSourceOrder.FOrderID = FOrderID;
		    		carSourceOrder.notifId = notifId;
		    		// Statuses 5, 14 and 54–57 open the public car-source detail by FID. Statuses
		    		// 6–9 open the order screen by FOrderID. Other statuses open nothing.
		    		if(carSourceOrder!=null&&(carSourceOrder.status==5||carSourceOrder.status==14||carSourceOrder.status==54||
		    				carSourceOrder.status==55||carSourceOrder.status==56||carSourceOrder.status==57)){
		    			
		    			Intent i = new Intent(MyApplication.this, CarSourceDetailActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	i.putExtra("FID",  carSourceOrder.FID);
						startActivity(i);
		    		}else if(carSourceOrder!=null&&(carSourceOrder.status==6||carSourceOrder.status==7||carSourceOrder.status==8||
		    				carSourceOrder.status==9)){
		    			Intent i = new Intent(MyApplication.this, OrderCarSourceActivity.class);
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	i.putExtra("FOrderID",  carSourceOrder.FOrderID);
						startActivity(i);
		    		}
		    		
				}catch(Exception e){
					MyLog.e("MyApplication", e.getMessage());
					Log.d(TAG, "application get CarSource order one 失败");
				}
			}
		}.start();
	}
 }
