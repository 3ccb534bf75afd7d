/*
 * Shows one car-finding request to a dealer and lets them quote on it. The request comes either as
 * a serialized BuyCar extra or, when only an FID string is passed, is fetched by getBuyCar on a
 * background thread, copied into the bc field, and then drawn by initData on the UI thread.
 * initData sets labels and visibility from bc.status and may start the countdownHandler, which
 * runs once a second until onDestroy removes its messages. clickOffer checks the login and account
 * fields in the "account" preferences before opening the offer screen, and onActivityResult moves
 * on when that screen returns 888.
 */
package com.dalrolia.buycar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.my.MyDelegateActivity;
import com.dalrolia.user.LoginActivity2;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Every view field below is bound once in initView, and bc must be filled before initData reads
 * it.
 */
public class BuyCarDetailActivity extends BaseActivity {
    private TextView number, name, desc, color, paifang, offer, countdown,
            platecity, city2, price, getcartime, guidePrice, baozhengjin, tv_remark,
            tv_importType;// price 报价
    private ImageView logo, ivTb;
    /**
     * The request being shown. It is read by initData, updated in place by getBuyCar, and passed
     * on to BuyCarOfferActivity.
     */
    private BuyCar bc;
    private Button offerBtn, btnLxkf;
    private LinearLayout llBottom;
    /**
     * Shared by clickLxkf and clickOffer: each listener dismisses whichever dialog was assigned
     * here last.
     */
    private Dialog dialog;
    /**
     * Remaining time fed to Utils.getTime. countdownHandler lowers it by one per tick, and ticks
     * are 1000 ms apart.
     */
    private int countdownTime;
    private TextView tvStatus;
    /**
     * Loading dialog shown while getBuyCar runs. It is dismissed through ThreadUtils.runOnUiThread
     * on every exit path.
     */
    private CustomProgressDialog dialogPro;
    private View layout_importType;

    @Override
    public int getLayoutId() {
        return R.layout.activity_buycar_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("寻车详情");
        bc = (BuyCar) getIntent().getSerializableExtra("buycar");
        String fid = getIntent().getStringExtra("FID");
        // Views must be bound before either branch, because initData writes to them straight away
        // or after the fetch.
        initView();

        // A full "buycar" extra wins. Only when it is absent and FID is non-empty does an empty
        // BuyCar get created and filled from the network; initData then runs later, from
        // getBuyCar's UI-thread callback.
        if (bc == null && fid != null && !fid.equals("")) {
            bc = new BuyCar();
            getBuyCar(fid);
        } else {
            initData();
        }

    }

    public void getBuyCar(String FID) {
        dialogPro = new CustomProgressDialog(this, R.anim.frame);
        dialogPro.show();

        // Network I/O runs off the main thread, and all view work is posted back to the UI thread.
        new Thread() {
            public void run() {
                try {
                    String url = HttpURL.URL_GET_DALROLIA_ONE2 + FID;
                    Log.d("test", "get buycar one url = " + url);
                    HttpGet httpRequest = new HttpGet(url);
                    DefaultHttpClient client = new DefaultHttpClient();
                    String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
                    // The stored token is sent as the value of a header named "Bearer". When no
                    // token is stored, an empty string is sent.
                    httpRequest.addHeader("Bearer", token);
                    HttpResponse httpResponse = client.execute(httpRequest);
                    String ret = EntityUtils.toString(httpResponse.getEntity());
                    // An empty body ends the fetch before JSON parsing: the loading dialog is
                    // dismissed and a failure toast is shown.
                    if(ret == null || ret.equals("")){
                        ThreadUtils.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                dialogPro.dismiss();
                            }});
                        ToastUtils.show(BuyCarDetailActivity.this, "获取寻车详情失败");
                        Log.d("test", "get carsource one ret = " + ret);
                        return;
                    }
                    JSONObject o = new JSONObject(ret);
                    // getString throws JSONException when a key is missing, so any absent field in
                    // the response jumps to the catch block below.
                    String code = o.getString("code").trim();

                    if (HttpRequestUtils.isSuccessCode(BuyCarDetailActivity.this, code)) {
                        JSONObject data = o.getJSONObject("data");
                        String FID = data.getString("FID");
                        String FCarColors = data.getString("FCarColors");
                        String FCreatorID = data.getString("FCreatorID");
                        String FStandard = data.getString("FStandard");
                        // The status comes from the "FQuoteFStatus" key, not from a key named
                        // FStatus.
                        String FStatus = data.getString("FQuoteFStatus");
                        String FGetCarTime = data.getString("FGetCarTime");
                        String FPrice = data.getString("FPrice");
                        String FCity = data.getString("FCity");
                        String FLiceneCity = data.getString("FLiceneCity");
                        String FExtra = data.getString("FExtra");
                        //车型编码，导入车类型，车名称
                        String FOfficialPrice = data.getString("FOfficialPrice");
                        String FCarType = data.getString("FCarType");
                        String FCarModel = data.getString("FCarModel");
                        String logo = data.getString("FCarLogoAddr");
                        String L1Content2 = data.getString("L1Content2");
                        String L2Content1 = data.getString("L2Content1");
                        //导入车中文描述
                        String FCarTypeName = data.getString("FCarTypeName");

                        String FQuoteAccounts = data.getString("FQuoteAccounts");
                        String FQuoteCounts = data.getString("FQuoteCounts");
                        String FQuotePrice = data.getString("FQuotePrice");
                        String FCash = data.getString("FCash");
                        String FQuoteCount = data.getString("FQuoteCount");
                        String FQuoteNo = data.getString("FQuoteNo");
                        String FLimitTime = data.getString("FLimitTime");

                        bc.FCarTypeName = FCarTypeName;
                        bc.FOfficialPrice = FOfficialPrice;
                        bc.L1Content2 = L1Content2;
                        bc.L2Content1 = L2Content1;
                        bc.FCarType = FCarType;
                        bc.FCarModel = FCarModel;
                        bc.logo = logo;
                        bc.FExtra = FExtra;
                        bc.FCreatorID = FCreatorID;
                        bc.FCash = FCash;
                        bc.FQuoteCount = FQuoteCount;
                        // The quote price is stored in bc.FLogisticsPrice, which initData shows as
                        // "我的报价…万".
                        bc.FLogisticsPrice = FQuotePrice;
                        bc.FQuoteNo = FQuoteNo;
                        bc.FID = FID;
                        bc.FCarColors = FCarColors;
                        bc.FCity = FCity;
                        bc.FLimitTime = FLimitTime;
                        bc.FGetCarTime = FGetCarTime;
                        bc.FLiceneCity = FLiceneCity;
                        bc.FPrice = FPrice;
                        bc.FQuoteAccounts = FQuoteAccounts;
                        bc.FQuoteCounts = FQuoteCounts;
                        bc.FStandard = FStandard;
                        // A status of "", "null" or null leaves bc.status as it is. For example,
                        // "2" becomes 2 and selects whichever initData branch equals 2.
                        if (FStatus != null && !FStatus.equals("") && !FStatus.equals("null")) {
                            bc.status = Integer.parseInt(FStatus);
                        }

                        // 更新UI线程
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                dialogPro.dismiss();
                                // initData touches views, so it must run here on the UI thread and
                                // only after every bc field above is set.
                                initData();
                            }
                        });
                    } else {
                        ThreadUtils.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                dialogPro.dismiss();
                            }});
                        ToastUtils.show(BuyCarDetailActivity.this, "获取寻车详情失败");
                    }
                    Log.d("test", "get carsource one ret = " + ret);
                } catch (Exception e) {
                    // Any parse or network failure lands here. It is logged, toasted, and the
                    // loading dialog is closed.
                    MyLog.e("BuyCarDetailActivity.class", e.getMessage());
                    ToastUtils.show(BuyCarDetailActivity.this, "获取寻车详情失败");
                    ThreadUtils.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            dialogPro.dismiss();
                        }});
                }
            }

            ;
        }.start();
    }

    private void initData() {

        number.setText("寻车编号:" + bc.FID);
        ImageLoader.getInstance().displayImage(bc.logo, logo, options);
        desc.setText(bc.FCarModel);
        name.setText(bc.L1Content2 + " " + bc.L2Content1);
        // "0" or an empty official price shows "暂无"; any other value is shown as is.
        if (bc.FOfficialPrice.equals("0") || bc.FOfficialPrice.equals("")) {
            guidePrice.setText("暂无");
        } else {
            guidePrice.setText(bc.FOfficialPrice);
        }
        // 平行进口车
        if (bc.FCarType.equals("2")) {
            Drawable drawable = getResources().getDrawable(R.drawable.parallel);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            name.setCompoundDrawables(drawable, null, null, null);
            layout_importType.setVisibility(View.VISIBLE);
            tv_importType.setText(bc.FCarTypeName);
        }
        baozhengjin.setText("已冻结保证金:" + bc.FCash + "元");

        color.setText(bc.FCarColors);
        price.setText(bc.FPrice + "万元");
        // A purely numeric value is taken as seconds and multiplied to milliseconds: for example,
        // "86400" becomes 86400000 ms before being formatted as yyyy-MM-dd. Anything else is shown
        // unchanged.
        if(CommonUtil.isNumeric(bc.FGetCarTime)){
        	getcartime.setText(Utils.getDateTimeByMillisecond(Long.parseLong(bc.FGetCarTime) * 1000,"yyyy-MM-dd"));
        }else{
        	getcartime.setText(bc.FGetCarTime);
        }
        
        // FCity and FLiceneCity hold codes that the assets database turns into display names.
        city2.setText(AssetsDatabaseManager.getManager().getProviceCityName(bc.FCity));
        platecity.setText(AssetsDatabaseManager.getManager().getProviceCityName(bc.FLiceneCity));

        // The remark view keeps its layout text when FExtra is empty or null.
        if (!TextUtils.isEmpty(bc.FExtra)) {
            tv_remark.setText(bc.FExtra);
        }

        // Only "1" maps to 国Ⅳ. Every other value, empty included, shows 国Ⅴ.
        if (bc.FStandard.equals("1")) {
            paifang.setText("国Ⅳ");
        } else {
            paifang.setText("国Ⅴ");
        }

        // Status decides the screen state. Status 0, STATUS_ONE, STATUS_TWO and STATUS_FOUR start
        // the countdown from FLimitTime. STATUS_THREE and STATUS_TEN hide the bottom bar and show
        // the contact button. The six statuses in the last group clear the status texts. Any other
        // value leaves the layout as inflated.
        if (bc.status == 0) {//还未报价
            offer.setText("当前报价" + bc.FQuoteAccounts + "家" + bc.FQuoteCounts + "次,我尚未报价");
            countdown.setText(Utils.getTime(Integer.parseInt(bc.FLimitTime)));
            tvStatus.setText("报价倒计时");

            countdownTime = Integer.parseInt(bc.FLimitTime);
            countdown.setText(Utils.getTime(countdownTime));
            // The first message is handled without delay, so the shown value drops by one right
            // away. For example, FLimitTime "120" shows getTime(120), then getTime(119), then one
            // less each second.
            countdownHandler.sendEmptyMessage(0);
        } else if (bc.status == BuyCar.STATUS_ONE) {//已报价没交钱
            offer.setText("当前报价" + bc.FQuoteAccounts + "家" + bc.FQuoteCounts + "次,已报价未支付保证金");
            countdown.setText(Utils.getTime(Integer.parseInt(bc.FLimitTime)));
            tvStatus.setText("报价倒计时");

            countdownTime = Integer.parseInt(bc.FLimitTime);
            countdown.setText(Utils.getTime(countdownTime));
            countdownHandler.sendEmptyMessage(0);
        } else if (bc.status == BuyCar.STATUS_TWO) {//已报价
            // Once a quote exists, the same button is relabelled for quoting again. Pressing it
            // still goes through clickOffer's three-quote limit.
            offerBtn.setText("重新报价");
            // Own price, quote count and rank come from FLogisticsPrice, FQuoteCount and FQuoteNo.
            offer.setText("当前报价" + bc.FQuoteAccounts + "家" + bc.FQuoteCounts + "次,我的报价" + bc.FLogisticsPrice + "万/" + bc.FQuoteCount + "次，排名" + bc.FQuoteNo);
            countdown.setText(Utils.getTime(Integer.parseInt(bc.FLimitTime)));
            tvStatus.setText("报价倒计时");

            countdownTime = Integer.parseInt(bc.FLimitTime);
            countdown.setText(Utils.getTime(countdownTime));
            countdownHandler.sendEmptyMessage(0);
        } else if (bc.status == BuyCar.STATUS_THREE) {//尚未中标
            offer.setText("当前报价" + bc.FQuoteAccounts + "家" + bc.FQuoteCounts + "次,我的报价" + bc.FLogisticsPrice + "万/" + bc.FQuoteCount + "次，排名" + bc.FQuoteNo);
            countdown.setVisibility(View.INVISIBLE);
            llBottom.setVisibility(View.GONE);
            tvStatus.setText("寻车已结束,等待买家筛选报价");
            btnLxkf.setVisibility(View.VISIBLE);
        } else if (bc.status == BuyCar.STATUS_FOUR) {//成功中间，尚未下单
            offer.setText("当前报价" + bc.FQuoteAccounts + "家" + bc.FQuoteCounts + "次,我的报价" + bc.FLogisticsPrice + "万/" + bc.FQuoteCount + "次，排名" + bc.FQuoteNo);
            // ivTb keeps its layout image here. STATUS_TEN swaps in the failure image before
            // showing it.
            ivTb.setVisibility(View.VISIBLE);
            llBottom.setVisibility(View.GONE);
            btnLxkf.setVisibility(View.VISIBLE);
            countdown.setText(Utils.getTime(Integer.parseInt(bc.FLimitTime)));
            tvStatus.setText("等待买家提交订单");

            countdownTime = Integer.parseInt(bc.FLimitTime);
            countdown.setText(Utils.getTime(countdownTime));
            countdownHandler.sendEmptyMessage(0);
        } else if (bc.status == BuyCar.STATUS_TEN) {//失败
            offer.setText("当前报价" + bc.FQuoteAccounts + "家" + bc.FQuoteCounts + "次,我的报价" + bc.FLogisticsPrice + "万/" + bc.FQuoteCount + "次，排名" + bc.FQuoteNo);
            tvStatus.setText("寻车结束");
            countdown.setText("竞价失败");
            ivTb.setImageResource(R.drawable.tb_jingjia_failure);
            ivTb.setVisibility(View.VISIBLE);
            llBottom.setVisibility(View.GONE);
            btnLxkf.setVisibility(View.VISIBLE);
        } else if (bc.status == BuyCar.STATUS_FIVE
                || bc.status == BuyCar.STATUS_SIX
                || bc.status == BuyCar.STATUS_SEVEN
                || bc.status == BuyCar.STATUS_EIGHT
                || bc.status == BuyCar.STATUS_THIRTEEN
                || bc.status == BuyCar.STATUS_TWELVE) {
            llBottom.setVisibility(View.GONE);
            btnLxkf.setVisibility(View.GONE);
            tvStatus.setText("");
            countdown.setText("");
        }

    }


    /**
     * Each tick schedules the next one before it decrements, so the chain keeps rescheduling
     * itself. Only removeMessages in onDestroy ends it.
     */
    private Handler countdownHandler = new Handler() {
        public void handleMessage(Message msg) {
            countdownHandler.sendEmptyMessageDelayed(0, 1000);
            countdownTime--;
            countdown.setText(Utils.getTime(countdownTime));
        }

        ;
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing what = 0 drops the pending tick, so no further updates reach the views after
        // destroy.
        countdownHandler.removeMessages(0);
    }

    /**
     * Asks for confirmation before dialing. "取消" only closes the dialog; "拨打" starts ACTION_CALL,
     * which Android allows only with the CALL_PHONE permission.
     */
    public void clickLxkf(View v) {
        dialog = ToastUtils.showDialogDelete(this, "客服电话\n4000000000", "取消",
                "拨打", new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                }, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_CALL);
                        // The dialed number matches the one shown in the dialog text; both must be
                        // changed together.
                        Uri data = Uri.parse("tel:" + "4000000000");
                        intent.setData(data);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });

    }

    /**
     * 初始化View
     */
    private void initView() {

        btnLxkf = (Button) findViewById(R.id.btn_lxkf);
        llBottom = (LinearLayout) findViewById(R.id.ll_bottom);
        ivTb = (ImageView) findViewById(R.id.iv_tb);

        logo = (ImageView) findViewById(R.id.logo);

        tvStatus = (TextView) findViewById(R.id.tv_status);

        number = (TextView) findViewById(R.id.number);
        name = (TextView) findViewById(R.id.name);
        desc = (TextView) findViewById(R.id.desc);
        color = (TextView) findViewById(R.id.color);
        paifang = (TextView) findViewById(R.id.paifang);
        offer = (TextView) findViewById(R.id.offer);
        countdown = (TextView) findViewById(R.id.countdown);

        guidePrice = (TextView) findViewById(R.id.guidePrice);
        baozhengjin = (TextView) findViewById(R.id.baozhengjin);
        price = (TextView) findViewById(R.id.price);
        getcartime = (TextView) findViewById(R.id.getcartime);
        city2 = (TextView) findViewById(R.id.city2);
        platecity = (TextView) findViewById(R.id.platecity);
        offerBtn = (Button) findViewById(R.id.offerBtn);
        tv_remark = (TextView) findViewById(R.id.tv_remark);
        tv_importType = (TextView) findViewById(R.id.tv_importType);
        layout_importType = findViewById(R.id.layout_importType);

    }

    public void clickOffer(View v) {
        // 判断是否登录
        String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
        // FType and isActive are stored as strings and parsed here. Their defaults are "0" and "2"
        // when the keys are absent.
        int FType = Integer.parseInt(getSharedPreferences("account", MODE_PRIVATE).getString("FType", "0"));
        int isActive = Integer.parseInt(getSharedPreferences("account", MODE_PRIVATE).getString("isActive", "2"));
        // Without a token, the user is sent to login and nothing else is checked.
        if (token.equals("")) {
            Intent i = new Intent();
            i.setClass(this, LoginActivity2.class);
            startActivity(i);
        } else if ((isActive == 2) && FType == 1 || FType == 0 || FType == 3 || FType == 4 || FType == 6) {
            String msg = "该功能暂只对4S店和平行进口车商认证用户开放";
            if (isActive == 1) {
                msg = "该功能只对认证用户开放";
            }
            dialog = ToastUtils.showDialogMsgQd(this, msg, new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                }
            });
        } else if ((isActive == 1 && FType == 1) || FType == 2 || FType == 5) {
            // 必须是审核通过的用户
            if (bc.FQuoteCount != null && !bc.FQuoteCount.equals("") && Integer.parseInt(bc.FQuoteCount) >= 3) {
                showDialogMsg("同一个寻车，最多只能报价三次", new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {

                    }
                });
            } else {
                Intent i = new Intent();
                i.setClass(this, BuyCarOfferActivity.class);
                i.putExtra("buycar", bc);
                // The current bc goes to the offer screen. Request code 1230 is not checked in
                // onActivityResult.
                startActivityForResult(i, 1230);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode 888 is acted on, whatever the request code. It opens MyDelegateActivity
        // with item 1 and closes this screen.
        if (resultCode == 888) {
            Intent i = new Intent();
            i.setClass(this, MyDelegateActivity.class);
            i.putExtra("item", 1);
            startActivity(i);
            finish();
        }
    }

    /**
     * Posts the toast to the UI thread, so it can be called from a background thread such as
     * getBuyCar's.
     */
    protected void toast(final String id) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BuyCarDetailActivity.this, id, Toast.LENGTH_SHORT).show();
            }
        });

    }

}
