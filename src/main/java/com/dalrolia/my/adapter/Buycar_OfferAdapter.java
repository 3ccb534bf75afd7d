/*
 * Fills each row of a list of the seller's quotes on car-search requests from BuyCar_Offer
 * entries, using the same inflate-once, holder-in-tag pattern for recycled rows. Each getView call
 * writes the quote tally, request id, logo, model, name and colour, and sets the countdown text
 * when FLimitTime is non-empty. It then picks a status text by comparing status with BuyCar's
 * status constants, and decides countdown visibility last. The STATUS_TWO branch also shows the
 * seller's own FPrice with the 万元 suffix.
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
import com.dalrolia.my.entity.BuyCar_Offer;
import com.dalrolia.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class Buycar_OfferAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<BuyCar_Offer> bos;
	
	/**
	 * Holds the given list itself; the adapter reads it on every call and never changes it.
	 */
	public Buycar_OfferAdapter(Context c,ArrayList<BuyCar_Offer> list){
		inflater = LayoutInflater.from(c);
		bos = list;
	}
	
	
	@Override
	public int getCount() {
		return bos.size();
	}

	@Override
	public Object getItem(int position) {
		return bos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		// Inflate and cache the child views only when there is no row to recycle; the holder rides
		// on the view tag.
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.item_delegate_list_buycar_offer, null);
			holder = new ViewHolder();
			holder.offer_times = (TextView) rowView.findViewById(R.id.tv_times);
			holder.countdown = (TextView) rowView.findViewById(R.id.countdown);
			holder.tv_number = (TextView) rowView.findViewById(R.id.tv_number);
			holder.tv_name = (TextView) rowView.findViewById(R.id.tv_name);
			holder.desc = (TextView) rowView.findViewById(R.id.desc);
			holder.color = (TextView) rowView.findViewById(R.id.color);
			holder.status = (TextView) rowView.findViewById(R.id.status);
			holder.logo = (ImageView) rowView.findViewById(R.id.logo);
			rowView.setTag(holder);
		} else {
			// The holder comes back from the recycled row's tag; countdown is looked up again on
			// the same row.
			holder = (ViewHolder) rowView.getTag();
			holder.countdown = (TextView) rowView.findViewById(R.id.countdown);
		}
		final BuyCar_Offer bo = bos.get(position);
		// Both counts are joined as they stand once either is non-empty, so "3" and "" give "3家次";
		// the fallback here is "0家0次", with no slash.
		if ((bo.FQuoteAccounts!=null&&!bo.FQuoteAccounts.equals(""))||(bo.FQuoteCounts != null && !bo.FQuoteCounts.equals(""))) {
			holder.offer_times.setText(bo.FQuoteAccounts+ "家" + bo.FQuoteCounts+ "次");
		} else {
			holder.offer_times.setText("0家"+"0次");
		}
		holder.tv_number.setText("寻车编号:"+bo.FInfoID);
		String L2ImgUrl = bo.logo;
		ImageLoader.getInstance().displayImage(L2ImgUrl, holder.logo);
		holder.desc.setText(bo.FCarModel);
		holder.tv_name.setText(bo.L1Content2 +" "+bo.L2Content1);
		holder.color.setText(bo.FCarColors);
		// Here an empty FLimitTime is skipped for the text, and the visibility check below skips
		// it as well.
		if (bo.FLimitTime != null && !bo.FLimitTime.equals("")) {
			holder.countdown.setText(Utils.getTime(Integer.parseInt(bo.FLimitTime)));
		}
		// Status text for each progress state of the seller's offer
		if (bo.status == BuyCar.STATUS_ONE) {
			holder.status.setText("已报价，未支付保证金");
		}else if(bo.status == BuyCar.STATUS_TWO){
			// FPrice is joined as it stands, so "12.5" gives "我的报价: 12.5万元".
			holder.status.setText("我的报价: "+bo.FPrice+"万元");
		}else if(bo.status == BuyCar.STATUS_THREE){
			holder.status.setText("竞价结束，等待买家筛选");
		}else if(bo.status == BuyCar.STATUS_FOUR){
			holder.status.setText("竞价成功，等待买家提交订单");
		}else if(bo.status == BuyCar.STATUS_FIVE){
			holder.status.setText("等待买家付款");
		}else if(bo.status == BuyCar.STATUS_SIX){
			holder.status.setText("买家已付款，请准备车源");
		}else if(bo.status == BuyCar.STATUS_SEVEN){
			holder.status.setText("你已发货，等待买家收货");
		}else if(bo.status ==BuyCar.STATUS_EIGHT){
			holder.status.setText("交易完成");
			holder.countdown.setVisibility(View.INVISIBLE);
		}else if(bo.status ==BuyCar.STATUS_NINE){
			holder.status.setText("买家撤回寻车，交易失败");
			holder.countdown.setVisibility(View.INVISIBLE);
		}else if(bo.status ==BuyCar.STATUS_TEN){
			holder.status.setText("竞价失败");
			holder.countdown.setVisibility(View.INVISIBLE);
		}else if(bo.status ==BuyCar.STATUS_ELEVEN){
			holder.status.setText("买家超时未下单，交易失败");
			holder.countdown.setVisibility(View.INVISIBLE);
		}else if(bo.status ==BuyCar.STATUS_TWELVE){
			holder.status.setText("买家取消订单，交易失败");
			holder.countdown.setVisibility(View.INVISIBLE);
		}else if(bo.status ==BuyCar.STATUS_THIRTEEN){
			holder.status.setText("你取消订单，交易取消");
			holder.countdown.setVisibility(View.INVISIBLE);
		}else if(bo.status ==14){
			holder.status.setText("支付结果确认中");
			holder.countdown.setVisibility(View.INVISIBLE);
		}
		
		// The && order keeps parseInt away from null or empty values. Status value 5 with
		// FLimitTime "3600" shows the countdown; "0", "" or a status of 8 and above hides it. This
		// runs last, so it overrides the branch settings above.
		if (bo.FLimitTime != null && !bo.FLimitTime.equals("") && Integer.parseInt(bo.FLimitTime) > 0 && bo.status < 8) {
			holder.countdown.setVisibility(View.VISIBLE);
		} else {
			holder.countdown.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}

	/**
	 * Cached child views of one offer row.
	 */
	public class ViewHolder {
		public TextView desc, color, status,countdown,offer_times,tv_number,tv_name;
		public ImageView logo;
	}

}
