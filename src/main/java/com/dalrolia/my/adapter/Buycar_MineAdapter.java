/*
 * Fills each row of a list of the user's own car-search requests from a list of BuyCar entries.
 * getView inflates the row layout once, caches its child views in a ViewHolder stored as the view
 * tag, and reuses that holder when a row is recycled. Each call then writes the quote tally, id,
 * colour, logo, name, model and a status text chosen from the numeric status. Last, it decides
 * whether the countdown is visible from FLimitTime and the status. The adapter reads the caller's
 * list on every call, so the caller's edits show once the list view redraws.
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
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.util.CommonUtil;
import com.dalrolia.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class Buycar_MineAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<BuyCar>bms;
	
	/**
	 * Keeps the passed list itself rather than a copy; a null list makes getCount throw.
	 */
	public Buycar_MineAdapter(Context c,ArrayList<BuyCar>list){
		inflater = LayoutInflater.from(c);
		bms = list; 
	}
	
	
	@Override
	public int getCount() {
		return bms.size();
	}

	@Override
	public Object getItem(int position) {
		return bms.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow row order rather than the entry.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		// A null convertView means there is no row to recycle: inflate one and cache its child
		// views in a holder kept as the tag, so later calls skip the lookups.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.item_delegate_list_buycar_mine, null);
			holder = new ViewHolder();
			holder.number = (TextView) rowView.findViewById(R.id.number);
			holder.name = (TextView) rowView.findViewById(R.id.name);
			holder.desc = (TextView)rowView.findViewById(R.id.desc);
			holder.color = (TextView) rowView.findViewById(R.id.color);
			holder.status = (TextView) rowView.findViewById(R.id.status);
			holder.offer_times = (TextView) rowView.findViewById(R.id.offer_times);
			holder.logo = (ImageView) rowView.findViewById(R.id.logo);
			holder.countdown = (TextView) rowView.findViewById(R.id.countdown);
			rowView.setTag(holder);
		} else {
			// A recycled row brings its holder back from the tag; countdown is looked up again on
			// the same row, which gives the same view.
			holder = (ViewHolder) rowView.getTag();
			holder.countdown = (TextView) rowView.findViewById(R.id.countdown);
		}
		final BuyCar bm = bms.get(position);
		// If either count is non-empty, both are printed as they stand, so "5" and "12" give
		// "5家12次"; the zero text appears only when both are null or empty.
		if ((bm.FQuoteAccounts!=null&&!bm.FQuoteAccounts.equals(""))||(bm.FQuoteCounts != null && !bm.FQuoteCounts.equals(""))) {
			holder.offer_times.setText(bm.FQuoteAccounts+"家"+bm.FQuoteCounts+"次");
		} else {
			holder.offer_times.setText("0家/0次");
		}

		holder.number.setText("寻车编号:" + bm.FID);
		holder.color.setText(bm.FCarColors);
		// An FLimitTime that is no whole number ("", "null", a negative count) leaves the text as it
		// is and hides the countdown below.
		if (CommonUtil.isNumeric(bm.FLimitTime)) {
			holder.countdown.setText(Utils.getTime(Integer.parseInt(bm.FLimitTime)));
		}
		
		String L2ImgUrl = bm.logo;
		ImageLoader.getInstance().displayImage(L2ImgUrl, holder.logo);

		holder.name.setText(bm.L1Content2 + " " + bm.L2Content1);
		holder.desc.setText(bm.FCarModel);
		// Status text for each progress state of the buyer's request
		if (bm.status == BuyCar.STATUS_PUBLISHING_NOT_PAYED) {
			holder.status.setText("创建成功,等待交保证金");
		}else if(bm.status == BuyCar.STATUS_PUBLISHED_SUCCESS){
			holder.status.setText("发布中");
		}else if(bm.status == 3){
			holder.status.setText("发布结束，请去筛选");
		}else if(bm.status == 4){
			holder.status.setText("已选中某一家，请去下单");
		}else if(bm.status == 5){
			holder.status.setText("已下单，请去支付");
		}else if(bm.status == 6){
			holder.status.setText("已付款，等待卖家发货");
		}else if(bm.status == 7){
			holder.status.setText("卖家已发货，等待收货");
		}else if(bm.status == 8){
			holder.countdown.setVisibility(View.INVISIBLE);
			holder.status.setText("交易完成");
		}else if(bm.status == 9){
			holder.countdown.setVisibility(View.INVISIBLE);
			holder.status.setText("您已撤销寻车");
		}else if(bm.status == 10){
			holder.countdown.setVisibility(View.INVISIBLE);
			holder.status.setText("寻车失败");
		}else if(bm.status == 11){
			holder.countdown.setVisibility(View.INVISIBLE);
			holder.status.setText("下单超时，交易失败");
		}else if(bm.status == 12){
			holder.countdown.setVisibility(View.INVISIBLE);
			holder.status.setText("交易失败");
		}else if(bm.status == 13){
			holder.countdown.setVisibility(View.INVISIBLE);
			holder.status.setText("卖家取消报价，交易失败");
		}else if(bm.status ==14){
			holder.status.setText("支付结果确认中");
			holder.countdown.setVisibility(View.INVISIBLE);
		}
		
		// This check runs last and settles the countdown for every row, overriding the INVISIBLE
		// set in the branches above. For example, FLimitTime "90" with status 5 shows it, while
		// status 8 or 14, or a limit of "0", hides it. Both states are set because a recycled row
		// may still carry the other.
		if (CommonUtil.isNumeric(bm.FLimitTime) && Integer.parseInt(bm.FLimitTime) > 0 && bm.status < 8) {
			holder.countdown.setVisibility(View.VISIBLE);
		} else {
			holder.countdown.setVisibility(View.INVISIBLE);
		}

		return rowView;
	}

	/**
	 * Cached child views of one row, filled once when the row is inflated.
	 */
	public class ViewHolder {
		public TextView name, desc, color, number, status,offer_times,countdown;
		public ImageView logo;
	}

}
