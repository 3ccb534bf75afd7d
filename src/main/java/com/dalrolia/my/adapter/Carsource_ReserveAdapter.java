/*
 * Fills each row of a list of car sources the user has reserved from CarSource entries, using the
 * inflate-once, holder-in-tag pattern for recycled rows. getView chooses a buyer-side status text
 * from the numeric status and writes the countdown from FExpireTime for statuses 4 to 6. It then
 * fills logo, name, model, colour and id. Countdown visibility rests on FExpireTime alone.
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

public class Carsource_ReserveAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<CarSource>crs;
	
	/**
	 * Holds the caller's list itself; rows are read from it on each call.
	 */
	public Carsource_ReserveAdapter(Context c,ArrayList<CarSource>list){
		inflater = LayoutInflater.from(c);
		crs = list;
	}
	
	@Override
	public int getCount() {
		return crs.size();
	}

	@Override
	public Object getItem(int position) {
		return crs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		// Inflate and cache the child views only when there is no row to recycle.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.item_delegate_list_carsource_reserve, null);
			holder = new ViewHolder();
			holder.countdown = (TextView) rowView.findViewById(R.id.countdown);
			holder.status = (TextView) rowView.findViewById(R.id.status);
			holder.logo = (ImageView) rowView.findViewById(R.id.logo);
			holder.color = (TextView) rowView.findViewById(R.id.color);
			holder.name = (TextView) rowView.findViewById(R.id.name);
			holder.desc = (TextView) rowView.findViewById(R.id.desc);
			holder.number = (TextView) rowView.findViewById(R.id.number);
			rowView.setTag(holder);
		} else {
			// The holder comes back from the recycled row's tag; countdown is looked up again on
			// the same row.
			holder = (ViewHolder) rowView.getTag();
			holder.countdown = (TextView) rowView.findViewById(R.id.countdown);
		}
		final CarSource cr = crs.get(position);
		// Status text for each progress state of a reserved car source
		if (cr.status == 4) {
			holder.status.setText("未交保证金");
			// FExpireTime must parse as a whole number in statuses 4, 5 and 6.
			holder.countdown.setText(Utils.getTime(Integer.parseInt(cr.FExpireTime)));
		}else if(cr.status == 5){
			holder.status.setText("车源已预定,等待下单");
			holder.countdown.setText(Utils.getTime(Integer.parseInt(cr.FExpireTime)));
		}else if(cr.status == 6){
			holder.status.setText("等待付款");
			holder.countdown.setText(Utils.getTime(Integer.parseInt(cr.FExpireTime)));
		}else if(cr.status == 7){
			holder.status.setText("你已付款,等待卖家发货");
		}else if(cr.status == 8){
			holder.status.setText("卖家已发货");
		}else if(cr.status == 9){
			holder.status.setText("你已经确认收货");
		}else if(cr.status == 14){
			holder.status.setText("由于卖家取消,交易关闭");
		}else if(cr.status == 54||cr.status == 55||cr.status == 56||cr.status == 57){
			holder.status.setText("你取消了订单,交易关闭");
		}else if(cr.status == 16){
			holder.status.setText("预订保证金支付结果确认中");
		}
		
		String L2ImgUrl = cr.logo;
		ImageLoader.getInstance().displayImage(L2ImgUrl, holder.logo);
		
		holder.name.setText(cr.L1Content2 + " " + cr.L2Content1);
		holder.desc.setText(cr.FCarModel);
		holder.color.setText(cr.FCarColors);
		holder.number.setText("车源编号"+cr.FID);
		// A null FExpireTime short-circuits to hidden; any non-null value is parsed, so it must be
		// a whole number. "300" shows the countdown, while "0" or "-5" hides it.
		if (cr.FExpireTime != null && Integer.parseInt(cr.FExpireTime) > 0) {
			holder.countdown.setVisibility(View.VISIBLE);
		} else {
			holder.countdown.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}

	/**
	 * Cached child views of one reserved-source row.
	 */
	public class ViewHolder {
		public TextView color,status,name,desc,countdown,number;
		public ImageView logo;
	}

}
