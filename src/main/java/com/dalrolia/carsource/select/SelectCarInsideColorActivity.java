/*
 * Shows a list of interior colors for the car type passed in under the "cartype" extra, and
 * returns the chosen color name to the caller. onCreate builds the shared colors list from
 * CarType.insideColor, starting with an entry that has no value. The adapter draws one row more
 * than the list holds, and that last row is a custom-color entry. Picking a listed row returns its
 * name under "incolor" with result code 102. Picking the last row opens CustomCarInsideColor with
 * request code 100, and onActivityResult passes that screen's "incolor" on with the same code 102.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

import java.util.ArrayList;

public class SelectCarInsideColorActivity extends BaseActivity {
    private ListView colorList;
    private MyAdapter adapter;
    /**
     * Backs the adapter: index 0 is the no-value entry, and the rest come from the parsed color
     * string in source order.
     */
    private ArrayList<CarColor> colors = new ArrayList<CarColor>();
    @Override
    public int getLayoutId(){
        return R.layout.activity_incolor;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("选择内部颜色");
        
        CarType carType = (CarType) getIntent().getSerializableExtra("cartype");
        boolean isType = getIntent().getBooleanExtra("buycar", false);
        
        colorList = (ListView) findViewById(R.id.colorList);
        adapter = new MyAdapter();
        colorList.setAdapter(adapter);
        
        // The first entry has an empty value, so its row shows only the label and no swatches; its
        // label depends on the "buycar" extra.
        CarColor cc2 = new CarColor();
        if(isType){
        	cc2.name = "不限";
        } else {
        	cc2.name = "色全";
        }
        cc2.value = "";
        colors.add(cc2);
        
        // insideColor holds name_value pairs joined by a double underscore, e.g.
        // "Red_#FF0000__Mix_#FFFFFF*#000000" gives entries Red and Mix. Blank segments are
        // skipped, and every other segment needs an underscore so that arr[1] exists.
        String[] colorArr = carType.insideColor.split("__");
        for(int i = 0; i < colorArr.length; i++){
            if(colorArr[i]==null || colorArr[i].trim().equals(""))
                continue;
            String[] arr = colorArr[i].trim().split("_");
            CarColor cc = new CarColor();
            cc.name = arr[0];
            cc.value = arr[1];
            colors.add(cc);
        }
        // The list was empty when the adapter was attached, so the adapter must be told that the
        // entries now exist.
        adapter.notifyDataSetChanged();
        
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                // Position colors.size() is the extra row added by getCount, not an index into
                // colors.
                if(position == colors.size()){
                    startActivityForResult(new Intent(SelectCarInsideColorActivity.this, CustomCarInsideColor.class), 100);
                } else {
                    Intent i = new Intent();
                    i.putExtra("incolor", colors.get(position).name);
                    setResult(102,i);
                    finish();
                }
            }
        });
        
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed result from the custom-color screen counts; a cancel leaves this screen
        // open.
        if(resultCode == RESULT_OK && requestCode == 100){
        	Intent i = new Intent();
            i.putExtra("incolor", data.getStringExtra("incolor"));
            setResult(102,i);
            finish();
        }
    }
    private class MyAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        public MyAdapter() {
            inflater = LayoutInflater.from(SelectCarInsideColorActivity.this);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every visibility and background below is set again on each
            // call rather than carried over from the row's last use.
            View rowView = convertView;
            ViewHolder holder;
            if(rowView == null){
                rowView = inflater.inflate(R.layout.item_list_color2, null);
                holder = new ViewHolder();
                holder.name = (TextView) rowView.findViewById(R.id.name);
                holder.color = (TextView) rowView.findViewById(R.id.color);
                holder.color2 = (TextView) rowView.findViewById(R.id.color2);
                rowView.setTag(holder);
            } else {
                holder = (ViewHolder) rowView.getTag();
            }
            // The extra last row gets fixed text and no swatches.
            if(position == colors.size()){
                holder.name.setText("自定义内部颜色");
                holder.color.setVisibility(View.GONE);
                holder.color2.setVisibility(View.GONE);
            } else {
            	
                CarColor cc = colors.get(position);
                holder.name.setText(cc.name);
                if (cc.value.equals("")) {
					holder.color.setVisibility(View.GONE);
					holder.color2.setVisibility(View.GONE);
					
				} else {
					
					holder.color.setVisibility(View.VISIBLE);
					holder.color2.setVisibility(View.VISIBLE);
					// One leading "*" or "/" is removed and written back into the entry, so later
					// redraws see the trimmed value, e.g. "*#FFFFFF*#000000" becomes
					// "#FFFFFF*#000000".
					if (cc.value.substring(0, 1).trim().equals("*")) {
						cc.value =cc.value.substring(1,cc.value.length());
					} else if(cc.value.substring(0, 1).trim().equals("/")){
						cc.value =cc.value.substring(1,cc.value.length());
					}
					
					// A value with "*" gives two swatches: "#FFFFFF*#000000" splits into two
					// parts, one per swatch. "#FF0000*" splits into one part because split drops
					// the trailing empty string, so both swatches show that color.
					if (cc.value.indexOf("*") != -1) {
						String[] arr = cc.value.split("\\*");
						if (arr.length == 1) {
							holder.color.setBackgroundColor(Color
									.parseColor(arr[0]));
							holder.color2.setBackgroundColor(Color
									.parseColor(arr[0]));
						} else if (arr.length == 2) {
							holder.color.setBackgroundColor(Color
									.parseColor(arr[0]));
							holder.color2.setBackgroundColor(Color
									.parseColor(arr[1]));
						}
					} else if (cc.value.indexOf("/") != -1) {
						// The "/" form follows the same one-or-two-part rule as "*".
						String[] arr = cc.value.split("/");
						if (arr.length == 1) {
							holder.color.setBackgroundColor(Color
									.parseColor(arr[0]));
							holder.color2.setBackgroundColor(Color
									.parseColor(arr[0]));
						} else if (arr.length == 2) {
							holder.color.setBackgroundColor(Color
									.parseColor(arr[0]));
							holder.color2.setBackgroundColor(Color
									.parseColor(arr[1]));
						}
					} else {
						// A value with neither separator colors both swatches alike; every part
						// must be text that Color.parseColor accepts, such as "#RRGGBB".
						holder.color.setBackgroundColor(Color
								.parseColor(cc.value));
						holder.color2.setBackgroundColor(Color
								.parseColor(cc.value));
					}
				}
            }
            return rowView;
        }
        
        @Override
        public int getCount() {
            // One row more than the list, for the custom-color entry.
            return colors.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            return colors.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
        
        public class ViewHolder {
            public TextView color, color2, name;
        }
        
    }
}
