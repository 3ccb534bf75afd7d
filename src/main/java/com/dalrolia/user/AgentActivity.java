/*
 * Lets the user apply as an agent by entering name, phone and address. onCreate wires the views
 * and sends a GET for any existing application. Both that request and the POST from clickCommit
 * report back to getResponseData, which tells them apart by the tag string passed with each
 * request. An existing record fills the fields and, unless its FStatus is "3", locks them and
 * hides the commit button. A successful submit shows a toast and closes the screen.
 */
package com.dalrolia.user;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.InputTypeJudgeUtil;
import com.dalrolia.util.MyLog;

import org.json.JSONObject;

public class AgentActivity extends BaseActivity implements HttpRequestUtils.ResponseListener {
	
	private EditText name, phone, agentAddress;
	private Button commit;
	
	/**
	 * Last FStatus read from the server; "3" keeps the form editable.
	 */
	private String type;

	@Override
	public int getLayoutId() {
		return R.layout.activity_agent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("申请代理");
		
		name = (EditText) findViewById(R.id.nameET);
		phone = (EditText) findViewById(R.id.cellphoneET);
		agentAddress = (EditText) findViewById(R.id.agentET);
		commit = (Button) findViewById(R.id.btn_commit);
		
		getAgentInfo();
		
		name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
		        // Each change to the name is checked whole; a special character or emoji clears
		        // the entire field rather than just the new input.
		        if( InputTypeJudgeUtil.isSpecialChar(s.toString().trim())){
		        	name.setText("");
		            Toast.makeText(AgentActivity.this, "姓名不允许输入特殊符号！", Toast.LENGTH_LONG).show();
		        }else if(InputTypeJudgeUtil.containsEmoji(s.toString().trim())){
		        	name.setText("");
		        	Toast.makeText(AgentActivity.this, "姓名不允许输入表情！", Toast.LENGTH_LONG).show();
		        }
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}
	
	private void getAgentInfo(){
		HttpRequestUtils.HttpRequest(this, "getAgentInfo", HttpURL.URL_GET_AGENT_INFO, null, true,
				"GET", this);
	}

	/**
	 * Fields are checked in order name, phone, address; only the first empty one gets a toast, and
	 * nothing is sent until all three are filled.
	 */
	public void clickCommit(View v) {
		try {
			String userName = name.getText().toString().trim();
			String userPhone = phone.getText().toString().trim();
			String userAgentAddress = agentAddress.getText().toString().trim();
			if (TextUtils.isEmpty(userName)) {
				Toast.makeText(this, "姓名不能为空", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(userPhone)) {
				Toast.makeText(this, "手机号不能为空", Toast.LENGTH_SHORT).show();
			} else if (TextUtils.isEmpty(userAgentAddress)) {
				Toast.makeText(this, "代理地址不能为空", Toast.LENGTH_SHORT).show();
			} else {
				// Server-side keys for the application record; getAgentInfo reads the same
				// FRealName, FMobile and FAddr keys back.
				JSONObject object = new JSONObject();
				object.put("FRealName", userName);
				object.put("FMobile", userPhone);
				object.put("FAddr", userAgentAddress);
				doCommit(object);
			}
		} catch (Exception e) {
			MyLog.e("test", e.toString());
		}
	}
	
	private void doCommit(JSONObject object){
		HttpRequestUtils.HttpRequest(this, "doCommit", HttpURL.URL_POST_AGENT_INFO, object, true,
				"POST", this);
	}

	@Override
	public void getResponseData(String code, String msg, JSONObject o, String tag) {
		try {
			// Only success codes are handled; other codes fall through silently, and any JSON
			// error is just logged.
			if (HttpRequestUtils.isSuccessCode(this, o.getString("code").trim())) {
				if(tag == "getAgentInfo"){
					JSONObject data = o.getJSONObject("data");
					if(data == null){
						name.setEnabled(true);
						phone.setEnabled(true);
						agentAddress.setEnabled(true);
					}else{
						String FRealName = data.getString("FRealName");
						String FMobile = data.getString("FMobile");
						String FAddr = data.getString("FAddr");
					    type = data.getString("FStatus");
					    // Any status other than "3" freezes the form: for example "1" disables all
					    // three fields and hides commit, while "3" leaves them editable with
					    // commit shown.
					    if(!type.equals("3")){
					    	name.setEnabled(false);
							phone.setEnabled(false);
							agentAddress.setEnabled(false);
							commit.setVisibility(View.GONE);
					    }else{
					    	name.setEnabled(true);
							phone.setEnabled(true);
							agentAddress.setEnabled(true);
							commit.setVisibility(View.VISIBLE);
					    }
						name.setText(FRealName);
						phone.setText(FMobile);
						agentAddress.setText(FAddr);
					}
				}else if(tag.equals("doCommit")){
					Toast.makeText(this, "提交成功", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
		} catch (Exception e) {
			MyLog.e("test", e.toString());
		}		
	}

	@Override
	public void returnException(Exception e) {
		MyLog.e("test", e.toString());
	}
}
