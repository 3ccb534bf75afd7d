/*
 * Shows the signed-in user's profile screen. Each time the screen resumes, it asks the server for
 * the user record. On a success code it stores the returned FPrivilege and refreshes the name,
 * company, certification badge, avatar and privilege badge from the "account" preferences. The
 * same preferences fill the UserInfo that clickApplycer passes to the form chosen by FType. The
 * other click handlers open related screens, some logging an analytics event first, and the back
 * key must be pressed twice within two seconds to close the screen.
 */
package com.dalrolia.my;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.AgentActivity;
import com.dalrolia.user.ApplyCerActivity;
import com.dalrolia.user.ApplyCerCompanyActivity;
import com.dalrolia.user.ImportCarCertificationActivity;
import com.dalrolia.user.ResourcesShopCertificationActivity;
import com.dalrolia.user.SelectApplyCerActivity;
import com.dalrolia.user.UserInfoActivity;
import com.dalrolia.user.entity.UserInfo;
import com.dalrolia.user.settings.SettingsActivity;
import com.dalrolia.user.wallet.MyWalletActivity;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyActivity extends BaseActivity implements HttpRequestUtils.ResponseListener{
	
	private ImageView cerIV; //认证标识
	private ImageView PrivilegeIV; //权限标识
	private TextView name; //用户名字
	private TextView tv_company; //公司名字
	private ImageView icon;
	private SharedPreferences sp;
	/**
	 * Certification type parsed from preferences in initView. It stays 0 until the first
	 * successful response, so clickApplycer opens the selector before that.
	 */
	private int FType;
	
	/**
	 * Set only from a successful response; "1" shows PrivilegeIV and any other value hides it.
	 */
	private String FPrivilege = "";
	
    /**
     * True for two seconds after a first back press. onKeyDown reads it on the UI thread, and the
     * Timer's own thread resets it to false.
     */
    private boolean mCanQuit;
    private Timer mTimer;
    
    /**
     * Created empty in onCreate and filled by initView; it is the extra handed to each
     * certification screen.
     */
    private UserInfo userInfo;
	
	@Override
	public int getLayoutId() {
		isShow=true;
		return R.layout.activity_my;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText("我");
		sp = getSharedPreferences("account",
				Context.MODE_PRIVATE);
		cerIV = (ImageView) findViewById(R.id.cerIV);
		PrivilegeIV = (ImageView) findViewById(R.id.PrivilegeIV);
		name = (TextView) findViewById(R.id.name);
		tv_company = (TextView) findViewById(R.id.tv_company);
		icon = (ImageView) findViewById(R.id.icon);
		userInfo = new UserInfo();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The record is fetched again on every resume so that changes made in screens opened from
		// here show on return. The views themselves are only refreshed in the response callback.
		getUserInfo();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 * 初始化页面
	 */
	private void initView(){
		// A missing key gives 0. A non-numeric value throws here, and getResponseData drops the
		// exception, so none of the views below are refreshed.
		FType = Integer.parseInt(sp.getString("FType", "0"));
		
		userInfo.FType = "" + FType;
		userInfo.job = sp.getString("FJob", "");
		userInfo.FMobile = sp.getString("username", "");
		userInfo.userId = sp.getString("userID", "");
		
		// The if/else pair is nested: an empty value goes to the outer else and the literal text
		// "null" to the inner else, and both show the placeholder. Only other values are shown and
		// copied into userInfo.name.
		if(sp.getString("FName", "") != null && !sp.getString("FName", "").equals(""))
		if(!sp.getString("FName", "").equals("null")){
			name.setText(sp.getString("FName", ""));
			userInfo.name = sp.getString("FName", "");
		}else{
			name.setText("未设置个人信息");
		}else{
			name.setText("未设置个人信息");
		}
		
		// Same rule as the name: an empty value or "null" shows the fill-in prompt and leaves
		// userInfo.company unset.
		if(sp.getString("FCompany", "") != null && !sp.getString("FCompany", "").equals(""))
			if(!sp.getString("FCompany", "").equals("null")){
				tv_company.setText(sp.getString("FCompany", ""));
				userInfo.company = sp.getString("FCompany", "");
			}else{
				tv_company.setText("请填写资料");
			}else{
				tv_company.setText("请填写资料");
			}
		
		// Every FType gets a visible badge. For example, 4 falls into the 3/4/6 group and shows
		// the audit drawable, while 0 or 7 reaches the final else.
		if(FType == 1){
			cerIV.setBackgroundResource(R.drawable.cer_geren);
			cerIV.setVisibility(View.VISIBLE);
		}else if(FType == 2){
			cerIV.setBackgroundResource(R.drawable.cer_qiye);
			cerIV.setVisibility(View.VISIBLE);
		}else if(FType == 5){
			cerIV.setBackgroundResource(R.drawable.import_attestation);
			cerIV.setVisibility(View.VISIBLE);
		}else if(FType == 3 || FType == 4 || FType == 6){
			cerIV.setBackgroundResource(R.drawable.audit);
			cerIV.setVisibility(View.VISIBLE);
		}
		else{
			cerIV.setBackgroundResource(R.drawable.certification_02);
			cerIV.setVisibility(View.VISIBLE);
		}
		
		// An avatar URL is loaded through ImageLoader with the inherited options; an empty value
		// or "null" shows the default head image instead.
		String favatar = sp.getString("FAvatar", "");
		if(favatar!= null && !favatar.equals("") && !favatar.equals("null")){
			ImageLoader.getInstance().displayImage(favatar, icon,options);
		}else{
			icon.setImageResource(R.drawable.head_portrait);
		}
		
		if(FPrivilege.equals("1")){
			PrivilegeIV.setVisibility(View.VISIBLE);
		}else{
			PrivilegeIV.setVisibility(View.GONE);
		}
	}

	/**
	 * 个人信息
	 * @param v
	 */
	public void clickUserInfo(View v){
		MobclickAgent.onEvent(MyActivity.this, "25");
		startActivity(new Intent(this,UserInfoActivity.class));
	}
	
	/**
	 * 分享给好友
	 * @param v
	 */
	public void clickShare(View v){
		Intent inten = new Intent(this , ShareActivity.class);
		startActivity(inten);
	}
	
	/**
	 * 我的钱包
	 * @param v
	 */
	public void clickMyWallet(View v){
		startActivity(new Intent(this,MyWalletActivity.class));
	}
	
	/**
	 * 我的委托
	 * @param v
	 */
	public void clickMyDelegate(View v) {
		MobclickAgent.onEvent(MyActivity.this, "32");
		startActivity(new Intent(this , MyDelegateActivity.class));
	}

	/**
	 * 我的二级经销商
	 * @param v
	 */
	public void clickMyAgent(View v){
		startActivity(new Intent(this,AgentActivity.class));
	}

	/**
	 * 设置
	 * @param v
	 */
	public void clickSetting(View v){
		startActivity(new Intent(this,SettingsActivity.class));
	}
	
	/**
	 * 申请认证
	 */
	public void clickApplycer(View v){
		// Routing by FType: 0 opens the type selector, 1 or 3 ApplyCerActivity, 2 or 4 the company
		// form, 5 or 6 the import-car form, and 7 or 8 the resource-shop form. Any other value does
		// nothing on click.
		if(FType == 0){
			Intent i = new Intent(this,SelectApplyCerActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}else if(FType == 1 || FType == 3){
			Intent i = new Intent(this,ApplyCerActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}else if(FType == 2 || FType == 4){
			Intent i = new Intent(this,ApplyCerCompanyActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}else if(FType == 5 || FType == 6){
			Intent i = new Intent(this,ImportCarCertificationActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}else if(FType == 7 || FType == 8){
			Intent i = new Intent(this,ResourcesShopCertificationActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivity(i);
		}
	}
	/**
	 * 跳转至商务合作
	 * @param v
	 */
	public void clickBusinessCooperation(View v){
		MobclickAgent.onEvent(MyActivity.this, "30");
		startActivity(new Intent(this,CooperationActivity.class));
	}
		
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Second press inside the window: the pending reset is cancelled and the Timer dropped
            // before the screen finishes.
            if (mCanQuit) {
                if(mTimer!=null){
                    mTimer.cancel();
                    mTimer = null;
                }
                finish();
            } else {
                toast("再按一次退出");
                mCanQuit = true;
                // One Timer is kept and reused across first presses, and each first press
                // schedules a fresh 2000 ms reset. Example: a press at 0 s shows the toast and a
                // press at 1.5 s closes the screen, while a press at 2.5 s only shows the toast
                // again.
                if(mTimer==null){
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
            // Keys other than back keep the default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	/**
	 * Posts to the UI thread, so it can be called from any thread; the parameter is the message
	 * text itself.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(MyActivity.this, id, Toast.LENGTH_SHORT)
				.show();
			}
		});
	}
	/**
	 * 获取用户信息
	 */
	private void getUserInfo(){
		String userID = sp.getString("userID", "");
		// The user id is appended directly to the endpoint, so with no stored id the request goes
		// to the bare endpoint.
		String Url = HttpURL.URL_UREINFO_GET + userID;
		// The reply for tag "getUserInfo" arrives in getResponseData, and errors arrive in
		// returnException, because this activity is passed as the listener.
		HttpRequestUtils.HttpRequest(MyActivity.this, "getUserInfo", Url, null, true, "GET", MyActivity.this);
	}
	
	@Override
	public void getResponseData(String code, String msg, JSONObject o,
			String tag) {
		
		try {
			// Success is judged by the "code" field inside the JSON body. A missing field, a null
			// body or a missing data object throws, and the empty catch drops the exception, so
			// nothing changes on screen.
			if(HttpRequestUtils.isSuccessCode(MyActivity.this, o.getString("code").trim())){
				FPrivilege = o.getJSONObject("data").getString("FPrivilege");
				initView();
			}else{
				// A failure code shows the msg passed with the response.
				Toast.makeText(MyActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Request exceptions are ignored, so the screen keeps whatever it last showed.
	 */
	@Override
	public void returnException(Exception e) {
		
	}
}
