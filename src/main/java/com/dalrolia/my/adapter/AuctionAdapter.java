/*
 * Gives a list one row per auction. Rows bind no data, so getView only inflates the item layout or
 * hands back the recycled view.
 */
package com.dalrolia.my.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrolia.R;
import com.dalrolia.my.entity.Auction;

import java.util.ArrayList;

/**
 * 我的竞拍列表适配器. Auction carries no fields yet, so each row is the bare item layout.
 */
public class AuctionAdapter extends BaseAdapter {

	private LayoutInflater inflater = null;
	private ArrayList<Auction> auctions;

	/**
	 * The caller's list is kept as is, not copied, so its size is read on each getCount. An empty
	 * list gives no rows.
	 */
	public AuctionAdapter(Context c, ArrayList<Auction> list) {
		inflater = LayoutInflater.from(c);
		auctions = list;
	}

	@Override
	public int getCount() {
		return auctions.size();
	}

	@Override
	public Object getItem(int position) {
		return auctions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			// The row is inflated with a null parent, so the layout params of the item's root are
			// not applied.
			rowView = inflater.inflate(R.layout.item_delegate_list_auction, null);
		}
		return rowView;
	}

}
