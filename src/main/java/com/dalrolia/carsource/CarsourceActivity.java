/*
 * Runs a home screen that loads banner ads from the server on a background thread, shows them in
 * an ImageCycleView carousel, and sends button taps to other screens. Most button handlers read
 * the saved "token" from the "account" preferences and open LoginActivity2 when it is empty. The
 * sell handler also reads the account type and activation state. The carousel starts in onResume
 * and stops in onPause and onDestroy. The back key finishes the screen only when pressed twice
 * within two seconds.
 */
package com.dalrolia.carsource;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.buycar.PublishBuyCarActivity;
import com.dalrolia.carsource.entity.ADInfo;
import com.dalrolia.financial.FinancingActivity;
import com.dalrolia.my.MyDelegateActivity;
import com.dalrolia.my.StrategyActivity;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.user.SelectApplyCerActivity;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.view.ImageCycleView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CarsourceActivity extends BaseActivity {
    private ImageCycleView mAdView;
    /**
     * The background thread in getADS fills this list and the UI thread reads it; entries are
     * appended and never cleared.
     */
    private ArrayList<ADInfo> infos = new ArrayList<ADInfo>();
    private Timer mTimer;//返回
    /**
     * Set true by the first back press and reset to false by a timer task 2000 ms later; a back
     * press while it is true finishes the activity.
     */
    private boolean mCanQuit;
    private Dialog dialog;
    // 测试图片数据
    private String[] imageUrls = { "http://images.example/banner3.png",//汽车资源
            "http://images.example/banner_04.png"//保险
    };

    @Override
    public int getLayoutId() {
        isShow=true;
        return R.layout.activity_carsource;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The request runs on its own thread, so the carousel is filled only after the response
        // arrives, not during onCreate.
        getADS();
        setTitleText("佳佳购车");
        mAdView = (ImageCycleView) findViewById(R.id.ad_view);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning activity that reports result code 888 makes this screen open
        // MyDelegateActivity with item 3 and then close itself.
        if(resultCode==888){
            Intent i=new Intent();
            i.setClass(CarsourceActivity.this, MyDelegateActivity.class);
            i.putExtra("item", 3);
            startActivity(i);
            finish();
        }
    };

    // 获取轮播图片
    private void getADS() {
        new Thread() {

            @Override
            public void run() {
                try {
                    HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_ADS + "2");
                    SharedPreferences sp = getSharedPreferences("account",
                            Context.MODE_PRIVATE);
                    String token = sp.getString("token", "");
                    // The stored token is sent in a header named "Bearer"; with no login it is the
                    // empty string.
                    httpRequest.addHeader("Bearer", token);
                    DefaultHttpClient client = new DefaultHttpClient();
                    HttpResponse response = client.execute(httpRequest);
                    String ret = EntityUtils.toString(response.getEntity());
                    Log.d("test", "timestamp ret = " + ret);
                    JSONObject o = new JSONObject(ret);
                    // Only code "100" counts as success; any other code adds nothing and leaves
                    // the carousel empty.
                    if (o.getString("code").equals("100")) {
                        JSONArray data = o.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject obj = data.getJSONObject(i);
                            ADInfo adi = new ADInfo();
                            // getString throws when a field is missing, which ends the loop in the
                            // catch below; entries added before that stay in infos, but the
                            // carousel is never updated.
                            adi.setUrl(obj.getString("FImage"));
                            adi.setFLink(obj.getString("FLink"));
                            adi.setFTitle(obj.getString("FTitle"));
                            infos.add(adi);
                        }
                        // View changes must run on the UI thread, so the update is posted there
                        // and skipped when no entry was parsed.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            public void run() {
                                if (infos.size() > 0) {
                                    mAdView.setImageResources(infos,
                                            mAdCycleViewListener);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, whether network, JSON or a missing field, is only logged, and
                    // the screen keeps no banners.
                    MyLog.e("CarsourceActivity.class", e.getMessage());
                }
            }
        }.start();

    }

    private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {

        @Override
        public void onImageClick(ADInfo info, int position, View imageView) {
            // A JSON null read through getString arrives as the text "null", so that value is
            // treated the same as an empty or absent link.
            if (info.getFLink() != null
                    && !info.getFLink().equals("")
                    && !info.getFLink().equals("null")) {
                String url = info.getFLink();
                Intent i = new Intent();
                i.setClass(CarsourceActivity.this, WebViewActivity.class);
                i.putExtra("url", url);
                i.putExtra("title", info.getFTitle());
                startActivity(i);
            }
        }

        @Override
        public void displayImage(String imageURL, ImageView imageView) {
            // 使用ImageLoader对图片进行加装！
            ImageLoader.getInstance().displayImage(imageURL, imageView);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // 开始轮播
        mAdView.startImageCycle();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 结束轮播
        mAdView.pushImageCycle();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 结束轮播
        mAdView.pushImageCycle();
    }
    /**
     * Decides between the publish screen, a certification prompt, a review notice or no action,
     * from the stored activation state and account type. For example, isActive 2 and FType 1 shows
     * only the certification dialog. isActive 2 and FType 2 opens the publish screen. isActive 3
     * and FType 1 does nothing.
     */
    public void maiche(View v){
        MobclickAgent.onEvent(this, "10");
        SharedPreferences sp = getSharedPreferences("account",
                Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        // parseInt throws if the stored value is not numeric; a missing value falls back to type 0
        // and activation state 2.
        int FType = Integer.parseInt(sp.getString("FType", "0"));
        int isActive = Integer.parseInt(getSharedPreferences("account", Context.MODE_PRIVATE)
                .getString("isActive", "2"));
        if (token.equals("")) {
            Intent i=new Intent();
            i.setClass(this, LoginActivity2.class);
            startActivity(i);
        } else {
            // An inactive user of types 0, 1 or 3 gets the certification prompt. Types 4 and 6 are
            // under review and get the review dialog below instead.
            if(isActive==2)//1激活 2未激活 3禁用
            {
                if(FType==0||FType==1||FType==3)//1车商 2保险 3金融 4车商认证 5售后 6平行进口 7图库 0待提交
                {
                    // The dialog is kept in a field so both button listeners can dismiss it; the
                    // second button also opens the certification screen.
                    dialog=ToastUtils.showDialogDelete(this, "目前我要卖车功能只对4S店认证和平行进口车商认证开放,不便之处敬请谅解!", "知道了", "去认证",new android.view.View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();                            
                        }
                    }, new android.view.View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            Intent i=new Intent(CarsourceActivity.this, SelectApplyCerActivity.class);
                            startActivity(i);
                        }
                    });
                }
            }
            // Runs after the block above, so an inactive type 2 or type 5 account still reaches
            // the publish screen. An active account reaches it whatever its type.
            if(isActive==1||FType==2||FType==5)//1激活 2未激活 3禁用
            {
                Intent i=new Intent();
                i.setClass(this, PublishCarSourceActivity.class);
                startActivity(i);
            }else if(isActive==2&&FType==4)
            {
                dialog = ToastUtils.showDialogMsgQd(
                        CarsourceActivity.this,
                        "4S店认证审核中，审核通过之后即可开启卖车功能",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
            }else if(isActive==2&&FType==6)
            {
                dialog = ToastUtils.showDialogMsgQd(
                        CarsourceActivity.this,
                        "平行进口商认证审核中，审核通过之后即可开启卖车功能",
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
            }
        }
    }
    /**
     * Same login gate as the other handlers: an empty token opens login, otherwise
     * PublishBuyCarActivity opens.
     */
    public void xunche(View v){
        MobclickAgent.onEvent(this, "11");
        SharedPreferences sp = getSharedPreferences("account",
                Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.equals("")) {
            Intent i=new Intent();
            i.setClass(this, LoginActivity2.class);
            startActivity(i);
        } else {
            startActivity(new Intent(this, PublishBuyCarActivity.class));
        }
    }
    /**
     * Logs event "12", then opens LogisticsActivity only when a token is stored.
     */
    public void wuliu(View v){
        MobclickAgent.onEvent(this, "12");
        SharedPreferences sp = getSharedPreferences("account",
                Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.equals("")) {
            Intent i=new Intent();
            i.setClass(this, LoginActivity2.class);
            startActivity(i);
        } else {
            startActivity(new Intent(this, LogisticsActivity.class));
        }
    }
    /**
     * Logs event "13", then opens FinancingActivity only when a token is stored.
     */
    public void jinrong(View v){
        MobclickAgent.onEvent(this, "13");
        SharedPreferences sp = getSharedPreferences("account",
                Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.equals("")) {
            Intent i=new Intent();
            i.setClass(this, LoginActivity2.class);
            startActivity(i);
        } else {
            startActivity(new Intent(this, FinancingActivity.class));
        }
    }
    //更多购车资源
    public void clickMore(View v){
        // Logs event "14"; the rest of the handler repeats the token check used by the other
        // buttons.
        MobclickAgent.onEvent(this, "14");
        SharedPreferences sp = getSharedPreferences("account",
                Context.MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (token.equals("")) {
            Intent i=new Intent();
            i.setClass(this, LoginActivity2.class);
            startActivity(i);
        } else {
            startActivity(new Intent(this, MoreCarSourceActivity.class));
        }
    }
    //购车攻略
    public void clickStrategy(View v){
        // The only button handler here with no login check.
        startActivity(new Intent(this, StrategyActivity.class));
    }
    //连续两次点击返回键退出程序
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: a press at 0 ms shows the hint and sets mCanQuit. A second press at 1500 ms
        // cancels the timer and finishes. A second press at 2500 ms finds the flag reset and
        // starts the cycle again.
        boolean ret = true;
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
                    // A single Timer is reused across presses and dropped only when the activity
                    // finishes through this path.
                    mTimer = new Timer();
                }
                mTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        mCanQuit = false;
                    }
                }, 2000);
            }
        } else {
            // Keys other than back keep the default handling and its return value.
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }
    /**
     * The parameter holds the message text, not a resource id. The toast is posted with
     * runOnUiThread, so this method can be called from any thread.
     */
    protected void toast(final String id) {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(CarsourceActivity.this, id, Toast.LENGTH_SHORT)
                        .show();
            }
        });

    }
}
