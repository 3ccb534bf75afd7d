/*
 * Fills the album grid with one cell per image folder, showing its name, its picture count and its
 * first picture as the cover. Cells reuse a ViewHolder kept in the view's tag. A tap starts
 * ShowAllPhotoActivity for a result and passes the folder's position. That screen looks the
 * position up in AlbumActivity's folder list, so this list must be in the same order.
 */
package com.dalrolia.selectphoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrolia.R;
import com.dalrolia.util.ImageBucket;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 相册文件夹适配器: one cell per image folder. Tapping a folder opens its pictures; their
 * result (520) comes back to the album activity, which passes it on.
 */
public class FolderAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater inflater = null;
	private List<ImageBucket> buckets;

	/**
	 * The context must be an Activity, because a tap casts it to start the next screen for a
	 * result.
	 */
	public FolderAdapter(Context c, List<ImageBucket> list) {
		mContext = c;
		inflater = LayoutInflater.from(c);
		buckets = list;
	}

	@Override
	public int getCount() {
		return buckets.size();
	}

	@Override
	public Object getItem(int position) {
		return buckets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		ViewHolder holder = null;
		if (rowView == null) {
			rowView = inflater.inflate(R.layout.plugin_camera_select_folder, null);
			holder = new ViewHolder();
			holder.cover = (ImageView) rowView.findViewById(R.id.file_image);
			holder.name = (TextView) rowView.findViewById(R.id.name);
			holder.count = (TextView) rowView.findViewById(R.id.filenum);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
		ImageBucket bucket = buckets.get(position);
		holder.name.setText(bucket.bucketName);
		holder.count.setText(bucket.count + "张");
		// The first picture of the folder is its cover.
		if (bucket.imageList != null && bucket.imageList.size() > 0) {
			ImageLoader.getInstance().displayImage("file://" + bucket.imageList.get(0).thumbnailPath, holder.cover);
		} else {
			// A folder with no pictures clears the cover, so a recycled cell does not keep the
			// cover of the folder it showed before.
			holder.cover.setImageDrawable(null);
		}
		// The listener is set again on every bind, so a recycled cell opens the folder it now
		// shows and not the one it was made for.
		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ShowAllPhotoActivity.class);
				// The request code is 0. The result code from the next screen is what matters.
				i.putExtra("position", position);
				((Activity) mContext).startActivityForResult(i, 0);
			}
		});
		return rowView;
	}

	public class ViewHolder {
		public ImageView cover;
		public TextView name, count;
	}

}
