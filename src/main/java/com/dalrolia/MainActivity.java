/*
 * Sets up the app's main screen: installs a crash handler, starts push registration, tints the
 * status bar on API 19 and later, and builds four tabs whose content is separate activities, each
 * selected through a radio button. Tabs 1 to 3 first read the "token" string from the "account"
 * preferences and, when it is empty, open the login screen instead of switching, passing the tab
 * index as "target". Two worker threads query the server: one stores an "isActive" string in the
 * same preferences and one fills the timestamp field. A single receiver, registered for two
 * actions, lets other screens switch tabs by replaying a radio click or set the badge count.
 */
package com.dalrolia;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.buycar.BuyCarActivity;
import com.dalrolia.carsource.CarsourceActivity;
import com.dalrolia.my.MyActivity;
import com.dalrolia.notification.MyNotificationActivity;
import com.dalrolia.user.LoginActivity2;
import com.dalrolia.util.CrashHandler;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.view.SystemBarTintManager;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Hosts the four bottom tabs in a TabHost, with radio buttons as the tab bar. Tab indices 0 to 3
 * line up with rb0 to rb3, the "com.dalrolia.tab" broadcast values and the "target" extra passed to
 * login.
 */
public class MainActivity extends TabActivity {

    /**
     * The activity's own TabHost, filled in onCreate with four tabs; click handlers and the
     * receiver select tabs by index 0 to 3.
     */
    private TabHost tabhost;

    /**
     * Tab bar buttons; each click handler sets all four text colours itself, orange for the
     * pressed one and light black for the rest.
     */
    private RadioButton rb0, rb1, rb2, rb3;

    String stt;

    /**
     * Badge text driven by updateCountTV, hidden whenever the count is zero.
     */
    private TextView countTV;

    /**
     * Set to 100 by a tab 0 click and 101 by a tab 1 click, then sent as the "source" extra to
     * login; tabs 2 and 3 leave it alone, so it holds whichever of the first two was pressed last,
     * starting at 100.
     */
    private int source = 100;

    /**
     * One instance serves both the tab and count actions; it is created early in onCreate and
     * unregistered in onDestroy.
     */
    private MyReceiver receiver;
    /**
     * Assigned in onCreate; the registration callback and onResume both use it, so they rely on
     * onCreate having run.
     */
    private PushAgent mPushAgent;

    /**
     * Created while the activity is constructed on the main thread, so work posted to it runs
     * there.
     */
    public Handler handler = new Handler();
    /**
     * Called when push registration reports an id; it ignores the id and only logs the agent's
     * enabled and registered state, after moving to the main thread through handler.
     */
    public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {

        @Override
        public void onRegistered(String registrationId) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (mPushAgent.isEnabled() && mPushAgent.isRegistered()) {
                        Log.i("umeng",
                                "MyPushIntentService:"
                                        + String.format("enabled:%s  isRegistered:%s", mPushAgent.isEnabled(),
                                        mPushAgent.isRegistered()));
                        Log.i("umeng",
                                "MyPushIntentService:"
                                        + String.format("enabled:%s  isRegistered:%s", mPushAgent.isEnabled(),
                                        mPushAgent.isRegistered()));
                    } else {
                        Log.i("umeng",
                                "MyPushIntentService:"
                                        + String.format("enabled:%s  isRegistered:%s", mPushAgent.isEnabled(),
                                        mPushAgent.isRegistered()));
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Uncaught exceptions from any thread go to the crash handler for the rest of setup and
        // the app's life; init receives this activity as its context.
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance());
        CrashHandler.getInstance().init(this);

        // Registered only at the end of onCreate, after the radio buttons it clicks have been
        // looked up.
        receiver = new MyReceiver();

        // register push
        mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setNotificationPlaySound(1);
        mPushAgent.onAppStart();
        mPushAgent.enable(mRegisterCallback);
        mPushAgent.enable(mRegisterCallback);

        // FLAG_TRANSLUCENT_STATUS exists from API 19, so the translucent bar and its orange tint
        // are applied only there; earlier versions keep the default bar.
        if (Build.VERSION.SDK_INT >= 19) {
            setTranslucentStatus(this, true);
            SystemBarTintManager tintManager = new SystemBarTintManager(this);
            tintManager.setStatusBarTintEnabled(true);
            // 使用颜色资源
            tintManager.setStatusBarTintResource(R.color.orange);
        }

        rb0 = (RadioButton) findViewById(R.id.radio_button0);
        rb1 = (RadioButton) findViewById(R.id.radio_button1);
        rb2 = (RadioButton) findViewById(R.id.radio_button2);
        rb3 = (RadioButton) findViewById(R.id.radio_button3);
        countTV = (TextView) findViewById(R.id.countTV);

        tabhost = this.getTabHost();

        // Tabs are added in this order, so CarsourceActivity, BuyCarActivity,
        // MyNotificationActivity and MyActivity get indices 0, 1, 2 and 3, which every
        // setCurrentTab call and the broadcast values depend on.
        Intent nIntent = new Intent(this, CarsourceActivity.class);
        TabHost.TabSpec nTabSpec = tabhost
                .newTabSpec("tab1")
                .setIndicator("tab1", this.getResources().getDrawable(R.drawable.placeholder))
                .setContent(nIntent);
        tabhost.addTab(nTabSpec);

        Intent nIntent2 = new Intent(this, BuyCarActivity.class);
        TabHost.TabSpec nTabSpec2 = tabhost
                .newTabSpec("tab2")
                .setIndicator("tab2", this.getResources().getDrawable(R.drawable.placeholder))
                .setContent(nIntent2);
        tabhost.addTab(nTabSpec2);

        Intent nIntent3 = new Intent(this, MyNotificationActivity.class);
        TabHost.TabSpec nTabSpec3 = tabhost
                .newTabSpec("tab3")
                .setIndicator("tab3", this.getResources().getDrawable(R.drawable.placeholder))
                .setContent(nIntent3);
        tabhost.addTab(nTabSpec3);

        Intent nIntent4 = new Intent(this, MyActivity.class);

        TabHost.TabSpec nTabSpec4 = tabhost
                .newTabSpec("tab4")
                .setIndicator("tab4", this.getResources().getDrawable(R.drawable.placeholder))
                .setContent(nIntent4);
        tabhost.addTab(nTabSpec4);

        // Tab 0 needs no login: it resets source to 100, switches at once and recolours the bar.
        rb0.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                source = 100;
                tabhost.setCurrentTab(0);
                rb0.setTextColor(getResources().getColor(R.color.orange));
                rb1.setTextColor(getResources().getColor(R.color.lightblack));
                rb2.setTextColor(getResources().getColor(R.color.lightblack));
                rb3.setTextColor(getResources().getColor(R.color.lightblack));
            }
        });

        rb1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Colours change before the token check, so when login opens the bar already marks
                // tab 1 while the tab host still shows the earlier tab.
                source = 101;
                rb0.setTextColor(getResources().getColor(R.color.lightblack));
                rb1.setTextColor(getResources().getColor(R.color.orange));
                rb2.setTextColor(getResources().getColor(R.color.lightblack));
                rb3.setTextColor(getResources().getColor(R.color.lightblack));
                MobclickAgent.onEvent(MainActivity.this, "17");

                SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
                String token = sp.getString("token", "");

                // An empty or absent token starts login with source 101 and target 1 and leaves
                // the current tab unchanged; with a token the tab switches directly.
                if (token.equals("")) {
                    Intent i = new Intent();
                    i.setClass(MainActivity.this, LoginActivity2.class);
                    i.putExtra("source", source);
                    i.putExtra("target", 1);
                    startActivity(i);
                } else
                    tabhost.setCurrentTab(1);
            }
        });

        // Same check as tab 1 with target 2, but source is not reset. Example: tab 1 pressed, then
        // tab 2 with no token, sends source 101 and target 2.
        rb2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainActivity.this, "21");
                rb0.setTextColor(getResources().getColor(R.color.lightblack));
                rb1.setTextColor(getResources().getColor(R.color.lightblack));
                rb2.setTextColor(getResources().getColor(R.color.orange));
                rb3.setTextColor(getResources().getColor(R.color.lightblack));

                SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
                String token = sp.getString("token", "");

                if (token.equals("")) {
                    Intent i = new Intent();
                    i.setClass(MainActivity.this, LoginActivity2.class);
                    i.putExtra("source", source);
                    i.putExtra("target", 2);
                    startActivity(i);
                } else
                    tabhost.setCurrentTab(2);
            }
        });

        // Same check with target 3; its analytics event is sent before recolouring.
        rb3.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(MainActivity.this, "24");
                rb0.setTextColor(getResources().getColor(R.color.lightblack));
                rb1.setTextColor(getResources().getColor(R.color.lightblack));
                rb2.setTextColor(getResources().getColor(R.color.lightblack));
                rb3.setTextColor(getResources().getColor(R.color.orange));


                SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
                String token = sp.getString("token", "");

                if (token.equals("")) {
                    Intent i = new Intent();
                    i.setClass(MainActivity.this, LoginActivity2.class);
                    i.putExtra("source", source);
                    i.putExtra("target", 3);
                    startActivity(i);
                } else
                    tabhost.setCurrentTab(3);
            }
        });

        // Both actions reach the same receiver object, which tells them apart by getAction.
        registerReceiver(receiver, new IntentFilter("com.dalrolia.tab"));
        registerReceiver(receiver, new IntentFilter("com.dalrolia.count"));

        // Started once per creation; until the reply is parsed, timestamp keeps its initial value.
        getTimeStamp();
    }

    /**
     * Runs after onCreate and on every return to this activity, so the active flag is fetched
     * again once a login started from a tab comes back here; with no token the request is skipped
     * and the stored flag stays as it was.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mPushAgent.enable(mRegisterCallback);
        SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
        String token = sp.getString("token", "");
        if (!token.equals(""))
            getActive();
    }

    /**
     * Sets or clears FLAG_TRANSLUCENT_STATUS on a copy of the window's layout params; the change
     * only takes effect when setAttributes writes them back.
     */
    @TargetApi(19)
    private static void setTranslucentStatus(Activity activity, boolean on) {
        Window win = activity.getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Can be called from a worker thread, since the toast itself is posted to the UI thread.
     */
    protected void toast(final String id) {

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(MainActivity.this, id, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Zero hides the badge; any other value, negatives included, is shown as text, e.g. 5 shows
     * "5". Callers must be on the UI thread, as the receiver is.
     */
    public void updateCountTV(int count) {
        if (count == 0)
            countTV.setVisibility(View.GONE);
        else {
            countTV.setVisibility(View.VISIBLE);
            countTV.setText("" + count);
        }
    }

    /**
     * Fetches the active state on a new thread and stores it as the "isActive" string in the
     * "account" preferences. A reply with code "100" stores data.isActive; any other code, a
     * network error or unparsable JSON stores "2". The token is read again inside the thread, so
     * the latest saved value is used.
     */
    private void getActive() {
        new Thread() {
            public void run() {
                try {
                    String path = HttpURL.URL_GET_ACTIVE;
                    HttpGet httpRequest = new HttpGet(path);

                    SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
                    String token = sp.getString("token", "");
                    httpRequest.addHeader("Bearer", token);

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse httpResponse = httpclient.execute(httpRequest);
                    // The body is decoded as UTF-8 here, whereas getTimeStamp uses the charset the
                    // response declares or the library default.
                    String ret = EntityUtils.toString(httpResponse.getEntity(), "utf-8");

                    Log.d("test", "get isActive ret = " + ret);

                    JSONObject jsonObj = new JSONObject(ret);

                    if (jsonObj.getString("code").equals("100")) {
                        JSONObject jsonObj2 = jsonObj.getJSONObject("data");
                        String isActive = jsonObj2.getString("isActive");
                        // commit writes synchronously on this worker thread, so the value is
                        // stored before the thread ends.
                        getSharedPreferences("account", MODE_PRIVATE).edit().putString("isActive", isActive).commit();
                    } else {
                        getSharedPreferences("account", MODE_PRIVATE).edit().putString("isActive", "2").commit();
                    }

                } catch (Exception e) {
                    // Reached on any failure, including a missing "code", "data" or "isActive"
                    // key, and then stores "2" as well.
                    MyLog.e("test", e.getMessage());
                    getSharedPreferences("account", MODE_PRIVATE).edit().putString("isActive", "2").commit();
                }
            }
        }.start();
    }

    /**
     * Written from the getTimeStamp worker thread; stays at its initial value until a reply is
     * parsed and keeps its previous value if the request or parse fails.
     */
    protected String timestamp = "";

    /**
     * Requests the server timestamp with the stored token and copies the reply's top-level
     * "timestamp" string into the field; errors are only logged.
     */
    private void getTimeStamp() {
        new Thread() {
            public void run() {
                try {
                    HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_TIMESTAMP);

                    SharedPreferences sp = getSharedPreferences("account", MODE_PRIVATE);
                    String token = sp.getString("token", "");
                    httpRequest.addHeader("Bearer", token);

                    HttpClient httpclient = new DefaultHttpClient();
                    HttpResponse httpResponse = httpclient.execute(httpRequest);

                    String ret = EntityUtils.toString(httpResponse.getEntity());

                    Log.d("test", "timestamp ret = " + ret);

                    JSONObject jsonObj = new JSONObject(ret);

                    timestamp = jsonObj.getString("timestamp");

                } catch (Exception e) {
                    MyLog.e("test", e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Reads versionCode from this app's own package info; returns 0 if the lookup throws
     * NameNotFoundException.
     */
    public int getCurrentVersion() {
        int versionCode = 0;

        try {
            PackageInfo packageInfo;
            packageInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

            versionCode = packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            MyLog.e("test", e.getMessage());
        }

        return versionCode;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // One unregister call covers the receiver that onCreate registered for both actions.
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    /**
     * A tab broadcast replays the matching radio click, so login checks, colours, source and
     * analytics all behave as for a tap; a missing "tab" extra means 0 and a value outside 0 to 3
     * does nothing. Example: tab 2 with no token opens login with target 2. A count broadcast
     * passes its "count" extra, default 0, to updateCountTV, so a missing extra hides the badge.
     */
    public class MyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.dalrolia.tab")) {
                int tag = intent.getIntExtra("tab", 0);
                switch (tag) {
                    case 0:
                        rb0.performClick();
                        break;
                    case 1:
                        rb1.performClick();
                        break;
                    case 2:
                        rb2.performClick();
                        break;
                    case 3:
                        rb3.performClick();
                        break;
                }
            } else if (action.equals("com.dalrolia.count")) {
                int count = intent.getIntExtra("count", 0);
                updateCountTV(count);

            }
        }
    }
}
