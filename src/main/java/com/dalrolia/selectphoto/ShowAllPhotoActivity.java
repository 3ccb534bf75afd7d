/*
 * Grid of the pictures in one album folder, where taps toggle pictures in the shared
 * Bimp.tempSelectBitmap list. The folder and the limit are read from the static
 * AlbumActivity.mContext, so that activity must already be set up when this one is created. Each
 * tap redraws the grid, with ticks taken from list membership, and updates the 完成 counter.
 */
package com.dalrolia.selectphoto;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.Bimp;
import com.dalrolia.util.ImageBucket;
import com.dalrolia.util.ToastUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/*
 * 相册图片activity: the pictures of the folder picked in AlbumActivity ("position" extra). Taps
 * select into Bimp.tempSelectBitmap, at most AlbumActivity's count; 完成 answers 520.
 */
public class ShowAllPhotoActivity extends BaseActivity {
	private List<ImageItem> images = new ArrayList<ImageItem>();
	private int count;
	private Button okButton;
	private PhotoAdapter adapter;

	@Override
	public int getLayoutId() {
		return R.layout.plugin_camera_show_all_photo;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		// Without a "position" extra, the first folder is used.
		ImageBucket bucket = AlbumActivity.mContext.contentList.get(getIntent().getIntExtra("position", 0));
		setTitleText(bucket.bucketName);
		// A folder with no image list keeps the empty list the field starts with, so the grid
		// shows no cells.
		if (bucket.imageList != null) {
			images = bucket.imageList;
		}
		count = AlbumActivity.mContext.count;
		okButton = (Button) findViewById(R.id.ok_button);
		GridView gridView = (GridView) findViewById(R.id.showallphoto_myGrid);
		adapter = new PhotoAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ImageItem item = images.get(position);
				// ImageItem does not override equals, so membership is by instance. A picture
				// counts as picked only while the very same ImageItem object is in the list.
				if (Bimp.tempSelectBitmap.contains(item)) {
					Bimp.tempSelectBitmap.remove(item);
				} else if (Bimp.tempSelectBitmap.size() < count) {
					Bimp.tempSelectBitmap.add(item);
				} else {
					ToastUtils.show(ShowAllPhotoActivity.this, "最多只能选择" + count + "张图片");
				}
				adapter.notifyDataSetChanged();
				showCount();
			}
		});
		showCount();
	}

	private void showCount() {
		// For example, three picked out of nine allowed reads 完成(3/9).
		okButton.setText("完成(" + Bimp.tempSelectBitmap.size() + "/" + count + ")");
	}

	//完成
	public void clickOk(View v) {
		// No intent data goes back. The selection stays in Bimp.tempSelectBitmap for the caller to
		// read.
		setResult(520);
		finish();
	}

	private class PhotoAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(ShowAllPhotoActivity.this);

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public Object getItem(int position) {
			return images.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			ViewHolder holder = null;
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.plugin_camera_select_imageview, null);
				holder = new ViewHolder();
				holder.image = (ImageView) rowView.findViewById(R.id.image_view);
				holder.choosed = (ImageView) rowView.findViewById(R.id.choosedbt);
				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}
			ImageItem item = images.get(position);
			ImageLoader.getInstance().displayImage("file://" + item.thumbnailPath, holder.image);
			// Both states are set on every bind, because recycled cells would otherwise keep an
			// old tick.
			if (Bimp.tempSelectBitmap.contains(item)) {
				holder.choosed.setVisibility(View.VISIBLE);
			} else {
				holder.choosed.setVisibility(View.GONE);
			}
			return rowView;
		}
	}

	private class ViewHolder {
		public ImageView image, choosed;
	}
}
