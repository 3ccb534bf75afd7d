/*
 * Fills each row of a list of the user's own car-source listings from CarSource entries, caching
 * each inflated row's views in a ViewHolder on the view tag for reuse. getView picks a status text
 * from the numeric status and, for statuses 1 and 3 to 6, also writes the countdown from
 * FExpireTime. It then writes id, colour, logo, name and model. Countdown visibility depends only
 * on FExpireTime being above zero, not on the status.
 */
package com.dalrolia.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class Carsource_MineAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<CarSource>cms;
	
	/**
	 * Keeps the caller's list itself; getCount and getView read it directly.
	 */
	public Carsource_MineAdapter(Context c,ArrayList<CarSource>list){
		inflater = LayoutInflater.from(c);
		cms = list; 
	}
	
	
	@Override
	public int getCount() {
		return cms.size();
	}

	@Override
	public Object getItem(int position) {
		return cms.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		// Inflate and cache the child views only when no recycled row is passed in.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.item_delegate_list_carsource_mine, null);
			holder = new ViewHolder();
			holder.name = (TextView) rowView.findViewById(R.id.name);
			holder.desc = (TextView) rowView.findViewById(R.id.desc);
			holder.color = (TextView) rowView.findViewById(R.id.color);
			holder.number = (TextView)rowView.findViewById(R.id.number);
			holder.status = (TextView) rowView.findViewById(R.id.status);
			holder.countdown = (TextView) rowView.findViewById(R.id.countdown);
			holder.logo = (ImageView) rowView.findViewById(R.id.logo);
			rowView.setTag(holder);
		} else {
			// The holder comes back from the tag; countdown is looked up again on the same row.
			holder = (ViewHolder) rowView.getTag();
			holder.countdown = (TextView) rowView.findViewById(R.id.countdown);
		}
		final CarSource cm = cms.get(position);
		// Status text for each progress state of the seller's car source
		if (cm.status == 1) {
			holder.status.setText("未交保证金");
			// FExpireTime must parse as a whole number in this branch and in every other branch
			// that sets the countdown.
			holder.countdown.setText(Utils.getTime(Integer.parseInt(cm.FExpireTime)));
		}else if(cm.status == 2){
			holder.status.setText("车源审核中");
		}else if(cm.status == 3){
			holder.status.setText("车源发布中");
			holder.countdown.setText(Utils.getTime(Integer.parseInt(cm.FExpireTime)));
		}else if(cm.status == 4){
			holder.status.setText("车源已预定,等待买家下单");
			holder.countdown.setText(Utils.getTime(Integer.parseInt(cm.FExpireTime)));
		}else if(cm.status == 5){
			holder.status.setText("车源已预定,等待买家下单");
			holder.countdown.setText(Utils.getTime(Integer.parseInt(cm.FExpireTime)));
		}else if(cm.status == 6){
			holder.status.setText("车源已预定,等待买家付款");
			holder.countdown.setText(Utils.getTime(Integer.parseInt(cm.FExpireTime)));
		}else if(cm.status == 7){
			holder.status.setText("买家已付款,请发货");
		}else if(cm.status == 8){
			holder.status.setText("你已发货,等待买家收货");
		}else if(cm.status == 9){
			holder.status.setText("买家已收货");
		}else if(cm.status == 10){
			holder.status.setText("车源审核失败");
		}else if(cm.status == 11){
			holder.status.setText("车源无人预定");
		}else if(cm.status == 14){
			holder.status.setText("车源交易关闭");
		}else if(cm.status == 15){
			holder.status.setText("车源已撤销");
		}else if(cm.status == 54||cm.status == 55||cm.status == 56||cm.status == 57){
			holder.status.setText("买家申请取消订单");
		}else if(cm.status == 16){
			holder.status.setText("车源发布保证金支付结果确认中");
		}
		
		holder.number.setText("车源编号"+cm.FID);
		holder.color.setText(cm.FCarColors);
		String L2ImgUrl = cm.logo;
		ImageLoader.getInstance().displayImage(L2ImgUrl, holder.logo);
		holder.name.setText(cm.L1Content2 + " " + cm.L2Content1);
		holder.desc.setText(cm.FCarModel);
		// A null FExpireTime short-circuits past parsing and hides the countdown; a non-null one
		// is parsed whatever the status. Statuses that set no countdown text, such as 7 with
		// FExpireTime "600", still show the countdown when the value is above zero.
		if (cm.FExpireTime != null && Integer.parseInt(cm.FExpireTime) > 0) {
			holder.countdown.setVisibility(View.VISIBLE);
		} else {
			holder.countdown.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}

	/**
	 * Cached child views of one listing row.
	 */
	public class ViewHolder {
		public TextView name, desc, color, status,number,countdown;
		public ImageView logo;
	}

}
