/*
 * Builds every intro page up front: two image pages from one layout, then a last page whose button
 * starts MainActivity. That button also finishes this screen, so going back does not return here.
 * The pager adapter hands out these same views, adding and removing them as the pager asks.
 */
package com.dalrolia.user.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalrolia.BaseActivity;
import com.dalrolia.MainActivity;
import com.dalrolia.R;

import java.util.ArrayList;

/**
 * Shown once, on the first launch: the intro pages are swiped through, and the button on the last
 * page opens the main tabs.
 */
public class IntroduceActivity extends BaseActivity {

	private ViewPager viewPager;
	private ArrayList<View> viewList = new ArrayList<View>();

	@Override
	public int getLayoutId() {
		return R.layout.introduce;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		LayoutInflater lf = LayoutInflater.from(this);
		// Each image here adds a plain page, placed before the last page.
		int[] images = { R.drawable.introduce_carsource, R.drawable.introduce_buycar };
		for (int image : images) {
			View page = lf.inflate(R.layout.introduce_page, null);
			((ImageView) page.findViewById(R.id.iv_img)).setImageResource(image);
			viewList.add(page);
		}
		// The last page uses its own layout, because only that layout has the start button.
		View last = lf.inflate(R.layout.introduce_page1, null);
		((ImageView) last.findViewById(R.id.iv_img)).setImageResource(R.drawable.introduce_cer);
		last.findViewById(R.id.bnStart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IntroduceActivity.this, MainActivity.class));
				finish();
			}
		});
		viewList.add(last);
		viewPager.setAdapter(pagerAdapter);
	}

	/**
	 * This adapter is created before onCreate runs, but it only reads viewList once setAdapter is
	 * called, after all pages are added.
	 */
	PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(viewList.get(position));
			return viewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are removed by their index in viewList, so the list must not change while the
			// adapter is attached.
			container.removeView(viewList.get(position));
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return viewList.size();
		}
	};
}
