/*
 * Views, edits, deletes or adds one shipping address, then uploads the whole list with a PUT. The
 * list screen passes the full list and, optionally, an index. With an index the screen opens
 * read-only with a delete button (type 2), and the title-bar action switches it to editing (type
 * 1). Without an index it adds a new entry (type 3). Every mode changes the local list and then
 * calls updateAddress, which sends all entries, overwrites the cached list on success, and
 * finishes once the success dialog is dismissed.
 */
package com.dalrolia.my;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.my.entity.Address;
import com.dalrolia.util.ACache;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.PatternUtils;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class EditAddressActivity extends BaseActivity {
	private EditText etAddressName;
	private EditText etAddressPhone;
	private EditText etAddressZipcode;
	private TextView etAddressCity;
	private EditText etAddressAddress;
	private Button etAddressBottom;
	/**
	 * The full list from the list screen; every save sends all of it, not just the selected entry.
	 */
	private ArrayList<Address> address;
	/**
	 * Stays null in add mode until the first save creates it.
	 */
	private Address selectAddress;
	private ProgressDialog pd;
	private ACache aCache;
	/** 1：编辑  2：地址详情（可删除）   3:新添加地址*/
	private int type;
	@Override
	public int getLayoutId() {
		return R.layout.activity_address_edit;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		aCache = ACache.get(getApplicationContext());
		address = (ArrayList<Address>) this.getIntent().getSerializableExtra("address");
		// -1 means no position extra was sent, which leads to add mode.
		int position = this.getIntent().getIntExtra("position", -1);
		if (position != -1) {
			// This is an element of `address`, so writing its fields or removing it changes
			// exactly what the upload sends.
			selectAddress = address.get(position);
		}
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交请求...");
		pd.setCancelable(false);
		initView();
		initData();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	private void initView(){
		etAddressName = (EditText) findViewById(R.id.et_address_name);
		etAddressPhone = (EditText) findViewById(R.id.et_address_phone);
		etAddressZipcode = (EditText) findViewById(R.id.et_address_zipcode);
		etAddressCity = (TextView) findViewById(R.id.et_address_city);
		etAddressAddress = (EditText) findViewById(R.id.et_address_address);
		etAddressBottom = (Button) findViewById(R.id.et_address_bottom);
	}
	public void clickCity(View v){

		Intent i = new Intent();
		i.setClass(this, FilterCarProvinceActivity.class);
		// Request code 999 opens the city picker.
		startActivityForResult(i, 999);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The check is on resultCode, so the picker must reply with result 999; any other result
		// leaves the city text unchanged.
		if (resultCode == 999) {
			String cityName = data.getStringExtra("cityName");
			data.getStringExtra("cityId");
			String privinceName = data.getStringExtra("privinceName");
			data.getIntExtra("privinceId", 0);
			// Province and city are joined without a separator to form the city text.
			etAddressCity.setText(privinceName + cityName);
		}
	}
	private void initData() {
		showBack();
		if (selectAddress != null) {
			type = 2;
			setTitleText("我的地址");
			setRightText("编辑",new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Hides the edit action and unlocks the fields; only `type` changes, which
					// turns the bottom button from delete into save.
					arg0.setVisibility(View.GONE);
					type = 1;
					etAddressName.setEnabled(true);
					etAddressPhone.setEnabled(true);
					etAddressZipcode.setEnabled(true);
					etAddressCity.setClickable(true);
					etAddressCity.setEnabled(true);
					etAddressAddress.setEnabled(true);
					etAddressBottom.setText("保存");
				}
			});
			etAddressBottom.setText("删除该地址");
			etAddressName.setText(selectAddress.name);
			etAddressPhone.setText(selectAddress.phone);
			etAddressZipcode.setText(selectAddress.zipcode);
			etAddressCity.setText(selectAddress.city);
			etAddressAddress.setText(selectAddress.detailedAddress);
			etAddressName.setEnabled(false);
			etAddressPhone.setEnabled(false);
			etAddressZipcode.setEnabled(false);
			etAddressCity.setEnabled(false);
			etAddressAddress.setEnabled(false);
			// Disabled and not clickable, so clickCity cannot fire while viewing details.
			etAddressCity.setClickable(false);
		} else {
			type = 3;
			setTitleText("添加收货地址");
			etAddressBottom.setText("保存");
		}
	}

	/**
	 * 点击保存或删除按钮
	 * @param view
	 */
	public void clickDeleteOrUpdate(View view){
		// Runs in every mode, including delete; validate has already shown the message for the
		// first bad field, then this toast follows.
		if (!validate()){
			toast("信息不完整，无法提交");
			return;
		}
		String name = etAddressName.getText().toString().trim();
		String phone = etAddressPhone.getText().toString().trim();
		String zipcode = etAddressZipcode.getText().toString().trim();
		String city = etAddressCity.getText().toString().trim();
		String addressStr = etAddressAddress.getText().toString().trim();
		// Editing writes into the shared element, so the upload carries the change at the same
		// index.
		if (type == 1) {
			selectAddress.name = name;
			selectAddress.phone = phone;
			selectAddress.city = city;
			selectAddress.zipcode = zipcode;
			selectAddress.detailedAddress = addressStr;
			updateAddress();
		} else if (type == 2) {
			ToastUtils.showDialogMsgQd(EditAddressActivity.this,"是否删除该收货地址", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Runs only after the confirm dialog; the list is then uploaded without the
					// removed entry.
					address.remove(selectAddress);
					updateAddress();
				}
			});
		}else if (type == 3) {
			// If a previous save failed, selectAddress is already in the list and is reused, so
			// pressing save again does not append a duplicate.
			if (selectAddress == null) {
				selectAddress = new Address();
				address.add(selectAddress);
			}
			Address newAddress = selectAddress;
			newAddress.name = name;
			newAddress.phone = phone;
			newAddress.zipcode = zipcode;
			newAddress.city = city;
			newAddress.detailedAddress = addressStr;
			updateAddress();
		}
	}
	/**
	 * Checks the fields in screen order and stops at the first empty one, or at a phone that fails
	 * PatternUtils.isMobileNO. That field gets focus and its own toast; true only when all pass.
	 */
	public boolean validate() {
		boolean boo = false;
		String name = etAddressName.getText().toString().trim();
		String phone = etAddressPhone.getText().toString().trim();
		String zipcode = etAddressZipcode.getText().toString().trim();
		String city = etAddressCity.getText().toString().trim();
		String addressStr = etAddressAddress.getText().toString().trim();
		if (name == null || name.equals("")) {
			etAddressName.requestFocus();
			toast("请填写收货人姓名");
		} else if (phone == null || phone.equals("")) {
			etAddressPhone.requestFocus();
			toast("请填写收货电话");
		} else if (!PatternUtils.isMobileNO(phone)) {
			toast("请填写正确的电话号码");
			etAddressPhone.requestFocus();
		} else if (zipcode == null || zipcode.equals("")) {
			etAddressZipcode.requestFocus();
			toast("请填写邮政编码");
		}else if (city == null || city.equals("")) {
			etAddressCity.requestFocus();
			toast("请选择城市");
		}else if (addressStr == null || addressStr.equals("")) {
			etAddressAddress.requestFocus();
			toast("请填写详细地址");
		}else {
			boo = true;
		}
		return boo;
	}
	/**
	 * Callable from the worker thread; it dismisses the submit dialog if showing, so a failure
	 * does not leave it stuck.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}

				Toast.makeText(EditAddressActivity.this, id, Toast.LENGTH_SHORT).show();
			}
		});
	}
	/**
	 * Body shape is {"addressList":[{name, cellphone, zipcode, city, address}, ...]}, the same
	 * keys AddressActivity parses, sent with the same Bearer header.
	 */
	private void updateAddress() {
		pd.show();
		new Thread() {
			public void run() {
				try {
					String userID = getSharedPreferences("account", MODE_PRIVATE).getString("userID", "");
					HttpPut httpRequest = new HttpPut(HttpURL.URL_MODIFY_ADDRESS + userID);

					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);

					int size = address.size();
					JSONArray array = new JSONArray();
					for (int i = 0; i < size; i ++) {
						JSONObject o = new JSONObject();
						Address a = address.get(i);
						o.put("name", a.name);
						o.put("cellphone", a.phone);
						o.put("zipcode", a.zipcode);
						o.put("city", a.city);
						o.put("address", a.detailedAddress);
						array.put(o);
					}
					JSONObject obj = new JSONObject();
					obj.put("addressList", array);
					// The entity is encoded as UTF-8 so Chinese text survives.
					httpRequest.setEntity(new StringEntity(obj.toString(),"UTF-8"));
					Log.d("test","update user address = " + obj.toString());
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test","update user address ret= " + ret);
					JSONObject o = new JSONObject(ret);
					if (HttpRequestUtils.isSuccessCode(EditAddressActivity.this, o.getString("code").trim())) {
						// Stores an empty object under the list's cache key for a day.
						// AddressActivity then finds no "data" in the cache and relies on the
						// server reload.
						aCache.put("addressList" + userID, new JSONObject(), 86400);
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								// Defaults to the delete message, which covers type 2.
								String tipMsg = "删除收获地址成功";
								if (type == 1) {
									tipMsg = "修改收获地址成功";
								} else if (type == 3) {
									tipMsg = "添加收获地址成功";
								}
								showDialogMsg(tipMsg, new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										// Finishing returns to the list screen, whose onStart
										// reloads the addresses.
										finish();
									}
								});
							}
						});
						
						return;
					} else {
						// The local list keeps the attempted change, so retrying resends it; toast
						// also closes the progress dialog.
						toast("系统异常，请求失败");
					}
				} catch (Exception e) {
					MyLog.e("test",e.getMessage());
					toast("系统异常，请求失败");
				}
			};
		}.start();
	}
}
