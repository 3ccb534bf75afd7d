/*
 * Lists the car series of one brand, fetched from the server on every resume and grouped with a
 * header on the first row of each group. A background thread downloads and parses the JSON, orders
 * the entries by group, and posts them to the UI thread, which alone changes the series list that
 * the adapter reads. When the "unlimited" extra is set, a tap returns a CarType built from the
 * series at once. Otherwise a tap opens SelectCarTypeActivity, and a result code 999 from that
 * screen is forwarded back with the car type and the customCarModel flag.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCarSeriesActivity extends BaseActivity {
    private ListView lv_series;
    /**
     * Read by the adapter and changed only on the UI thread: it is cleared at the start of each
     * load and filled when the parsed list is posted back.
     */
    private ArrayList<CarSeries> series = new ArrayList<CarSeries>();
    private MyAdapter adapter;
    private String band;
    private RelativeLayout unlimitedRL;
    private boolean unlimited;
    private boolean isimport;
    private String importType;
    private String bandImg;
    @Override
    public int getLayoutId(){
        return R.layout.activity_selectcarseries;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("选择车系");
        unlimitedRL = (RelativeLayout) findViewById(R.id.unlimitedRL);
        // The "unlimited" extra both shows the unrestricted row and makes a tap return a result
        // directly instead of opening the type list.
        unlimited = getIntent().getBooleanExtra("unlimited", false); 
        isimport = getIntent().getBooleanExtra("isimport", false);
        importType = getIntent().getStringExtra("importType");
        bandImg = getIntent().getStringExtra("bandImg");
        if(unlimited){
            unlimitedRL.setVisibility(View.VISIBLE);
        } else {
            unlimitedRL.setVisibility(View.GONE);
        }
        // Brand name, used as the L1Content2 query value and passed on as "bandName".
        band = getIntent().getStringExtra("band");
        lv_series = (ListView) findViewById(R.id.lv_series);
        adapter = new MyAdapter();
        lv_series.setAdapter(adapter);
        setListener();
        
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Reloading here refreshes the list each time the screen comes back to the front,
    	// including after the type screen closes without a result.
    	getCarSeriesList();
    }
    private void setListener(){
        lv_series.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                // Positions match series indexes, because getCount adds no extra rows.
                CarSeries cs = series.get(position);
                
                if(unlimited){
                	Intent i = new Intent();
                    CarType cartype = new CarType();
                    // Only the series name and group are filled in; the other fields stay as a new
                    // CarType has them.
                    cartype.L2Content1 = cs.name;
                    cartype.L1Content2 = cs.group;
                    i.putExtra("cartype", cartype);
                    setResult(999, i);
                    finish();
                } else {
                	
                	Intent i = new Intent();
                	i.setClass(SelectCarSeriesActivity.this, SelectCarTypeActivity.class);
                	i.putExtra("series", cs.name);
                	i.putExtra("isimport", isimport);
                	i.putExtra("importType", importType);
                	i.putExtra("bandImg", bandImg);
                	i.putExtra("bandName", band);
                	// The request code is not checked on return; onActivityResult reacts only to
                	// result code 999.
                	startActivityForResult(i, 999);
                }
            }
        });
        
    }
    private void getCarSeriesList(){
        // The list is emptied and redrawn before the request, so old rows are not shown while it
        // runs.
        series.clear();
        adapter.notifyDataSetChanged();
        new Thread(){
            @Override
            public void run() {
                try {
                    // carType is 2 for imported brands and 1 otherwise.
                    int type = 1;
                    if(isimport){
                    	type = 2;
                    }
                    String url = HttpURL.URL_GET_BRANDCACHE+"&L1Content2="+band+"&carType="+type;
                    // Only spaces are escaped, e.g. a brand "A B" is sent as "A%20B"; other
                    // characters are sent as they are.
                    url = url.replaceAll(" ", "%20");
                    HttpGet httpRequest = new HttpGet(url);
                    // The token from the "account" preferences is sent in a header named "Bearer",
                    // and is empty when none is stored.
                    String token = getSharedPreferences("account", MODE_PRIVATE).getString("token","");
                    httpRequest.addHeader("Bearer",token);
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    HttpResponse httpRet = httpClient.execute(httpRequest);
                    String ret = EntityUtils.toString(httpRet.getEntity(), "utf-8");
                    Log.d("test", "get CarSeries ret = "+ret);
                    JSONObject o = new JSONObject(ret);
                    String code = o.getString("code");
                    // Code "100" marks success; any other code only logs the URL and body, leaving
                    // the list empty.
                    if(code.equals("100")){
                        JSONArray data = o.getJSONArray("data");
                        // This local list shadows the field, which is why the UI-thread block
                        // names SelectCarSeriesActivity.this.series.
                        ArrayList<CarSeries> series = new ArrayList<CarSeries>();
                        Log.d("test", "get CarSeries data.length() = "+data.length());
                        for(int i=0;i<data.length();i++){
                            JSONObject obj = data.getJSONObject(i);
                            String id = obj.getString("id");
                            String L2Title = obj.getString("L2Title");
                            String L2Content1 = obj.getString("L2Content1");
                            String L2Content2 = obj.getString("L2Content2");
                            String L2ImgUrl = obj.getString("L2ImgUrl");
                            
                            CarSeries car = new CarSeries();
                            car.id = id;
                            // L2Title becomes the group used for headers, L2Content1 the display
                            // name, L2Content2 the price text and L2ImgUrl the icon address.
                            car.group = L2Title;
                            car.guidePrice = L2Content2;
                            car.name = L2Content1;
                            car.url = L2ImgUrl;
                            series.add(car);
                        }
                        // Collects distinct group names in first-seen order, e.g. groups A,B,A
                        // give "A,B,". Each name is matched whole between commas, so a group whose
                        // name is inside an earlier one is still listed.
                        String types = "";
                        for(int j=0;j<series.size();j++){
                            if(!("," + types).contains("," + series.get(j).group + ",")){
                                types = types + series.get(j).group + ",";
                            }
                        }
                        // Drops the trailing comma. With no series, types is empty and substring
                        // throws; the catch below only logs this, so the list stays empty.
                        types = types.substring(0,types.length()-1);
                        String[] arr = types.split(",");
                        final ArrayList<CarSeries> sorted = new ArrayList<CarSeries>();
                        // Order the series by group and mark the first entry of each group for its header
                        for(int j=0;j<arr.length;j++){
                            for(int i=0;i<series.size();i++){
                                if(arr[j].equals(series.get(i).group)){
                                    // Because entries are added group by group, an entry starts a
                                    // group when the sorted list is empty or the previous entry's
                                    // trimmed group differs. For example, groups A,B,A sort to
                                    // A,A,B, with the first A and the B flagged.
                                    if(sorted.size()==0){
                                        series.get(i).isFirst = true;
                                    } else if(sorted.size()>0) {
                                        boolean flag = sorted.get(sorted.size()-1).
                                                group.trim().equals(series.get(i).group.trim());
                                        if(flag==false){
                                            series.get(i).isFirst = true;
                                        }
                                    }
                                    sorted.add(series.get(i));
                                }
                            }
                        }
                        // The adapter reads the field on the UI thread, so the sorted list is
                        // added there rather than from this worker thread.
                        ThreadUtils.runOnUiThread(new Runnable() {
                            
                            @Override
                            public void run() {
                            	SelectCarSeriesActivity.this.series.addAll(sorted);
                            	adapter.notifyDataSetChanged();
                            }
                        });
                        
                    } else {
                        MyLog.e(url, ret);
                    }
                } catch (Exception e) {
                    // Network, JSON and parsing failures all end here and are only logged; the
                    // list stays as it was cleared.
                    MyLog.e("test",e.getMessage());
                }
                
            }
        }.start();
        
    }
    /**
     * Returns a new CarType with nothing filled in, under code 999, the same code a chosen series
     * uses.
     */
    public void clickUnlimited(View v){
        Intent i = new Intent();
        CarType cartype = new CarType();
        i.putExtra("cartype", cartype);
        setResult(999, i);
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Any result with code 999 is passed up with its car type and customCarModel flag, so this
    	// screen closes too; other codes leave it open.
    	if(resultCode==999){
    		CarType cartype = (CarType)data.getSerializableExtra("cartype");
    		boolean customCarModel = data.getBooleanExtra("customCarModel", false); 
    		Intent i = new Intent();
    		i.putExtra("cartype", cartype);
    		i.putExtra("customCarModel", customCarModel);
            setResult(999, i);
            finish();
    	}
    }
    private class MyAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        public MyAdapter() {
            inflater = LayoutInflater.from(SelectCarSeriesActivity.this);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ViewHolder holder;
            if(rowView == null){
                rowView = inflater.inflate(R.layout.item_list_series, null);
                holder = new ViewHolder();
                holder.name = (TextView) rowView.findViewById(R.id.tv_name);
                holder.head = (TextView) rowView.findViewById(R.id.head);
                holder.price = (TextView) rowView.findViewById(R.id.tv_price);
                holder.icon = (ImageView) rowView.findViewById(R.id.icon);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
                holder.icon = (ImageView) rowView.findViewById(R.id.icon);
            }
            CarSeries cs = series.get(position);
            // The header is shown only on rows flagged isFirst, but its text is set every time
            // because rows are recycled.
            if(cs.isFirst){
                holder.head.setVisibility(View.VISIBLE);
            } else {
                holder.head.setVisibility(View.GONE);
            }
            holder.head.setText(cs.group);
            holder.name.setText(cs.name);
            holder.price.setText(cs.guidePrice);
            // ImageLoader loads the image from cs.url into this row's icon.
            ImageLoader.getInstance().displayImage(cs.url, holder.icon);
            return rowView;
        }
        
        @Override
        public int getCount() {
            return series.size();
        }

        @Override
        public Object getItem(int position) {
            return series.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        public class ViewHolder {
            public TextView head,name, price;
            public ImageView icon;
        }
        
    }
}
