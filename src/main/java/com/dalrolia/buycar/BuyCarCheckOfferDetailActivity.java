/*
 * Shows one seller's quote for a car-purchase request and lets the user accept it. onCreate binds
 * the views and takes the BuyCar passed in the intent. getOrder fetches the quote on a background
 * thread, copies the JSON fields onto that same buyCar object, collects photo URLs into ies1, then
 * posts initData to the UI thread to fill the screen and start a one-second countdown through
 * countdownHandler. Accepting goes through clickOrder, a confirmation dialog, and putOrdering,
 * which sends a PUT and opens the order screen with request code 889. onActivityResult passes
 * result 889 back to the caller and closes this screen.
 */
package com.dalrolia.buycar;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.util.AssetsDatabaseManager;
import com.dalrolia.util.CommonUtil;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.dalrolia.view.CustomProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class BuyCarCheckOfferDetailActivity extends BaseActivity {

    /**
     * countdown is rewritten every second by countdownHandler. tv_date shows FGetCarTime, which
     * getOrder never assigns, so it keeps the value that came with the intent's BuyCar.
     */
    private TextView number, name, countdown, desc, color, tv_company, paifang, tv_date,
        guidePrice, baozhengjin, tv_userName, city, money, tv_product_date;

    private ImageView logo, icon, iv0, iv1, iv2, iv3, iv4, iv5, iv6, iv7;

    /**
     * Arrives as the "buycar" intent extra and is then overwritten field by field on the network
     * thread; initData and countdownHandler read it afterwards on the UI thread.
     */
    private BuyCar buyCar;

    private Dialog dialog;

    /**
     * Photo URLs from the response's FCarPhotos, kept in response order; the first four go to
     * iv0–iv3, and the whole list goes to the gallery for tags 0–3.
     */
    public ArrayList<String> ies1 = new ArrayList<String>();

    /**
     * Read for iv4–iv7 and handed to the gallery for tags above 3.
     */
    public ArrayList<String> ies2 = new ArrayList<String>();

    ImageLoader instance = ImageLoader.getInstance();

    private CustomProgressDialog dialogPro;

    @Override
    public int getLayoutId() {
        return R.layout.activity_buycar_checkoffer_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("报价详情");
        // Views must be bound here before getOrder can lead to initData, which writes into them.
        initView();
        // Must come before getOrder, which builds its URL from buyCar.FOrderID, so the extra has
        // to be present.
        buyCar = (BuyCar)this.getIntent().getSerializableExtra("buycar");
        getOrder();
    }

    /**
     * The progress dialog is shown on the calling thread, and each outcome below (success, bad
     * code, exception) dismisses it through ThreadUtils.runOnUiThread.
     */
    public void getOrder() {
        dialogPro = new CustomProgressDialog(BuyCarCheckOfferDetailActivity.this, R.anim.frame);
        dialogPro.show();
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    HttpGet httpRequest = new HttpGet(HttpURL.URL_MY_BUYCAR_GET_ORDEING + buyCar.FOrderID);
                    HttpClient client = new DefaultHttpClient();
                    // The token comes from the "account" preferences and is an empty string if
                    // none is stored; it is sent in a header literally named "Bearer".
                    SharedPreferences preferences = getSharedPreferences("account", MODE_PRIVATE);
                    String token = preferences.getString("token", "");
                    httpRequest.addHeader("Bearer", token);
                    // Both connect and read timeouts are 5000 ms; a timeout throws and ends in the
                    // catch branch below.
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
                    HttpConnectionParams.setSoTimeout(client.getParams(), 5000);// 设置连接超时和 请求超时
                    HttpResponse httpResponse = client.execute(httpRequest);
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Log.d("test", "buycar get ordeing result = " + result);
                    JSONObject outObject = new JSONObject(result);
                    // Here the code is read as a trimmed string and judged by
                    // HttpRequestUtils.isSuccessCode, while putOrdering compares an integer with
                    // 100.
                    String code = outObject.getString("code").trim();
                    if (HttpRequestUtils.isSuccessCode(BuyCarCheckOfferDetailActivity.this, code)) {
                        // "data" is taken with getString and parsed again, which works whether the
                        // server sends an object or a JSON-encoded string.
                        JSONObject jsonObject = new JSONObject(outObject.getString("data"));

                        // Every getString and getJSONArray throws if its key is missing, so one
                        // absent field sends the whole response to the catch branch.
                        String FOrderID = jsonObject.getString("FOrderID");
                        String FInfoID = jsonObject.getString("FInfoID");
                        String FSellerID = jsonObject.getString("FSellerID");
                        String FQuotePrice = jsonObject.getString("FQuotePrice");
                        String FCity = jsonObject.getString("FCity");

                        JSONArray FCarPhotos = jsonObject.getJSONArray("FCarPhotos");
                        String FName = jsonObject.getString("FName");// 联系人
                        String FAvatar = jsonObject.getString("FAvatar");// 头像
                        String FCompany = jsonObject.getString("FCompany");// 公司
                        String FType = jsonObject.getString("FType");// 类型
                        String FStandard = jsonObject.getString("FStandard");
                        String FCarColors = jsonObject.getString("FCarColors");
                        String FPrice = jsonObject.getString("FPrice");
                        String FCarTypeName = jsonObject.getString("FCarTypeName");
                        String FCarType = jsonObject.getString("FCarType");
                        String FCarModel = jsonObject.getString("FCarModel");
                        String logo = jsonObject.getString("FCarLogoAddr");
                        String L1Content2 = jsonObject.getString("L1Content2");
                        String L2Content1 = jsonObject.getString("L2Content1");
                        String FOfficialPrice = jsonObject.getString("FOfficialPrice");
                        String FLimitTime = jsonObject.getString("FLimitTime");
                        String FCreateDate = jsonObject.getString("FCreateDate");


                        // All reads finish before any assignment, so if any read fails, buyCar
                        // keeps all of its old values and none of the new ones.
                        buyCar.FCarModel = FCarModel;
                        buyCar.FCarType = FCarType ;
                        buyCar.logo = logo;
                        buyCar.L1Content2 = L1Content2;
                        buyCar.L2Content1 = L2Content1;
                        buyCar.FCarTypeName = FCarTypeName;
                        buyCar.FOfficialPrice = FOfficialPrice;
                        buyCar.FCreateDate = FCreateDate;

                        buyCar.FOrderID = FOrderID;
                        buyCar.FID = FInfoID;
                        buyCar.FSellerID = FSellerID;
                        // Several fields change name on the way in: FQuotePrice becomes
                        // FLowestQuotation, FInfoID becomes FID, and the contact, avatar, company
                        // and type go into the J-prefixed fields.
                        buyCar.FLowestQuotation = FQuotePrice;
                        buyCar.FStandard = FStandard;
                        buyCar.FCarColors = FCarColors;
                        buyCar.FPrice = FPrice;
                        buyCar.FCity = FCity;
                        buyCar.JContact = FName;
                        buyCar.JAvatar = FAvatar;
                        buyCar.JCompany = FCompany;
                        buyCar.Jtype = FType;
                        buyCar.FLimitTime = FLimitTime;

                        // jsonObject is reused for each array element, and each element must carry
                        // a "photo" key or parsing stops with an exception.
                        int count1 = FCarPhotos.length();
                        for (int j = 0; j < count1; j++) {
                            jsonObject = FCarPhotos.getJSONObject(j);
                            String photo = jsonObject.getString("photo");
                            ies1.add(photo);
                        }
                        // initData writes to views, so it is posted to the UI thread, and only
                        // after every buyCar field has been set.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogPro.dismiss();
                                initData();
                            }
                        });
                    } else {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogPro.dismiss();
                            }
                        });
                        ToastUtils.show(BuyCarCheckOfferDetailActivity.this, "获取寻车报价详情失败");
                    }

                } catch (Exception e) {
                    MyLog.e("BuyCarCheckOfferDetailActivity.class", e.getMessage());
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogPro.dismiss();
                        }
                    });
                    ToastUtils.show(BuyCarCheckOfferDetailActivity.this, "获取寻车报价详情失败");
                }

            }
        };
        thread.start();
    }

    private void initView() {
        number = (TextView)this.findViewById(R.id.number);
        name = (TextView)this.findViewById(R.id.name);
        desc = (TextView)this.findViewById(R.id.desc);
        color = (TextView)this.findViewById(R.id.color);
        paifang = (TextView)this.findViewById(R.id.paifang);
        logo = (ImageView)this.findViewById(R.id.logo);
        icon = (ImageView)this.findViewById(R.id.icon);
        countdown = (TextView)this.findViewById(R.id.countdown);
        guidePrice = (TextView)this.findViewById(R.id.guidePrice);
        baozhengjin = (TextView)this.findViewById(R.id.baozhengjin);
        tv_userName = (TextView)this.findViewById(R.id.tv_userName);
        tv_date = (TextView)this.findViewById(R.id.tv_date);
        city = (TextView)this.findViewById(R.id.city);
        tv_company = (TextView)this.findViewById(R.id.tv_company);
        money = (TextView)this.findViewById(R.id.money);
        tv_product_date = (TextView)this.findViewById(R.id.tv_product_date);
        iv0 = (ImageView)this.findViewById(R.id.iv0);
        iv1 = (ImageView)this.findViewById(R.id.iv1);
        iv2 = (ImageView)this.findViewById(R.id.iv2);
        iv3 = (ImageView)this.findViewById(R.id.iv3);
        iv4 = (ImageView)this.findViewById(R.id.iv4);
        iv5 = (ImageView)this.findViewById(R.id.iv5);
        iv6 = (ImageView)this.findViewById(R.id.iv6);
        iv7 = (ImageView)this.findViewById(R.id.iv7);

    }

    /**
     * Needs FCarType, FLimitTime and FStandard to be non-null; FLimitTime must also parse as an
     * int.
     */
    public void initData() {
        number.setText("寻车编号:" + buyCar.FID);
        instance.displayImage(buyCar.logo, logo, options);
        desc.setText(buyCar.FCarModel);
        name.setText(buyCar.L1Content2 + " " + buyCar.L2Content1);
        guidePrice.setText("理想价格:" + buyCar.FPrice + "万元");
        // 2 平行车
        if(buyCar.FCarType.equals("2")){
            // The bounds must be set explicitly because setCompoundDrawables does not size the
            // drawable itself.
            Drawable nav_up = getResources().getDrawable(R.drawable.parallel);
            nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
            name.setCompoundDrawables(nav_up, null, null,null);
        }
       
        color.setText(buyCar.FCarColors);


        // A positive limit shows its first value at once and starts the handler straight away;
        // zero or a negative value shows the ended text and no ticking starts.
        if(Integer.parseInt(buyCar.FLimitTime)>0){
            countdown.setText(Utils.getTime(Integer.parseInt(buyCar.FLimitTime))); // 倒计时
            countdownHandler.sendEmptyMessage(0);
        }else{
            countdown.setText("已结束");
        }
        city.setText(AssetsDatabaseManager.getManager().getProviceCityName(buyCar.FCity));
        // Only "1" selects the first emission label; every other value, including an unknown one,
        // shows the second.
        if (buyCar.FStandard.equals("1")) {
            paifang.setText("国Ⅳ");
        } else {
            paifang.setText("国Ⅴ");
        }
        
        
        // Types "2", "1" and "5" each put their own badge to the right of the contact name; any
        // other or null type shows the name alone. Each branch checks Jtype for null itself, so a
        // null type falls through to the last branch.
        if (buyCar.Jtype != null && buyCar.Jtype.equals("2")) {// 如果是企业
            tv_userName.setText(buyCar.JContact);
            Drawable nav_up = getResources().getDrawable(R.drawable.cer_qiye);
            if(nav_up!=null){
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                tv_userName.setCompoundDrawables(null,null,nav_up,null);
            }
        } else if (buyCar.Jtype != null && buyCar.Jtype.equals("1")) {// 如果是个人
            tv_userName.setText(buyCar.JContact);
            Drawable nav_up = getResources().getDrawable(R.drawable.cer_geren);
            if(nav_up!=null){
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                tv_userName.setCompoundDrawables(null,null,nav_up,null);
            }
        } else if (buyCar.Jtype != null && buyCar.Jtype.equals("5")) {// 进口认证
            tv_userName.setText(buyCar.JContact);
            Drawable nav_up = getResources().getDrawable(R.drawable.import_attestation);
            if(nav_up!=null){
                nav_up.setBounds(0, 0, nav_up.getMinimumWidth(), nav_up.getMinimumHeight());
                tv_userName.setCompoundDrawables(null,null,nav_up,null);
            }
        } else {
            tv_userName.setText(buyCar.JContact);
        }
        tv_company.setText(buyCar.JCompany);
        money.setText(buyCar.FLowestQuotation + "万元(含物流费用)");

        // A numeric value is treated as seconds and multiplied by 1000 for milliseconds before
        // formatting, so "1500000000" becomes 1500000000000 ms shown as yyyy-MM-dd. Any
        // non-numeric text is shown as it is.
        if (!CommonUtil.isNumeric(buyCar.FGetCarTime)) {
            tv_date.setText(buyCar.FGetCarTime);
        } else {
            tv_date
                .setText(Utils.getDateTimeByMillisecond(Long.parseLong(buyCar.FGetCarTime) * 1000,
                    "yyyy-MM-dd"));
        }
        // The view is cleared first so that an empty date, or the literal string "null" from the
        // JSON, leaves it blank.
        tv_product_date.setText("");
        if (!TextUtils.isEmpty(buyCar.FCreateDate) && !buyCar.FCreateDate.equals("null")) {
            tv_product_date.setText(buyCar.FCreateDate);
        }
        // Any exception from loading the avatar is ignored, and the icon keeps whatever it showed
        // before.
        try {
            instance.displayImage(buyCar.JAvatar, icon, options);
        } catch (Exception e) {

        }
        // get throws IndexOutOfBoundsException when there are fewer photos, and the catch hides
        // that slot. For example, with two photos iv0 and iv1 load while iv2 and iv3 become
        // invisible but keep their space.
        try {
            instance.displayImage(ies1.get(0), iv0);

        } catch (Exception e) {
            iv0.setVisibility(View.INVISIBLE);
        }
        try {
            instance.displayImage(ies1.get(1), iv1);

        } catch (Exception e) {
            iv1.setVisibility(View.INVISIBLE);
        }
        try {
            instance.displayImage(ies1.get(2), iv2);

        } catch (Exception e) {
            iv2.setVisibility(View.INVISIBLE);
        }
        try {
            instance.displayImage(ies1.get(3), iv3);

        } catch (Exception e) {
            iv3.setVisibility(View.INVISIBLE);
        }
        // The same rule applies to ies2: each index with no entry makes its view invisible.
        try {
            instance.displayImage(ies2.get(0), iv4);

        } catch (Exception e) {
            iv4.setVisibility(View.INVISIBLE);
        }
        try {
            instance.displayImage(ies2.get(1), iv5);

        } catch (Exception e) {
            iv5.setVisibility(View.INVISIBLE);
        }
        try {
            instance.displayImage(ies2.get(2), iv6);

        } catch (Exception e) {
            iv6.setVisibility(View.INVISIBLE);
        }
        try {
            instance.displayImage(ies2.get(3), iv7);

        } catch (Exception e) {
            iv7.setVisibility(View.INVISIBLE);
        }
    }

    public void clickOrder(View v) {
        // The dialog is kept in a field so both listeners can dismiss it. On confirm, putOrdering
        // only starts a thread, so the dialog closes right away, before the request finishes.
        dialog = ToastUtils.showDialogDelete(BuyCarCheckOfferDetailActivity.this,
            "是否选择该商家的报价？", "取消", "确定", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 提交选择该报价
                    putOrdering();
                    dialog.dismiss();
                }
            });
    }

    public void clickBtn(View v) {
        dialog = ToastUtils.showDialogDelete(BuyCarCheckOfferDetailActivity.this,
            "客服电话\n4000000000", "取消", "拨打", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_CALL places the call directly instead of opening the dialer with the
                    // number filled in.
                    Intent intent = new Intent("android.intent.action.CALL");
                    Uri data = Uri.parse("tel:" + "4000000000");
                    intent.setData(data);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
    }

    /**
     * Unlike getOrder, this shows no progress dialog. Success here means a JSON integer code equal
     * to 100; getInt also takes a numeric string, but anything else throws and lands in the catch.
     */
    public void putOrdering() {
        Thread thread = new Thread() {

            @Override
            public void run() {
                try {
                    HttpPut httpRequest = new HttpPut(HttpURL.URL_BUYCAR_CHOOSING_ORDEING
                            + buyCar.FOrderID);
                    HttpClient client = new DefaultHttpClient();
                    SharedPreferences preferences = getSharedPreferences("account", MODE_PRIVATE);
                    String token = preferences.getString("token", "");
                    httpRequest.addHeader("Bearer", token);
                    HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
                    HttpConnectionParams.setSoTimeout(client.getParams(), 5000);// 设置连接超时和 请求超时
                    HttpResponse httpResponse = client.execute(httpRequest);
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Log.d("test", "buycar choosing ordeing result = " + result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    if (code == 100) {
                        Intent i = new Intent();
                        i.setClass(BuyCarCheckOfferDetailActivity.this, OrderBuyCarActivity_Mine.class);
                        i.putExtra("FID", buyCar.FID);
                        // Request code 889 is the one onActivityResult waits for to close this
                        // screen.
                        startActivityForResult(i, 889);
                    } else {
                        ToastUtils.show(BuyCarCheckOfferDetailActivity.this, "选择报价失败");
                    }

                } catch (Exception e) {
                    MyLog.e("BuyCarCheckOfferDetailActivity.class", e.getMessage());
                    ToastUtils.show(BuyCarCheckOfferDetailActivity.this, "选择报价失败");
                }

            }
        };
        thread.start();
    }
    
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // The next tick is scheduled before the work, so each message produces exactly one
            // more a second later. Nothing in this method stops the chain; only onDestroy clears
            // it.
            countdownHandler.sendEmptyMessageDelayed(0, 1000);
            int FLimitTime = Integer.parseInt(buyCar.FLimitTime);
            // The stored value goes down by one, but the text shows the value from before the
            // decrement. Starting from 3, the first tick shows 3 and stores 2, and the next shows
            // 2 and stores 1.
            buyCar.FLimitTime = (FLimitTime - 1) + "";
            countdown.setText(Utils.getTime(FLimitTime));
        }
    };

    @Override
    protected void onDestroy() {
        // Clearing every pending message stops the self-rescheduling countdown, so it does not
        // touch views after the activity is gone.
        countdownHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void clickIV(View v) {
        // Each photo view's tag must be an integer string. Tags 0–3 pick ies1 and 4 or more pick
        // ies2; a negative tag also picks ies1, because it is less than 4.
        int tag = Integer.parseInt(v.getTag().toString());
        Intent i = new Intent(this, GalleryActivity2.class);
        if (tag < 4) {
            i.putExtra("list", ies1);
        } else if (tag > 3) {
            i.putExtra("list", ies2);
        }
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The order screen has to return 889 as its result too; this screen then sets result 889
        // for its own caller and finishes.
        if (requestCode == 889
            && resultCode == 889) {
            setResult(889);
            finish();
        }
    }
}
