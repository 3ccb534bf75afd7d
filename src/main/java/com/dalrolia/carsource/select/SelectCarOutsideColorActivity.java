/*
 * Shows a list of exterior colors parsed from the "color" field of the car type passed in under
 * "cartype", and returns the choice to the caller with result code 101. The shared colors list
 * starts with a no-value entry, and the adapter adds a final row for a custom color. A listed row
 * returns its name under "outcolor". The final row opens CustomCarOutColor with request code 100,
 * and that screen's confirmed result intent is returned unchanged.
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

public class SelectCarOutsideColorActivity extends BaseActivity {
    private ListView colorList;
    private MyAdapter adapter;
    /**
     * Index 0 is the no-value entry; later entries follow the order of the color string.
     */
    private ArrayList<CarColor> colors = new ArrayList<CarColor>();
    @Override
    public int getLayoutId(){
        return R.layout.activity_outcolor;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("选择外部颜色");
        
        colorList = (ListView) findViewById(R.id.colorList);
        
        CarType carType = (CarType) getIntent().getSerializableExtra("cartype");
        boolean isType = getIntent().getBooleanExtra("buycar", false);
        
        adapter = new MyAdapter();
        colorList.setAdapter(adapter);
        
        // Its label depends on the "buycar" extra, and its empty value hides the swatches for this
        // row.
        CarColor cc2 = new CarColor();
        if(isType){
        	cc2.name = "不限";
        } else {
        	cc2.name = "色全";
        }
        cc2.value = "";
        colors.add(cc2);
        
        // Pairs are name_value joined by a double underscore, e.g.
        // "Red_#FF0000__Duo_#FFFFFF/#000000". Blank segments are skipped, and every other segment
        // needs an underscore so that arr[1] exists.
        String[] colorArr = carType.color.split("__");
        for(int i = 0; i < colorArr.length; i++){
            if(colorArr[i]==null || colorArr[i].trim().equals(""))
                continue;
            String[] arr = colorArr[i].trim().split("_");
            CarColor cc = new CarColor();
            cc.name = arr[0];
            cc.value = arr[1];
            colors.add(cc);
        }
        
        // Entries were added after the adapter was attached, so the list must be refreshed.
        adapter.notifyDataSetChanged();
        
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                    int position, long id) {
                // Any position below colors.size() is a real entry; colors.size() itself is the
                // custom row.
                if(position!=colors.size()){
                    Intent i = new Intent();
                    i.putExtra("outcolor", colors.get(position).name);
                    setResult(101,i);
                    finish();
                } else {
                    startActivityForResult(new Intent(SelectCarOutsideColorActivity.this, CustomCarOutColor.class), 100);
                }
            }
        });
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode == RESULT_OK && requestCode == 100){
        	// The custom screen's intent is forwarded as is, so the caller gets whatever extras it
        	// set, under code 101.
        	setResult(101,data);
            finish();
        }
    }
    private class MyAdapter extends BaseAdapter{
        private LayoutInflater inflater;
        public MyAdapter() {
            inflater = LayoutInflater.from(SelectCarOutsideColorActivity.this);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
            // Recycled rows keep their old state, so visibility and swatch colors are set again on
            // each call.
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
            if (position == colors.size()) {
				holder.name.setText("自定义外部颜色");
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

					// Only a leading "/" is removed here, and the trimmed value is written back
					// into the entry; this list does not treat "*" as a separator.
					if (cc.value.substring(0, 1).trim().equals("/")) {
						cc.value = cc.value.substring(1, cc.value.length());
					}

					// e.g. "#FFFFFF/#000000" gives one swatch per part, while "#FF0000/" splits
					// into one part because split drops the trailing empty string, so both
					// swatches share that color.
					if (cc.value.indexOf("/") != -1) {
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

						// Without a "/", the whole value must be a color that Color.parseColor
						// accepts, and it is shown in both swatches.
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
            // The extra row is the custom-color entry.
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
            public TextView color,color2, name;
        }
        
    }
}
