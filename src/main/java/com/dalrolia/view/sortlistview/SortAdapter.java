/*
 * Binds a list of CarBand rows to row views and reuses each view's holder. Headings and selection
 * colour are worked out per row as it is drawn. Selection marks live in a boolean array indexed by
 * list position, kept apart from the list itself.
 */
package com.dalrolia.view.sortlistview;

import java.util.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrolia.R;
import com.dalrolia.carsource.select.CarBand;

/**
 * Rows of a brand list sorted by sort letter; the first row of each letter carries the letter as
 * a heading. It shows the caller's own list, so the caller changes the list and then calls
 * notifyDataSetChanged. Rows can be marked selected once setisSelectListData has been called.
 */
public class SortAdapter extends BaseAdapter {

	private List<CarBand> list;
	private Context mContext;
	/**
	 * Null until setisSelectListData is called. It is never resized, so once the list grows, rows
	 * past its end read as unselected.
	 */
	private boolean[] isSelect;

	public SortAdapter(Context mContext, List<CarBand> list) {
		this.mContext = mContext;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public CarBand getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A recycled view brings its holder in its tag, so findViewById runs only once for each
		// inflated row.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_letter, parent, false);
			holder = new ViewHolder();
			holder.catalog = (TextView) convertView.findViewById(R.id.catalog);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		CarBand band = list.get(position);
		String letters = band.sortLetters;
		// The heading shows on the first row of each letter only; rows without a letter have none.
		if (letters.length() > 0 && position == getPositionForSection(letters.charAt(0))) {
			holder.catalog.setVisibility(View.VISIBLE);
			holder.catalog.setText(letters);
		} else {
			holder.catalog.setVisibility(View.GONE);
		}
		holder.title.setText(band.name);
		// Marked rows are orange and all others lightblack. The null and length checks mean
		// getView works before any marks exist.
		holder.title.setTextColor(mContext.getResources().getColor(
				isSelect != null && position < isSelect.length && isSelect[position]
						? R.color.orange : R.color.lightblack));
		return convertView;
	}

	/** The first position whose sort letter starts with the given char, or -1. */
	public int getPositionForSection(int section) {
		// Only first characters are compared. The first match counts as the heading row, so a list
		// that is not grouped by letter gets its headings on the earliest rows only.
		for (int i = 0; i < list.size(); i++) {
			String letters = list.get(i).sortLetters;
			if (letters.length() > 0 && letters.charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}

	/** Makes room for the selection marks of a list of the given size, none selected. */
	public void setisSelectListData(int size) {
		// Replaces any earlier marks, so every row starts unselected again.
		isSelect = new boolean[size];
	}

	public boolean getisselectList(int position) {
		// Needs setisSelectListData to have been called first. Unlike getView, this does not check
		// for null or range.
		return isSelect[position];
	}

	/** Toggles the selection mark of the row. */
	public void setSelect(int position) {
		isSelect[position] = !isSelect[position];
	}

	private static class ViewHolder {
		TextView catalog;
		TextView title;
	}
}
