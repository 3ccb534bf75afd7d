/*
 * Brand picker that downloads brands on a background thread, sorts them by pinyin, puts one fixed
 * entry ahead of them and shows the result in a list indexed by a letter side bar. Intent extras
 * choose the flow: unlimited shows a no-limit row, import enables the import branch, and
 * management makes a tap return at once instead of opening a child screen. Replies from the series
 * and import-type screens arrive in onActivityResult, and this screen always finishes with result
 * code 100 or a bare 101.
 */
package com.dalrolia.carsource.select;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.view.sortlistview.PinyinComparator;
import com.dalrolia.view.sortlistview.SideBar;
import com.dalrolia.view.sortlistview.SortAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("DefaultLocale")
public class SelectCarBandAcitivity extends BaseActivity {

	private ListView sortListView;
	private SideBar sideBar;
	private TextView dialog;
	private SortAdapter adapter;
	private PinyinComparator pinyinComparator;

	
	private RelativeLayout unlimitedRL;
	private RelativeLayout importRL;

	/**
	 * Last tapped brand name, starting as "-1". onActivityResult copies it into L1Content2, so it
	 * has to be set before a child screen replies.
	 */
	private String name = "-1";
	
private boolean unlimited;
	
	private boolean isimport;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_selectcarband;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		unlimitedRL = (RelativeLayout) findViewById(R.id.unlimitedRL);
		importRL = (RelativeLayout) findViewById(R.id.importRL);
		
		// If the extras are missing, unlimited defaults to false and import to true, so the import
		// branch is allowed unless the caller turns it off.
		unlimited = getIntent().getBooleanExtra("unlimited",false);
		isimport = getIntent().getBooleanExtra("import",true);
		
		if(unlimited){
			unlimitedRL.setVisibility(View.VISIBLE);
		}else{
			unlimitedRL.setVisibility(View.GONE);
		}
		
		// Hidden unconditionally, whatever the import extra says.
		importRL.setVisibility(View.GONE);
		initViews();
	}

	
	/**
	 * Returns a fresh CarType whose "-1" defaults mark the no-limit choice, using the same code
	 * 100 as a normal brand result.
	 */
	public void clickUnlimited(View v){
				
		Intent i = new Intent();
		CarType cartype = new CarType();
		i.putExtra("cartype", cartype);
		setResult(100, i);
		finish();

	}

	/**
	 * In management mode this returns bare code 101 with no data. Otherwise it opens
	 * SelectImportType with request code 101, and the RESULT_OK reply is handled in
	 * onActivityResult.
	 */
	public void clickImport(View v) {

		boolean management = getIntent().getBooleanExtra("management",false);
		
		if(management){
			
			setResult(101);
			finish();
		}else{
			startActivityForResult(new Intent(this, SelectImportType.class),101);
		}
		
		
		
	}
	
	/**
	 * Binds the adapter to bandList before starting the download, so the adapter already exists
	 * when the download result is posted.
	 */
	private void initViews() {

		showBack();
		setTitleText("选择品牌");

		// 按拼音排序的比较器
		pinyinComparator = new PinyinComparator();

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				// -1 means no brand starts with that letter, so the list does not move.
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.country_lvcountry);

		// The adapter starts empty. The download later adds to this same list object, so the field
		// must not be reassigned.
		bandList.clear();
		adapter = new SortAdapter(this, bandList);
		sortListView.setAdapter(adapter);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				name = ((CarBand)adapter.getItem(position)).name;
				
				boolean management = getIntent().getBooleanExtra("management",false);
				
				//允许进口车,且选择的是平行进口车
				if(isimport && name.equals("平行进口车")){
					
					if(management){
						
						setResult(101);
						finish();
					}else{
						startActivityForResult(new Intent(SelectCarBandAcitivity.this, SelectImportType.class),101);
					}
					
					
				}else{//不允许进口车,或者车品牌不是平行进口车
					// In management mode the brand goes straight back as a CarType with L1Content2
					// set to the name. Otherwise the series screen opens with request code 999,
					// flagged as not imported, with the brand URL passed as bandImg.
					if(management){
						
						Intent i = new Intent();
						CarType cartype = new CarType();
						cartype.L1Content2 = name;
						i.putExtra("cartype", cartype);
						i.putExtra("band", name);
						setResult(100, i);
						finish();
					}else{
						
						Intent i = new Intent();
						i.setClass(SelectCarBandAcitivity.this, SelectCarSeriesActivity.class);
						i.putExtra("unlimited", unlimited);
						i.putExtra("band", name);
						i.putExtra("isimport", false);
						i.putExtra("importType", "");
						i.putExtra("bandImg", bandList.get(position).url);
						
						startActivityForResult(i, 999);
						
					}
				}
				
			}
			
		});
		getBandList();
	}
	
	private List<CarBand> bandList = new ArrayList<CarBand>();

	private void getBandList() {
		new Thread() {
			@Override
			public void run() {

				try {

					// The URL is the brand cache endpoint plus "&carType=1". The saved token is
					// sent in a header named Bearer, or an empty value if none is stored.
					String url = HttpURL.URL_GET_BRANDCACHE
							+ "&carType=1";
					// 发送HTTP请求
					HttpGet httpRequest = new HttpGet(url);
					
					SharedPreferences account = getSharedPreferences("account", MODE_PRIVATE);
					String token = account.getString("token", "");
					httpRequest.addHeader("Bearer", token);

					DefaultHttpClient client = new DefaultHttpClient();

					HttpResponse response = client.execute(httpRequest);

					String ret = EntityUtils.toString(response.getEntity(),
							"utf-8");
					Log.d("test", "get band ret = " + ret);
					JSONObject o = new JSONObject(ret);
					// Only code "100" counts as success. Any other code is logged together with
					// the URL, and the list stays empty.
					String code = o.getString("code");
					if (code.equals("100")) {

						JSONArray data = o.getJSONArray("data");
						// This local list shadows the field, so parsing on this background thread
						// never touches the list the adapter shows.
						List<CarBand> bandList = new ArrayList<CarBand>();

						Log.d("test", "get band data.length() = " + data.length());
						for (int i = 0; i < data.length(); i++) {

							JSONObject obj = data.getJSONObject(i);
							String id = obj.getString("id");
							String L1Title = obj.getString("L1Title");
							String L1Content1 = obj.getString("L1Content1");
							String L1Content2 = obj.getString("L1Content2");

							CarBand car = new CarBand();
							// A non-numeric id throws here, which sends the whole response to the
							// catch below and leaves the list empty.
							car.id = Integer.parseInt(id);
							car.name = L1Content2;
							car.sortLetters = L1Title;
							car.url = L1Content1;

							bandList.add(car);
						}
						// Sorting happens before the fixed entry is built, so its empty sort
						// letters cannot move it out of first place.
						Collections.sort(bandList, pinyinComparator);
						
						// 平行进口车固定排在列表首位
						CarBand car = new CarBand();
						// Id -2 and the empty URL mark this entry as local, not from the server.
						car.id = -2;
						car.name = "平行进口车";
						car.sortLetters = "";
						car.url = "";
						// The shared list is filled on the UI thread, where the adapter reads it.
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								SelectCarBandAcitivity.this.bandList.add(car);
								SelectCarBandAcitivity.this.bandList.addAll(bandList);
								adapter.notifyDataSetChanged();
								
							}
						});
						
					} else {
						MyLog.e(url, ret);
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());

				}
			}

		}.start();
	}
	 /**
	  * Result code 999 is checked whatever the request code: the CarType it carries gets the saved
	  * brand name and is passed up with code 100. A RESULT_OK reply to request 101 also finishes
	  * with code 100.
	  */
	 @Override 
	    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
	        super.onActivityResult(requestCode, resultCode, data); 
	          
	        if (resultCode == 999) { 
	            
	        	// data must be non-null and hold a CarType here, or the cast or the field write
	        	// fails.
	        	CarType cartype = (CarType) data.getSerializableExtra("cartype");
	        	
	        	Intent i = new Intent();
	        	cartype.L1Content2 = name;
	        	i.putExtra("cartype", cartype);
	        	i.putExtra("customCarModel", data.getBooleanExtra("customCarModel", false));
	        	setResult(100, i);
	        	
	        	finish();
	        } 
	          
	        // For the import-type reply, the caller receives code 100 together with the child's
	        // own data intent and whatever extras it carries.
	        if (resultCode == RESULT_OK && requestCode == 101) { 
	            
	        	CarType cartype = (CarType) data.getSerializableExtra("cartype");
	        	boolean customCarModel = data.getBooleanExtra("customCarModel",false);
	        	
	        	Intent i = new Intent();
	        	i.putExtra("cartype", cartype);
	        	i.putExtra("customCarModel", customCarModel);
	        	setResult(100, data);
	        	finish();
	        	
	        } 
	    } 
	
}
