/*
 * Full-screen viewer that pages through picture addresses. Each page is a new ImageView that
 * ImageLoader fills from the address built by Utils.getUrl. The view is removed from the pager
 * when it leaves the pager's kept range.
 */
package com.dalrolia.selectphoto;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/*
 * 查看大图: pages through the image URLs of the "list" extra (ArrayList<String>).
 */
public class GalleryActivity2 extends BaseActivity {
	private ArrayList<String> list;

	@Override
	public int getLayoutId() {
		return R.layout.plugin_camera_gallery2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("查看大图");
		// The "list" extra is required, because getCount reads its size.
		list = (ArrayList<String>) getIntent().getSerializableExtra("list");
		ViewPager pager = (ViewPager) findViewById(R.id.gallery01);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// Each page's object is its ImageView itself, as returned by instantiateItem.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView iv = new ImageView(GalleryActivity2.this);
				ImageLoader.getInstance().displayImage(Utils.getUrl(list.get(position)), iv);
				container.addView(iv);
				return iv;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// Views are not reused. A page that scrolls back into range is built and loaded
				// again.
				container.removeView((View) object);
			}
		});
	}
}
